// Stand-in for Google Play services' Geofence (not available here):
// the interface, its constants, and a Builder producing a simple value object.
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    public static final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            return new SimpleGeofence(requestId, transitionTypes, latitude, longitude, radius,
                    expirationDuration);
        }

        /** Keeps the built values; only the request id is exposed. */
        private static final class SimpleGeofence implements Geofence {
            private final String requestId;
            private final int transitionTypes;
            private final double latitude;
            private final double longitude;
            private final float radius;
            private final long expirationDuration;

            SimpleGeofence(String requestId, int transitionTypes, double latitude,
                    double longitude, float radius, long expirationDuration) {
                this.requestId = requestId;
                this.transitionTypes = transitionTypes;
                this.latitude = latitude;
                this.longitude = longitude;
                this.radius = radius;
                this.expirationDuration = expirationDuration;
            }

            @Override
            public String getRequestId() {
                return requestId;
            }
        }
    }
}
