/*
 * Registers a push registration id with a list of topics and reports the outcome to a listener.
 */
package com.zenbelio.connact.services;

import com.octo.android.robospice.SpiceManager;

import java.util.List;

public interface PushClientRegistrationService {

	public void register(SpiceManager spiceManager, String registrationId, List<String> topics, final ServiceCallResultListener<Void> resultListener);
}
