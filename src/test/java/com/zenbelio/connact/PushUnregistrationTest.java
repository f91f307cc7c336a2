/*
 * Registers a push token with the backend, unregisters it and then unregisters it again, all
 * through a SpiceManager started on the test application. Each request goes through run(), which
 * waits for the listener's outcome. The second unregistration runs with retries turned off and
 * must fail with an HTTP 404 wrapped in a SpiceException.
 */
package com.zenbelio.connact;

import com.zenbelio.connact.services.requests.AlradexPushRegistrationSpiceRequest;
import com.zenbelio.connact.services.requests.AlradexPushUnregistrationSpiceRequest;
import com.google.api.client.http.HttpResponseException;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.retry.DefaultRetryPolicy;
import com.octo.android.robospice.request.listener.RequestListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushUnregistrationTest {

	private final AppHost host = new AppHost();
	private final SpiceManager spiceManager = new SpiceManager(ConnactSpiceService.class);

	@After
	public void tearDown() {
		// The manager is stopped before the host closes.
		spiceManager.shouldStop();
		host.close();
	}

	@Test
	public void unregisteringDeletesTheDeviceRegisteredBefore() throws Exception {
		host.startBackend();
		spiceManager.start(RuntimeEnvironment.getApplication());
		// A successful registration returns an empty body.
		assertEquals("", run(new AlradexPushRegistrationSpiceRequest("token-1", Collections.singletonList("ConnactUser_1"))));

		assertTrue(String.valueOf(run(new AlradexPushUnregistrationSpiceRequest("token-1"))).contains("\"unregistered\""));
		// The device is gone: a second unregistration finds nothing to delete.
		AlradexPushUnregistrationSpiceRequest again = new AlradexPushUnregistrationSpiceRequest("token-1");
		// Zero retries with zero delay, so the 404 comes back after a single attempt.
		again.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1));
		// The HTTP failure comes back wrapped, with the HttpResponseException as the
		// SpiceException's cause.
		Throwable failure = ((SpiceException) run(again)).getCause();
		assertEquals(404, ((HttpResponseException) failure).getStatusCode());
	}

	/** Runs the request through the SpiceManager; its result, or the SpiceException it failed with. */
	private Object run(SpiceRequest<String> request) throws Exception {
		// A one-element array lets the anonymous listener store the outcome where this method can
		// read it.
		final Object[] outcome = new Object[1];
		// With a null cache key the result is not cached, so each call reaches the backend.
		spiceManager.execute(request, null, -1L, new RequestListener<String>() {
			@Override
			public void onRequestFailure(SpiceException e) {
				outcome[0] = e;
			}

			@Override
			public void onRequestSuccess(String result) {
				outcome[0] = result;
			}
		});
		// Either callback ends the wait.
		host.idleUntil(() -> outcome[0] != null);
		return outcome[0];
	}
}
