// Stand-in for Google Play services' GooglePlayServicesClient (not available here):
// connect/disconnect/isConnected and the connection callback interfaces.
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Unlike Play services, has no isConnecting or listener registration methods.
 */
public interface GooglePlayServicesClient {

    void connect();

    void disconnect();

    boolean isConnected();

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
