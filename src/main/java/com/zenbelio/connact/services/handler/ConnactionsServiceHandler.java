/*
 * Loads all connactions of one event, from the local table or from the server, and returns them
 * filtered and sorted. The network path parses the feed and mirrors it into the local table. It
 * deduplicates by business key, inserts or updates by connaction id, then deletes this event's
 * rows that the server no longer lists. Both paths then attach locally stored profiles and pass
 * through orderAndFilterConnactions, which drops rejected entries and sorts by the accepting
 * user's last name. Missing profiles start a background ProfileServiceHandler request whose result
 * is not used here.
 */
package com.zenbelio.connact.services.handler;

import com.zenbelio.connact.GlobalState;
import com.zenbelio.connact.MainApplication;
import com.zenbelio.connact.model.Connaction;
import com.zenbelio.connact.model.ConnactionList;
import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.model.factory.ConnactionFactory;
import com.zenbelio.connact.services.ServiceCallResultListener;
import com.zenbelio.connact.services.requests.BaseSpiceRequest;
import com.zenbelio.connact.utils.Filter;
import com.zenbelio.connact.utils.ListFilter;
import com.zenbelio.connact.utils.Logger;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.alradex.android.utils.ListUtils;

import org.json.JSONObject;

public class ConnactionsServiceHandler extends ServiceHandler<ConnactionList> {

    public static final String URL = "/api/1/feed/connact/connactions?userId=%s&eventId=%s";

    private static final String TAG = ConnactionsServiceHandler.class.getSimpleName();

    /**
     * Both values fill the feed URL and the cache key. eventId also limits which stored rows are
     * read and which are pruned.
     */
    private int eventId;
    private int currentUserId;

    public ConnactionsServiceHandler(Class clazz, SpiceManager spiceManager, ServiceCallResultListener<ConnactionList> serviceCallResultListener, boolean forceRefresh, int eventId, int currentUserId) {
		super(clazz, spiceManager, serviceCallResultListener, forceRefresh);
        this.eventId = eventId;
        this.currentUserId= currentUserId;
	}

    @Override
	public ConnactionList retrieveFromDatabase() {
        ConnactionList connactions = new ConnactionList();
        connactions.addAll(Connaction.findByEventId(eventId));
        Logger.d(TAG, "Connactions from db: " + connactions.size());
        enrichProfiles(connactions);
        // Enrichment must come first, since the sort reads the accepting user's profile.
        return orderAndFilterConnactions(connactions);
	}

    private ConnactionList orderAndFilterConnactions(ConnactionList connactions) {

        //remove rejected ones
        List<Connaction> filteredList = new ListFilter<Connaction>().filter(connactions, new Filter<Connaction>() {
            @Override
            public boolean accept(Connaction element) {
                // Any entry with a reject date, whatever its value, is removed.
                return element.getRejectDate()==null;
            }
        });

        //order by last name of the accepting user
        Collections.sort(filteredList, new Comparator<Connaction>() {
            @Override
            public int compare(Connaction connaction1, Connaction connaction2) {
                // When both profiles exist, their last names must be non-null, since compareTo is
                // called on one with the other as argument.
                Profile profile1 = connaction1.getAcceptUserProfile();
                Profile profile2 = connaction2.getAcceptUserProfile();
                // Entries without a loaded profile, such as the ones the logged-on user accepts,
                // come first in their own order; the others follow by last name.
                return profile1!=null && profile2!=null? profile1.getLastName().compareTo(profile2.getLastName()): (profile1==null? 0: 1) - (profile2==null? 0: 1);
            }
        });

        ConnactionList result = new ConnactionList();
        result.addAll(filteredList);
        return result;

    }

    private void enrichProfiles(ConnactionList connactions) {

        // Uses the logged-on user from GlobalState, not the currentUserId field given to the
        // constructor, to decide whose profile to skip.
        int currentUserId = GlobalState.getInstance().getLoggedOnUser().getUserId();

        for (Connaction connaction : connactions) {

            connaction.setAcceptUserProfile(getProfile(currentUserId,connaction.getAcceptUserId()));

            connaction.setRequestUserProfile(getProfile(currentUserId,connaction.getRequestUserId()));
        }
    }

