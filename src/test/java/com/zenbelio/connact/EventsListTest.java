/*
 * Checks that the events list shows what the backend offers and replaces stored events with it.
 * The test then stops the backend and checks that a restarted list falls back to the events stored
 * by the first run and shows a dialog.
 */
package com.zenbelio.connact;

import android.widget.ListView;

import com.zenbelio.connact.activities.EventsActivity;
import com.zenbelio.connact.model.Event;
import com.raltaren.superlistview.SuperListview;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class EventsListTest {

	/**
	 * A fresh host for each test, closed after it in tearDown.
	 */
	private final AppHost host = new AppHost();

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void showsTheBackendsEventsAndStoredOnesWhenTheBackendIsGone() throws Exception {
		host.startBackend();
		// A stored event with id 99, which the backend does not offer.
		Event vanished = new Event();
		vanished.setEventId(99);
		vanished.setName("Vanished Event");
		vanished.setStartDate(new Date());
		vanished.setEndDate(new Date());
		vanished.save();
		EventsActivity activity = host.start(null);
		final ListView list = ((SuperListview) activity.findViewById(R.id.list)).getList();
		host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		assertEquals("Open Conference", ((Event) list.getAdapter().getItem(0)).getName());
		// After loading, the database holds exactly the backend's five events and the stored event
		// 99 is gone, so loading replaces stored events rather than adding to them.
		assertEquals(5, Event.listAll(Event.class).size());
		assertNull(Event.findByEventId(99));

		host.stopBackend();
		EventsActivity again = host.start(null);
		final ListView storedList = ((SuperListview) again.findViewById(R.id.list)).getList();
		// Both the adapter and a dialog must appear before the assertions run.
		host.idleUntil(() -> storedList.getAdapter() != null && ShadowDialog.getLatestDialog() != null);
		// The five rows now come from the database, since the backend can no longer answer.
		assertEquals(5, storedList.getAdapter().getCount());
		assertNotNull(ShadowDialog.getLatestDialog());
	}
}
