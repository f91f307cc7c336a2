/*
 * Loads one event by its eventId in two stages through the ServiceHandler flow.
 * retrieveFromDatabase reads the local row, then retrieveFromNetwork fetches the event over HTTP,
 * keeps only the first parsed item and writes it back to the database. The cache key comes from
 * the formatted URL, so each eventId gets its own RoboSpice cache entry, which is kept for two
 * hours.
 */
package com.zenbelio.connact.services.handler;

import com.zenbelio.connact.MainApplication;
import com.zenbelio.connact.model.Event;
import com.zenbelio.connact.model.factory.EventFactory;
import com.zenbelio.connact.services.ServiceCallResultListener;
import com.zenbelio.connact.services.requests.BaseSpiceRequest;
import com.zenbelio.connact.utils.Logger;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;

import hugo.weaving.DebugLog;

import java.util.List;

import nl.alradex.android.utils.ListUtils;

/**
 * Loads one event by eventId from the database, then from the server.
 */
public class EventServiceHandler extends ServiceHandler<Event> {
    public static final String URL = "/api/1/data/Events/%s";
    private static final String TAG = EventServiceHandler.class.getSimpleName();
    private final int eventId;

    public EventServiceHandler(Class clazz, SpiceManager spiceManager, boolean forceRefresh, int eventId,
                               ServiceCallResultListener<Event> serviceCallResultListener) {
        super(clazz, spiceManager, serviceCallResultListener, forceRefresh);
        this.eventId = eventId;
    }

    @DebugLog
    @Override
    public Event retrieveFromDatabase() {
        return Event.findByEventId(eventId);
    }

    @DebugLog
    @Override
    public Event retrieveFromNetwork(BaseSpiceRequest spiceRequest) throws Exception {
        Event result = null;
        // The %s in URL is filled with eventId and appended to the base URL from MainApplication,
        // e.g. eventId 5 gives base + "/api/1/data/Events/5".
        String url = MainApplication.getAlradexUrl() + String.format(URL, eventId);
        Logger.d(TAG, "url: " + url);

        HttpRequest request = spiceRequest.getHttpRequestFactory().buildGetRequest(new GenericUrl(url));
        spiceRequest.addDefaultHeaders(request);
        spiceRequest.addAlradexHeaders(request);
        String body = request.execute().parseAsString();

        List<Event> list = EventFactory.getItems(body);
        // An empty list leaves result null, so null is returned and nothing is stored.
        if (ListUtils.isNotEmpty(list)) {
            result = list.get(0);
            storeEventInDatabase(result);
        }
        return result;
    }

    @Override
    public String getSpiceCacheKey() {
        // Event 5 gives "_api_1_data_Events_5" as the cache key.
        return String.format(URL, eventId).replaceAll("/", "_");
    }

    @Override
    public long getSpiceCacheDuration() {
        // Two hours is 7,200,000 ms. Within that time RoboSpice answers from its cache without
        // calling retrieveFromNetwork, so the database is not updated either.
        return DurationInMillis.ONE_HOUR * 2;
    }

    /**
     * Inserts the event when no row has its eventId. Otherwise it copies the fields onto the
     * stored row and saves only when they differ apart from the id, so the existing row keeps its
     * own id and an unchanged event causes no write.
     */
    private void storeEventInDatabase(Event eventFromNetwork) {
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
}
