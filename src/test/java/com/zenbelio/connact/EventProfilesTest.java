/*
 * Tests the event profiles screen, entered through the EventScreens helpers with a backend started
 * before each test. The tests page through attendees, press connact and not-now, answer request
 * dialogs, and read connactions and pushes back through the API. Other tests cover the
 * full-version offer every few swipes, commercial pages in the wrapping pager, an event with no
 * other attendees, and a request push for an event that is not stored locally.
 */
package com.zenbelio.connact;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.InAppBilling;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenbelio.connact.activities.ConnactionsActivity;
import com.zenbelio.connact.activities.EventProfilesActivity;
import com.zenbelio.connact.activities.GenericWebViewActivity;
import com.zenbelio.connact.model.Connaction;
import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.repository.SecuredSharedPreferences;
import com.zenbelio.connact.services.LoginServiceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import alradex.standin.AlradexStandIn;

import static com.zenbelio.connact.EventScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 4 to 7: the event profiles screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EventProfilesTest {

	private final AppHost host = new AppHost();

	private final Profile anna = user(1, "Anna", "Jansen", 0);

	private AlradexStandIn backend;

	@Before
	public void setUp() throws Exception {
		backend = host.startBackend();
	}

	@After
	public void tearDown() {
		// Paid state is a static switch, so it is reset here so that it cannot carry over to the
		// next test.
		InAppBilling.setPaidForTest(false);
		host.close();
	}

	@Test
	public void showsTheEventAndItsAttendeesWithLinksToTheWebsiteAndConnactions() throws Exception {
		EventProfilesActivity screen = enter(host, anna, 0);
		assertEquals("Open Conference", text(screen, R.id.name));
		assertEquals("A conference open to everyone.", text(screen, R.id.description));
		ImageView image = (ImageView) screen.findViewById(R.id.eventButton);
		// With no event image loaded, the button keeps the placeholder drawable.
		assertEquals(R.drawable.ic_image_placeholder, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals("Bram de Vries", page(host, (ViewPager) screen.findViewById(R.id.viewpager)));

		screen.findViewById(R.id.eventButton).performClick();
		Intent web = next();
		assertEquals(GenericWebViewActivity.class.getName(), web.getComponent().getClassName());
		// The web screen receives the event's site address in its url extra.
		assertEquals("http://localhost:8089/site/open-conference", web.getStringExtra("url"));
		shadowOf(screen).clickMenuItem(R.id.menu_connactions);
		assertEquals(ConnactionsActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void connactConfirmsThenRequestsAndPushesToTheOtherUser() throws Exception {
		// Registers a device on user 2's topic so that pushes sent to that user can be taken
		// afterwards.
		api("PUT", "/api/1/device", "{\"device\":{\"deviceToken\":\"bram-phone\",\"topics\":[\"ConnactUser_2\"]}}");
		EventProfilesActivity screen = enter(host, user(3, "Carla", "Smit", 0), 0);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
		assertEquals("Anna Jansen", page(host, pager));
		// The connact button is hidden on this first profile, and the swipe moves to user 2's.
		assertFalse(screen.findViewById(R.id.buttonConnact).isShown());
		// As the pager test's expected order shows, index 2 moves one page forward and index 0 one
		// page back.
		swipe(pager, 2);
		assertEquals("Bram de Vries", page(host, pager));

		screen.findViewById(R.id.buttonConnact).performClick();
		assertEquals("Do you want to connact with Bram de Vries?", message());
		press(DialogInterface.BUTTON_POSITIVE);
		// After confirming, the button is hidden for this profile.
		assertFalse(screen.findViewById(R.id.buttonConnact).isShown());
		final List<String> pushes = new ArrayList<String>();
		// addAll returns true once any push has arrived, which ends the wait.
		host.idleUntil(() -> pushes.addAll(backend.takePushes("bram-phone")));
		JsonNode push = new ObjectMapper().readTree(pushes.get(0));
		assertEquals(2, push.get("eventType").asInt());
		assertEquals(3, push.get("requestUserId").asInt());
		JsonNode connaction = api("GET", "/api/1/data/Connaction/" + push.get("connactionId").asInt(), null);
		assertEquals(3, connaction.get("requestUser").asInt());
		assertEquals(2, connaction.get("acceptUser").asInt());
		assertEquals(1, connaction.get("event").asInt());
		// The push only requested the connaction, so there is no accept date yet.
		assertNull(connaction.get("acceptDate"));
	}

	@Test
	public void connactAcceptsTheOtherUsersRequestInstead() throws Exception {
		EventProfilesActivity screen = enter(host, anna, 4);
		assertEquals("Bram de Vries", page(host, (ViewPager) screen.findViewById(R.id.viewpager)));
		// User 2's request to user 1 arrives while user 2 is shown, so connact must accept it
		// rather than create another record.
		api("POST", "/api/1/data/Connaction", "{\"requestUser\":2,\"acceptUser\":1,\"event\":5,\"requestDate\":\"Jun 10, 2021 11:00:00 AM\"}");
		screen.findViewById(R.id.buttonConnact).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		host.idleUntil(() -> api("GET", "/api/1/data/Connaction/3", null).has("acceptDate"));
		// Connaction 3 is that request, and a total of 3 items shows that no record was added.
		assertEquals(3, api("GET", "/api/1/data/Connaction", null).get("items").size());
	}

	@Test
	public void notNowIgnoresTheProfile() throws Exception {
		final EventProfilesActivity screen = enter(host, anna, 4);
		assertEquals("Bram de Vries", page(host, (ViewPager) screen.findViewById(R.id.viewpager)));
		screen.findViewById(R.id.buttonNotNow).performClick();
		host.idleUntil(() -> !screen.findViewById(R.id.buttonNotNow).isShown());
		// Not now is stored as a rejected connaction from user 1 to user 2.
		JsonNode connaction = api("GET", "/api/1/data/Connaction/3", null);
		assertEquals(1, connaction.get("requestUser").asInt());
		assertEquals(2, connaction.get("acceptUser").asInt());
		assertTrue(connaction.has("rejectDate"));
		assertFalse(connaction.has("acceptDate"));
	}

	@Test
	public void offersEachPendingRequestToAcceptOrReject() throws Exception {
		api("POST", "/api/1/data/Connaction", "{\"requestUser\":2,\"acceptUser\":1,\"event\":5}");
		api("POST", "/api/1/data/Connaction", "{\"requestUser\":3,\"acceptUser\":1,\"event\":5}");
		enter(host, anna, 4);
		// The first entry stores both requests locally. The dialogs are checked only after
		// entering again.
		host.idleUntil(() -> Connaction.listAll(Connaction.class).size() == 2);
		enter(host, anna, 4);
		host.idleUntil(() -> ShadowDialog.getShownDialogs().size() == 2);
		List<String> asked = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			asked.add(shadowOf((AlertDialog) dialog).getMessage().toString());
			// Dialog order is not fixed, so answers go by the message: accept user 2's request and
			// reject user 3's.
			boolean bram = asked.get(asked.size() - 1).startsWith("Bram");
			((AlertDialog) dialog).getButton(bram ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		Collections.sort(asked);
		assertEquals(Arrays.asList("Bram de Vries wants to connact with you.", "Carla Smit wants to connact with you."), asked);
		host.idleUntil(() -> api("GET", "/api/1/data/Connaction/3", null).has("acceptDate")
		        && api("GET", "/api/1/data/Connaction/4", null).has("rejectDate"));
		assertFalse(api("GET", "/api/1/data/Connaction/3", null).has("rejectDate"));
		assertFalse(api("GET", "/api/1/data/Connaction/4", null).has("acceptDate"));
	}

	@Test
	public void theFreeVersionIsOfferedEveryNumberOfSwipesAndStaysLockedUnlessPaid() throws Exception {
		ViewPager pager = (ViewPager) enter(host, anna, 4).findViewById(R.id.viewpager);
		swipe(pager, 2);
		swipe(pager, 0);
		// After a forward, a back and a forward swipe there is one offer, so the offer comes every
		// third swipe.
		assertEquals(0, offers());
		swipe(pager, 2);
		assertEquals(1, offers());
		press(DialogInterface.BUTTON_POSITIVE);
		// Billing is still unpaid, so the purchase fails and the app stays free.
		assertEquals("The full version was not bought.", message());
		assertFalse(GlobalState.getInstance().isFullVersion());

		for (int i = 0; i < 3; i++) swipe(pager, 2);
		// Three more swipes bring the second offer.
		assertEquals(2, offers());
		InAppBilling.setPaidForTest(true);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(GlobalState.getInstance().isFullVersion());
		// Once the full version is bought, three more swipes add no offer.
		for (int i = 0; i < 3; i++) swipe(pager, 2);
		assertEquals(2, offers());
	}

	private static int offers() {
		int offers = 0;
		// getShownDialogs holds every dialog shown in the test, so the count is cumulative.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if ("Full version".equals(shadowOf((AlertDialog) dialog).getTitle())) offers++;
		}
		return offers;
	}

	@Test
	public void thePagerPlacesACommercialEveryCommercialSwipesAndWrapsAroundBothWays() throws Exception {
		ViewPager pager = (ViewPager) enter(host, anna, 4).findViewById(R.id.viewpager);
		List<String> pages = new ArrayList<String>();
		pages.add(page(host, pager));
		// Five swipes forward, then five back, recording the page after each.
		for (int page : new int[] {2, 2, 2, 2, 2, 0, 0, 0, 0, 0}) {
			swipe(pager, page);
			pages.add(page(host, pager));
		}
		String b = "Bram de Vries", c = "Carla Smit", ad = "Visit our sponsor";
		// A commercial sits between attendee pages, and the two attendees wrap around in both
		// directions.
		assertEquals(Arrays.asList(b, c, ad, b, ad, c, ad, b, ad, c, b), pages);
	}

	@Test
	public void saysSoWhenNoOneElseIsAtTheEvent() throws Exception {
		// With user 4, the tap on row 2 starts the screen, which then finds no other attendee.
		tap(events(host, user(4, "Admin", "Beheer", 1)), 2);
		EventProfilesActivity screen = host.start(started(host));
		host.idleUntil(() -> screen.findViewById(R.id.message).isShown());
		assertEquals("No profiles available.", text(screen, R.id.message));
		assertFalse(screen.findViewById(R.id.viewpager).isShown());
		assertFalse(screen.findViewById(R.id.buttonConnact).isShown());
	}

	@Test
	public void aRequestPushForAnEventNotStoredHereOpensThatEventAndItsRequest() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// User 1's JSON is saved under the login setting in SecuredSharedPreferences as well as in
		// GlobalState.
		new SecuredSharedPreferences(app).edit().putString(LoginServiceImpl.SETTING_USER_JSON, "{\"id\":1,\"lastName\":\"Jansen\"}").commit();
		GlobalState.getInstance().setLoggedOnUser(anna);
		api("POST", "/api/1/data/Connaction", "{\"requestUser\":2,\"acceptUser\":1,\"event\":3}");
		// Delivers the push as a RECEIVE broadcast with the app's package as category and the
		// payload under "data".
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
		        .putExtra("data", "{\"eventType\":2,\"alert\":\"Bram requests a Connaction.\",\"eventId\":3,\"connactionId\":3}"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.idleUntil(() -> shadowOf(notifications).size() == 1);
		// The notification's content intent opens event 3, whose name the app had to get from the
		// backend.
		Intent opens = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals("Future Summit", opens.getStringExtra("name"));

		// No one else is at this event, so the request is answered on a screen without profiles.
		host.idleUntil(() -> Connaction.listAll(Connaction.class).size() == 1);
		host.start(opens);
		host.idleUntil(() -> ShadowDialog.getShownDialogs().size() == 1);
		// Accepting the only dialog stores an accept date on connaction 3.
		press(DialogInterface.BUTTON_POSITIVE);
		host.idleUntil(() -> api("GET", "/api/1/data/Connaction/3", null).has("acceptDate"));
	}

	private static String text(EventProfilesActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
