/*
 * Issues a GET to a caller-supplied full URL and returns the body as a string. It sends the given
 * cookie map as one Cookie header plus the shared headers.
 */
package com.zenbelio.connact.services.requests;

import com.zenbelio.connact.utils.Logger;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

public class LoginServiceSpiceRequest extends BaseSpiceRequest<String> {
    private static final String TAG = LoginServiceSpiceRequest.class.getSimpleName();
    private String url;
    private final Map<String, String> cookies;

    public LoginServiceSpiceRequest(String url, Map<String, String> cookies) {
        super(String.class);
        this.url = url;
        this.cookies = cookies;
    }

    @Override
    public String loadDataFromNetwork() throws IOException, JSONException {
        Logger.d(TAG, "url: " + url);
        HttpRequest request = getHttpRequestFactory().buildGetRequest(new GenericUrl(url));
        // cookies must be non-null. An empty map skips the Cookie header. Pairs are joined as
        // key=value separated by "; ", so {a=1, b=2} gives "a=1; b=2" in the map's iteration
        // order.
        if (!cookies.isEmpty()) {
            StringBuilder cookieHeader = new StringBuilder();
            for (String key : cookies.keySet()) {
                if (cookieHeader.length() > 0) {
                    cookieHeader.append("; ");
                }
                cookieHeader.append(key);
                cookieHeader.append("=");
                cookieHeader.append(cookies.get(key));

            }
            // The headers object is set back on the request so that the cookie survives when
            // addDefaultHeaders and addAlradexHeaders read the headers again.
            HttpHeaders headers = getHttpHeaders(request);
            headers.setCookie(cookieHeader.toString());
            request.setHeaders(headers);
        }
        addDefaultHeaders(request);
        addAlradexHeaders(request);
        return request.execute().parseAsString();
    }

    @Override
    public String getCacheKey() {
        return url.replaceAll("/", "_");
    }

    @Override
    public long getCacheDuration() {
        return 0L;
    }
}
