/*
 * Asynchronous operations on connactions: requesting, accepting, ignoring, and loading one or all
 * for an event. Every outcome goes to the ServiceCallResultListener. The write operations report
 * Void, so their success carries no data.
 */
package com.zenbelio.connact.services;

import com.zenbelio.connact.model.Connaction;
import com.zenbelio.connact.model.ConnactionList;
import com.octo.android.robospice.SpiceManager;

public interface ConnactionService {

	void requestNewConnaction(SpiceManager spiceManager,
			final String requestUserName, final Connaction connaction,
			ServiceCallResultListener<Void> serviceCallResultListener);

	void acceptConnaction(SpiceManager spiceManager, Connaction connaction,
			final ServiceCallResultListener<Void> serviceCallResultListener);

	void ignoreConnaction(SpiceManager spiceManager, Connaction connaction,
			ServiceCallResultListener<Void> serviceCallResultListener);

	void getConnaction(SpiceManager spiceManager, boolean isFreshDataRequired,
			final int connactionId, ServiceCallResultListener<Connaction> serviceCallResultListener);
	
	/**
	 * Loads the connactions of one event as seen by currentUserId.
	 */
	void getConnactions(SpiceManager spiceManager, boolean isFreshDataRequired, int eventId, int currentUserId, ServiceCallResultListener<ConnactionList> serviceCallResultListener);

}
