package com.zenbelio.connact.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenbelio.connact.GlobalState;
import com.zenbelio.connact.R;
import com.zenbelio.connact.events.ShowErrorMessageToUserEvent;
import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.services.LoginService;
import com.zenbelio.connact.services.PushClientRegistrationService;
import com.zenbelio.connact.services.ServiceCallBothResultsResultListener;
import com.zenbelio.connact.utils.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.inject.Inject;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Signs in with LinkedIn through the backend's sign-in page. When the page goes on to the profile
 * address, the session cookies are handed to LoginService, the device is registered for push
 * messages to this user, and the screen closes.
 */
public class LoginActivity extends BaseActivity {

	private static final String TAG = LoginActivity.class.getSimpleName();

	@Inject
	LoginService loginService;

	@Inject
	PushClientRegistrationService pushClientRegistrationService;

	@Inject
	EventBus eventBus;

	public LoginActivity() {
		super(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(getString(R.string.login_profile_url))) {
					login(url);
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(getString(R.string.login_url));
	}

	private void login(String profileUrl) {
		// "a=1; b=2" becomes {a=1, b=2}
		Map<String, String> cookies = new LinkedHashMap<String, String>();
		String cookieHeader = CookieManager.getInstance().getCookie(profileUrl);
		if (cookieHeader != null) {
			for (String cookie : cookieHeader.split(";")) {
				int separator = cookie.indexOf('=');
				if (separator > 0) {
					cookies.put(cookie.substring(0, separator).trim(), cookie.substring(separator + 1).trim());
				}
			}
		}
		loginService.loginWithLinkedIn(getSpiceManager(), profileUrl, cookies, new ServiceCallBothResultsResultListener<Profile>() {
			@Override
			public void onRequestFailure(int errorCode, String errorMessage) {
				eventBus.post(new ShowErrorMessageToUserEvent(errorMessage));
			}

			@Override
			public void onRequestSuccess(Profile profile) {
				GlobalState.getInstance().setLoggedOnUser(profile);
				registerForPush(profile);
			}
		});
	}

	/**
	 * The push service hands out the registration id off the main thread; the screen closes once
	 * the backend has it, or when that failed.
	 */
	private void registerForPush(final Profile profile) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					return GoogleCloudMessaging.getInstance(getApplicationContext()).register(getString(R.string.gcm_sender_id));
				} catch (IOException e) {
					Logger.e(TAG, "No push registration id", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(String registrationId) {
				if (registrationId == null) {
					finish();
					return;
				}
				pushClientRegistrationService.register(getSpiceManager(), registrationId,
				        Collections.singletonList("ConnactUser_" + profile.getUserId()),
				        new ServiceCallBothResultsResultListener<Void>() {
					        @Override
					        public void onRequestFailure(int errorCode, String errorMessage) {
						        Logger.e(TAG, "Push registration failed: " + errorMessage);
						        finish();
					        }

					        @Override
					        public void onRequestSuccess(Void result) {
						        finish();
					        }
				        });
			}
		}.execute();
	}
}
