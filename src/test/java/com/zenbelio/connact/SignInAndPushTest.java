package com.zenbelio.connact;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.zenbelio.connact.activities.EventProfilesActivity;
import com.zenbelio.connact.activities.EventsActivity;
import com.zenbelio.connact.activities.LoginActivity;
import com.zenbelio.connact.events.OnChatMessageReceived;
import com.zenbelio.connact.model.Event;
import com.raltaren.superlistview.SuperListview;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import alradex.standin.AlradexStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2, 10 and 11: sign in through the stand-in's page (the test plays the WebView's part), the
 * login restored at a new process start, and pushes queued at the stand-in delivered to the
 * manifest's receiver as the push service would.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInAndPushTest {

	private final AppHost host = new AppHost();
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<OnChatMessageReceived> received = new ArrayList<OnChatMessageReceived>();
	private AlradexStandIn backend;

	@After
	public void tearDown() {
		EventBus.getDefault().unregister(this);
		host.close();
	}

	public void onEvent(OnChatMessageReceived event) {
		received.add(event);
	}

	@Test
	public void signInFromTheEventsListStoresTheUserAndRegistersForPush() throws Exception {
		GlobalState.getInstance().setLoggedOnUser(null);
		backend = host.startBackend();
		Intent login = tapEvent(host.start(null), "Open Conference");
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		signIn(login, 1, true);
		assertEquals("Jansen", GlobalState.getInstance().getLoggedOnUser().getLastName());
		assertEquals(1, queue(1, "{\"eventType\":0}").getInt("devices"));
		assertEquals(1, backend.takePushes(registrationId()).size());
	}

	@Test
	public void storedLoginIsRestoredWhenTheProcessStartsAgain() throws Exception {
		backend = host.startBackend();
		signIn(new Intent(app, LoginActivity.class), 3, false);
		// A new process: statics are gone, Android creates the application and calls onCreate.
		GlobalState.getInstance().setLoggedOnUser(null);
		MainApplication fresh = new MainApplication();
		ReflectionHelpers.callInstanceMethod(Application.class, fresh, "attach", ClassParameter.from(Context.class, app.getBaseContext()));
		fresh.onCreate();
		assertEquals("Smit", GlobalState.getInstance().getLoggedOnUser().getLastName());
		assertNull(tapEvent(host.start(null), "Future Summit"));
		assertEquals(app.getString(R.string.event_not_started_body), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void chatPushNotifiesOpensTheChatAndTellsTheScreens() throws Exception {
		backend = host.startBackend();
		signIn(new Intent(app, LoginActivity.class), 1, false);
		EventBus.getDefault().register(this);
		queue(1, "{\"eventType\":1,\"alert\":\"Carla Smit: hi\",\"connactionId\":2}");
		Intent chat = deliverAndReadNotification("Carla Smit: hi");
		host.idleUntil(() -> received.size() == 1);
		// The push's own connection to the spice service ends once the conversation is fetched.
		host.idleUntil(() -> shadowOf(app).getBoundServiceConnections().isEmpty());
		assertEquals(3, received.get(0).getOtherUserId());
		assertEquals(3, chat.getIntExtra("otherUserId", -1));
		final ListView messages = ((SuperListview) host.start(chat).findViewById(R.id.list)).getList();
		host.idleUntil(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 6);

		// A second conversation within the connaction's 30 s cache time.
		queue(1, "{\"eventType\":1,\"alert\":\"Bram de Vries: hello\",\"connactionId\":1}");
		assertEquals(2, deliverAndReadNotification("Bram de Vries: hello").getIntExtra("otherUserId", -1));
	}

	@Test
	public void connactionRequestPushNotifiesInTheBackgroundAndOpensTheEventInFront() throws Exception {
		backend = host.startBackend();
		signIn(new Intent(app, LoginActivity.class), 1, false);
		AppHost.api("POST", "/api/1/data/Connaction", "{\"requestUser\":3,\"acceptUser\":1,\"event\":1}");
		String request = "{\"eventType\":2,\"alert\":\"Carla Smit requests a Connaction.\",\"eventId\":1,\"requestUserId\":3,\"connactionId\":3}";
		queue(1, request);
		Intent open = deliverAndReadNotification("Carla Smit requests a Connaction.");
		assertEquals(EventProfilesActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Open Conference", open.getStringExtra("name"));

		host.start(open);
		shadowOf(app).clearNextStartedActivities();
		queue(1, request);
		deliver();
		host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(1, opened.getIntExtra("eventId", -1));
		assertEquals(3, opened.getIntExtra("connactionId", -1));
	}

	private Intent tapEvent(EventsActivity activity, String name) throws Exception {
		final ListView list = ((SuperListview) activity.findViewById(R.id.list)).getList();
		host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		for (int i = 0; i < 5; i++) {
			if (((Event) list.getAdapter().getItem(i)).getName().equals(name)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		host.idleUntil(() -> true);
		return shadowOf(app).getNextStartedActivity();
	}

	/** Signs in through the stand-in's sign-in page, playing the WebView's part. */
	private void signIn(Intent intent, int userId, boolean firstWithoutCookie) throws Exception {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
		LoginActivity activity = controller.get();
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		String loginUrl = shadowOf(webView).getLastLoadedUrl();
		String profileUrl = activity.getString(R.string.login_profile_url);
		if (firstWithoutCookie) {
			// Without the session cookie the backend refuses, the error shows and the page stays.
			shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, profileUrl);
			host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertFalse(activity.isFinishing());
		}

		assertTrue(AppHost.read(AppHost.http("GET", loginUrl, null)).contains("value='" + userId + "'"));
		HttpURLConnection post = AppHost.http("POST", loginUrl, "userId=" + userId);
		assertEquals(302, post.getResponseCode());
		assertEquals(profileUrl, new URL(new URL(loginUrl), post.getHeaderField("Location")).toString());
		CookieManager.getInstance().setCookie(profileUrl, post.getHeaderField("Set-Cookie"));
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, profileUrl);
		host.idleUntil(activity::isFinishing);
		controller.pause().stop().destroy();
	}

	private JSONObject queue(int userId, String payload) throws Exception {
		JSONObject notification = new JSONObject().put("destination", new JSONObject().put("topic", "ConnactUser_" + userId)).put("data", payload);
		return new JSONObject(AppHost.api("POST", "/api/1/notification", notification.toString()));
	}

	private void deliver() throws Exception {
		for (String payload : backend.takePushes(registrationId())) {
			app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("data", payload));
		}
	}

	private Intent deliverAndReadNotification(String text) throws Exception {
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
		deliver();
		host.idleUntil(() -> manager.getActiveNotifications().length == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(text, shadowOf(notification).getContentText());
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	/** The id the push service knows this install by. */
	private String registrationId() throws Exception {
		ExecutorService pushService = Executors.newSingleThreadExecutor();
		try {
			return pushService.submit(() -> GoogleCloudMessaging.getInstance(app).register("")).get();
		} finally {
			pushService.shutdown();
		}
	}
}
