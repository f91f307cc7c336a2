/*
 * Lists events, forcing a reload on every resume and on pull-to-refresh, and keeps a
 * LocationClient connected between onResume and onPause. Tapping an event runs a chain of checks:
 * logged in, event started, location known and close enough, then the password. After that,
 * loginToEvent registers the user's profile for the event, stores the event as last selected in
 * GlobalState and opens EventProfilesActivity. Administrators skip the start and location checks
 * but not the password check. The location is read only when a row is tapped.
 */
package com.zenbelio.connact.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;

import com.zenbelio.connact.GlobalState;
import com.zenbelio.connact.R;
import com.zenbelio.connact.adapters.EventAdapter;
import com.zenbelio.connact.dialogs.EnterPasswordDialog;
import com.zenbelio.connact.events.ShowActionBarTitleEvent;
import com.zenbelio.connact.events.ShowErrorMessageToUserEvent;
import com.zenbelio.connact.model.Event;
import com.zenbelio.connact.model.EventList;
import com.zenbelio.connact.model.EventProfile;
import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.services.EventService;
import com.zenbelio.connact.services.ProfileService;
import com.zenbelio.connact.services.ServiceCallBothResultsResultListener;
import com.zenbelio.connact.utils.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.inject.Inject;
import com.raltaren.superlistview.SuperListview;

import de.greenrobot.event.EventBus;

import hugo.weaving.DebugLog;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.generic_list)
public class EventsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener,
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	private static final String TAG = EventsActivity.class.getSimpleName();

	@InjectView(R.id.list)
	private SuperListview listView;

	@InjectView(R.id.progressInidicator)
	private View progressInidicator;

	protected EventAdapter adapter;

	@Inject
	EventService eventService;

	@Inject
	ProfileService profileService;

	@Inject
	EventBus eventBus;

	/**
	 * Created in onCreate, connected in onResume and disconnected in onPause, so it can give a
	 * location only while the screen is in the foreground.
	 */
	protected LocationClient locationClient;

	public EventsActivity() {
		super(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView.setRefreshListener(this);
		listView.setRefreshingColor(R.color.refresh_color1, R.color.refresh_color2, R.color.refresh_color3,
		        R.color.refresh_color4);
		listView.setOnItemClickListener(this);		
		locationClient = new LocationClient(this, this, this);		
		eventBus.post(new ShowActionBarTitleEvent(getString(R.string.events)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		locationClient.connect();
		// Unlike the chat screen, this forces a refresh on every resume.
		loadData(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		locationClient.disconnect();
	}

	@DebugLog
	protected void loadData(boolean isRefresh) {
		eventService.getEvents(getSpiceManager(), isRefresh, new ServiceCallBothResultsResultListener<EventList>() {

			@Override
			public void onRequestFailure(int errorCode, String errorMessage) {
				EventBus.getDefault().post(new ShowErrorMessageToUserEvent(errorMessage));
			}

			@Override
			public void onRequestSuccess(EventList result) {
				// The first success creates and attaches the adapter; later results replace its
				// items.
				if (EventsActivity.this.adapter == null) {
					EventsActivity.this.adapter = new EventAdapter(EventsActivity.this.getApplicationContext(), null,
					        null, result);
					EventsActivity.this.listView.setAdapter(EventsActivity.this.adapter);
				} else {
					EventsActivity.this.adapter.replaceAllItems(result);
					EventsActivity.this.adapter.notifyDataSetChanged();
				}
				Logger.d(TAG, "New data on screen");
			}

		});
	}

	@Override
	public void onRefresh() {
		loadData(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {		
		final Profile currentUser = GlobalState.getInstance().getLoggedOnUser();		
		
		// Without a logged-on user the tap opens LoginActivity instead of the event.
		if (currentUser == null) {			
			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(intent);
		} else {
			final Event event = adapter.getItem(position);
			
			// Non-administrators cannot enter an event that has not started.
			if (!currentUser.isAdministrator() && !event.isEventStarted()) {
				eventBus.post(new ShowErrorMessageToUserEvent(false, getString(R.string.event_not_started_body)));
			} else {				
				// Until the client has connected, the location counts as unknown.
				Location lastLocation = locationClient.isConnected() ? locationClient.getLastLocation() : null;
				// A missing location blocks a non-administrator only when the event's max distance
				// is above zero.
				if (!currentUser.isAdministrator() && lastLocation == null && event.getMaxDistance() > 0) {
					eventBus.post(new ShowErrorMessageToUserEvent(false,
					        getString(R.string.unable_to_determine_location)));
				} else if (!currentUser.isAdministrator() && event.isToFarFromLocation(lastLocation)) {
					eventBus.post(new ShowErrorMessageToUserEvent(false, getString(R.string.not_close_to_event_body)));
				} else {					
					// Password protected events need the password unless it was remembered before
					if (event.getPassword() != null && !event.getPassword().equals("")) {
						// The remembered password comes from the stored copy of the event, found
						// by id, and must equal the current password. A stored copy that is
						// missing, or holds an old password, brings up the dialog again.
						Event storedEvent = Event.findByEventId(event.getEventId());
						if (storedEvent == null || storedEvent.getRememberedPassword() == null
						        || !storedEvent.getRememberedPassword().equals(event.getPassword())) {
							EnterPasswordDialog dialog = new EnterPasswordDialog(this, getSpiceManager(),
							        new EnterPasswordDialog.OnResultHandler() {
								        @Override
								        public void onPasswordRejected(Event event) {
								        }

								        @Override
								        public void onPasswordAccepted(Event event) {
									        loginToEvent(event, currentUser);
								        }
							        });
							dialog.showPasswordDialog(event);
							

							// Returning here means loginToEvent runs only when the dialog accepts
							// the password, not also straight away.
							return;
						}
					}
					loginToEvent(event, currentUser);
				}
			}
		}
	}

	/**
	 * Shows the progress indicator until either callback hides it. The event is stored as last
	 * selected only on success, which ConnactionsActivity depends on, and only then does
	 * EventProfilesActivity open.
	 */
	public void loginToEvent(final Event event, Profile currentUser) {
		final Intent intent = new Intent(this, EventProfilesActivity.class);
		intent.putExtras(EventProfilesActivity.createParameterBundle(event));
		progressInidicator.setVisibility(View.VISIBLE);
		profileService.registerProfile(getSpiceManager(), currentUser.getUserId(), event.getEventId(),
		        new ServiceCallBothResultsResultListener<EventProfile>() {
			        @Override
			        public void onRequestFailure(int errorCode, String errorMessage) {
				        progressInidicator.setVisibility(View.GONE);
				        eventBus.post(new ShowErrorMessageToUserEvent(errorMessage));
			        }

			        @Override
			        public void onRequestSuccess(EventProfile result) {
				        progressInidicator.setVisibility(View.GONE);
				        GlobalState.getInstance().setLastSelectedEvent(event);
				        startActivity(intent);
			        }
		        });
	}

	/**
	 * The connection callbacks do nothing; onItemClick checks isConnected itself when a row is
	 * tapped.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	@Override
	public void onConnected(Bundle bundle) {

	}

	@Override
	public void onDisconnected() {

	}
}
