/*
 * Login operations: restoring the previously logged-on profile, signing in with a LinkedIn profile
 * URL plus cookies, and logging out. The first two report a Profile.
 */
package com.zenbelio.connact.services;

import com.zenbelio.connact.model.Profile;
import com.octo.android.robospice.SpiceManager;

import java.util.Map;

public interface LoginService {

	void getPreviousLoggedOnProfile(SpiceManager spiceManager,
								  ServiceCallResultListener<Profile> serviceCallResultListener);

	void loginWithLinkedIn(SpiceManager spiceManager, String profileUrl,
			Map<String, String> cookies,
			ServiceCallResultListener<Profile> serviceCallResultListener);

	void logout();
}
