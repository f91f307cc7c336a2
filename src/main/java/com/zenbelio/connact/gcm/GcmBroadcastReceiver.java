package com.zenbelio.connact.gcm;

import android.content.Context;
import android.content.Intent;

import com.zenbelio.connact.notifications.NotificationHandlerFactory;
import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;

/**
 * Receives the push service's messages and hands their extras, with the payload under "data", to
 * the notification handlers.
 */
public class GcmBroadcastReceiver extends RoboBroadcastReceiver {

	@Inject
	NotificationHandlerFactory notificationHandlerFactory;

	@Override
	protected void handleReceive(Context context, Intent intent) {
		notificationHandlerFactory.handle(intent.getExtras());
	}
}
