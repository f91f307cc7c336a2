/*
 * Shared helpers that drive the app's screens inside AppHost the way a user would. They sign a
 * user in and open the events list, tap rows, collect the activity intent the app asked for, enter
 * an event's profile pager, answer dialogs, swipe pages and read page titles. They also send
 * requests to the backend that AppHost serves, and feed the device a location. Every helper runs
 * on Robolectric's main looper and on the application's queue of started activities. For that
 * reason a started intent is consumed once by next(), and anything that loads asynchronously is
 * awaited with host.idleUntil.
 */
package com.zenbelio.connact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltaren.superlistview.SuperListview;
import com.zenbelio.connact.activities.EventProfilesActivity;
import com.zenbelio.connact.model.Profile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;


import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does on the events list and the profiles screen, and a look at the stand-in's data.
 */
class EventScreens {

	/**
	 * isAdministrator is an int flag stored exactly as passed.
	 */
	static Profile user(int userId, String firstName, String lastName, int isAdministrator) {
		Profile profile = new Profile();
		profile.setUserId(userId);
		profile.setFirstName(firstName);
		profile.setLastName(lastName);
		profile.setIsAdministrator(isAdministrator);
		return profile;
	}

	/** Opens the events list signed in as the user and waits for the backend's five events. */
	static ListView events(AppHost host, Profile user) throws Exception {
		// The logged-on user must be set before the activity starts.
		GlobalState.getInstance().setLoggedOnUser(user);
		final ListView list = ((SuperListview) host.start(null).findViewById(R.id.list)).getList();
		// Waiting for exactly five rows means callers rely on the backend offering five events.
		host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		return list;
	}

	static void tap(ListView list, int position) {
		// Passes no view and uses the position as the row id as well.
		list.performItemClick(null, position, position);
		// Idling the main looper runs whatever the click posted before the caller looks for its
		// effects.
		shadowOf(getMainLooper()).idle();
	}

	/** The activity the app asked for last, waiting for it. */
	static Intent started(AppHost host) throws Exception {
		// peek only looks at the queue without taking the intent off it; next() then removes it.
		host.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return next();
	}

	/** The activity the app asked for last, without waiting; null when none. */
	static Intent next() {
		// getNextStartedActivity takes the intent off the queue, so a second call returns the next
		// request or null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Enters the event at the list position and waits for the pager of its profiles. */
	static EventProfilesActivity enter(AppHost host, Profile user, int position) throws Exception {
		tap(events(host, user), position);
		Intent intent = started(host);
		// The intent from the tapped row starts EventProfilesActivity; the cast assumes that is
		// the activity the tap asked for.
		final EventProfilesActivity activity = host.start(intent);
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		// The pager gets its adapter only after the event's profiles have loaded.
		host.idleUntil(() -> pager.getAdapter() != null);
		return activity;
	}

	static CharSequence message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert dialog has been shown yet.
		return dialog == null ? null : shadowOf(dialog).getMessage();
	}

	/** Presses a button of the dialog shown last. */
	static void press(int button) {
		// button is one of the DialogInterface button constants, such as BUTTON_POSITIVE.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** Swipes to page 0 (back) or 2 (forward) as a finger would, landing back on page 1. */
	static void swipe(ViewPager pager, int page) {
		// An instant jump without smooth scrolling delivers no idle scroll state, so the listener
		// is invoked directly next.
		pager.setCurrentItem(page, false);
		// The pager's listener is read from its private field mOnPageChangeListener, so this
		// depends on that field name in the support library.
		ViewPager.OnPageChangeListener listener = ReflectionHelpers.getField(pager, "mOnPageChangeListener");
		listener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		shadowOf(getMainLooper()).idle();
	}

	/** The name or commercial title on the current page, once loaded. */
	static String page(AppHost host, ViewPager pager) throws Exception {
		// Asks the adapter for the fragment at the current page so its views can be read.
		Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		final TextView name = (TextView) fragment.getView().findViewById(R.id.userName);
		// The name field stays empty until the page's data has arrived.
		host.idleUntil(() -> name.getText().length() > 0);
		return name.getText().toString();
	}

	/** A request to the stand-in, as another device or the backend's console would make it. */
	static JsonNode api(String method, String path, String json) throws Exception {
		// AppHost.api returns the response body as a string, which is parsed into a Jackson tree
		// so callers can read fields with get(...).
		return new ObjectMapper().readTree(AppHost.api(method, path, json));
	}

	/** Where the device finds itself. */
	static void locate(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// Stamps the fix with the current clock time.
		location.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to the LocationManager's listeners and makes it the last
		// known location.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}
}
