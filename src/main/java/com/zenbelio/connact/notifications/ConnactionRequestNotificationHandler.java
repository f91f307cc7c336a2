/*
 * Handles push notifications whose eventType is 2, a connaction request tied to an event. handle
 * reads alert, eventId, requestUserId and connactionId. When eventId is positive and the alert is
 * non-empty, it starts a fresh SpiceManager and chains asynchronous requests: the event, the
 * previously logged-on profile, that user's connactions for the event, the event profiles and
 * finally the user's profile. The last step stops the manager, then opens the event profiles
 * screen directly when the app is in the foreground, or posts a status-bar notification otherwise.
 * Callbacks read the alert and connactionId fields as the latest handle call left them.
 */
package com.zenbelio.connact.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zenbelio.connact.ConnactSpiceService;
import com.zenbelio.connact.MainApplication;
import com.zenbelio.connact.R;
import com.zenbelio.connact.activities.EventProfilesActivity;
import com.zenbelio.connact.model.ConnactionList;
import com.zenbelio.connact.model.Event;
import com.zenbelio.connact.model.EventProfileList;
import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.services.ConnactionService;
import com.zenbelio.connact.services.EventProfileService;
import com.zenbelio.connact.services.EventService;
import com.zenbelio.connact.services.LoginService;
import com.zenbelio.connact.services.ProfileService;
import com.zenbelio.connact.services.ServiceCallBothResultsResultListener;
import com.zenbelio.connact.services.ServiceCallOnlyFirstResultListener;
import com.zenbelio.connact.utils.Logger;
import com.octo.android.robospice.SpiceManager;

import hugo.weaving.DebugLog;

import javax.inject.Inject;

