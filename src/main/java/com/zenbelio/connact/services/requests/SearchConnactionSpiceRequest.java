/*
 * Looks up the connaction between two users at an event. loadDataFromNetwork sends a GET to the
 * searchconnaction feed with query parameters built from the given Connaction. It parses the body
 * with ConnactionFactory.getItems. It returns the first item found or, when none come back, the
 * same Connaction object that was passed in.
 */
package com.zenbelio.connact.services.requests;

import com.zenbelio.connact.MainApplication;
import com.zenbelio.connact.model.Connaction;
import com.zenbelio.connact.model.factory.ConnactionFactory;
import com.zenbelio.connact.utils.Logger;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.octo.android.robospice.persistence.DurationInMillis;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchConnactionSpiceRequest extends BaseSpiceRequest<Connaction> {
    public static final String URL = "/api/1/feed/connact/searchconnaction";

    private static final String TAG = SearchConnactionSpiceRequest.class.getSimpleName();
    private final Connaction connaction;

    public SearchConnactionSpiceRequest(Connaction connaction) {
        super(Connaction.class);
        this.connaction = connaction;
    }

    @Override
    public Connaction loadDataFromNetwork() throws IOException, JSONException {
        // getUrl gives only the path and query, so the base URL is prefixed here.
        String url = MainApplication.getAlradexUrl() + getUrl();
        Logger.d(TAG, "url: " + url);

        HttpRequest request = getHttpRequestFactory().buildGetRequest(new GenericUrl(url));
        addDefaultHeaders(request);
        addAlradexHeaders(request);
        String json = request.execute().parseAsString();

        JSONObject root = new JSONObject(json);
        List<Connaction> connactions = ConnactionFactory.getItems(root);

        // A null or empty list falls back to the input object instead of returning null.
        return connactions != null && connactions.size()>0 ? connactions.get(0) : connaction;
    }

    private String getUrl() {
        // Request user 5, accept user 9 and event 3 give
        // "/api/1/feed/connact/searchconnaction?userId=5&connactionUserId=9&eventId=3".
        return URL + "?userId=" + connaction.getRequestUserId() + "&connactionUserId=" + connaction.getAcceptUserId() + "&eventId=" + connaction.getEventId();
    }

    @Override
    public String getCacheKey() {
        // The key comes from the relative path and query with slashes replaced, so it does not
        // vary with the base URL.
        return getUrl().replaceAll("/", "_");
    }

    @Override
    public long getCacheDuration() {
        // Any cached copy counts as expired at once.
        return DurationInMillis.ALWAYS_EXPIRED;
    }
}
