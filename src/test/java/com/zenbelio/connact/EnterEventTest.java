/*
 * Tests entering an event from the events list built with the EventScreens helpers, with a backend
 * started before each test. Tapping a row leads to login, a refusal message, a password prompt, or
 * the event profiles screen. The tests check the started intents, the dialog messages, and the
 * presence records read back through the API. User 1 is either passed to events() or set later in
 * GlobalState.
 */
package com.zenbelio.connact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.zenbelio.connact.activities.EventProfilesActivity;
import com.zenbelio.connact.activities.LoginActivity;
import com.zenbelio.connact.model.Event;
import com.zenbelio.connact.model.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static com.zenbelio.connact.EventScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: entering an event from the events list.
 */
@RunWith(RobolectricTestRunner.class)
public class EnterEventTest {

	private final AppHost host = new AppHost();

	private final Profile anna = user(1, "Anna", "Jansen", 0);

	@Before
	public void setUp() throws Exception {
		host.startBackend();
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void entersAnOpenEventRegisteringTheProfileAndLeavingThePreviousEvent() throws Exception {
		ListView list = events(host, null);
		// With no logged-on user, the tap leads to the login screen.
		tap(list, 0);
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());

		GlobalState.getInstance().setLoggedOnUser(anna);
		tap(list, 0);
		Intent intent = started(host);
		assertEquals(EventProfilesActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Open Conference", intent.getStringExtra("name"));
		// Entering marks user 1 present in profile record 1, and checkedIn must differ from its
		// seeded value.
		JsonNode record = api("GET", "/api/1/data/Profiles/1", null);
		assertEquals(1, record.get("isPresent").asInt());
		assertNotEquals("Mar 4, 2021 8:30:00 AM", record.get("checkedIn").asText());

		// Entering the event on row 4 (id 5) marks the previous profile absent and profile 4
		// present.
		tap(list, 4);
		assertEquals(5, started(host).getIntExtra("eventId", -1));
		host.idleUntil(() -> api("GET", "/api/1/data/Profiles/1", null).get("isPresent").asInt() == 0);
		assertEquals(1, api("GET", "/api/1/data/Profiles/4", null).get("isPresent").asInt());
	}

	@Test
	public void refusesAnEventNotStartedWithoutLocationOrTooFarAway() throws Exception {
		ListView list = events(host, anna);
		tap(list, 2);
		assertEquals("This event has not started yet.", message());
		tap(list, 3);
		assertEquals("Unable to determine your location.", message());
		// With a location set that is too far from the event, the third refusal appears and
		// nothing is started.
		locate(52.0907, 5.1214);
		tap(list, 3);
		assertEquals("You are not close enough to this event.", message());
		assertNull(next());

		locate(52.3740, 4.8897);
		// Tapped right after the screen returns, before its location client has connected again.
		Activity screen = (Activity) list.getContext();
		// The activity's Instrumentation is read by reflection so that a real pause and resume run
		// on the same activity instance.
		Instrumentation android = ReflectionHelpers.getField(screen, "mInstrumentation");
		android.callActivityOnPause(screen);
		android.callActivityOnResume(screen);
		tap(list, 3);
		assertEquals("Unable to determine your location.", message());
		assertNull(next());
		// The next tap succeeds, so the refusal above came only from the reconnecting client.
		tap(list, 3);
		assertEquals("Faraway Expo", started(host).getStringExtra("name"));
	}

	@Test
	public void asksThePasswordUntilItIsRightAndThenRemembersIt() throws Exception {
		ListView list = events(host, anna);
		// Both an empty and a wrong password are refused without starting any screen.
		for (String password : new String[] {"", "wrong"}) {
			typePassword(list, password);
			assertEquals("The password is not correct.", message());
			assertNull(next());
		}
		typePassword(list, "secret");
		assertEquals("Private Meetup", started(host).getStringExtra("name"));
		// The accepted password is kept on the local Event record for id 2.
		assertEquals("secret", Event.findByEventId(2).getRememberedPassword());
		// Entering also creates profile record 7, which links user 1 to event 2.
		JsonNode created = api("GET", "/api/1/data/Profiles/7", null);
		assertEquals(2, created.get("event").asInt());
		assertEquals(1, created.get("user").asInt());

		// Keeps the latest dialog. If it is still the latest after the next tap, no password
		// prompt was shown.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		tap(list, 1);
		assertEquals(2, started(host).getIntExtra("eventId", -1));
		assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Taps row 1, checks that the dialog is the password prompt, types into its focused field and
	 * confirms.
	 */
	private void typePassword(ListView list, String password) {
		tap(list, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Password", shadowOf(dialog).getTitle());
		((EditText) dialog.getCurrentFocus()).setText(password);
		press(DialogInterface.BUTTON_POSITIVE);
	}
}
