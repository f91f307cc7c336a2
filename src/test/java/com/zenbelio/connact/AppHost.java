package com.zenbelio.connact;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import alradex.standin.AlradexStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: what Android and the device would do for the app under Robolectric. It binds
 * ConnactSpiceService as Android binds a service, starts the stand-in backend on the address of the
 * app's settings, starts activities as the launcher or the app's own intents would, and lets the
 * main looper run until a result is on screen.
 */
public class AppHost {

	public static final File SEED = new File("stubs/alradex-seed.json");

	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	private AlradexStandIn backend;

	private final ServiceController<ConnactSpiceService> spiceService = Robolectric.buildService(ConnactSpiceService.class);

	public AppHost() {
		if (System.getenv("APP_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
		Application application = RuntimeEnvironment.getApplication();
		ConnactSpiceService service = spiceService.create().get();
		shadowOf(application).setComponentNameAndServiceForBindService(
		        new ComponentName(application, ConnactSpiceService.class), service.onBind(new Intent(application, ConnactSpiceService.class)));
	}

	public AlradexStandIn startBackend() throws Exception {
		int port = Integer.parseInt(MainApplication.getAlradexUrl().replaceAll(".*:(\\d+).*", "$1"));
		backend = AlradexStandIn.start(port, SEED, MainApplication.getAlradexApplicationKey());
		return backend;
	}

	public void stopBackend() {
		if (backend != null) {
			backend.stop();
			backend = null;
		}
	}

	/**
	 * Calls the stand-in's HTTP API, as another user's device or the backend's console would;
	 * returns the answer's body.
	 */
	public static String api(String method, String path, String json) throws Exception {
		return read(http(method, MainApplication.getAlradexUrl() + path, json));
	}

	/**
	 * Opens a request to the address with the app's key, sending the body when there is one;
	 * redirects are not followed, so that their answer can be read.
	 */
	static HttpURLConnection http(String method, String url, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setInstanceFollowRedirects(false);
		connection.setRequestProperty("x-alradex-application-key", MainApplication.getAlradexApplicationKey());
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		return connection;
	}

	static String read(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			return scanner.useDelimiter("\\A").next();
		}
	}

	/**
	 * Starts the activity the intent names, as Android would; the intent of the launcher when null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
		Application application = RuntimeEnvironment.getApplication();
		if (intent == null) {
			intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		}
		Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/**
	 * Starts the activity that the app asked for last with startActivity.
	 */
	public <T extends Activity> T startNext() throws ClassNotFoundException {
		return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * Runs the main looper, letting background work go on, until the condition holds (10 s at most).
	 */
	public void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for the app");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Closes the activities started, as leaving the app would, the spice service, and stops the backend.
	 * No request of the app outlives its test.
	 */
	public void close() {
		for (ActivityController<?> controller : controllers) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		spiceService.destroy();
		stopSpiceRequests();
		stopBackend();
	}

	/**
	 * Drops the spice service's queued requests and waits for the one running. Its single thread
	 * would otherwise go on after the test, reach the next test's backend on the same port and store
	 * into the next test's database, which Sugar reaches through a static context.
	 */
	private void stopSpiceRequests() {
		Object processor = ReflectionHelpers.getField(spiceService.get(), "requestProcessor");
		ExecutorService executor = ReflectionHelpers.getField(ReflectionHelpers.getField(processor, "requestRunner"), "executorService");
		executor.shutdownNow();
		try {
			if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
				throw new AssertionError("A request of the app is still running");
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
