package com.zenbelio.connact;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.services.LoginService;
import com.zenbelio.connact.services.ServiceCallBothResultsResultListener;
import com.orm.SugarApp;

import roboguice.RoboGuice;

/**
 * The application: Sugar's database, the backend settings, and whether one of the activities is in
 * front. At every start of the process the previously logged on user is restored.
 */
public class MainApplication extends SugarApp {

	private static MainApplication instance;

	private static int resumedActivities = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		restorePreviousLoggedOnUser();
	}

	private void restorePreviousLoggedOnUser() {
		// The stored login holds the profile itself, so no SpiceManager is needed to restore it.
		LoginService loginService = RoboGuice.getInjector(this).getInstance(LoginService.class);
		loginService.getPreviousLoggedOnProfile(null, new ServiceCallBothResultsResultListener<Profile>() {
			@Override
			public void onRequestSuccess(Profile profile) {
				GlobalState.getInstance().setLoggedOnUser(profile);
			}
		});
	}

	public static Context getAppContext() {
		return instance;
	}

	public static String getAlradexUrl() {
		return instance.getString(R.string.alradex_url);
	}

	public static String getAlradexApplicationKey() {
		return instance.getString(R.string.alradex_application_key);
	}

	public static String getApplicationVersion() {
		try {
			return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static boolean isAppInForground() {
		return resumedActivities > 0;
	}

	public static void activityResumed() {
		resumedActivities++;
	}

	public static void activityPaused() {
		resumedActivities--;
	}
}
