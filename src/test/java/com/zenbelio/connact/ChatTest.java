/*
 * Exercises the chat screen between user 1 and user 3 over connaction 2, using a backend started
 * for each test. Setup clears cached bitmaps, signs user 1 in at event 1, stores user 3's profile
 * fetched through the API, starts the chat activity and waits for the newest message. texts()
 * flattens the visible rows into one string, so a test can compare a whole screen in one
 * assertion. The tests cover day headers and scrolling, sending with a push to the other user's
 * device, and chat pushes for this or another conversation.
 */
package com.zenbelio.connact;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.BitmapAjaxCallback;
import com.zenbelio.connact.activities.ChatMessageActivity;
import com.zenbelio.connact.adapters.SectionItem;
import com.zenbelio.connact.events.OnChatMessageReceived;
import com.zenbelio.connact.model.factory.ProfileFactory;
import com.raltaren.superlistview.SuperListview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import alradex.standin.AlradexStandIn;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private final AppHost host = new AppHost();
	private AlradexStandIn backend;
	private ChatMessageActivity activity;
	private ListView list;

	/** Anna opens her chat with Carla (user 3, connaction 2), whose profile the connactions list stored. */
	@Before
	public void openChat() throws Exception {
		BitmapAjaxCallback.clearCache(); // as in a new app process
		backend = host.startBackend();
		ConnactionsListTest.signInAtEvent1();
		// ProfileFactory parses the API answer and save() stores the profile locally before the
		// activity is created.
		ProfileFactory.getItem(AppHost.api("GET", "/api/1/data/User/3", null)).save();
		activity = host.start(ChatMessageActivity.createIntent(RuntimeEnvironment.getApplication(), 3, 2));
		list = ((SuperListview) activity.findViewById(R.id.list)).getList();
		// Waiting for the last message means every test starts with the conversation fully loaded.
		host.idleUntil(() -> texts().contains("Likewise, let's keep in touch."));
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** The rows on screen: a header's title, or "<" / ">" for a received / sent message, its text and a missing picture. */
	private String texts() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(R.id.text);
			// Header rows have no R.id.text child; the row view is itself the TextView holding the
			// header title.
			if (text == null) {
				b.append("|").append(((TextView) list.getChildAt(i)).getText());
			} else {
				// Received messages are laid out with left-top gravity; every other gravity counts
				// as sent.
				boolean received = ((LinearLayout) list.getChildAt(i)).getGravity() == (Gravity.LEFT | Gravity.TOP);
				boolean picture = ((ImageView) list.getChildAt(i).findViewById(R.id.image)).getDrawable() != null;
				b.append(received ? "|<" : "|>").append(text.getText()).append(picture ? "" : " (no picture)");
			}
		}
		return b.toString();
	}

	@Test
	public void showsTheConversationWithAHeaderPerDayNewestInView() throws Exception {
		// Pictures arrive after the text, so the layout is checked only once no row reports a
		// missing picture.
		host.idleUntil(() -> !texts().contains("picture"));
		// Six adapter items: two day headers, each followed by two messages, as the expected text
		// shows.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("04 Mar 2021", ((SectionItem) list.getAdapter().getItem(0)).getTitle());
		assertTrue(texts().endsWith("|>Hi Carla, nice talk this morning!|<Thanks Anna! Coffee after lunch?"
		        + "|05 Mar 2021|>Great meeting you yesterday.|<Likewise, let's keep in touch."));
		// Position 5 is the last of the six items, so the list is scrolled to the newest message.
		assertEquals(5, list.getLastVisiblePosition());
	}

	@Test
	public void sendsAMessageAndPushesItToTheOtherUserButNotAnEmptyOne() throws Exception {
		// Registers a device on user 3's topic so that pushes sent to that user can be read back
		// with takePushes.
		AppHost.api("PUT", "/api/1/device", "{\"device\":{\"deviceToken\":\"carla\",\"topics\":[\"ConnactUser_3\"]}}");
		final EditText field = activity.findViewById(R.id.editTextMessage);
		field.setText("See you at the bar");
		activity.findViewById(R.id.buttonSend).performClick();
		host.idleUntil(() -> texts().endsWith("|>See you at the bar"));
		assertEquals("", field.getText().toString());
		// The push has eventType 1, the sender's full name before the message text, and the
		// connaction id.
		assertEquals("[{\"eventType\":1,\"alert\":\"Anna Jansen: See you at the bar\",\"connactionId\":2}]",
		        backend.takePushes("carla").toString());

		// A second click with the now empty field; the sleep and an idle pass give any send time
		// to reach the backend, so the checks below show that none did.
		activity.findViewById(R.id.buttonSend).performClick();
		assertTrue(activity.findViewById(R.id.buttonSend).isShown());
		Thread.sleep(300);
		host.idleUntil(() -> true);
		// split yields one more piece than there are matches of "sender"; the count must still be
		// 5 after the empty click.
		assertEquals(5, AppHost.api("GET", "/api/1/data/Messages", null).split("\"sender\"").length - 1);
		assertTrue(backend.takePushes("carla").isEmpty());
	}

	@Test
	public void aChatPushForThisConversationReloadsItAndClearsTheNotifications() throws Exception {
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification is posted first so the test can see whether the chat screen clears it.
		notifications.notify(1, new Notification());
		AppHost.api("POST", "/api/1/data/Messages",
		        "{\"sender\":2,\"receiver\":1,\"text\":\"Bram here\",\"date\":\"2021-03-06T10:00:00.000UTC\"}");
		// A push for a different user and connaction leaves the notification in place.
		EventBus.getDefault().post(new OnChatMessageReceived("Bram de Vries: Bram here", 2, 1));
		assertEquals(1, shadowOf(notifications).size());

		AppHost.api("POST", "/api/1/data/Messages",
		        "{\"sender\":3,\"receiver\":1,\"text\":\"On my way\",\"date\":\"2021-03-06T10:05:00.000UTC\"}");
		EventBus.getDefault().post(new OnChatMessageReceived("Carla Smit: On my way", 3, 2));
		// A push for this chat's user and connaction clears all notifications and reloads, so the
		// new message appears under a new day header.
		assertEquals(0, shadowOf(notifications).size());
		host.idleUntil(() -> texts().endsWith("|06 Mar 2021|<On my way"));
	}
}
