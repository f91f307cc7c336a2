/*
 * Builds the list of other attendees' profiles for an event and marks those already linked to the
 * current user by a connaction. retrieveFromNetwork reads profiles and connactions from one
 * response and derives the counterpart user id of each connaction. It then walks the profiles. The
 * user's own profile is dropped from the list and deleted locally. Every other profile is flagged
 * when it has a connaction, saved, and left out of the result when its present value is 0.
 * retrieveFromDatabase returns the stored rows for the event without that filtering.
 */
package com.zenbelio.connact.services.handler;

import com.zenbelio.connact.MainApplication;
import com.zenbelio.connact.model.Connaction;
import com.zenbelio.connact.model.EventProfile;
import com.zenbelio.connact.model.EventProfileList;
import com.zenbelio.connact.model.factory.ConnactionFactory;
import com.zenbelio.connact.model.factory.EventProfileFactory;
import com.zenbelio.connact.services.ServiceCallResultListener;
import com.zenbelio.connact.services.requests.BaseSpiceRequest;
import com.zenbelio.connact.utils.Logger;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;

import hugo.weaving.DebugLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class EventProfileServiceHandler extends ServiceHandler<EventProfileList> {

    public static final String URL = "/api/1/feed/connact/profilesWithConnactions?userId=%s&eventId=%s";

    private static final String TAG = EventProfileServiceHandler.class.getSimpleName();

    private int eventId;
    private int currentUserId;

    public EventProfileServiceHandler(Class clazz, SpiceManager spiceManager, ServiceCallResultListener<EventProfileList> serviceCallResultListener, boolean forceRefresh, int eventId, int currentUserId) {
		super(clazz, spiceManager, serviceCallResultListener, forceRefresh);
        this.eventId = eventId;
        this.currentUserId= currentUserId;
	}

    @Override
    @DebugLog
	public EventProfileList retrieveFromDatabase() {
        EventProfileList eventProfiles = new EventProfileList();
        // Rows saved with present 0 are included here, unlike in the network result.
        eventProfiles.addAll(EventProfile.findByEventId(eventId));
        return eventProfiles;
	}

    @Override
    @DebugLog
	public EventProfileList retrieveFromNetwork(BaseSpiceRequest<EventProfileList> spiceRequest) throws Exception {

        String url = MainApplication.getAlradexUrl()+getUrl();
        Logger.d(TAG, "url: " + url);

        HttpRequest request = spiceRequest.getHttpRequestFactory().buildGetRequest(new GenericUrl(url));
        spiceRequest.addDefaultHeaders(request);
        spiceRequest.addAlradexHeaders(request);
        String json = request.execute().parseAsString();
        JSONObject root = new JSONObject(json);
        List<EventProfile> profiles = EventProfileFactory.getItems(root);
        // Both lists are parsed from the same JSON root, so one request serves both profile and
        // connaction data.
        List<Connaction> connactions = ConnactionFactory.getItems(root);

        Set<Integer> useridsFromCurrentConnactions = getUseridsFromCurrentConnactions(connactions);

        removeAlreadyConnectedAndOwnProfiles(profiles, useridsFromCurrentConnactions,currentUserId);

        EventProfileList result = new EventProfileList();
		result.addAll(profiles);

		return result;

	}

    @DebugLog
    private void removeAlreadyConnectedAndOwnProfiles(List<EventProfile> profiles, Set<Integer> useridsFromCurrentConnactions, int currentUserId) {
        // An explicit Iterator is used so entries can be removed while the list is being walked.
        for (Iterator<EventProfile> iterator = profiles.iterator(); iterator.hasNext(); ) {
            EventProfile profile = iterator.next();
            if(profile.getUserId()==currentUserId){
                iterator.remove();
                // Removes every stored row for this user and event, not just one.
                deleteEventProfile(profile);
            }
            else {
                if(useridsFromCurrentConnactions.contains(profile.getUserId())){
                    // The flag is only ever set to true here, never back to false.
                    profile.setHasConnaction(true);
                }
                // The profile is saved before the present check, so absent attendees stay in the
                // table while leaving the returned list.
                profile.save();
                if(profile.getPresent()==0) {
                    iterator.remove();
                }
            }
        }
    }

    @DebugLog
    private void deleteEventProfile(EventProfile profile) {
        // Any exception from lookup or deletion is dropped, so the walk continues with the next
        // profile.
        try {
            List<EventProfile> ps = EventProfile.findByUserIdAndEventId(profile.getUserId(), profile.getEventId());
            for (EventProfile ep : ps) {
                ep.delete();
            }
        }catch(Exception  e) {

        }
    }

    private Set<Integer> getUseridsFromCurrentConnactions(List<Connaction> connactions) {
        Set<Integer> result = new HashSet<Integer>();
        for (Connaction connaction : connactions) {
            // Takes the other party of each connaction. With accept 7 and request 3, current user
            // 7 adds 3, and any other current user adds 7.
            if(connaction.getAcceptUserId()==currentUserId){
                result.add(connaction.getRequestUserId());
            }
            else {
                result.add(connaction.getAcceptUserId());
            }
        }

        return result;
    }


    private String getUrl() {
        return String.format(URL, currentUserId, eventId);
	}

	@Override
	public String getSpiceCacheKey() {
		return getUrl().replaceAll("/", "_");
	}

	@Override
	public long getSpiceCacheDuration() {
		return DurationInMillis.ONE_HOUR*2;
	}
}
