/*
 * Follows a user from entering an event to a geofence exit. Anna enters the event at row 3, the
 * app registers a region fence and the backend marks profile 7 as present. An exit transition for
 * that fence is then handed to ReceiveTransitionsIntentService, which the test runs by hand. After
 * that the backend shows the profile as no longer present but still tied to event 4, no fences
 * remain, and the service's SpiceManager has stopped.
 */
package com.zenbelio.connact;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.octo.android.robospice.SpiceManager;
import com.zenbelio.connact.gcm.ReceiveTransitionsIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import static com.zenbelio.connact.EventScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12, with the geofence job 4 adds: leaving an event's region unregisters the profile there.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceExitTest {

	private final AppHost host = new AppHost();

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void leavingTheEventsRegionUnregistersTheProfileAndRemovesTheFence() throws Exception {
		host.startBackend();
		// The device location is set before the event is entered, so the app has a fix once the
		// event opens.
		locate(52.3740, 4.8897);
		tap(events(host, user(1, "Anna", "Jansen", 0)), 3);
		host.start(started(host));
		// Waits until the app has registered the fence for this event.
		host.idleUntil(() -> LocationClient.registeredGeofenceIds().contains("EventRegion_4_1"));
		// Entering the event marks profile 7 as present on the backend.
		assertEquals(1, api("GET", "/api/1/data/Profiles/7", null).get("isPresent").asInt());

		Application app = RuntimeEnvironment.getApplication();
		// Clears the services already recorded, so the next started service is the one the
		// transition starts.
		shadowOf(app).clearStartedServices();
		LocationClient.sendTransition(app, Geofence.GEOFENCE_TRANSITION_EXIT, "EventRegion_4_1");
		Intent transition = shadowOf(app).getNextStartedService();
		// Robolectric does not run the intent service on its own; it is built with the transition
		// intent and handleIntent runs synchronously.
		IntentServiceController<ReceiveTransitionsIntentService> service = Robolectric.buildIntentService(ReceiveTransitionsIntentService.class, transition);
		service.create().handleIntent();
		// The service's update reaches the backend asynchronously, so the test waits for it.
		host.idleUntil(() -> api("GET", "/api/1/data/Profiles/7", null).get("isPresent").asInt() == 0);
		// Only presence changes: the profile still belongs to event 4.
		assertEquals(4, api("GET", "/api/1/data/Profiles/7", null).get("event").asInt());
		assertTrue(LocationClient.registeredGeofenceIds().isEmpty());
		// The service's spice manager stops with the removal.
		assertFalse(((SpiceManager) ReflectionHelpers.getField(service.get(), "spiceManager")).isStarted());
	}
}
