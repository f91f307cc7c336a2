/*
 * Keeps the whole event table in step with the server feed. retrieveFromDatabase returns every
 * stored Event, while retrieveFromNetwork fetches the feed, upserts each event by eventId and then
 * deletes any stored event the feed no longer contains. After a successful fetch the table
 * therefore matches the feed. One fixed cache key with a 30 second lifetime is used, so calls
 * within that window are answered from the RoboSpice cache.
 */
package com.zenbelio.connact.services.handler;

import com.zenbelio.connact.MainApplication;
import com.zenbelio.connact.model.Event;
import com.zenbelio.connact.model.EventList;
import com.zenbelio.connact.model.factory.EventFactory;
import com.zenbelio.connact.services.ServiceCallResultListener;
import com.zenbelio.connact.services.requests.BaseSpiceRequest;
import com.zenbelio.connact.utils.Logger;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EventsServiceHandler extends ServiceHandler<EventList>  {
    public static final String URL = "/api/1/feed/connact/events";
    private static final String TAG = EventsServiceHandler.class.getSimpleName();

    public EventsServiceHandler(Class clazz, SpiceManager spiceManager,
                                ServiceCallResultListener<EventList> serviceCallResultListener,
                                boolean forceRefresh) {
        super(clazz, spiceManager, serviceCallResultListener, forceRefresh);
    }

    @Override
    public EventList retrieveFromDatabase() {
        EventList events = new EventList();
        // No filter or ordering is applied. An empty table yields an empty but non-null list,
        // which ServiceHandler still passes on as a database result.
        events.addAll(Event.listAll(Event.class));
        return events;
    }

    @Override
    public EventList retrieveFromNetwork(BaseSpiceRequest spiceRequest) throws Exception {
        String url = MainApplication.getAlradexUrl() + URL;
        Logger.d(TAG, "url: " + url);
        HttpRequest request = spiceRequest.getHttpRequestFactory().buildGetRequest(new GenericUrl(url));
        spiceRequest.addDefaultHeaders(request);
        spiceRequest.addAlradexHeaders(request);
        String body = request.execute().parseAsString();

        EventList items = new EventList();
        List<Event> list = EventFactory.getItems(body);
        items.addAll(list);
        // Storing finishes before the list is returned, so the table already matches the result
        // when the listener receives it.
        storeEventInDatabase(items);
        return items;
    }

    @Override
    public String getSpiceCacheKey() {
        // Gives "_api_1_feed_connact_events", one key shared by every instance since the URL has
        // no parameters.
        return URL.replaceAll("/", "_");
    }

    @Override
    public long getSpiceCacheDuration() {
        // Thirty seconds, 30,000 ms.
        return DurationInMillis.ONE_SECOND * 30;
    }

    private void storeEventInDatabase(EventList eventList) {
        // Collects each eventId seen in the response so the deletion pass below can find rows the
        // server dropped.
        Set<Integer> eventIdsFromNetwork = new HashSet<>();
        for (Event eventFromNetwork : eventList) {
            eventIdsFromNetwork.add(eventFromNetwork.getEventId());
            Logger.d(TAG, eventFromNetwork.getDescription());
            eventFromNetwork.getTableFields();
            eventFromNetwork.getSqlName();
            // Same upsert rule as for a single event: insert when absent, otherwise copy and save
            // only on a difference apart from the id. A repeated eventId in the response finds the
            // row saved for its first occurrence and updates it.
            Event storedEvent = Event.findByEventId(eventFromNetwork.getEventId());
            if (storedEvent == null) {
                eventFromNetwork.save();
            } else {
                if (!storedEvent.equalsWithoutId(eventFromNetwork)) {
                    storedEvent.copyFields(eventFromNetwork);
                    storedEvent.save();
                }
            }
        }
        // Delete stored events that are no longer returned by the server.
        List<Event> storedEvents = Event.listAll(Event.class);
        // Example: stored ids {1, 2, 3} and a response with {2, 3, 4} insert 4 and delete 1. An
        // empty response deletes every stored event.
        for (Event storedEvent : storedEvents) {
            if (!eventIdsFromNetwork.contains(storedEvent.getEventId())) {
                storedEvent.delete();
            }
        }
    }
}
