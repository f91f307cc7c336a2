// Stand-in for Google Play services' ConnectionResult (not available here):
// the app only uses it as a parameter type of OnConnectionFailedListener.
package com.google.android.gms.common;

/**
 * Empty in this stub, while the Play services class carries an error code and a possible
 * resolution.
 */
public class ConnectionResult {
}
