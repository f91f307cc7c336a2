/*
 * Generic request on GoogleHttpClientSpiceRequest whose loadDataFromNetwork returns null and makes
 * no network call unless it is overridden.
 */
package com.zenbelio.connact.services.requests;

import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;

public class BaseNonCachedRequest<T> extends GoogleHttpClientSpiceRequest<T> {
    protected BaseNonCachedRequest(Class<T> clazz) {
        super(clazz);
    }

    @Override
    public T loadDataFromNetwork() throws Exception {
        return null;
    }
}