    /**
     * Returns null for ids of zero or below, for the logged-on user, and for users with no stored
     * profile. The last case also starts a background fetch, but this call still returns null.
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
        // Every callback is empty, so this fetch's result and any failure are ignored here.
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
	public ConnactionList retrieveFromNetwork(BaseSpiceRequest spiceRequest) throws Exception {

        String url = MainApplication.getAlradexUrl()+getUrl();
        Logger.d(TAG, "url: " + url);

        HttpRequest request = spiceRequest.getHttpRequestFactory().buildGetRequest(new GenericUrl(url));
        spiceRequest.addDefaultHeaders(request);
        spiceRequest.addAlradexHeaders(request);
        String json = request.execute().parseAsString();
        JSONObject root = new JSONObject(json);
		List<Connaction> connactions = ConnactionFactory.getItems(root);
        ConnactionList result = new ConnactionList();
		result.addAll(connactions);

        Logger.d(TAG, "Connactions from network: " + connactions.size());

        // storeInDatabase deduplicates into its own copy. This list keeps every parsed item,
        // duplicates included, and is the one that gets enriched and returned.
        storeInDatabase(result);
        enrichProfiles(result);

		return orderAndFilterConnactions(result);

	}

	private String getUrl() {
        // Fills userId first and eventId second; user 5 and event 9 give
        // connactions?userId=5&eventId=9. getSpiceCacheKey turns each slash of this path into an
        // underscore.
        return String.format(URL, currentUserId, eventId);
	}

	@Override
	public String getSpiceCacheKey() {
		return getUrl().replaceAll("/", "_");
	}

	@Override
	public long getSpiceCacheDuration() {
		return DurationInMillis.ONE_SECOND * 30;
	}

    private void storeInDatabase(ConnactionList connactionList) {

        // Entries sharing a business key collapse to one before any write.
        connactionList = removeDuplicates(connactionList);

        Set<Integer> connactionIdsFromNetwork = new HashSet<Integer>();

        for (Connaction connationFromNetwork : connactionList) {

            connactionIdsFromNetwork.add(connationFromNetwork.getConnactionId());

            // Looks up by the server's connaction id. If several rows match, only the first is
            // compared and updated.
            List<Connaction> storedConnactionByConnactionId = Connaction.find(Connaction.class, "connaction_id = ?", String.valueOf(connationFromNetwork.getConnactionId()));
            if(ListUtils.isEmpty(storedConnactionByConnactionId)){
                connationFromNetwork.save();
            }
            else {

                Connaction storedConnaction = storedConnactionByConnactionId.get(0);

                if(!storedConnaction.equalsWithoutId(connationFromNetwork)){
                    storedConnaction.copyFields(connationFromNetwork);
                    storedConnaction.save();
                }
            }
        }

        // Pruning runs after every upsert, so the id set is complete; rows of other events are
        // kept. For example, with event 9 stored as ids 1, 2 and 3 and a response of 1 and 3, row
        // 2 is deleted. An empty response deletes all of event 9's rows.
        List<Connaction> storedConnactions = Connaction.listAll(Connaction.class);

        for (Connaction storedConnaction : storedConnactions) {

            if(!connactionIdsFromNetwork.contains(storedConnaction.getConnactionId())){

                if(storedConnaction.getEventId()==eventId) {
                    storedConnaction.delete();
                }
            }
        }
    }

    private ConnactionList removeDuplicates(ConnactionList connactionList) {

        Map<String,Connaction> conns = new HashMap<String, Connaction>();

        for (Connaction connationFromNetwork : connactionList) {

            // put overwrites, so the last entry with a given business key wins. The result follows
            // HashMap order, not the response order.
            conns.put(connationFromNetwork.getBusinessKey(),connationFromNetwork);
        }

        ConnactionList result = new ConnactionList();
        result.addAll(conns.values());
        return result;
    }
}
