/*
 * Loads one user's profile by userId, first from the database and then from the server through the
 * ServiceHandler flow. The network step parses the JSON body into a single Profile and upserts it.
 * Because the cache key is null, forceRefresh never clears a cache entry for this handler.
 */
package com.zenbelio.connact.services.handler;

import com.zenbelio.connact.MainApplication;
import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.model.factory.ProfileFactory;
import com.zenbelio.connact.services.ServiceCallResultListener;
import com.zenbelio.connact.services.requests.BaseSpiceRequest;
import com.zenbelio.connact.utils.Logger;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;

public class ProfileServiceHandler extends ServiceHandler<Profile> {
    public static final String URL = "/api/1/data/User/%s";
    private static final String TAG = ProfileServiceHandler.class.getSimpleName();
    private int userId;

    public ProfileServiceHandler(Class clazz, SpiceManager spiceManager,
                                 ServiceCallResultListener<Profile> serviceCallResultListener,
                                 boolean forceRefresh, int userId) {
        super(clazz, spiceManager, serviceCallResultListener, forceRefresh);
        this.userId = userId;
    }

    @Override
    public Profile retrieveFromDatabase() {
        return Profile.findByUserId(userId);
    }

    @Override
    public Profile retrieveFromNetwork(BaseSpiceRequest<Profile> spiceRequest) throws Exception {
        // getUrl fills the %s in URL with userId, e.g. userId 7 gives base + "/api/1/data/User/7".
        String url = MainApplication.getAlradexUrl() + getUrl();
        Logger.d(TAG, "url: " + url);
        HttpRequest request = spiceRequest.getHttpRequestFactory().buildGetRequest(new GenericUrl(url));
        spiceRequest.addDefaultHeaders(request);
        spiceRequest.addAlradexHeaders(request);

        String json = request.execute().parseAsString();

        Logger.d(TAG, "json received: " + json);
        // A null profile skips storing and is returned as is, so the listener's
        // onNetworkRequestSuccess receives null.
        Profile profile = ProfileFactory.getItem(json);

        if (profile != null) {
            // try to load from db
            Profile profileFromDb = Profile.findByUserId(profile.getUserId());
            Logger.d(TAG, "profileFromDb: " + profileFromDb);
            if (profileFromDb == null) {
                profile.save();
            } else {
                // Saves only when fields other than the id differ, which keeps the stored row and
                // its id.
                if (!profileFromDb.equalsWithoutId(profile)) {
                    profileFromDb.copyFields(profile);
                    profileFromDb.save();
                }
            }
        }
        return profile;
    }

    private String getUrl() {
        return String.format(URL, userId);
    }

    @Override
    public String getSpiceCacheKey() {
        return null;
    }

    @Override
    public long getSpiceCacheDuration() {
        // Eight hours, 28,800,000 ms.
        return DurationInMillis.ONE_HOUR * 8;
    }
}
