/*
 * Removes a device registration by sending DELETE to the Alradex device endpoint, with the
 * registration id appended as the last path segment. The request carries the shared default and
 * Alradex headers and returns the response body as a string.
 */
package com.zenbelio.connact.services.requests;

import com.zenbelio.connact.MainApplication;
import com.zenbelio.connact.utils.Logger;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;

public class AlradexPushUnregistrationSpiceRequest extends BaseSpiceRequest<String> {

    private static final String url = "/api/1/device";
    private static final String TAG = AlradexPushUnregistrationSpiceRequest.class.getSimpleName();
    private String registrationId;

    public AlradexPushUnregistrationSpiceRequest(String registrationId) {
        super(String.class);
        this.registrationId = registrationId;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        Logger.i(TAG, "Unregistering device " + registrationId);
        // The id is concatenated as it stands: an id "abc" gives the base URL followed by
        // "/api/1/device/abc".
        String completeUrl = MainApplication.getAlradexUrl() + url + "/" + registrationId;
        HttpRequest request = getHttpRequestFactory().buildDeleteRequest(new GenericUrl(completeUrl));
        addDefaultHeaders(request);
        addAlradexHeaders(request);
        // Unlike registration, the status code is not checked here, and the raw body is returned.
        return request.execute().parseAsString();
    }

    @Override
    public String getCacheKey() {
        return null;
    }

    @Override
    public long getCacheDuration() {
        return 0;
    }
}
