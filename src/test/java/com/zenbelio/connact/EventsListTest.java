package com.zenbelio.connact;

import android.widget.ListView;

import com.zenbelio.connact.activities.EventsActivity;
import com.zenbelio.connact.model.Event;
import com.raltaren.superlistview.SuperListview;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class EventsListTest {

	private final AppHost host = new AppHost();

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void showsTheBackendsEventsAndStoredOnesWhenTheBackendIsGone() throws Exception {
		host.startBackend();
		EventsActivity activity = host.start(null);
		final ListView list = ((SuperListview) activity.findViewById(R.id.list)).getList();
		host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		assertEquals("Open Conference", ((Event) list.getAdapter().getItem(0)).getName());
		assertEquals(5, Event.listAll(Event.class).size());

		host.stopBackend();
		EventsActivity again = host.start(null);
		final ListView storedList = ((SuperListview) again.findViewById(R.id.list)).getList();
		host.idleUntil(() -> storedList.getAdapter() != null && ShadowDialog.getLatestDialog() != null);
		assertEquals(5, storedList.getAdapter().getCount());
		assertNotNull(ShadowDialog.getLatestDialog());
	}
}
