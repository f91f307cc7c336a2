/*
 * Handles push notifications whose eventType is 1: it shows a status-bar notification for a chat
 * message and fills the cache with the conversation. handle reads the alert and connaction id,
 * then chains asynchronous calls on a fresh SpiceManager. It fetches the connaction and then the
 * previously logged-on profile, derives the other user's id, shows the notification, and then
 * requests the messages between the two users. Each failure or empty result along the chain ends
 * in stopSpiceManager. The alert and connactionId fields are written by handle and read later by
 * callbacks, so they hold whatever the latest handle call stored.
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
import com.zenbelio.connact.activities.ChatMessageActivity;
import com.zenbelio.connact.events.OnChatMessageReceived;
import com.zenbelio.connact.model.ChatMessageList;
import com.zenbelio.connact.model.Connaction;
import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.services.ChatMessageService;
import com.zenbelio.connact.services.ConnactionService;
import com.zenbelio.connact.services.EventService;
import com.zenbelio.connact.services.LoginService;
import com.zenbelio.connact.services.ProfileService;
import com.zenbelio.connact.services.ServiceCallBothResultsResultListener;
import com.zenbelio.connact.services.ServiceCallOnlyFirstResultListener;
import com.zenbelio.connact.utils.Logger;
import com.octo.android.robospice.SpiceManager;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

import nl.alradex.android.utils.JsonUtils;
import nl.alradex.android.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageNotificationHandler implements NotificationHandler
{
    private static final String TAG = ChatMessageNotificationHandler.class.getSimpleName();

    /**
     * Both notification handlers post with id 1 and no tag, so a new notification from either one
     * replaces the one currently shown.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Set at the start of each handle call and read later by asynchronous callbacks, including the
     * event posted after the messages load.
     */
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
    LoginService loginService;

    @Inject
    private ChatMessageService chatMessageService;

    @Inject
    private EventBus eventBus;

    @Override
    public void handle(Bundle notificationInfo, JSONObject dataJsonObject)
    {
        try
        {
            // Each notification gets its own SpiceManager, stopped through stopSpiceManager at the
            // end of each path.
            final SpiceManager spiceManager = new SpiceManager(ConnactSpiceService.class);

            // Retrieve message specific notification data
            alert = JsonUtils.getOptString(dataJsonObject, "alert", "");
            // Defaults to null when absent; the shown notification uses the id from the fetched
            // connaction instead, while the posted event uses this payload value.
            connactionId = JsonUtils.getOptInt(dataJsonObject, "connactionId", null);

            // The manager is started only when there is an alert; with an empty alert nothing is
            // requested and the unstarted manager is dropped.
            if(StringUtils.isNotEmpty(alert))
            {
                spiceManager.start(MainApplication.getAppContext());

                if(!alert.isEmpty())
                {
                    // Retrieve the connaction and the logged on profile to determine the other user id.
                    connactionService.getConnaction(spiceManager, false, connactionId, new ServiceCallOnlyFirstResultListener<Connaction>()
                    {
                        @Override
                        public void onRequestSuccess(final Connaction connaction)
                        {
                            // Nested inside the connaction callback so that both the connaction
                            // and the logged-on profile are in scope together.
                            loginService.getPreviousLoggedOnProfile(spiceManager, new ServiceCallOnlyFirstResultListener<Profile>()
                            {
                                @Override
                                public void onRequestFailure(int errorCode, String errorMessage)
                                {
                                    // Failure ends the chain here, so no notification is shown.
                                    stopSpiceManager(spiceManager);
                                }

                                @Override
                                public void onRequestSuccess(final Profile loggedOnUserProfile)
                                {
                                    // A successful call can still deliver a null connaction, which
                                    // also ends without a notification.
                                    if(connaction != null)
                                    {
                                        // Get the other user id
                                        int otherId = connaction.getOtherId(loggedOnUserProfile.getUserId());

                                        // The notification is shown before the message request, so
                                        // it appears even if that request fails.
                                        showNotification(alert, otherId, connaction.getConnactionId());

                                        // retrieve messages to cache them.
                                        retrieveChatMessagesToFillCache(spiceManager, loggedOnUserProfile.getUserId(), otherId);
                                    }
                                    else
                                    {
                                        // No connaction found, stop spice manager
                                        stopSpiceManager(spiceManager);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onRequestFailure(int errorCode, String errorMessage)
                        {
                            // No connaction found, stop spice manager
                            stopSpiceManager(spiceManager);
                        }
                    });

                }
            }
        }
        catch(JSONException e)
        {
            // Reading alert or connactionId can fail before the manager is started; such a
            // notification is only logged.
            Logger.e(TAG, e.getMessage(), e);
            e.printStackTrace();
        }

    }

    /**
     * Retrieve the chat messages of both users to fill cache.
     * @param spiceManager
     * @param loggedOnUserId
     * @param otherUserId
     */
    private void retrieveChatMessagesToFillCache(final SpiceManager spiceManager, int loggedOnUserId, final int otherUserId)
    {
        // The returned list is not used; the request fills the cache and triggers the event posted
        // below.
        chatMessageService.getMessages(spiceManager, true, loggedOnUserId, otherUserId,
                                       1000000000, 100, new ServiceCallBothResultsResultListener<ChatMessageList>()
        {
            // Posts the alert, the other user's id and the payload's connactionId so subscribers
            // can react; it posts each time this callback runs.
            @Override
            public void onRequestSuccess(ChatMessageList result)
            {
                // notify others that a message has been received (perhaps activity is interested in receiving them)
                eventBus.post(new OnChatMessageReceived(alert, otherUserId, connactionId));
            }

            // Stopping is tied to the network result and to failure rather than to
            // onRequestSuccess; super runs first so the base listener's handling still happens.
            @Override
            public void onNetworkRequestSuccess(ChatMessageList result)
            {
                super.onNetworkRequestSuccess(result);
                // The network result comes last.
                stopSpiceManager(spiceManager);
            }

            @Override
            public void onRequestFailure(int errorCode, String errorMessage)
            {
                stopSpiceManager(spiceManager);
            }
        });
    }

    /**
     * Stops the spice manager if it has been started.
     * @param spiceManager
     */
    private void stopSpiceManager(SpiceManager spiceManager)
    {
        // Only a started manager is asked to stop.
        if(spiceManager.isStarted())
        {
            spiceManager.shouldStop();
        }
    }

    @Override
    public boolean canHandle(JSONObject jSonObject)
    {
        // Overwritten on every path: {"eventType":1} gives true, while any other value, a missing
        // key or a read error gives false.
        boolean result = true;

        if(jSonObject.has("eventType"))
        {
            try
            {
                Integer eventType = JsonUtils.getOptInt(jSonObject, "eventType", -1);
                result = (eventType.intValue() == 1);
            }
            catch(JSONException e)
            {
                result = false;
            }
        }
        else 
        {
            result = false;
        }
        return result;
    }


    /**
     * Shows the given msg in a status bar notification.
     * @param msg
     */
    private void showNotification(String msg, int otherUserId, int connactionId)
    {
        final Context appContext = MainApplication.getAppContext();

        final NotificationManager mNotificationManager;
        mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent intent = getShowScreenIntent(appContext, otherUserId, connactionId);
        // Request code and flags are both 0; the unique action set in getShowScreenIntent keeps
        // successive PendingIntents distinct.
        final PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, intent, 0);

        NotificationCompat.Builder mBuilder;

        // Auto-cancel removes the notification once tapped, and BigTextStyle lets a long alert
        // expand in full.
        mBuilder = new NotificationCompat.Builder(appContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Creates the intent for the message screen with the given other user and connaction in the parameter.
     * @param appContext
     * @param otherUserId
     * @param connactionId
     * @return
     */
    private Intent getShowScreenIntent(Context appContext, int otherUserId, int connactionId)
    {
        Intent intent = ChatMessageActivity.createIntent(appContext, otherUserId, connactionId);
        /*
         * Needed to prevent Intents from being folded by Intent.filterEquals().
         * See Android documentation.
         */
        intent.setAction("" + System.currentTimeMillis());
        // Starts the chat screen in a new task, since it is launched from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }
}
