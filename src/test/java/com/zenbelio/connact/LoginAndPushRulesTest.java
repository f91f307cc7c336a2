/*
 * Checks the stored-login rules and push routing. LoginService reads the login saved in
 * SecuredSharedPreferences and reports through a recording listener, and logout clears both the
 * global user and the saved login. NotificationHandlerFactory gets recording handlers through
 * reflection and is fed push bundles. All outcomes go into one list in call order, and each test
 * ends with a single assertion on that list.
 */
package com.zenbelio.connact;

import android.os.Bundle;

import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.notifications.ChatMessageNotificationHandler;
import com.zenbelio.connact.notifications.ConnactionRequestNotificationHandler;
import com.zenbelio.connact.notifications.NotificationHandlerFactory;
import com.zenbelio.connact.repository.SecuredSharedPreferences;
import com.zenbelio.connact.services.LoginService;
import com.zenbelio.connact.services.LoginServiceImpl;
import com.zenbelio.connact.services.ServiceCallResultListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The rules sign-in and pushes rest on: the stored login's branches and logout, and which handler
 * a push payload goes to.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAndPushRulesTest {

	/**
	 * Filled in call order by both the login listener and the push handlers.
	 */
	private final List<String> results = new ArrayList<String>();

	@Test
	public void storedLoginBranchesAndLogout() throws Exception {
		// The service comes from RoboGuice's injector, so it has the same wiring the app uses.
		LoginService loginService = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(LoginService.class);
		SecuredSharedPreferences prefs = new SecuredSharedPreferences(RuntimeEnvironment.getApplication());
		// Nothing is stored yet, so the listener gets the failure "User not logged in.".
		loginService.getPreviousLoggedOnProfile(null, recorder());

		prefs.edit().putString(LoginServiceImpl.SETTING_USER_JSON, "{\"id\":2,\"firstName\":\"Bram\",\"lastName\":\"de Vries\"}").commit();
		// A stored profile is reported through onDatabaseRequestSuccess, and no network result
		// follows.
		loginService.getPreviousLoggedOnProfile(null, recorder());

		GlobalState.getInstance().setLoggedOnUser(new Profile());
		// Logout clears the global user and also the saved login, so the next read fails.
		loginService.logout();
		assertNull(GlobalState.getInstance().getLoggedOnUser());
		loginService.getPreviousLoggedOnProfile(null, recorder());

		// Truncated JSON gives the same failure message rather than an exception.
		prefs.edit().putString(LoginServiceImpl.SETTING_USER_JSON, "{\"id\":2,").commit();
		loginService.getPreviousLoggedOnProfile(null, recorder());
		assertEquals(Arrays.asList("failure User not logged in.", "stored 2 de Vries", "failure User not logged in.",
		        "failure User not logged in."), results);
	}

	@Test
	public void pushesAreRoutedByEventType() throws Exception {
		NotificationHandlerFactory factory = new NotificationHandlerFactory();
		// The handlers are private fields, set through reflection so their calls are recorded.
		ReflectionHelpers.setField(factory, "chatMessageNotificationHandler", new ChatMessageNotificationHandler() {
			@Override
			public void handle(Bundle bundle, JSONObject data) {
				results.add("chat " + data);
			}
		});
		ReflectionHelpers.setField(factory, "connactionRequestNotificationHandler", new ConnactionRequestNotificationHandler() {
			@Override
			public void handle(Bundle bundle, JSONObject data) {
				results.add("request " + data);
			}
		});
		// eventType 1 goes to the chat handler and 2 to the request handler; type 3, a missing
		// type, non-JSON data and a bundle without data reach no handler and throw nothing.
		for (String data : new String[] { "{\"eventType\":1}", "{\"eventType\":2}", "{\"eventType\":3}", "{\"alert\":\"x\"}", "no json", null }) {
			Bundle bundle = new Bundle();
			if (data != null) {
				bundle.putString("data", data);
			}
			factory.handle(bundle);
		}
		assertEquals(Arrays.asList("chat {\"eventType\":1}", "request {\"eventType\":2}"), results);
	}

	private ServiceCallResultListener<Profile> recorder() {
		return new ServiceCallResultListener<Profile>() {
			@Override
			public void onRequestFailure(int errorCode, String errorMessage) {
				results.add("failure " + errorMessage);
			}

			@Override
			public void onDatabaseRequestSuccess(Profile profile) {
				results.add("stored " + profile.getUserId() + " " + profile.getLastName());
			}

			@Override
			public void onNetworkRequestSuccess(Profile profile) {
				results.add("network " + profile.getUserId());
			}
		};
	}
}
