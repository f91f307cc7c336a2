/*
 * Routes an incoming push bundle to one notification handler. The bundle's "data" string is parsed
 * as JSON and offered first to the connaction-request handler, then to the chat-message handler.
 * Since they accept eventType 2 and 1 respectively, at most one runs, and other types are dropped.
 */
package com.zenbelio.connact.notifications;

import android.os.Bundle;

import com.zenbelio.connact.utils.Logger;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHandlerFactory
{

    private static final String TAG = NotificationHandlerFactory.class.getSimpleName();

    @Inject
    private ConnactionRequestNotificationHandler connactionRequestNotificationHandler;


    @Inject
    private ChatMessageNotificationHandler chatMessageNotificationHandler;


    /**
     * Handles incoming notification.
     * @param bundle
     */
    public void handle(final Bundle bundle)
    {

        Logger.d(TAG, "Notification received. bundle: " + bundle);

        // Bundles without a "data" key are only logged.
        if(bundle.containsKey("data"))
        {
            try
            {
                // Invalid JSON throws here and is logged below, and no handler is called.
                JSONObject jSonObject = new JSONObject(bundle.getString("data"));

                if(connactionRequestNotificationHandler.canHandle(jSonObject))
                {
                    handleNotification(connactionRequestNotificationHandler, bundle, jSonObject);
                }
                else if(chatMessageNotificationHandler.canHandle(jSonObject))
                {
                    handleNotification(chatMessageNotificationHandler, bundle, jSonObject);
                }

            }
            catch(JSONException e)
            {
                Logger.e(TAG, e.getMessage(), e);
                e.printStackTrace();
            }
        }

    }

    /**
     * Handles the given notification if the given handler can handle it.
     * @param handler
     * @param bundle
     * @param jSonObject
     * @return boolean indicating whether the handler handled the notification.
     */
    private boolean handleNotification(NotificationHandler handler, Bundle bundle, JSONObject jSonObject)
    {
        boolean result = false;
        // Runs the handler only if canHandle agrees and returns true in that case; for
        // {"eventType":1} the chat handler runs and true is returned.
        if(handler.canHandle(jSonObject))
        {
            handler.handle(bundle, jSonObject);
            result = true;
        }

        return result;
    }
}
