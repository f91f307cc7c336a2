/*
 * Sends a device's push registration id and topics to the server through an uncached RoboSpice
 * request and reports only success or failure.
 */
package com.zenbelio.connact.services;

import android.content.Context;

import com.zenbelio.connact.services.requests.AlradexPushRegistrationSpiceRequest;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.List;

import javax.inject.Inject;

public class PushClientRegistrationServiceImpl implements PushClientRegistrationService {

	private Context context;
	
	@Inject
	public PushClientRegistrationServiceImpl(Context context) {
		this.context = context;
	}

	@Override
	public void register(SpiceManager spiceManager, String registrationId, List<String> topics, final ServiceCallResultListener<Void> serviceCallResultListener) {

		// ALWAYS_EXPIRED with a null cache key sends every registration to the network.
		spiceManager.execute(new AlradexPushRegistrationSpiceRequest(registrationId, topics), null, DurationInMillis.ALWAYS_EXPIRED,
				new RequestListener<String>() {

					@Override
					public void onRequestFailure(SpiceException spiceException) {
						// Failures reach the listener with error code 0 and the exception message.
						serviceCallResultListener.onRequestFailure(0, spiceException.getMessage());
					}

					@Override
					public void onRequestSuccess(String json) {
						// The response body is not used; success is passed on as a null network
						// result.
						serviceCallResultListener.onNetworkRequestSuccess(null);
					}
				});
	}

}
