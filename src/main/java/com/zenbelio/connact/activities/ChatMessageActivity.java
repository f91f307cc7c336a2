/*
 * Shows the conversation between the logged-on user and one other user, and sends new messages to
 * that user. Messages are loaded through ChatMessageService on resume, on pull-to-refresh and when
 * an OnChatMessageReceived event for the same user arrives. Every result, loaded or returned after
 * a send, goes through showData, which merges it into the messages map, sorts it, adds section
 * rows and fills the adapter. onCreate must run before any load, because it sets loggedOnUserId
 * and otherUserId from GlobalState and from the extras that createIntent writes.
 */
package com.zenbelio.connact.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.androidquery.callback.BitmapAjaxCallback;
import com.zenbelio.connact.GlobalState;
import com.zenbelio.connact.R;
import com.zenbelio.connact.adapters.ChatMessageAdapter;
import com.zenbelio.connact.adapters.ChatMessageAdapterSectionBuilder;
import com.zenbelio.connact.events.OnChatMessageReceived;
import com.zenbelio.connact.events.ShowActionBarTitleEvent;
import com.zenbelio.connact.events.ShowErrorMessageToUserEvent;
import com.zenbelio.connact.model.ChatMessage;
import com.zenbelio.connact.model.ChatMessageList;
import com.zenbelio.connact.model.Model;
import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.services.ChatMessageService;
import com.zenbelio.connact.services.ServiceCallBothResultsResultListener;
import com.zenbelio.connact.services.ServiceCallResultListener;
import com.zenbelio.connact.utils.Logger;
import com.google.inject.Inject;
import com.raltaren.superlistview.SuperListview;

import de.greenrobot.event.EventBus;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.chat_messages_list)
public class ChatMessageActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {

	private static final String TAG = ChatMessageActivity.class.getSimpleName();

	/**
	 * Extra key written by createIntent and read back in sendChatMessage; both places must use the
	 * same key.
	 */
	private static final String CONNACTION_ID = "connactionId";

	private static final String OTHER_USER_ID = "otherUserId";

	/**
	 * Null until the first showData call creates it; showData uses that null to choose between
	 * building the adapter and refilling it.
	 */
	protected ChatMessageAdapter adapter;

	@InjectView(R.id.list)
	private SuperListview listView;
	@InjectView(R.id.progressInidicator)
	private View progressInidicator;

	@Inject
	ChatMessageService chatMessageService;

	@Inject
	EventBus eventBus;

	private int loggedOnUserId;

	/**
	 * Read from the intent in onCreate, -1 when the extra is missing; it filters incoming chat
	 * events and selects the sender profile and picture.
	 */
	private int otherUserId;

	@InjectView(R.id.buttonSend)
	private Button buttonSend;

	@InjectView(R.id.editTextMessage)
	private EditText editTextMessage;

	/**
	 * Holds every message shown so far, keyed by message id, so a reload that returns a known id
	 * replaces that entry instead of adding a second one. Entries are never removed, so a message
	 * missing from a later result stays on screen.
	 */
	private Map<Integer, ChatMessage> messages = new TreeMap<Integer, ChatMessage>();
	
