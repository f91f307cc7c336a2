// Stand-in for Google Play services' LocationClient (not available here):
// onConnected posted to the main looper (a disconnect asked for by the app gets no callback, and
// the last location needs a connected client), last location from the platform
// LocationManager, and an in-process geofence registry standing in for the device service.
// The transition intent encoding (EXTRA_* constants) is defined by this stand-in.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocationClient implements GooglePlayServicesClient {

    /** Int extra; its presence means the transition intent reports an error. */
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.standin.EXTRA_ERROR_CODE";
    /** Int extra: Geofence.GEOFENCE_TRANSITION_ENTER or GEOFENCE_TRANSITION_EXIT. */
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.standin.EXTRA_TRANSITION";
    /** String array extra: request ids of the triggering geofences. */
    public static final String EXTRA_GEOFENCE_IDS = "com.google.android.gms.location.standin.EXTRA_GEOFENCE_IDS";

    /** Fences held "by the device": request id -> PendingIntent, shared by all clients of the process. */
    private static final Map<String, PendingIntent> FENCES = new HashMap<String, PendingIntent>();

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private boolean connecting;
    private boolean connected;

    public LocationClient(Context context, ConnectionCallbacks callbacks,
            OnConnectionFailedListener failedListener) {
        this.context = context;
        // The failed listener is dropped because connect here always succeeds, while Play services
        // calls onConnectionFailed when it cannot connect.
        this.callbacks = callbacks;
    }

    @Override
    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connecting) {
                    connecting = false;
                    connected = true;
                    callbacks.onConnected(null);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        connecting = false;
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /** The most recent last-known location over all platform providers, or null. */
    public Location getLastLocation() {
        if (!connected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                continue; // no permission for this provider
            }
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent,
            OnAddGeofencesResultListener listener) {
        String[] ids = new String[geofences.size()];
        synchronized (FENCES) {
            for (int i = 0; i < ids.length; i++) {
                ids[i] = geofences.get(i).getRequestId();
                FENCES.put(ids[i], pendingIntent);
            }
        }
        // Always reports status 0 (success), without checking the connection or the number of
        // fences; Play services can answer with failure codes such as too many geofences.
        if (listener != null) {
            listener.onAddGeofencesResult(0, ids);
        }
    }

    public void removeGeofences(List<String> geofenceRequestIds,
            OnRemoveGeofencesResultListener listener) {
        synchronized (FENCES) {
            for (String id : geofenceRequestIds) {
                FENCES.remove(id);
            }
        }
        // Reports success for every given id, including ids that were never registered.
        if (listener != null) {
            listener.onRemoveGeofencesByRequestIdsResult(0,
                    geofenceRequestIds.toArray(new String[geofenceRequestIds.size()]));
        }
    }

    public static boolean hasError(Intent intent) {
        return intent.hasExtra(EXTRA_ERROR_CODE);
    }

    public static int getErrorCode(Intent intent) {
        return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
    }

    public static int getGeofenceTransition(Intent intent) {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public static List<Geofence> getTriggeringGeofences(Intent intent) {
        List<Geofence> result = new ArrayList<Geofence>();
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            for (String id : ids) {
                result.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return result;
    }

    /**
     * Plays the device's part: sends, for the fences registered under the given ids, their
     * PendingIntent with EXTRA_TRANSITION and EXTRA_GEOFENCE_IDS (one intent per PendingIntent).
     * Throws IllegalStateException for an id that is not registered (nothing is sent then).
     */
    public static void sendTransition(Context context, int transition, String... requestIds) {
        Map<PendingIntent, List<String>> byIntent = new LinkedHashMap<PendingIntent, List<String>>();
        synchronized (FENCES) {
            for (String id : requestIds) {
                PendingIntent pendingIntent = FENCES.get(id);
                if (pendingIntent == null) {
                    throw new IllegalStateException("Geofence not registered: " + id);
                }
                List<String> ids = byIntent.get(pendingIntent);
                if (ids == null) {
                    ids = new ArrayList<String>();
                    byIntent.put(pendingIntent, ids);
                }
                ids.add(id);
            }
        }
        for (Map.Entry<PendingIntent, List<String>> entry : byIntent.entrySet()) {
            List<String> ids = entry.getValue();
            Intent fillIn = new Intent();
            fillIn.putExtra(EXTRA_TRANSITION, transition);
            fillIn.putExtra(EXTRA_GEOFENCE_IDS, ids.toArray(new String[ids.size()]));
            try {
                entry.getKey().send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException("PendingIntent canceled for " + ids, e);
            }
        }
    }

    /** A copy of the request ids the "device" currently holds. */
    public static Set<String> registeredGeofenceIds() {
        synchronized (FENCES) {
            return new HashSet<String>(FENCES.keySet());
        }
    }

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }
}
