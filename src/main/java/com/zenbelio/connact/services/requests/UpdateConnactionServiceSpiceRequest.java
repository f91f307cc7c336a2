/*
 * Creates or updates a Connaction record on the Alradex data endpoint. The connaction's user and
 * event ids go into a flat string map, along with any non-null request, accept and reject dates
 * formatted as timestamps. The map is sent as JSON. With no connaction id, the body is POSTed to
 * the collection URL; with one, it is PUT to that id's URL, and the raw response body is returned.
 */
package com.zenbelio.connact.services.requests;

import com.zenbelio.connact.MainApplication;
import com.zenbelio.connact.model.Connaction;
import com.zenbelio.connact.utils.Logger;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.jackson.JacksonFactory;
import com.octo.android.robospice.persistence.DurationInMillis;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class UpdateConnactionServiceSpiceRequest extends BaseSpiceRequest<String> {
    public static final String URL = "/api/1/data/Connaction";

    private static final String TAG = UpdateConnactionServiceSpiceRequest.class.getSimpleName();
    private final Connaction connaction;

    public UpdateConnactionServiceSpiceRequest(Connaction connaction) {
        super(String.class);
        this.connaction = connaction;
    }

    @Override
    public String loadDataFromNetwork() throws IOException, JSONException {
        // A new formatter per call keeps it unshared, since SimpleDateFormat is not thread-safe.
        // The pattern writes milliseconds, then the zone through 'z' as a general time zone in the
        // device's default zone rather than a numeric offset.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");
        String url = MainApplication.getAlradexUrl() + getUrl();
        Logger.d(TAG, "url: " + url);
        Map<String, String> json = new HashMap<String, String>();
        // Ids are sent as JSON strings, so user 7 becomes "7" rather than the number 7.
        json.put("requestUser", Integer.toString(connaction.getRequestUserId()));
        json.put("acceptUser", Integer.toString(connaction.getAcceptUserId()));
        json.put("event", Integer.toString(connaction.getEventId()));
        // Null dates are omitted from the body rather than sent as null.
        if (connaction.getRequestDate() != null) {
            json.put("requestDate", sdf.format(connaction.getRequestDate()));
        }
        if (connaction.getAcceptDate() != null) {
            json.put("acceptDate", sdf.format(connaction.getAcceptDate()));
        }
        if (connaction.getRejectDate() != null) {
            json.put("rejectDate", sdf.format(connaction.getRejectDate()));
        }
        HttpContent content = new JsonHttpContent(new JacksonFactory(), json);

        HttpRequest request;
        // A null id means the record does not exist yet, so it is created with POST. A present id
        // updates that record with PUT. getUrl makes the same choice, so the method and the path
        // stay consistent.
        if (connaction.getConnactionId() == null) {
            request = getHttpRequestFactory().buildPostRequest(new GenericUrl(url), content);
        } else {
            request = getHttpRequestFactory().buildPutRequest(new GenericUrl(url), content);
        }
        addDefaultHeaders(request);
        addAlradexHeaders(request);
        return request.execute().parseAsString();
    }

    private String getUrl() {
        // Id 12 gives "/api/1/data/Connaction/12", and a null id gives the bare collection path.
        return connaction.getConnactionId() == null ? URL : URL + "/" + connaction.getConnactionId();
    }

    @Override
    public String getCacheKey() {
        // Creation requests share the key "_api_1_data_Connaction", while updates get one key per
        // id.
        return getUrl().replaceAll("/", "_");
    }

    @Override
    public long getCacheDuration() {
        return DurationInMillis.ALWAYS_EXPIRED;
    }
}
