/*
 * Writes stamp a date on a Connaction, save it locally, then send it with
 * UpdateConnactionServiceSpiceRequest. Requesting, and ignoring a connaction without an id, first
 * search the server with SearchConnactionSpiceRequest. During a request, a found connaction is
 * accepted; otherwise a new one is sent, and once the server replies with an id, the accepting
 * user gets a push notification. Network failures reach the listener with status 0 and the
 * exception message. The reads delegate to handler classes.
 */
package com.zenbelio.connact.services;

import com.zenbelio.connact.model.Connaction;
import com.zenbelio.connact.model.ConnactionList;
import com.zenbelio.connact.services.handler.ConnactionServiceHandler;
import com.zenbelio.connact.services.handler.ConnactionsServiceHandler;
import com.zenbelio.connact.services.requests.BaseSpiceRequest;
import com.zenbelio.connact.services.requests.SearchConnactionSpiceRequest;
import com.zenbelio.connact.services.requests.SendPushNotificationSpiceRequest;
import com.zenbelio.connact.services.requests.UpdateConnactionServiceSpiceRequest;
import com.zenbelio.connact.utils.Logger;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnactionServiceImpl implements ConnactionService {
	
	private static final String TAG = ConnactionServiceImpl.class.getSimpleName();

	@Override
	public void requestNewConnaction(final SpiceManager spiceManager,
			final String requestUserName, final Connaction connaction, final ServiceCallResultListener<Void> serviceCallResultListener) {
				
		BaseSpiceRequest searchConnactionRequest = new SearchConnactionSpiceRequest(connaction);
		spiceManager.execute(searchConnactionRequest, searchConnactionRequest.getCacheKey(), searchConnactionRequest.getCacheDuration(), new RequestListener<Connaction>() {

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				// 0 is passed as the status for every SpiceException failure in this class; only
				// the message is forwarded.
				serviceCallResultListener.onRequestFailure(0, spiceException.getMessage());				
			}

			@Override
			public void onRequestSuccess(Connaction result) {
				// A found connaction with an id is accepted instead of creating another one for
				// the same pair.
				if (result.getConnactionId() != null) {
					// reverse connaction accept of existing connaction
					result.setAcceptDate(new Date());
					// The local save happens before the server update and is not undone if that
					// update fails.
					result.save();
					updateConnaction(spiceManager, result, serviceCallResultListener);
				} else {
					// request new connaction
					requestConnaction(spiceManager, requestUserName, result, serviceCallResultListener);
				}
			}
		});
	}

	@Override
	public void acceptConnaction(SpiceManager spiceManager,
			Connaction connaction, ServiceCallResultListener<Void> serviceCallResultListener) {
		connaction.setAcceptDate(new Date());
		// As with the other writes, the local copy keeps the accept date even when the server
		// update fails.
		connaction.save();
		updateConnaction(spiceManager, connaction, serviceCallResultListener);
	}

	@Override
	public void ignoreConnaction(final SpiceManager spiceManager,
			Connaction connaction, final ServiceCallResultListener<Void> serviceCallResultListener) {
		// With an id, the connaction is rejected directly. Without one, it is first looked up on
		// the server, and the looked-up result is the one stamped and sent.
		if (connaction.getConnactionId() != null) {
			connaction.setRejectDate(new Date());
			connaction.save();
			updateConnaction(spiceManager, connaction, serviceCallResultListener);	
		} else {
			BaseSpiceRequest searchConnactionRequest = new SearchConnactionSpiceRequest(connaction);
			spiceManager.execute(searchConnactionRequest, searchConnactionRequest.getCacheKey(), searchConnactionRequest.getCacheDuration(), 
					new RequestListener<Connaction>() {

				@Override
				public void onRequestFailure(SpiceException spiceException) {
					serviceCallResultListener.onRequestFailure(0, spiceException.getMessage());
				}

				@Override
				public void onRequestSuccess(Connaction result) {
					result.setRejectDate(new Date());
					result.save();
					updateConnaction(spiceManager, result, serviceCallResultListener);
				}
			});
		}
	}

	@Override
	public void getConnaction(SpiceManager spiceManager,
			boolean isFreshDataRequired, int connactionId, ServiceCallResultListener<Connaction> serviceCallResultListener) {
		// isFreshDataRequired and the id are handed unchanged to ConnactionServiceHandler, which
		// reports to the listener.
		new ConnactionServiceHandler(ConnactionList.class, spiceManager, serviceCallResultListener, isFreshDataRequired, connactionId).execute();
	}
	
	/**
	 * Sends the new connaction, then uses the id in the server's JSON reply to push a notice to
	 * the accepting user. The listener hears success only after the push request itself succeeds.
	 */
	private void requestConnaction(final SpiceManager spiceManager, final String requestUserName, final Connaction connaction, final ServiceCallResultListener<Void> serviceCallResultListener) {
		BaseSpiceRequest updateConnactionServiceRequest = new UpdateConnactionServiceSpiceRequest(connaction);
		spiceManager.execute(updateConnactionServiceRequest, updateConnactionServiceRequest.getCacheKey(), updateConnactionServiceRequest.getCacheDuration(), new RequestListener<String>() {

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				serviceCallResultListener.onRequestFailure(0, spiceException.getMessage());
			}

			@Override
			public void onRequestSuccess(String result) {
				
				try {
					JSONObject jsonResult = new JSONObject(result);
					// Without an "id" key in the reply, nothing further happens and the listener
					// is not called.
					if (jsonResult.has("id")) {
						JSONObject jsonMessage = new JSONObject();
						// Example payload: eventType 2, alert "Sam requests a Connaction.", the
						// event and requester ids, connactionId from the reply such as 17, badge 1
						// and sound "default".
						jsonMessage.put("eventType", 2);
						jsonMessage.put("alert", requestUserName + " requests a Connaction.");
						jsonMessage.put("eventId", connaction.getEventId());
						jsonMessage.put("requestUserId", connaction.getRequestUserId());
						jsonMessage.put("connactionId", jsonResult.getInt("id"));
						jsonMessage.put("badge", 1);
						jsonMessage.put("sound", "default");
						
						String message = jsonMessage.toString();
						Logger.d(TAG, "push notification: " + message);
						
						// The push targets getAcceptUserId(), while the requester's id travels
						// inside the payload.
						SendPushNotificationSpiceRequest sendPushNotificationSpiceRequest = new SendPushNotificationSpiceRequest(connaction.getAcceptUserId(), message);
						spiceManager.execute(sendPushNotificationSpiceRequest, sendPushNotificationSpiceRequest.getCacheKey(), sendPushNotificationSpiceRequest.getCacheDuration(), new RequestListener<String>() {
							
							@Override
							public void onRequestSuccess(String json) {
								serviceCallResultListener.onNetworkRequestSuccess(null);
							}
							
							@Override
							public void onRequestFailure(SpiceException e) {
								// A failed push reports failure even though the server already
								// accepted the connaction.
								serviceCallResultListener.onRequestFailure(0, e.getMessage());
							}
						});
					}
				} catch (JSONException e) {
			    	// An unparsable reply, or a failing put, is reported as failure with status 0.
			    	Logger.e(TAG, e.getMessage());
			    	serviceCallResultListener.onRequestFailure(0, e.getMessage());
				}
			}
		});
	}
	
	/**
	 * Shared last step of accepting and rejecting. It sends the already-changed connaction and
	 * reports success with null, because the reply string is not used.
	 */
	private void updateConnaction(SpiceManager spiceManager,
			Connaction connaction,
			final ServiceCallResultListener<Void> serviceCallResultListener) {
		BaseSpiceRequest updateConnactionServiceRequest = new UpdateConnactionServiceSpiceRequest(connaction);
		spiceManager.execute(updateConnactionServiceRequest, updateConnactionServiceRequest.getCacheKey(), updateConnactionServiceRequest.getCacheDuration(), new RequestListener<String>() {

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				serviceCallResultListener.onRequestFailure(0, spiceException.getMessage());
			}

			@Override
			public void onRequestSuccess(String connactionId) {
				serviceCallResultListener.onNetworkRequestSuccess(null);
			}
		});
	}
	
	@Override
	public void getConnactions(SpiceManager spiceManager, boolean isFreshDataRequired, int eventId, int currentUserId, ServiceCallResultListener<ConnactionList> serviceCallResultListener) {
		// Delegates to ConnactionsServiceHandler with the event and current user ids.
		new ConnactionsServiceHandler(ConnactionList.class, spiceManager, serviceCallResultListener, isFreshDataRequired, eventId, currentUserId).execute();
	}
}
