/*
 * Shared base for the Alradex requests. It adds header helpers and requires every subclass to
 * define its cache key and duration. getHttpHeaders returns the request's headers, or a fresh
 * object when none are set. addDefaultHeaders writes that object back, and addAlradexHeaders also
 * adds the application key and version from MainApplication.
 */
package com.zenbelio.connact.services.requests;

import com.zenbelio.connact.MainApplication;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;

public abstract class BaseSpiceRequest<T> extends GoogleHttpClientSpiceRequest<T> {
    public static final String ALRADEX_APPLICATION_HEADER_NAME = "x-alradex-application-key";
    public static final String ALRADEX_APPLICATION_VERSION_HEADER_NAME = "x-alradex-application-version";

    /**
     * Default constructor for all subclasses.
     *
     * @param clazz the type of POJO that this request will return.
     */
    protected BaseSpiceRequest(Class<T> clazz) {
        super(clazz);
    }

    public void addDefaultHeaders(HttpRequest request) {
        HttpHeaders headers = getHttpHeaders(request);
        request.setHeaders(headers);
    }

    public void addAlradexHeaders(HttpRequest request) {
        HttpHeaders headers = getHttpHeaders(request);
        // put replaces any earlier value under the same name, so repeated calls do not duplicate
        // these headers.
        headers.put(ALRADEX_APPLICATION_HEADER_NAME, MainApplication.getAlradexApplicationKey());
        headers.put(ALRADEX_APPLICATION_VERSION_HEADER_NAME, MainApplication.getApplicationVersion());
        request.setHeaders(headers);
    }

    public HttpHeaders getHttpHeaders(HttpRequest request) {
        HttpHeaders headers = request.getHeaders();
        // This fallback guarantees callers a non-null headers object. It is attached only when a
        // caller passes it to setHeaders.
        if (headers == null) {
            headers = new HttpHeaders();
        }
        return headers;
    }

    public abstract String getCacheKey();

    public abstract long getCacheDuration();
}
