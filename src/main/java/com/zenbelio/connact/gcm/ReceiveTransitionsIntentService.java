/*
 * Handles geofence transition intents from Location Services. On an exit it unregisters the user
 * from each event encoded in the triggering geofence ids through ProfileService, then connects a
 * LocationClient so those geofences can be removed. The service is its own connection, failure and
 * removal listener, so the geofence id list, the client and the SpiceManager are shared between
 * onHandleIntent and the callbacks. Location errors and transitions other than exit are only
 * logged.
 */
package com.zenbelio.connact.gcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenbelio.connact.ConnactSpiceService;
import com.zenbelio.connact.services.ProfileService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.inject.Inject;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;

import roboguice.service.RoboIntentService;

public class ReceiveTransitionsIntentService extends RoboIntentService implements
    GooglePlayServicesClient.ConnectionCallbacks,
    GooglePlayServicesClient.OnConnectionFailedListener,
    LocationClient.OnRemoveGeofencesResultListener {
	
	public static final String TAG = ReceiveTransitionsIntentService.class.getSimpleName();
	
	/**
	 * Filled by onHandleIntent and read by onConnected, so it must hold the current ids before
	 * connect() is called.
	 */
	private List<String> geofenceIds;
	private LocationClient locationClient;
	/**
	 * Created along with the service instance, started for each exit intent and stopped by the
	 * connection-failure, disconnect and removal callbacks.
	 */
	private SpiceManager spiceManager = new SpiceManager(ConnactSpiceService.class);

	@Inject
	private ProfileService profileService;
	
	public ReceiveTransitionsIntentService() {
		super("ReceiveTransitionsIntentService");
		geofenceIds = new ArrayList<>();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (LocationClient.hasError(intent)) {
            int errorCode = LocationClient.getErrorCode(intent);
            Log.e(TAG, "Location Services error: " + Integer.toString(errorCode));
        } else {
            int transitionType = LocationClient.getGeofenceTransition(intent);
            // Any transition other than exit goes to the error log in the else branch.
            if (Geofence.GEOFENCE_TRANSITION_EXIT == transitionType) {
        		// Started only for an exit, and stopped once the geofences are removed or the
        		// client fails to connect.
        		spiceManager.start(this);
        		List<Geofence> triggerList = LocationClient.getTriggeringGeofences(intent);
        		// A fresh list for each intent, so ids from an earlier exit are not removed again.
        		geofenceIds = new ArrayList<>();
        		for (Geofence geofence : triggerList) {
        			final String requestId = geofence.getRequestId(); 
        			// Every triggering id is queued for removal, including ones that don't match
        			// the event pattern.
        			geofenceIds.add(requestId);
        			// Request ids look like "EventRegion_<eventId>_<userId>"
        			if (requestId.startsWith("EventRegion_")) {
        				// For "EventRegion_42_7" the last underscore is at 14, so the event id is
        				// "EventRegion_42".substring(12) = 42 and the user id is 7. The check
        				// against 11 skips ids whose only underscore is the one ending the prefix,
        				// and a non-numeric part makes parseInt throw NumberFormatException.
        				int seperatorIndex = requestId.lastIndexOf("_");
        				if (seperatorIndex > 11) {
        					int eventId = Integer.parseInt(requestId.substring(0, seperatorIndex).substring(12));
        					int userID = Integer.parseInt(requestId.substring(seperatorIndex + 1));
        					profileService.unregisterProfile(spiceManager, userID, eventId);
        				}
        			}
        		}
        		// Removal needs a connected client. onConnected removes the geofences, and the
        		// removal result disconnects and stops spiceManager.
        		locationClient = new LocationClient(this, this, this);
    			locationClient.connect();
            } else {
                Log.e(TAG, "Geofence transition error: " + Integer.toString(transitionType));
            }
        }
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e(TAG, "Location Services connection failed: " + connectionResult);
		// Without a connection the geofences are not removed, but spiceManager is still stopped.
		spiceManager.shouldStop();
	}

	@Override
	public void onConnected(Bundle bundle) {
		// The result of the removal comes back in onRemoveGeofencesByRequestIdsResult.
		locationClient.removeGeofences(geofenceIds, this);
	}

	@Override
	public void onDisconnected() {
		spiceManager.shouldStop();
	}

	@Override
	public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
	}

	@Override
	public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] requestIds) {
		locationClient.disconnect();
		// A disconnect asked for by the app itself gets no onDisconnected callback.
		spiceManager.shouldStop();
	}

}
