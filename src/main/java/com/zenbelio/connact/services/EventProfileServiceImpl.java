/*
 * Hands each profile request to a new EventProfileServiceHandler and starts it. @DebugLog makes
 * hugo log the method's arguments and timing in debug builds.
 */
package com.zenbelio.connact.services;

import com.zenbelio.connact.model.EventProfile;
import com.zenbelio.connact.model.EventProfileList;
import com.zenbelio.connact.services.handler.EventProfileServiceHandler;
import com.octo.android.robospice.SpiceManager;

import hugo.weaving.DebugLog;

public class EventProfileServiceImpl implements EventProfileService {
	
	@Override
	@DebugLog
	public void getEventProfiles(final SpiceManager spiceManager, final boolean isFreshDataRequired, final int eventId, final int currentUserId, ServiceCallResultListener<EventProfileList> serviceCallResultListener) {
		// isFreshDataRequired is passed on unchanged; the handler decides how it is honoured.
		new EventProfileServiceHandler(EventProfile.class, spiceManager, serviceCallResultListener, isFreshDataRequired, eventId, currentUserId).execute();		
	}
}
