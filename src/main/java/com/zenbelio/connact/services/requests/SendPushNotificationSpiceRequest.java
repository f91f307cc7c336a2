/*
 * Sends a push notification through the Alradex notification endpoint to the topic of one
 * receiving user. The POST body is JSON: a destination map holds the topic, and the message string
 * sits under "data". The request carries the shared headers. A status of 300 or more logs the body
 * and throws SpiceException. Otherwise the body is discarded and an empty string is returned.
 */
package com.zenbelio.connact.services.requests;

import com.zenbelio.connact.MainApplication;
import com.zenbelio.connact.utils.Logger;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.jackson.JacksonFactory;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.HashMap;
import java.util.Map;

public class SendPushNotificationSpiceRequest extends BaseSpiceRequest<String> {

    private static final String url = "/api/1/notification";
    private static final String TAG = SendPushNotificationSpiceRequest.class.getSimpleName();
    private final String message;
    private final int userIdReceiver;

    public SendPushNotificationSpiceRequest(int userIdReceiver, String message) {
        super(String.class);
        this.userIdReceiver = userIdReceiver;
        this.message = message;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        Logger.i(TAG, "Sending push notification. ");
        Map<String, Object> destination = new HashMap<String, Object>();
        // The topic is "ConnactUser_" followed by the receiver id, so receiver 42 gives
        // "ConnactUser_42".
        destination.put("topic", "ConnactUser_"+userIdReceiver);
        Map<String, Object> root = new HashMap<String, Object>();
        root.put("destination", destination);
        // message goes in as a plain JSON string, not as a nested object.
        root.put("data", message);
        String completeUrl = MainApplication.getAlradexUrl() + url;
        HttpContent content = new JsonHttpContent(new JacksonFactory(), root);
        // The JSON body is sent with POST to the MainApplication.getAlradexUrl() base followed by
        // "/api/1/notification".
        HttpRequest request = getHttpRequestFactory().buildPostRequest(new GenericUrl(completeUrl), content);
        addDefaultHeaders(request);
        addAlradexHeaders(request);
        HttpResponse response = request.execute();
        Logger.d(TAG, "response.getStatusCode(): " + response.getStatusCode());
        // Any status of 300 or above is treated as failure. The error body is logged before the
        // exception is thrown.
        if (response.getStatusCode() >= 300) {
            Logger.e(TAG, "Error response: " + response.parseAsString());
            throw new SpiceException("Failed to send push notification.");
        }
        // ignore() closes the response content without reading it, since success carries no result
        // beyond the empty string.
        response.ignore();
        return "";
    }

    @Override
    public String getCacheKey() {
        // Null key and zero duration, as for the other push requests.
        return null;
    }

    @Override
    public long getCacheDuration() {
        return 0;
    }
}
