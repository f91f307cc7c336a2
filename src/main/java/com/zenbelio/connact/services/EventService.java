/*
 * Asynchronous loading of all events, or of one event by id. isFreshDataRequired is passed
 * through, and results arrive through the listener.
 */
package com.zenbelio.connact.services;

import com.zenbelio.connact.model.Event;
import com.zenbelio.connact.model.EventList;
import com.octo.android.robospice.SpiceManager;

public interface EventService {

	void getEvents(SpiceManager spiceManager, boolean isFreshDataRequired,
			ServiceCallResultListener<EventList> serviceCallResultListener);

	void getEvent(SpiceManager spiceManager, boolean isFreshDataRequired,
			int eventId, ServiceCallResultListener<Event> serviceCallResultListener);

}
