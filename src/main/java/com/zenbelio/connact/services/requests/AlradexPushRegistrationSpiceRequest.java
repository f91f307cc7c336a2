/*
 * Registers a push registration id with the Alradex device endpoint. loadDataFromNetwork builds a
 * map whose only key, "device", holds the device fields and any topics. It serializes the map to
 * JSON with Jackson and sends it with PUT after the shared headers from BaseSpiceRequest are
 * added. A status of 300 or more logs the body and throws SpiceException. Otherwise the body is
 * discarded and an empty string is returned.
 */
package com.zenbelio.connact.services.requests;

import android.os.Build;
import android.util.Base64;

import com.zenbelio.connact.MainApplication;
import com.zenbelio.connact.utils.Logger;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.jackson.JacksonFactory;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AlradexPushRegistrationSpiceRequest extends BaseSpiceRequest<String> {

    private static final String url = "/api/1/device";
    private static final String TAG = AlradexPushRegistrationSpiceRequest.class.getSimpleName();
    private String registrationId;
    private final List<String> topics;

    public AlradexPushRegistrationSpiceRequest(String registrationId, List<String> topics) {
        super(String.class);
        this.registrationId = registrationId;
        this.topics = topics;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        Logger.i(TAG, "Registering device " + registrationId);
        MessageDigest md = MessageDigest.getInstance("MD5");
        // deviceUid is the MD5 digest of the token's bytes in the platform default charset, Base64
        // encoded without line breaks. The same token therefore always yields the same
        // 24-character id. A null registrationId throws NullPointerException here.
        String base64RegistationIdHash = Base64.encodeToString(md.digest(registrationId.getBytes()), Base64.NO_WRAP);
        Map<String, Object> device = new HashMap<String, Object>();
        device.put("osType", "ANDROID");
        device.put("deviceUid", base64RegistationIdHash);
        device.put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
        device.put("deviceToken", registrationId);
        device.put("deviceVersion", Build.VERSION.RELEASE);
        device.put("deviceModel", Build.MODEL);
        device.put("pushBadge", "DISABLED");
        device.put("pushAlert", "ENABLED");
        device.put("pushSound", "DISABLED");
        // Add topics
        if(this.topics != null && this.topics.size() > 0) {
            // Topics are copied into a new list. The "topics" key is left out entirely when the
            // list is null or empty, so the server never receives an empty array.
            List<String> jsonTopics = new LinkedList<String>();
            for(String topic : topics) {
                jsonTopics.add(topic);
            }
            device.put("topics", jsonTopics);
        }
        Map<String, Object> root = new HashMap<String, Object>();
        root.put("device", device);
        // The result is the MainApplication.getAlradexUrl() base followed by "/api/1/device", sent
        // below with PUT.
        String completeUrl = MainApplication.getAlradexUrl() + url;
        HttpContent content = new JsonHttpContent(new JacksonFactory(), root);
        HttpRequest request = getHttpRequestFactory().buildPutRequest(new GenericUrl(completeUrl), content);
        addDefaultHeaders(request);
        addAlradexHeaders(request);
        HttpResponse response = request.execute();
        Logger.d(TAG, "response.getStatusCode(): " + response.getStatusCode());
        // Any status of 300 or above counts as failure. The body is read only to log it before the
        // exception.
        if (response.getStatusCode() >= 300) {
            Logger.e(TAG, "Error response: " + response.parseAsString());
            throw new SpiceException("Failed to register push registrationId with Alradex.");
        }
        // ignore() closes the response content without reading it, so a success returns only the
        // empty string.
        response.ignore();
        return "";
    }

    @Override
    public String getCacheKey() {
        // A null key and zero duration give RoboSpice no cache entry to store this result under.
        return null;
    }

    @Override
    public long getCacheDuration() {
        return 0;
    }
}
