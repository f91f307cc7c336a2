/*
 * Logs a user in through a network request, keeps the returned profile JSON in secured preferences
 * under the "user" key, and later restores the session from that stored JSON. loginWithLinkedIn
 * writes the key, logout blanks it, and getPreviousLoggedOnProfile reads it. When the stored JSON
 * does not parse as a profile, the restore path falls back to a local lookup by id and then to
 * profileService. Failures reach the caller with error code 0.
 */
package com.zenbelio.connact.services;

import android.content.Context;

import com.zenbelio.connact.GlobalState;
import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.model.factory.ProfileFactory;
import com.zenbelio.connact.repository.SecuredSharedPreferences;
import com.zenbelio.connact.services.requests.LoginServiceSpiceRequest;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.Map;

import javax.inject.Inject;

import nl.alradex.android.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginServiceImpl implements LoginService {

	/**
	 * Preference key shared by the login, logout and restore paths; its value is the raw profile
	 * JSON or an empty string.
	 */
	public static final String SETTING_USER_JSON = "user";
	private Context context;
	private final SecuredSharedPreferences prefs;

	@Inject
	ProfileService profileService;
	
	@Inject
	public LoginServiceImpl(Context context) {
		this.context = context;
		this.prefs = new SecuredSharedPreferences(this.context);
	}

	@Override
	public void loginWithLinkedIn(SpiceManager spiceManager, String profileUrl, Map<String, String> cookies,
			final ServiceCallResultListener<Profile> serviceCallResultListener) {

		// ALWAYS_EXPIRED with a null cache key sends each login to the network rather than
		// returning a cached result.
		spiceManager.execute(new LoginServiceSpiceRequest(profileUrl, cookies), null, DurationInMillis.ALWAYS_EXPIRED,
				new RequestListener<String>() {

					@Override
					public void onRequestFailure(SpiceException spiceException) {
						serviceCallResultListener.onRequestFailure(0, spiceException.getMessage());
					}

					@Override
					public void onRequestSuccess(String json) {
						try {
							Profile user = ProfileFactory.getItem(json);
							
							// The JSON is stored only after ProfileFactory parses it, so a
							// response it rejects never replaces the saved session.
							prefs.edit().putString(SETTING_USER_JSON, json).commit();
							
							serviceCallResultListener.onNetworkRequestSuccess(user);
						} catch (JSONException e) {
							serviceCallResultListener.onRequestFailure(0, e.getMessage());
						}
					}
				});
	}

	@Override
	public void logout() {
		
		GlobalState.getInstance().setLoggedOnUser(null);
		
		// Writing an empty string instead of removing the key leaves it equal to the default that
		// getPreviousLoggedOnProfile reads, which sends it down the not-logged-in branch.
		prefs.edit().putString(SETTING_USER_JSON, "").commit();
	}

	@Override
	public void getPreviousLoggedOnProfile(SpiceManager spiceManager, final ServiceCallResultListener<Profile> serviceCallResultListener) {

		String json = prefs.getString(SETTING_USER_JSON, "");
		if (!StringUtils.isEmpty(json)) {
			
			// A JSONException from the factory is swallowed so the stored text can still be read
			// below as a plain object with id and password.
			Profile profile = null;
			try {
				profile = ProfileFactory.getItem(json);
			} catch (JSONException e1) {
				//Something wrong with the JSON.
			}
			
			try {
				if (profile != null) {
					serviceCallResultListener.onDatabaseRequestSuccess(profile);
					
				} else {
					JSONObject jsonObject = new JSONObject(json);
					// When either key is missing, the listener receives no call at all.
					if (jsonObject.has("id") && jsonObject.has("password")) {
						
						final int userId = jsonObject.getInt("id");
						profile = Profile.findByUserId(userId);
						
						if (profile != null) {
							serviceCallResultListener.onDatabaseRequestSuccess(profile);
							
						} else {
							// Any success from profileService, whether local or remote, is
							// reported as a network success, and any failure becomes the same
							// not-logged-in message.
							ServiceCallResultListener<Profile> bothResultsResultListener 
							= new ServiceCallBothResultsResultListener<Profile>() {

								@Override
								public void onRequestFailure(int errorCode, String errorMessage) {
									serviceCallResultListener.onRequestFailure(0, "User not logged in.");
								}

								@Override
								public void onRequestSuccess(Profile result) {
									
									serviceCallResultListener.onNetworkRequestSuccess(result);
								}
							};
									
							profileService.getProfile(spiceManager, false, userId, bothResultsResultListener);
						}
					}
				}
			} catch (JSONException e) {
				serviceCallResultListener.onRequestFailure(0, "User not logged in.");
			}
			
		} else {
			serviceCallResultListener.onRequestFailure(0, "User not logged in.");
		}
	}

}
