/*
 * Stores a circular geofence as a Sugar ORM row and JSON object and turns it into a Google Play
 * Services Geofence. createGeoFence builds one around an event for a given user, and toGeofence
 * produces the Play Services object with the same request id, centre, radius and transition type.
 */
package com.zenbelio.connact.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.android.gms.location.Geofence;
import com.orm.SugarRecord;

@JsonIgnoreProperties(value = {"sqlName", "tableFields"}, ignoreUnknown = true)
public class GeoFence extends SugarRecord<GeoFence> implements Model {
    @JsonSerialize
    public String geoFenceId;
    @JsonSerialize
    public double lat;
    @JsonSerialize
    public double lng;
    @JsonSerialize
    private int transitionType;
    @JsonSerialize
    public float radius;

    public String getGeoFenceId() {
        return geoFenceId;
    }

    public void setGeoFenceId(String geoFenceId) {
        this.geoFenceId = geoFenceId;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public int getTransitionType() {
        return transitionType;
    }

    public void setTransitionType(int transitionType) {
        this.transitionType = transitionType;
    }

    // The event's lat and lng are unboxed, so both must be set; maxDistance becomes the radius in
    // metres. Event 12 and user 5 give the id EventRegion_12_5, and only leaving the region is
    // watched.
    public static GeoFence createGeoFence(Event event, int userId) {
        GeoFence geoFence = new GeoFence();
        geoFence.lat = event.getLat();
        geoFence.lng = event.getLng();
        geoFence.transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
        geoFence.radius = event.getMaxDistance();
        geoFence.geoFenceId = "EventRegion_" + event.getEventId() + "_" + userId;
        return geoFence;
    }

    public Geofence toGeofence() {
        // The fence is built with no expiry, so it lasts until it is removed by its request id.
        return new Geofence.Builder().setRequestId(getGeoFenceId()).setTransitionTypes(transitionType).setCircularRegion(getLat(), getLng(), getRadius()).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
    }

}