	public ChatMessageActivity() {
		super(true);		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView.setRefreshListener(this);
		listView.setRefreshingColor(R.color.refresh_color1, R.color.refresh_color2, R.color.refresh_color3,
			R.color.refresh_color4);
		buttonSend.setOnClickListener(this);
		eventBus.post(new ShowActionBarTitleEvent(getString(R.string.messages)));
		getActionBar().setTitle(getString(R.string.messages));
		// Needs a logged-on user; a null profile here throws before the screen finishes creating.
		loggedOnUserId = GlobalState.getInstance().getLoggedOnUser().getUserId();
		otherUserId = getIntent().getIntExtra(OTHER_USER_ID, -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads without forcing a refresh each time the screen returns, so messages that arrived
		// while it was hidden appear.
		loadData(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@DebugLog
	protected void loadData(boolean forceRefresh) {
		// forceRefresh is passed through unchanged: pull-to-refresh passes true, while resume and
		// incoming events pass false.
		chatMessageService.getMessages(getSpiceManager(), forceRefresh, loggedOnUserId, otherUserId, 1000000000, 100,
			new ServiceCallBothResultsResultListener<ChatMessageList>() {
				@Override
				public void onRequestFailure(int errorCode, String errorMessage) {
					// On failure only the error event is posted, so the list keeps whatever it
					// last showed.
					EventBus.getDefault().post(new ShowErrorMessageToUserEvent(errorMessage));
				}

				@Override
				public void onRequestSuccess(ChatMessageList result) {
					showData(result);
				}
			});
	}

	/**
	 * Merges the result, rebuilds the whole sorted and sectioned list, and gives the adapter the
	 * two round 48-pixel profile pictures, with the placeholder drawable as fallback.
	 */
	private void showData(ChatMessageList result) {
		for (ChatMessage chatMessage : result) {
			this.messages.put(chatMessage.getMessageId(), chatMessage);
		}		
		List<ChatMessage> newChatMessages = new ArrayList<ChatMessage>(this.messages.values());		
		// The map's id order is not relied on; the list is re-sorted with ChatMessage's own
		// ordering before section rows are inserted.
		Collections.sort(newChatMessages);		
		List<Model> newMessages = ChatMessageAdapterSectionBuilder.addSections(newChatMessages);
		// The receiver picture is the logged-on user's own picture and the sender picture is the
		// other user's.
		Profile receiverProfile = GlobalState.getInstance().getLoggedOnUser();
		BitmapAjaxCallback receiverImage = new BitmapAjaxCallback();
		System.out.println(receiverProfile.getPictureUrl());
		receiverImage.url(receiverProfile.getPictureUrl()).fallback(R.drawable.ic_image_placeholder).memCache(true)
		.fileCache(true);
		receiverImage.targetWidth(48);
		receiverImage.round(48);
		
		// The other user's profile must already be stored locally, since the result is used
		// without a null check.
		Profile senderProfile = Profile.findByUserId(otherUserId);
		BitmapAjaxCallback senderImage = new BitmapAjaxCallback();
		senderImage.url(senderProfile.getPictureUrl()).fallback(R.drawable.ic_image_placeholder).memCache(true)
		.fileCache(true);
		senderImage.targetWidth(48);
		senderImage.round(48);		
		if (this.adapter == null) {
			this.adapter = new ChatMessageAdapter(getApplicationContext(), null, null, newMessages, loggedOnUserId, senderImage, receiverImage);
			this.listView.setAdapter(adapter);
		} else {
			this.adapter.replaceAllItems(newMessages);
			this.adapter.notifyDataSetChanged();
		}
		// Scroll to the newest message once the list has been laid out
		getWindow().getDecorView().getHandler().post(new Runnable() {
			public void run() {
				// The last index counts section rows too, so it selects the final row of the
				// sorted list.
				listView.getList().setSelection(adapter.getCount() - 1);
			}		
		});
		Logger.d(TAG, "New data on screen");
	}

	@Override
	public void onRefresh() {
		loadData(true);
	}

	/**
	 * Builds the intent that opens this screen, putting both ids in the extras under the keys that
	 * onCreate and sendChatMessage read.
	 */
	public static Intent createIntent(Context context, int otherUserId, int connactionId) {
		Intent intent = new Intent(context, ChatMessageActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt(OTHER_USER_ID, otherUserId);
		bundle.putInt(CONNACTION_ID, connactionId);
		intent.putExtras(bundle);
		return intent;
	}

	@Override
	public void onClick(View v) {
		if (v == buttonSend) {
			sendChatMessage();
		}
	}

	/**
	 * Empty text is ignored. Otherwise the send button is swapped for the progress indicator until
	 * a network success or a failure swaps them back. The database callback does nothing, and the
	 * text is cleared only on network success, so a failed send keeps the typed message.
	 */
	private void sendChatMessage() {
		String message = editTextMessage.getText().toString();
		if (!message.isEmpty()) {
			buttonSend.setVisibility(View.GONE);
			progressInidicator.setVisibility(View.VISIBLE);
			// Read at send time rather than in onCreate; -1 if the extra is absent.
			int connactionId = getIntent().getIntExtra(CONNACTION_ID, -1);
			chatMessageService.sendMessage(getSpiceManager(), GlobalState.getInstance().getLoggedOnUser().getFullName(), connactionId, loggedOnUserId, otherUserId, message, 1000000000, 100,
					new ServiceCallResultListener<ChatMessageList>() {
						@Override
						public void onDatabaseRequestSuccess(ChatMessageList result) {
						}

						@Override
						public void onNetworkRequestSuccess(ChatMessageList result) {
							editTextMessage.setText("");
							showData(result);
							buttonSend.setVisibility(View.VISIBLE);
							progressInidicator.setVisibility(View.GONE);
						}

						@Override
						public void onRequestFailure(int errorCode, String errorMessage) {
							eventBus.post(new ShowErrorMessageToUserEvent(getString(R.string.error_sending_message)));
							buttonSend.setVisibility(View.VISIBLE);
							progressInidicator.setVisibility(View.GONE);
						}
					});

		}

	}

	public void onEvent(OnChatMessageReceived onChatMessageReceived) {
		// Events about other conversations are ignored. A match reloads from the service and
		// cancels all of the app's notifications, not only the ones for this chat.
		if (onChatMessageReceived.getOtherUserId() == otherUserId) {
			loadData(false);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancelAll();
		}		 		
	}

}
