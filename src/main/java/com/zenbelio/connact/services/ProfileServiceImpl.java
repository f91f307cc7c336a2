/*
 * Fetches profiles through ProfileServiceHandler and records a user's presence at an event in the
 * Alradex data API. registerProfile and unregisterProfile each queue an uncached background
 * request that calls createOrUpdateProfileFromAlradex. That method looks up the profile row for
 * the user and event pair and then either creates it with a POST or updates its presence flag with
 * a PUT. The success callbacks run afterwards and write a marker key to secured preferences.
 * Registration also moves the stored last event and unregisters the user from the previous one.
 */
package com.zenbelio.connact.services;

import com.zenbelio.connact.MainApplication;
import com.zenbelio.connact.model.EventProfile;
import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.repository.SecuredSharedPreferences;
import com.zenbelio.connact.services.handler.ProfileServiceHandler;
import com.zenbelio.connact.services.requests.BaseSpiceRequest;
import com.zenbelio.connact.utils.Logger;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.jackson.JacksonFactory;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import nl.alradex.android.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileServiceImpl implements ProfileService {

	private static final String TAG = ProfileService.class.getSimpleName();

	@Override
	public void getProfile(final SpiceManager spiceManager, final boolean hardRefresh, int id, final ServiceCallResultListener<Profile> serviceCallResultListener) {

		System.out.println("QQQQQQQQQQQ getProfile");

		// All fetching work is left to the handler, which is handed the listener directly.
		new ProfileServiceHandler(Profile.class, spiceManager, serviceCallResultListener, hardRefresh, id).execute();
	}
	
	@Override
	public void registerProfile(SpiceManager spiceManager, final int userId, final int eventId, final ServiceCallResultListener<EventProfile> serviceCallResultListener) {

		// loadDataFromNetwork either returns true or throws, and a thrown exception reaches
		// onRequestFailure below instead of a false result.
		SpiceRequest<Boolean> spiceRequest = new BaseSpiceRequest<Boolean>(Boolean.class) {

			@Override
			public Boolean loadDataFromNetwork() throws Exception {
				//Check if the profile exists in Alradex and create or update it.

				SecuredSharedPreferences prefs = new SecuredSharedPreferences(MainApplication.getAppContext());
				
				createOrUpdateProfileFromAlradex(this, userId, eventId, true);

				return true;
			}
			
			@Override
			public String getCacheKey() {
				// A null cache key and zero duration keep this write request out of RoboSpice's
				// cache.
				return null;
			}

			@Override
			public long getCacheDuration() {
				return 0;
			}
		};
		
		RequestListener<Boolean> requestListener = new RequestListener<Boolean>() {

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				serviceCallResultListener.onRequestFailure(0, spiceException.getMessage());
			}

			@Override
			public void onRequestSuccess(Boolean registrationSuccessful) {
				if (registrationSuccessful) {
					Logger.d(TAG, "Register profile in Alradex success.");
					
					SecuredSharedPreferences prefs = new SecuredSharedPreferences(MainApplication.getAppContext());
					// For user 7 and event 12, the key and its value are both "profile_7_12".
					String sharedPrefsKey = getPreferencesKey(userId, eventId);
					prefs.edit().putString(sharedPrefsKey, sharedPrefsKey).commit();

					// The last event must be read before setLastEvent overwrites it. With a
					// previous event of 5 and a new event of 12, user 7 is then unregistered from
					// event 5; a previous value of 0 or 12 skips that step.
					int previousEventId = prefs.getLastEvent();
					prefs.setLastEvent(eventId);

					if (previousEventId > 0 && previousEventId != eventId) {
						//Unregister profile at the previous logged on event.
						unregisterProfile(spiceManager, userId, previousEventId);
					}

					EventProfile eventProfile = new EventProfile(eventId, userId);
					serviceCallResultListener.onNetworkRequestSuccess(eventProfile);
				}
			}
		};

		spiceManager.execute(spiceRequest, null, DurationInMillis.ALWAYS_EXPIRED, requestListener);
	}
	
	/**
	 * Builds the marker key shared by the register and unregister success paths.
	 */
	private String getPreferencesKey(int userId, int eventId) {
		return "profile_" + userId +"_" + eventId;
	}
	
	/**
	 * Creates the profile row for a user and event with a POST. The ids are sent as strings,
	 * matching the string comparison in the lookup query. The response body is read and discarded,
	 * while exceptions from execute propagate to the caller.
	 */
	private void registerProfileInAlradex(BaseSpiceRequest<Boolean> spiceRequest, int userId, int eventId) throws IOException {

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");

		String urlStr = MainApplication.getAlradexUrl() + "/api/1/data/Profiles";
		Logger.d(TAG, "url: " + urlStr);

		Map<String,Object> map = new HashMap<String,Object>();  
		map.put("user", Integer.toString(userId));
		map.put("event", Integer.toString(eventId));
		// checkedIn is the current time with milliseconds and time zone, and a new row always
		// starts present and not fixed.
		map.put("checkedIn", simpleDateFormat.format(new Date()));
		map.put("isPresent", 1);
		map.put("isFixed", 0);

		HttpContent content = new JsonHttpContent(new JacksonFactory(), map);

		HttpRequest request = spiceRequest.getHttpRequestFactory()
				.buildPostRequest(new GenericUrl(urlStr), content);

		spiceRequest.addDefaultHeaders(request);
		spiceRequest.addAlradexHeaders(request);
		request.execute().parseAsString();
	}
	
	/**
	 * Updates only the check-in time and presence flag of an existing row, found by its id, with a
	 * PUT; checkin true sends isPresent 1 and false sends 0.
	 */
	private void updateProfileInAlradex(BaseSpiceRequest<Boolean> spiceRequest, int profileId, boolean checkin) throws IOException {

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");

		String urlStr = MainApplication.getAlradexUrl() + "/api/1/data/Profiles/" + profileId;
		Logger.d(TAG, "url: " + urlStr);

		Map<String,Object> map = new HashMap<String,Object>();  
		map.put("checkedIn", simpleDateFormat.format(new Date()));
		map.put("isPresent", checkin ? 1 : 0);

		HttpContent content = new JsonHttpContent(new JacksonFactory(), map);

		HttpRequest request = spiceRequest.getHttpRequestFactory()
				.buildPutRequest(new GenericUrl(urlStr), content);

		spiceRequest.addDefaultHeaders(request);
		spiceRequest.addAlradexHeaders(request);
		request.execute().parseAsString();
	}

	@Override
	public void unregisterProfile(SpiceManager spiceManager, final int userId, final int eventId) {
		
		SpiceRequest<Boolean> spiceRequest = new BaseSpiceRequest<Boolean>(Boolean.class) {

			@Override
			public Boolean loadDataFromNetwork() throws Exception {
				//Check if the profile exists in Alradex and create or update it.
				
				createOrUpdateProfileFromAlradex(this, userId, eventId, false);
				
				return true;
			}
			
			@Override
			public String getCacheKey() {
				return null;
			}

			@Override
			public long getCacheDuration() {
				return 0;
			}
		};
		
		RequestListener<Boolean> requestListener = new RequestListener<Boolean>() {

			// Failures end here, since the caller supplied no listener to pass them to.
			@Override
			public void onRequestFailure(SpiceException spiceException) {
			}

			@Override
			public void onRequestSuccess(Boolean registrationSuccessful) {
				if (registrationSuccessful) {
					Logger.d(TAG, "Unregister profile in Alradex success.");
					
					SecuredSharedPreferences prefs = new SecuredSharedPreferences(MainApplication.getAppContext());
					// Writes the same marker key as registration, for the same user and event
					// pair.
					String sharedPrefsKey = getPreferencesKey(userId, eventId);
					prefs.edit().putString(sharedPrefsKey, sharedPrefsKey).commit();

				}
			}
		};

		spiceManager.execute(spiceRequest, null, DurationInMillis.ALWAYS_EXPIRED, requestListener);
	}
	
	/**
	 * Runs inside loadDataFromNetwork on the RoboSpice worker, so its blocking HTTP calls stay off
	 * the UI thread, and any thrown exception becomes the request's failure.
	 */
	private void createOrUpdateProfileFromAlradex(BaseSpiceRequest<Boolean> spiceRequest, int userId, int eventId, boolean checkin) throws Exception {

		String urlStr = MainApplication.getAlradexUrl() + "/api/1/data/Profiles?query=";

		// For user 7 and event 12 this gives
		// {"where":[{"user":[{"=":"7"}]},{"event":[{"=":"12"}]}]}, which is URL-encoded as UTF-8
		// before being appended to the query parameter.
		String query = "{\"where\":[{\"user\":[{\"=\":\"" + userId + "\"}]},{\"event\":[{\"=\":\"" + eventId + "\"}]}]}";
		query = URLEncoder.encode(query, "UTF-8");
		urlStr += query;

		Logger.d(TAG, "url: " + urlStr);

		HttpRequest request = spiceRequest.getHttpRequestFactory()
				.buildGetRequest(new GenericUrl(urlStr));

		spiceRequest.addDefaultHeaders(request);
		spiceRequest.addAlradexHeaders(request);
		String response = request.execute().parseAsString();
		System.out.println("Response:" + response);
		
		JSONObject jsonObject = new JSONObject(response);
		// A response without items makes neither call. An empty list creates the row, which sends
		// isPresent 1 whatever checkin is; otherwise only the first item is updated.
		if (jsonObject.has("items")) {
			JSONArray items = jsonObject.getJSONArray("items");
			if (items.length() == 0) {
				//The user's profile does not yet exist, so create it for this event with isPresent = true and isFixed = false; and checkedIn = {current date-time};
				registerProfileInAlradex(spiceRequest, userId, eventId);
				
			} else {
				JSONObject item = items.getJSONObject(0);
				int profileId = JsonUtils.getOptInt(item, "id", -1);
				
				updateProfileInAlradex(spiceRequest, profileId, checkin);
			}
		}
	}
	
}
