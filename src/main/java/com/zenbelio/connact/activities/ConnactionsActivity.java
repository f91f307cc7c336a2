/*
 * Lists the logged-on user's connactions for the event last stored in GlobalState, loading on
 * create and on pull-to-refresh. Results are split into section rows by
 * ConnectionAdapterSectionBuilder and shown through a ConnactionAdapter that is created on the
 * first result. Tapping a connected Connaction opens ChatMessageActivity with the other user's id.
 * createParameterBundle builds the extras that other screens use to open this one.
 */
package com.zenbelio.connact.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;

import com.zenbelio.connact.GlobalState;
import com.zenbelio.connact.R;
import com.zenbelio.connact.adapters.ConnactionAdapter;
import com.zenbelio.connact.adapters.ConnectionAdapterSectionBuilder;
import com.zenbelio.connact.events.ShowActionBarTitleEvent;
import com.zenbelio.connact.events.ShowErrorMessageToUserEvent;
import com.zenbelio.connact.model.Connaction;
import com.zenbelio.connact.model.ConnactionList;
import com.zenbelio.connact.model.Event;
import com.zenbelio.connact.model.Model;
import com.zenbelio.connact.services.ConnactionService;
import com.zenbelio.connact.services.ProfileService;
import com.zenbelio.connact.services.ServiceCallBothResultsResultListener;
import com.zenbelio.connact.utils.Logger;
import com.google.inject.Inject;
import com.raltaren.superlistview.SuperListview;

import de.greenrobot.event.EventBus;

import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.connactions_list)
public class ConnactionsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {

	private static final String TAG = ConnactionsActivity.class.getSimpleName();
	/**
	 * These three keys are written by createParameterBundle; only EVENT_ID is read back here.
	 */
	private static final String CONNACTION_ID = "connactionId";
	private static final String EVENT_ID = "eventId";
	private static final String REQUEST_USER_ID = "requestUserId";

	@Inject
	ConnactionService connactionService;

	@Inject
	ProfileService profileService;

	@Inject
	EventBus eventBus;

	@InjectView(R.id.list)
	private SuperListview listView;

	/**
	 * Created on the first successful load and refilled on later loads.
	 */
	protected ConnactionAdapter adapter;
	private Dialog dialog = null;

	public ConnactionsActivity() {
		super(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView.setRefreshListener(this);
		listView.setRefreshingColor(R.color.refresh_color1, R.color.refresh_color2, R.color.refresh_color3,
		        R.color.refresh_color4);
		// Loading happens in onCreate, not in onResume, so the list changes only on
		// pull-to-refresh or when the activity is created again.
		loadData(false);
		listView.setOnItemClickListener(this);
		eventBus.post(new ShowActionBarTitleEvent(getString(R.string.allConnactions)));		
		getActionBar().setTitle(getString(R.string.allConnactions));
		getIntent().getIntExtra(EVENT_ID, -1);
	}

	protected void loadData(boolean isRefresh) {
		// Needs an event already stored as last selected; EventsActivity stores it in loginToEvent
		// before opening the next screen. A null event would throw here.
		Event event = GlobalState.getInstance().getLastSelectedEvent();
		connactionService.getConnactions(getSpiceManager(), isRefresh, event.getEventId(), GlobalState.getInstance()
		        .getLoggedOnUser().getUserId(), new ServiceCallBothResultsResultListener<ConnactionList>() {

			@Override
			public void onRequestFailure(int errorCode, String errorMessage) {				
				EventBus.getDefault().post(new ShowErrorMessageToUserEvent(errorMessage));
			}

			@Override
			public void onRequestSuccess(ConnactionList result) {
				List<Model> items = ConnectionAdapterSectionBuilder.addSections(result);
				if (ConnactionsActivity.this.adapter == null) {
					ConnactionsActivity.this.adapter = new ConnactionAdapter(getSpiceManager(), ConnactionsActivity.this.getApplicationContext(),
					        null, null, items);
					ConnactionsActivity.this.listView.setAdapter(ConnactionsActivity.this.adapter);
				} else {
					ConnactionsActivity.this.adapter.replaceAllItems(result);
					ConnactionsActivity.this.adapter.notifyDataSetChanged();
				}
				// Whichever branch ran, the adapter ends up holding the sectioned list, so rows
				// include section entries as well as Connaction objects.
				ConnactionsActivity.this.adapter.replaceAllItems(items);
				ConnactionsActivity.this.adapter.notifyDataSetChanged();
				Logger.d(TAG, "New data");
			}
		});
	}

	@Override
	public void onRefresh() {
		loadData(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = adapter.getItem(position);
		// Section rows fail this type test and are ignored, as are connactions that are not
		// connacted.
		if (obj instanceof Connaction) {			
			Connaction connaction = (Connaction)obj;
			if (connaction.isConnacted()) {				
				int currentUserId = GlobalState.getInstance().getLoggedOnUser().getUserId();
				// The current user's id is passed to getOtherId, and its result becomes the chat
				// partner in ChatMessageActivity.
				Intent intent = ChatMessageActivity.createIntent(this, connaction.getOtherId(currentUserId), connaction.getConnactionId());
				startActivity(intent);
			}
		}
	}

	/**
	 * Convenience form that adds no optional ids.
	 */
	public static Bundle createParameterBundle(int eventId) {		
		return createParameterBundle(eventId, null, null);
	}

	/**
	 * Optional ids are added only when non-null, so readers get their default for absent keys; for
	 * example, createParameterBundle(5) holds only eventId 5.
	 */
	public static Bundle createParameterBundle(int eventId, Integer requestUserId, Integer connactionId) {
		Bundle bundle = new Bundle();
		bundle.putInt(EVENT_ID, eventId);
		if (requestUserId != null) {
			bundle.putInt(REQUEST_USER_ID, requestUserId);
		}
		if (connactionId != null) {
			bundle.putInt(CONNACTION_ID, connactionId);
		}
		return bundle;
	}
}
