/*
 * Starts one handler per call: EventsServiceHandler for the full list and EventServiceHandler for
 * a single event, each reporting to the given listener. @DebugLog makes hugo log both methods'
 * arguments and timing in debug builds.
 */
package com.zenbelio.connact.services;

import com.zenbelio.connact.model.Event;
import com.zenbelio.connact.model.EventList;
import com.zenbelio.connact.services.handler.EventServiceHandler;
import com.zenbelio.connact.services.handler.EventsServiceHandler;
import com.octo.android.robospice.SpiceManager;

import hugo.weaving.DebugLog;

public class EventServiceImpl implements EventService {
	
	private static final String TAG = EventServiceImpl.class.getSimpleName();

	@Override
	@DebugLog
	public void getEvents(SpiceManager spiceManager,
			final boolean isFreshDataRequired,
			ServiceCallResultListener<EventList> serviceCallResultListener) {
		new EventsServiceHandler(EventList.class, spiceManager, serviceCallResultListener, isFreshDataRequired).execute();
	}

	@Override
	@DebugLog
	public void getEvent(SpiceManager spiceManager,
			final boolean isFreshDataRequired, final int eventId,
			ServiceCallResultListener<Event> serviceCallResultListener) {
		// The argument order differs from EventsServiceHandler: the flag and the id come before
		// the listener here.
		new EventServiceHandler(EventList.class, spiceManager, isFreshDataRequired, eventId, serviceCallResultListener).execute();
	}
}
