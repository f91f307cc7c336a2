/*
 * Loads a single connaction by its id, from the local table or from the server, and attaches the
 * profiles of both users to it. The network path keeps the first parsed item and writes it into
 * the local table with insert-or-update. It then enriches that item the same way as the database
 * path. Profiles come only from the local table. A missing profile starts a separate
 * ProfileServiceHandler request whose outcome is not fed back into this result.
 */
package com.zenbelio.connact.services.handler;

import com.zenbelio.connact.GlobalState;
import com.zenbelio.connact.MainApplication;
import com.zenbelio.connact.model.Connaction;
import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.model.factory.ConnactionFactory;
import com.zenbelio.connact.services.ServiceCallResultListener;
import com.zenbelio.connact.services.requests.BaseSpiceRequest;
import com.zenbelio.connact.utils.Logger;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;

import java.util.List;

import org.json.JSONObject;

public class ConnactionServiceHandler extends ServiceHandler<Connaction> {

    public static final String URL = "/api/1/data/Connaction/%s";

    private static final String TAG = ConnactionServiceHandler.class.getSimpleName();

    private final int connactionId;

    public ConnactionServiceHandler(Class clazz, SpiceManager spiceManager, ServiceCallResultListener<Connaction> serviceCallResultListener, boolean forceRefresh, int connactionId) {
		super(clazz, spiceManager, serviceCallResultListener, forceRefresh);
        this.connactionId=connactionId;
	}

    @Override
	public Connaction retrieveFromDatabase() {
        // May be null when the id is not stored; enrichProfiles then does nothing and null is
        // returned.
        Connaction result = Connaction.findByConnactionId(connactionId);
        enrichProfiles(result);
        return result;
	}

    private void enrichProfiles(Connaction connaction) {
        if(connaction!=null) {
            // The logged-on user's own profile is never attached, so that user's side of the
            // connaction stays null.
            int currentUserId = GlobalState.getInstance().getLoggedOnUser().getUserId();
            connaction.setAcceptUserProfile(getProfile(currentUserId,connaction.getAcceptUserId()));
            connaction.setRequestUserProfile(getProfile(currentUserId,connaction.getRequestUserId()));
        }
    }

    /**
     * Returns null for ids of zero or below, for the current user, and for users not stored
     * locally. In the last case a background fetch is started, but this call still returns null,
     * so the connaction is handed back without that profile.
     */
    private Profile getProfile(int currentUserId,int profileId) {
        Profile result = null;
        if(profileId>0) {
            if(profileId!=currentUserId) {
                result = Profile.findByUserId(profileId);
                if (result == null) {
                    retrieveProfileFromNetwork(profileId);
                }
            }
        }
        return result;
    }

    private void retrieveProfileFromNetwork(int profileId) {
        // All three listener callbacks are empty, so success and failure of this fetch are both
        // ignored here. forceRefresh is passed as false.
        new ProfileServiceHandler(Profile.class, spiceManager, new ServiceCallResultListener<Profile>() {

            @Override
            public void onDatabaseRequestSuccess(Profile result) {

            }

            @Override
            public void onNetworkRequestSuccess(Profile result) {

            }

            @Override
            public void onRequestFailure(int errorCode, String errorMessage) {

            }
        }, false, profileId).execute();
    }

    @Override
	public Connaction retrieveFromNetwork(BaseSpiceRequest spiceRequest) throws Exception {

        String url = MainApplication.getAlradexUrl()+getUrl();
        Logger.d(TAG, "url: " + url);

        HttpRequest request = spiceRequest.getHttpRequestFactory().buildGetRequest(new GenericUrl(url));
        spiceRequest.addDefaultHeaders(request);
        spiceRequest.addAlradexHeaders(request);
        String json = request.execute().parseAsString();
        JSONObject root = new JSONObject(json);
		List<Connaction> connactions = ConnactionFactory.getItems(root);

        Connaction result = null;

        // An empty response yields null without touching the database, and items after the first
        // are dropped.
        if(connactions.size()>0) {
            result = connactions.get(0);
		    storeInDatabase(result);
            enrichProfiles(result);
        }

		return result;

	}

	private String getUrl() {
        return String.format(URL, connactionId);
	}

	@Override
	public String getSpiceCacheKey() {
		// Slashes become underscores, so id 7 gives the key _api_1_data_Connaction_7.
		return getUrl().replaceAll("/", "_");
	}

	@Override
	public long getSpiceCacheDuration() {
		return DurationInMillis.ONE_SECOND * 30;
	}

    private void storeInDatabase(Connaction connactionFromNetwork) {

        Connaction storedConnaction = Connaction.findByConnactionId(connactionFromNetwork.getConnactionId());

        if(storedConnaction==null){
            connactionFromNetwork.save();
        }
        else {
            // Only a difference outside the local id leads to a write. The stored row keeps its
            // own id while taking the server's fields.
            if(!storedConnaction.equalsWithoutId(connactionFromNetwork)){
                storedConnaction.copyFields(connactionFromNetwork);
                storedConnaction.save();
            }
        }
    }
}
