/*
 * Starts chat handlers for loading and sending messages. sendMessage wraps the caller's listener:
 * failures and database results pass through unchanged. On network success it first queues a push
 * notification for the other user through the same SpiceManager, then forwards the result. The
 * push outcome is never reported, so the caller hears of success before, and regardless of, its
 * delivery.
 */
package com.zenbelio.connact.services;

import com.zenbelio.connact.model.ChatMessageList;
import com.zenbelio.connact.services.handler.ChatMessageServiceGetHandler;
import com.zenbelio.connact.services.handler.ChatMessageServiceSendHandler;
import com.zenbelio.connact.services.requests.SendPushNotificationSpiceRequest;
import com.zenbelio.connact.utils.Logger;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageServiceImpl implements ChatMessageService {
	
	private static final String TAG = ChatMessageServiceImpl.class.getSimpleName();

	@Override
	public void getMessages(SpiceManager spiceManager, boolean isFreshDataRequired, int connectedUserId, int otherUserId, int firstResult, int pageSize, ServiceCallResultListener<ChatMessageList> serviceCallResultListener) {
		new ChatMessageServiceGetHandler(ChatMessageList.class, spiceManager, isFreshDataRequired, connectedUserId, otherUserId, firstResult, pageSize, serviceCallResultListener).execute();
	}

	@Override
	public void sendMessage(final SpiceManager spiceManager,
			final String otherUserFullname, final int connactionId,
			final int connectedUserId, final int otherUserId,
			final String text, final int firstResult, 
			final int pageSize, final ServiceCallResultListener<ChatMessageList> serviceCallResultListener) {
		
		// Sends always pass true for isFreshDataRequired, whereas getMessages lets the caller
		// choose.
		new ChatMessageServiceSendHandler(ChatMessageList.class, spiceManager, true, connectedUserId, otherUserId, text, firstResult, pageSize, 
				new ServiceCallResultListener<ChatMessageList>() {

			@Override
			public void onRequestFailure(int statusCode, String errorMessage) {
				serviceCallResultListener.onRequestFailure(statusCode, errorMessage);
			}

			@Override
			public void onDatabaseRequestSuccess(ChatMessageList result) {
				serviceCallResultListener.onDatabaseRequestSuccess(result);
			}

			@Override
			public void onNetworkRequestSuccess(ChatMessageList result) {
				// With otherUserFullname "Sam" and text "hi", the payload is
				// {"eventType":1,"alert":"Sam: hi","connactionId":<given id>}.
				JSONObject jsonMessage = new JSONObject();
				
				try {
					jsonMessage.put("eventType", 1);
					jsonMessage.put("alert", otherUserFullname + ": " + text);
					jsonMessage.put("connactionId", connactionId);
					
					String message = jsonMessage.toString();
					Logger.d(TAG, "push notification: " + message);
					
					SendPushNotificationSpiceRequest sendPushNotificationSpiceRequest = new SendPushNotificationSpiceRequest(otherUserId, message);
					// The listener ignores both outcomes, so a failed push never reaches the
					// caller.
					spiceManager.execute(sendPushNotificationSpiceRequest, sendPushNotificationSpiceRequest.getCacheKey(), sendPushNotificationSpiceRequest.getCacheDuration(), new RequestListener<String>() {
						
						@Override
						public void onRequestSuccess(String json) {
							// do nothing on success
						}
						
						@Override
						public void onRequestFailure(SpiceException e) {
							// do nothing on failure
						}
					});
					
				} catch (JSONException e) {
					// A JSON error only skips the push; success is still forwarded below.
					e.printStackTrace();
				}
				
				// Runs as soon as the push is queued, not when it completes.
				serviceCallResultListener.onNetworkRequestSuccess(result);
			}
			
		}).execute();
	}
}
