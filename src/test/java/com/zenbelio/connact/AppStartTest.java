/*
 * Starts the launcher activity from a null intent and checks that it shows a visible list wrapping
 * a real ListView, and that the running Application is the app's MainApplication. Each test gets
 * its own host, which is closed after the test.
 */
package com.zenbelio.connact;

import android.view.View;
import android.widget.ListView;

import com.zenbelio.connact.activities.EventsActivity;
import com.raltaren.superlistview.SuperListview;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private final AppHost host = new AppHost();

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void launcherOpensTheEventsListThroughTheApplicationAndModule() throws Exception {
		EventsActivity activity = host.start(null);
		SuperListview list = activity.findViewById(R.id.list);
		assertNotNull(list);
		assertTrue(list.getList() instanceof ListView);
		assertTrue(list.getVisibility() == View.VISIBLE);
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
	}
}
