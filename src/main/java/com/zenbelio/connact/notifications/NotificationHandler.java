package com.zenbelio.connact.notifications;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Interface definition for handler to handle push notifications.
 */
public interface NotificationHandler
{
    /**
     * Handles push notifications.
     * @param notificationInfo
     * @param jSonObject
     */
    public void handle(Bundle notificationInfo, JSONObject jSonObject);

    /**
     * Indicates whether a notification can be handled or not.
     * @param jSonObject
     * @return
     */
    public boolean canHandle(JSONObject jSonObject);
}
