/*
 * Tests the connactions screen for user 1 against a backend started per test, changing data
 * through the API and through locally saved Connaction records before or while the screen loads.
 * signInAtEvent1 puts the logged-on user and the selected event into GlobalState; ChatTest uses it
 * too. open() starts the activity with the parameters for event 1. rows() turns the visible rows
 * into one string of section headers and name-plus-heading entries. The tests cover sections and
 * ordering, which rows open a chat, refreshing, syncing stored records with the backend, and row
 * recycling in ConnactionAdapter.
 */
package com.zenbelio.connact;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenbelio.connact.activities.ChatMessageActivity;
import com.zenbelio.connact.activities.ConnactionsActivity;
import com.zenbelio.connact.adapters.ConnactionAdapter;
import com.zenbelio.connact.model.Connaction;
import com.zenbelio.connact.model.Event;
import com.zenbelio.connact.model.Model;
import com.zenbelio.connact.model.factory.ProfileFactory;
import com.raltaren.superlistview.SuperListview;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnactionsListTest {

	private final AppHost host = new AppHost();

	@After
	public void tearDown() {
		host.close();
	}

	/** As the app has it after signing in as Anna (user 1) and entering Open Conference (event 1). */
	static void signInAtEvent1() throws Exception {
		// The profile is parsed from inline JSON, so signing in makes no backend call.
		GlobalState.getInstance().setLoggedOnUser(ProfileFactory.getItem(
		        "{\"id\":1,\"firstName\":\"Anna\",\"lastName\":\"Jansen\",\"headline\":\"Product designer\"}"));
		// Only the event id is set; every other field of the selected event keeps its default.
		Event event = new Event();
		event.setEventId(1);
		GlobalState.getInstance().setLastSelectedEvent(event);
	}

	private ConnactionsActivity open() throws Exception {
		return host.start(new Intent(RuntimeEnvironment.getApplication(), ConnactionsActivity.class)
		        .putExtras(ConnactionsActivity.createParameterBundle(1)));
	}

	private static ListView list(ConnactionsActivity activity) {
		return ((SuperListview) activity.findViewById(R.id.list)).getList();
	}

	/** The rows on screen, e.g. "Connacted|Carla Smit Marketing manager|...". */
	private static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView name = row.findViewById(R.id.name);
			// Header rows have no R.id.name child and are TextViews themselves. Other rows join
			// name and heading with a space. Rows are separated by "|".
			b.append(i == 0 ? "" : "|").append(name == null ? ((TextView) row).getText()
			        : name.getText() + " " + ((TextView) row.findViewById(R.id.heading)).getText());
		}
		return b.toString();
	}

	@Test
	public void showsConnactedThenPendingAndOpensTheChatOfAConnactedRow() throws Exception {
		host.startBackend();
		signInAtEvent1();
		final ListView list = list(open());
		String shown = "Connacted|Carla Smit Marketing manager|Pending|Bram de Vries Backend developer";
		host.idleUntil(() -> rows(list).equals(shown));

		// Row 3 is the pending request from user 2, and clicking it must start no activity.
		list.performItemClick(list.getChildAt(3), 3, 3);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Row 1 is the connacted user 3, so the chat intent carries that user's id and connaction
		// 2.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChatMessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(3, chat.getIntExtra("otherUserId", 0));
		assertEquals(2, chat.getIntExtra("connactionId", 0));
	}

	@Test
	public void pullToRefreshRightAfterALoadShowsTheBackendsChanges() throws Exception {
		host.startBackend();
		signInAtEvent1();
		ConnactionsActivity activity = open();
		final ListView list = list(activity);
		// Waiting for the last row means the first load has finished before the backend changes.
		host.idleUntil(() -> rows(list).endsWith("Bram de Vries Backend developer"));

		// Bram's request accepted and a new one from the administrator, within the 30 s the answer is cached
		AppHost.api("PUT", "/api/1/data/Connaction/1", "{\"acceptDate\":\"2021-03-04T11:00:00.000UTC\"}");
		AppHost.api("POST", "/api/1/data/Connaction", "{\"requestUser\":4,\"acceptUser\":1,\"event\":1}");
		// onRefresh is called directly in place of the pull gesture. The expected rows show that
		// it reloaded from the backend rather than reusing the earlier answer.
		activity.onRefresh();
		host.idleUntil(() -> rows(list).equals(
		        "Connacted|Bram de Vries Backend developer|Carla Smit Marketing manager|Pending|Admin Beheer Event administrator"));
	}

	@Test
	public void mirrorsTheEventsConnactionsOneByBusinessKeyAndLeavesRejectedOnesOff() throws Exception {
		host.startBackend();
		signInAtEvent1();
		// Local-only records from user 2: id 99 at event 1 is absent from the backend, and id 98
		// belongs to event 5.
		stored(99, 1);
		stored(98, 5);
		AppHost.api("POST", "/api/1/data/Connaction", "{\"requestUser\":1,\"acceptUser\":3,\"event\":1,\"acceptDate\":\"2021-03-05T09:00:00.000UTC\"}");
		// Rejecting connaction 1 must keep it stored but off the list.
		AppHost.api("PUT", "/api/1/data/Connaction/1", "{\"rejectDate\":\"2021-03-04T11:00:00.000UTC\"}");
		final ListView list = list(open());
		// Expected ids: 99 dropped, 98 kept because it is another event's, 1 and the newly posted
		// 3 mirrored from the backend.
		host.idleUntil(() -> storedIds().equals("[1, 3, 98]") && rows(list).startsWith("Connacted|Carla Smit"));
		assertFalse(rows(list).contains("Bram"));
	}

	@Test
	public void ordersByTheAcceptingUsersLastNameWithTheRequestsToTheUserFirst() throws Exception {
		host.startBackend();
		signInAtEvent1();
		// Changes the selected event in place to id 5, the event of the connactions posted below.
		GlobalState.getInstance().getLastSelectedEvent().setEventId(5);
		// Posted out of the expected order. None is accepted, so all land under Pending, with user
		// 2's request to user 1 shown first and then user 1's requests sorted by last name.
		for (String json : new String[] {"{\"requestUser\":1,\"acceptUser\":3,\"event\":5}", "{\"requestUser\":2,\"acceptUser\":1,\"event\":5}",
		        "{\"requestUser\":1,\"acceptUser\":4,\"event\":5}"}) {
			AppHost.api("POST", "/api/1/data/Connaction", json);
		}
		ProfileFactory.getItem("{\"id\":3,\"firstName\":\"Carla\",\"lastName\":\"Smit\",\"headline\":\"Marketing manager\"}").save();
		ProfileFactory.getItem("{\"id\":4,\"firstName\":\"Admin\",\"lastName\":\"Beheer\",\"headline\":\"Event administrator\"}").save();
		final ListView list = list(open());
		host.idleUntil(() -> rows(list).equals(
		        "Pending|Bram de Vries Backend developer|Admin Beheer Event administrator|Carla Smit Marketing manager"));
	}

	@Test
	public void aRowRecycledWhileItsProfileLoadsKeepsTheConnactionItShowsNow() throws Exception {
		host.startBackend();
		signInAtEvent1();
		ConnactionsActivity activity = open();
		// This connaction has no profile set for user 4, so its row must load one. The second
		// connaction already carries user 3's profile.
		Connaction fetching = new Connaction();
		fetching.setRequestUserId(4);
		fetching.setAcceptUserId(1);
		Connaction loaded = new Connaction();
		loaded.setRequestUserId(1);
		loaded.setAcceptUserId(3);
		loaded.setAcceptUserProfile(ProfileFactory.getItem("{\"id\":3,\"firstName\":\"Carla\",\"lastName\":\"Smit\"}"));
		ConnactionAdapter adapter = new ConnactionAdapter(activity.getSpiceManager(), activity, null, null,
		        new ArrayList<Model>(Arrays.asList(fetching, loaded)));
		// The view created for position 0 starts loading its profile and is at once reused for
		// position 1. The late result must not overwrite it.
		View recycled = adapter.getView(1, adapter.getView(0, null, null), null);
		// A fresh view for position 0 loads the same profile, and waiting for it gives the first
		// load time to finish as well.
		final View fetched = adapter.getView(0, null, null);
		host.idleUntil(() -> ((TextView) fetched.findViewById(R.id.name)).getText().toString().equals("Admin Beheer"));
		assertEquals("Carla Smit", ((TextView) recycled.findViewById(R.id.name)).getText().toString());
	}

	/**
	 * Saves a local connaction from user 2 to user 1 with the given ids, without touching the
	 * backend.
	 */
	private static void stored(int connactionId, int eventId) {
		Connaction connaction = new Connaction();
		connaction.setConnactionId(connactionId);
		connaction.setRequestUserId(2);
		connaction.setAcceptUserId(1);
		connaction.setEventId(eventId);
		connaction.save();
	}

	private static String storedIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for (Connaction connaction : Connaction.listAll(Connaction.class)) {
			ids.add(connaction.getConnactionId());
		}
		// Sorting makes the comparison independent of the order in which records are stored.
		Collections.sort(ids);
		return ids.toString();
	}
}
