/*
 * Asynchronous loading of the profiles for one event on behalf of currentUserId, reported through
 * the listener.
 */
package com.zenbelio.connact.services;

import com.zenbelio.connact.model.EventProfileList;
import com.octo.android.robospice.SpiceManager;

public interface EventProfileService {

	void getEventProfiles(SpiceManager spiceManager, boolean isFreshDataRequired, int eventId, int currentUserId,
			ServiceCallResultListener<EventProfileList> serviceCallResultListener);

}