import nl.alradex.android.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnactionRequestNotificationHandler implements NotificationHandler
{

    private static final String TAG = ConnactionRequestNotificationHandler.class.getSimpleName();

    /**
     * Same id as the chat handler, so either handler's notification replaces the other's.
     */
    private static final int NOTIFICATION_ID = 1;
    private String alert;
    private Integer connactionId;

    private Integer eventId;

    private Integer requestUserId;


    @Inject
    private ProfileService profileService;

    @Inject
    private EventService eventService;

    @Inject
    private ConnactionService connactionService;

    @Inject
    private EventProfileService eventProfileService;


    @Inject
    LoginService loginService;

    @Override
    public void handle(Bundle notificationInfo, JSONObject dataJsonObject)
    {
        try
        {
            final SpiceManager spiceManager = new SpiceManager(ConnactSpiceService.class);
            alert = JsonUtils.getOptString(dataJsonObject, "alert", "");
            // Defaults to -1 when missing, so a payload without eventId triggers nothing; eventId
            // 0 or -1 is skipped, while 7 proceeds.
            eventId = JsonUtils.getOptInt(dataJsonObject, "eventId", -1);
            // Both default to null when absent; connactionId is carried into the screen's
            // parameters.
            requestUserId = JsonUtils.getOptInt(dataJsonObject, "requestUserId", null);
            connactionId = JsonUtils.getOptInt(dataJsonObject, "connactionId", null);

            // Only positive event ids with an alert start the manager and the request chain.
            if(eventId > 0)
            {
                // The manager starts only past both checks, and every callback path below ends in
                // stopSpiceManager.
                if(!alert.isEmpty())
                {
                    spiceManager.start(MainApplication.getAppContext());
                    eventService.getEvent(spiceManager, false, eventId, new ServiceCallOnlyFirstResultListener<Event>()
                    {
                        @Override
                        public void onRequestSuccess(final Event event)
                        {
                            loginService.getPreviousLoggedOnProfile(spiceManager, new ServiceCallOnlyFirstResultListener<Profile>()
                            {
                                @Override
                                public void onRequestFailure(int errorCode, String errorMessage)
                                {
                                    stopSpiceManager(spiceManager);
                                }

                                @Override
                                public void onRequestSuccess(Profile result)
                                {
                                    // The logged-on user's id drives the remaining three requests.
                                    if(result != null)
                                    {
                                        retrieveConnactionsToFillCache(spiceManager, true, result.getUserId(), event);
                                    }
                                    else
                                    {
                                        // No profile found, stop spice manager
                                        stopSpiceManager(spiceManager);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onRequestFailure(int errorCode, String errorMessage)
                        {
                            // No event found, stop spice manager
                            stopSpiceManager(spiceManager);
                        }
                    });

                }
            }
        }
        catch(JSONException e)
        {
            // Reading the payload fields can fail before the manager is started; the notification
            // is then only logged.
            Logger.e(TAG, e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Stops the spice manager if it has been started.
     * @param spiceManager
     */
    private void stopSpiceManager(SpiceManager spiceManager)
    {
        if(spiceManager.isStarted())
        {
            spiceManager.shouldStop();
        }
    }

    /**
     * Requests the Connactions to fill the cache with them (ignoring the result)
     * @param spiceManager
     * @param closeSpiceManager
     * @param userId
     * @param event
     */
    @DebugLog
    private void retrieveConnactionsToFillCache(final SpiceManager spiceManager,
                                                final boolean closeSpiceManager,
                                                final int userId, final Event event)
    {
        // Results are ignored; on failure the event-profile step is skipped and the chain goes
        // straight to the profile, so the notification can still appear.
        connactionService.getConnactions(spiceManager, true, event.eventId, userId, new
                ServiceCallBothResultsResultListener<ConnactionList>()
        {
            @Override
            public void onRequestFailure(int errorCode, String errorMessage)
            {
                retrieveProfileToFillCache(spiceManager, closeSpiceManager, userId, event);
            }

            @Override
            public void onRequestSuccess(ConnactionList result)
            {
                retrieveEventProfileToFillCache(spiceManager, closeSpiceManager, userId, event);
            }
        });
    }

    /**
     * Requests the EventProfiles to fill the cache with them (ignoring the result)
     * @param spiceManager
     * @param closeSpiceManager
     * @param userId
     * @param event
     */
    private void retrieveEventProfileToFillCache(final SpiceManager spiceManager,
                                                 final boolean closeSpiceManager,
                                                 final int userId, final Event event)
    {
        // Both outcomes continue to the profile step, so an event-profile failure never blocks the
        // notification.
        eventProfileService.getEventProfiles(spiceManager, true, event.eventId, userId, new
                ServiceCallOnlyFirstResultListener<EventProfileList>()
        {
            @Override
            public void onRequestSuccess(EventProfileList result)
            {
                retrieveProfileToFillCache(spiceManager, closeSpiceManager, userId, event);

            }

            @Override
            public void onRequestFailure(int errorCode, String errorMessage)
            {
                retrieveProfileToFillCache(spiceManager, closeSpiceManager, userId, event);
            }
        });
    }


    /**
     * Requests the profile to fill the cache with them, and along shows the notification.
     *
     * @param spiceManager
     * @param closeSpiceManager
     * @param userId
     * @param event
     */
    private void retrieveProfileToFillCache(final SpiceManager spiceManager,
                                            final boolean closeSpiceManager,
                                            final int userId, final Event event)
    {
        // Last request of the chain: both outcomes stop the manager, and only success leads to the
        // screen or the notification.
        profileService.getProfile(spiceManager, true, userId,
                new ServiceCallOnlyFirstResultListener<Profile>()
                {
                    @Override
                    public void onRequestSuccess(Profile result)
                    {
                        // Stopped before opening anything, since no further requests follow.
                        stopSpiceManager(spiceManager);
                        // In the foreground the screen opens at once with no notification;
                        // otherwise the user must tap the notification.
                        if(MainApplication.isAppInForground())
                        {
                            //todo Send event to already opened screen (instead of starting a new Activity).
                            Intent intent = getShowScreenIntent(event, connactionId, MainApplication.getAppContext());
                            // startActivity from the application context works only because
                            // getShowScreenIntent sets FLAG_ACTIVITY_NEW_TASK.
                            MainApplication.getAppContext().startActivity(intent);
                        }
                        else 
                        {
                            // Uses the alert and connactionId fields as stored by handle.
                            showNotification(alert, event, requestUserId, connactionId);
                        }
        }

                    @Override 
                    public void onRequestFailure(int errorCode, String errorMessage)
                    {
                        // A failed profile request ends the chain with neither screen nor
                        // notification.
                        stopSpiceManager(spiceManager);
                    }
                });
    }

    @Override
    public boolean canHandle(JSONObject jSonObject)
    {
        // Only eventType 2 yields true; a missing key or a swallowed read error leaves false.
        boolean result = false;

        if(jSonObject.has("eventType"))
        {
            try
            {
                Integer eventType = JsonUtils.getOptInt(jSonObject, "eventType", -1);
                result = (eventType.intValue() == 2);
            }
            catch(JSONException e)
            {
            }
        }
        return result;
    }

    /**
     * Shows the given msg in a status bar notification.
     * @param msg
     * @param event
     */
    private void showNotification(String msg, Event event, Integer requestUserId, Integer connactionId)
    {
        final Context appContext = MainApplication.getAppContext();

        final NotificationManager mNotificationManager;
        mNotificationManager = (NotificationManager) appContext.getSystemService(Context
                .NOTIFICATION_SERVICE);
        final Intent intent = getShowScreenIntent(event, connactionId, appContext);
        final PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, intent, 0);

        NotificationCompat.Builder mBuilder;

        // The title is fixed, the alert serves as body and expandable big text, and tapping
        // dismisses the notification.
        mBuilder = new NotificationCompat.Builder(appContext)
                .setContentTitle("Connaction Request")
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private Intent getShowScreenIntent(Event event, Integer connactionId, Context appContext)
    {
        // Opens the event profiles screen with the event and connactionId bundled by
        // EventProfilesActivity.
        Intent intent = new Intent(appContext, EventProfilesActivity.class);
        /*
         * Needed to prevent Intents from being folded by Intent.filterEquals().
         * See Android documentation.
         */
        intent.setAction("" + System.currentTimeMillis());
        intent.putExtras(EventProfilesActivity.createParameterBundle(event, connactionId));
        // A new task is needed both for the direct startActivity from the application context and
        // for the PendingIntent launch.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
