/*
 * Shows the profiles of people at one event in a ViewPager that loops without end, with Connact
 * and Not now buttons acting on the profile in view, and registers a geofence around the event.
 * onCreate stores the event in GlobalState and opens dialogs for connaction requests waiting on
 * this user. Each onResume reconnects the LocationClient, reloads the profiles and fills the event
 * header either from intent extras or from EventService. EventProfilePagerAdapter holds just three
 * pages (previous, current, next) over a wrapping index into the profile list and slots in a
 * commercial page every few swipes, while CircularViewPagerHandler moves that index and snaps the
 * pager back to its middle page. The buttons post bus events, which the onEvent methods turn into
 * ignore or request calls that flag the profile as connected.
 */
package com.zenbelio.connact.activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zenbelio.connact.GlobalState;
import com.zenbelio.connact.MainApplication;
import com.zenbelio.connact.R;
import com.zenbelio.connact.components.AlradexButton;
import com.zenbelio.connact.dialogs.AcceptRejectConnactionDialog;
import com.zenbelio.connact.dialogs.BuyFullVersionDialog;
import com.zenbelio.connact.events.OnUserRequestsConnactionIgnoreEvent;
import com.zenbelio.connact.events.OnUserRequestsNewConnactionEvent;
import com.zenbelio.connact.events.ShowActionBarTitleEvent;
import com.zenbelio.connact.events.ShowErrorMessageToUserEvent;
import com.zenbelio.connact.fragments.CommercialProfileFragment;
import com.zenbelio.connact.fragments.EventProfileFragment;
import com.zenbelio.connact.gcm.ReceiveTransitionsIntentService;
import com.zenbelio.connact.model.Connaction;
import com.zenbelio.connact.model.ConnactionList;
import com.zenbelio.connact.model.Event;
import com.zenbelio.connact.model.EventProfile;
import com.zenbelio.connact.model.EventProfileList;
import com.zenbelio.connact.model.GeoFence;
import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.services.ConnactionService;
import com.zenbelio.connact.services.EventProfileService;
import com.zenbelio.connact.services.EventService;
import com.zenbelio.connact.services.ProfileService;
import com.zenbelio.connact.services.ServiceCallBothResultsResultListener;
import com.zenbelio.connact.services.ServiceCallOnlyFirstResultListener;
import com.zenbelio.connact.utils.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.inject.Inject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.alradex.android.utils.StringUtils;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.event_profiles)
public class EventProfilesActivity extends BaseActivity implements LocationClient.OnAddGeofencesResultListener,
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	/**
	 * Extra keys written by createIntent and createParameterBundle and read back from getIntent()
	 * throughout the activity.
	 */
	private static final String EVENT_ID = "eventId";
	private static final String USER_ID = "userId";
	private static final String CONNACTION_ID = "connactionId";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "desc";
	private static final String IMAGE = "image";
	private static final String WEBSITE = "website";
	private static final String LAT = "lat";
	private static final String LNG = "lng";
	private static final String RADIUS = "radius";

	private static final String TAG = EventProfilesActivity.class.getSimpleName();

	@Inject
	EventProfileService eventProfileService;
	@Inject
	ConnactionService connactionService;
	@Inject
	EventService eventService;
	@Inject
	ProfileService profileService;
	@Inject
	EventBus eventBus;
	@InjectView(R.id.progressInidicator)
	private View progressInidicator;
	@InjectView(R.id.message)
	private TextView message;

	@InjectView(R.id.viewpager)
	private ViewPager viewPager;
	@InjectView(R.id.buttonConnact)
	private AlradexButton buttonConnact;
	@InjectView(R.id.buttonNotNow)
	private AlradexButton buttonNotNow;
	@InjectView(R.id.buttonItemLayout)
	private LinearLayout buttonLayout;

	/**
	 * Stays null until a load returns at least one profile; each later non-empty load replaces it,
	 * so callers check for null before using it.
	 */
	private EventProfilePagerAdapter adapter;
	private LocationClient locationClient;
	/**
	 * Set from intent extras in onResume or when EventService answers; onConnected needs it to
	 * carry coordinates and a radius before it adds a geofence.
	 */
	private Event currentEvent;
	private PendingIntent geofenceRequestIntent;

	public EventProfilesActivity() {
		super(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		eventBus.post(new ShowActionBarTitleEvent(getString(R.string.profiles)));
		locationClient = new LocationClient(this, this, this);
		// A missing extra gives -1, and only positive ids are looked up; the adapter later reads
		// this stored event from GlobalState for its id and commercial fields.
		int eventId = getIntent().getIntExtra(EVENT_ID, -1);
		if (eventId > 0) {
			Event event = Event.findByEventId(eventId);
			if (event != null)
				GlobalState.getInstance().setLastSelectedEvent(event);
		}
		// Runs once per creation, not on every resume, so pending requests are offered once each
		// time the activity is built.
		showPendingConnactionRequests();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Connected here and disconnected in onPause, so onConnected runs again after every resume
		// and the geofence is added again each time.
		locationClient.connect();
		loadData(false);
		// A NAME extra means the caller used createParameterBundle, so the event is built from
		// extras with no request; otherwise, as with createIntent, it is fetched by id.
		if (StringUtils.isEmpty(getIntent().getStringExtra(NAME)))
			showEventDetails(getIntent().getIntExtra(EVENT_ID, -1));
		else {
			currentEvent = new Event();
			currentEvent.setEventId(getIntent().getIntExtra(EVENT_ID, -1));
			currentEvent.setName(getIntent().getStringExtra(NAME));
			currentEvent.setDescription(getIntent().getStringExtra(DESCRIPTION));
			currentEvent.setImage(getIntent().getStringExtra(IMAGE));
			currentEvent.setWebSite(getIntent().getStringExtra(WEBSITE));
			// The hasExtra check keeps a missing coordinate null, which makes onConnected skip the
			// geofence; when the extra is present its stored value is returned.
			currentEvent.setLat(getIntent().hasExtra(LAT) ? getIntent().getDoubleExtra(LAT, -1) : null);
			currentEvent.setLng(getIntent().hasExtra(LNG) ? getIntent().getDoubleExtra(LNG, -1) : null);
			// A missing radius gives -1, which fails the positive-radius check in onConnected.
			currentEvent.setMaxDistance(getIntent().getIntExtra(RADIUS, -1));
			showEventDetails(currentEvent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		locationClient.disconnect();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.connactions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn = false;
		switch (item.getItemId()) {
		case R.id.menu_connactions:
			Bundle bundle = ConnactionsActivity.createParameterBundle(getIntent().getIntExtra(EVENT_ID, -1));
			Intent intent = new Intent(getApplicationContext(), ConnactionsActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			toReturn = true;
			break;
		default:
			toReturn = super.onOptionsItemSelected(item);
		}
		return toReturn;
	}

	/**
	 * Fetches the event, stores it as currentEvent and renders it through the Event overload; a
	 * failure is only logged and leaves the header empty.
	 */
	private void showEventDetails(int eventId) {
		eventService.getEvent(getSpiceManager(), true, eventId, new ServiceCallOnlyFirstResultListener<Event>() {

			@Override
			public void onRequestFailure(int errorCode, String errorMessage) {
				Logger.e(TAG, errorMessage);
			}

			@Override
			public void onRequestSuccess(Event result) {
				currentEvent = result;
				showEventDetails(result);
			}
		});
	}

	@Override
	public void onConnected(Bundle bundle) {
		int userId = GlobalState.getInstance().getLoggedOnUser().getUserId();
		// All five conditions must hold. When the event comes from EventService, currentEvent is
		// set asynchronously, so on a given connection it may still be null and no geofence is
		// added then.
		if (userId > 0 && currentEvent != null && currentEvent.getLat() != null && currentEvent.getLng() != null && currentEvent.getMaxDistance() > 0) {
			// Get Pending Intent & GeoFences
			geofenceRequestIntent = getTransitionPendingIntent();
			List<Geofence> geoFences = new ArrayList<Geofence>();
			// A single geofence, built from the event and the logged-on user id through the
			// GeoFence model.
			geoFences.add(GeoFence.createGeoFence(currentEvent, userId).toGeofence());
			locationClient.addGeofences(geoFences, geofenceRequestIntent, this);
		}
	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}

	@Override
	public void onAddGeofencesResult(int result, String[] geofenceRequestIds) {
		// The result code is not examined; the callback only logs.
		Logger.d(TAG, "Geofence added");
	}
	private PendingIntent getTransitionPendingIntent() {
		Intent intent = new Intent(this, ReceiveTransitionsIntentService.class);
		// Request code 0 with FLAG_UPDATE_CURRENT means every call returns the same PendingIntent,
		// with its extras updated, rather than a new one.
		return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	/**
	 * Fills the header: name, description and an image loaded through AQuery.
	 */
	private void showEventDetails(final Event event) {
		AQuery aq = new AQuery(this);
		aq.id(R.id.name).text(event.getName());
		aq.id(R.id.description).text(event.getDescription());
		BitmapAjaxCallback cb = new BitmapAjaxCallback();
		// Missing or failed images fall back to the placeholder, and results are cached in memory
		// and on disk.
		cb.url(event.getImage()).fallback(R.drawable.ic_image_placeholder).memCache(true).fileCache(true);
		// The application key and version travel as headers on the image request.
		cb.header("x-alradex-application-key", MainApplication.getAlradexApplicationKey());
		cb.header("x-alradex-application-version", MainApplication.getApplicationVersion());
		aq.id(R.id.eventButton).image(cb);
		// The image only gets a click handler when the event has a website; otherwise tapping it
		// does nothing.
		if (StringUtils.isEmpty(event.getWebSite()) == false) {

			aq.id(R.id.eventButton).clicked(new View.OnClickListener() { // onclick
						@Override
						public void onClick(View view) {
							Bundle bundle = GenericWebViewActivity.createParameterBundle(event.getWebSite());
							Intent intent = new Intent(getApplicationContext(), GenericWebViewActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});

		}

	}

	protected void loadData(boolean forceRefresh) {
		// The buttons only post bus events; the onEvent methods below, typed on these event
		// classes, do the work against the profile in view.
		buttonConnact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eventBus.post(new OnUserRequestsNewConnactionEvent(null));
			}
		});
		buttonNotNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eventBus.post(new OnUserRequestsConnactionIgnoreEvent(null));
			}
		});

		// Both callbacks hide the indicator again.
		progressInidicator.setVisibility(View.VISIBLE);
		eventProfileService.getEventProfiles(getSpiceManager(), forceRefresh, getIntent().getIntExtra(EVENT_ID, -1),
				GlobalState.getInstance().getLoggedOnUser().getUserId(),
				new ServiceCallBothResultsResultListener<EventProfileList>() {

					@Override
					public void onRequestFailure(int errorCode, String errorMessage) {
						progressInidicator.setVisibility(View.GONE);
						message.setVisibility(View.GONE);
						EventBus.getDefault().post(new ShowErrorMessageToUserEvent(errorMessage));
					}

					@Override
					public void onRequestSuccess(EventProfileList result) {
						progressInidicator.setVisibility(View.GONE);
						if (result.size() > 0) {
							message.setVisibility(View.GONE);
							viewPager.setVisibility(View.VISIBLE);
							buttonLayout.setVisibility(View.VISIBLE);
							adapter = new EventProfilePagerAdapter(getSupportFragmentManager(), result);
							// The USER_ID extra from createIntent picks the starting profile;
							// without it, or with no match, the pager starts at index 0.
							int userId = getIntent().getIntExtra(USER_ID, -1);
							if (userId > 0) {
								adapter.setRealPosition(userId);
							}
							viewPager.setAdapter(adapter);
							// Starts on the middle of the three pages; with a single profile there
							// is only one page, and ViewPager clamps the index to 0.
							viewPager.setCurrentItem(1, false);
							viewPager.setOnPageChangeListener(new CircularViewPagerHandler(viewPager, adapter));
						} else {
							message.setVisibility(View.VISIBLE);
							viewPager.setVisibility(View.GONE);
							buttonLayout.setVisibility(View.GONE);
							message.setText(R.string.no_profiles_available);
						}
						// Repeats the visibility choice from the adapter's page count.
						setControlVisibility();
					}
				});
	}

	/**
	 * Turns the three-page pager into an endless loop: a swipe to page 0 or 2 shifts the adapter's
	 * index, and once scrolling stops the pager jumps back to page 1, which is rebuilt to show the
	 * profile just reached.
	 */
	private class CircularViewPagerHandler extends ViewPager.SimpleOnPageChangeListener {

		private ViewPager mViewPager;
		private EventProfilePagerAdapter adapter;
		private int mScrollState;
		private int mCurrentPosition;

		public CircularViewPagerHandler(final ViewPager viewPager, final EventProfilePagerAdapter adapter) {
			mViewPager = viewPager;
			this.adapter = adapter;
		}

		/**
		 * The adapter rebuilds its three entries at once, but the pages are only redrawn when
		 * scrolling goes idle in handleScrollState.
		 */
		@Override
		public void onPageSelected(int position) {

			if (position == 0) {
				this.adapter.decreaseRealPosition();
			} else if (position == 2) {
				this.adapter.increaseRealPosition();
			}

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(final int state) {
			// With one profile the pager has a single page and nothing to loop, so the idle jump
			// is skipped.
			if (adapter.getCount() > 1) {
				handleScrollState(state);
				mScrollState = state;
			}
		}

		private void handleScrollState(final int state) {
			// Once scrolling settles, jump back to the middle page so the pager keeps circling
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				viewPager.setCurrentItem(1, false);
				// Because getItemPosition returns POSITION_NONE, this rebuilds all three fragments
				// from the new scrollingProfiles, so page 1 now shows what the user swiped to.
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Serves a window of up to three entries drawn from profiles around realPosition, wrapping at
	 * both ends, with a commercial entry placed by the signed swipe count.
	 */
	private class EventProfilePagerAdapter extends FragmentStatePagerAdapter {

		private List<EventProfile> profiles;
		private List<EventProfile> scrollingProfiles = new ArrayList<EventProfile>();
		private Event event;
		/**
		 * Net swipe count: forward swipes add one, backward swipes subtract one. It may go
		 * negative and decides where the commercial sits.
		 */
		private int numberOfCommercialSwipes = 0;
		/**
		 * Index into profiles of the profile the window is built around; always kept within 0 to
		 * size-1.
		 */
		private int realPosition = 0;
		/**
		 * True after increaseRealPosition and false after decreaseRealPosition; used to place
		 * realPosition correctly around a commercial.
		 */
		private boolean previousSwipedLeft = false;
		/**
		 * Counts every swipe in either direction for the free-version limit and resets when the
		 * dialog is shown.
		 */
		private int numberOfSwipes = 0;

		public EventProfilePagerAdapter(FragmentManager fm, List<EventProfile> profiles) {
			super(fm);
			this.profiles = profiles;
			// Must be non-null, since fillScrollingProfiles reads its id and getItem reads its
			// commercial fields.
			this.event = GlobalState.getInstance().getLastSelectedEvent();
			fillScrollingProfiles();
		}

		@Override
		public int getItemPosition(Object object) {

			// POSITION_NONE makes the pager drop and recreate every fragment on
			// notifyDataSetChanged, which the circular jump relies on.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			// Entries with a positive user id become profile pages; the placeholder built in
			// fillScrollingProfiles does not, and becomes the commercial page.
			EventProfile eventProfile = scrollingProfiles.get(position);

			Fragment f;

			if (eventProfile.getUserId() > 0) {
				f = new EventProfileFragment();
				f.setArguments(EventProfileFragment.createParameterBundle(eventProfile.getUserId()));
			} else {
				f = new CommercialProfileFragment();
				f.setArguments(CommercialProfileFragment.createParameterBundle(this.event.commercialTitle, this.event.commercialMessage,
						this.event.commercialImage));
			}

			return f;
		}

		@Override
		public int getCount() {
			return profiles == null ? 0 : scrollingProfiles.size();
		}

		/**
		 * The matching profile stays in the list: it is flagged as having a connaction and saved,
		 * and the window is rebuilt so the buttons hide while it is current.
		 */
		public void removeProfile(int userId) {
			Logger.i(TAG, "Removing profile: " + userId);
			if (profiles != null) {
				for (int i = 0; i < profiles.size(); i++) {
					EventProfile profile = profiles.get(i);

					if (profile.getUserId() == userId) {
						profile.setHasConnaction(true);
						profile.save();
						setControlVisibility();
						fillScrollingProfiles();
						notifyDataSetChanged();
						return;
					}
				}
			}
		}

		/**
		 * Moving forward off a commercial does not advance realPosition, because landing on the
		 * commercial already did. With commercialSwipes 3: counter 2 to 3 moves the index 2 to 3
		 * and shows [p2, C, p3]; counter 3 to 4 keeps 3 and shows [C, p3, p4].
		 */
		public void increaseRealPosition() {
			if (!willShowCommercial(numberOfCommercialSwipes) || !previousSwipedLeft) {
				realPosition++;
			}
			numberOfCommercialSwipes++;
			if (realPosition >= profiles.size()) {
				realPosition = 0;
			}
			previousSwipedLeft = true;
			fillScrollingProfiles();
			increaseNumberOfSwipes();
		}

		/**
		 * Mirror of increaseRealPosition: going back onto or off a commercial only moves the index
		 * when the previous swipe direction calls for it, and a result below 0 wraps to the last
		 * profile.
		 */
		public void decreaseRealPosition() {
			if (!willShowCommercial(numberOfCommercialSwipes) || previousSwipedLeft) {
				realPosition--;
			}
			numberOfCommercialSwipes--;
			if (realPosition < 0) {
				realPosition = profiles.size() - 1;
			}
			previousSwipedLeft = false;
			fillScrollingProfiles();
			increaseNumberOfSwipes();
		}

		/**
		 * Picks which slot, if any, holds the commercial by testing the counter and its
		 * neighbours. With commercialSwipes 3 and counter 2, willShowCommercial(3) is true, so the
		 * commercial is the next page; at counter 3 it is the current page.
		 */
		private void fillScrollingProfiles() {

			EventProfile previousProfile;
			EventProfile currentProfile;
			EventProfile nextProfile;
			EventProfile commercialEventProfile = new EventProfile(event.getEventId(), -1);
			// Flagged as connected so showButtons hides the buttons while the commercial is in the
			// middle.
			commercialEventProfile.setHasConnaction(true);

			this.scrollingProfiles.clear();

			if (profiles.size() > 1) {
				if (willShowCommercial(numberOfCommercialSwipes - 1)) {
					previousProfile = commercialEventProfile;
					currentProfile = getProfile(realPosition);
					nextProfile = getProfile(realPosition + 1);
				}

				else if (willShowCommercial(numberOfCommercialSwipes)) {
					previousProfile = previousSwipedLeft ? getProfile(realPosition - 1) : getProfile(realPosition);
					currentProfile = commercialEventProfile;
					nextProfile = previousSwipedLeft ? getProfile(realPosition) : getProfile(realPosition + 1);
				}

				else if (willShowCommercial(numberOfCommercialSwipes + 1)) {
					previousProfile = getProfile(realPosition - 1);
					currentProfile = getProfile(realPosition);
					nextProfile = commercialEventProfile;
				}

				else {
					previousProfile = getProfile(realPosition - 1);
					currentProfile = getProfile(realPosition);
					nextProfile = getProfile(realPosition + 1);
				}

				// The buttons show only when the middle profile has no connaction yet.
				showButtons(currentProfile.isHasConnaction() ? false : true);
				scrollingProfiles.add(previousProfile);
				scrollingProfiles.add(currentProfile);
				scrollingProfiles.add(nextProfile);
			} else if (profiles.size() > 0) {
				scrollingProfiles.add(getProfile(realPosition));
				showButtons(getProfile(realPosition).isHasConnaction() ? false : true);
			}
		}

		/**
		 * Wraps by one step only: -1 becomes the last index and size becomes 0, which is enough
		 * because callers pass realPosition plus or minus one.
		 */
		private EventProfile getProfile(int position) {
			if (position < 0) {
				position = profiles.size() - 1;
			}
			if (position >= profiles.size()) {
				position = 0;
			}
			return profiles.get(position);
		}

		/**
		 * Java's % keeps the sign, so with commercialSwipes 3 the counts 3, 6 and -3 all match,
		 * while 0 never does and a commercialSwipes of 0 turns commercials off.
		 */
		private boolean willShowCommercial(int numberOfCommercialSwipes) {
			return (this.event.commercialSwipes > 0 && numberOfCommercialSwipes != 0 && numberOfCommercialSwipes % this.event.commercialSwipes == 0);
		}

		private void increaseNumberOfSwipes() {
			numberOfSwipes++;
			// Limits swipes when neither the event nor the app is a full version. With a limit of
			// 10, the tenth swipe shows the dialog and resets the count, so it shows again on the
			// twentieth.
			if (this.event.fullVersion == 0 && GlobalState.getInstance().isFullVersion() == false && event.numberOfSwipes > 0
					&& numberOfSwipes >= event.numberOfSwipes) {
				showBuyFullVersion();
				numberOfSwipes = 0;
			}
		}

		/**
		 * Uses the first profile with that user id; with no match realPosition keeps its value.
		 */
		public void setRealPosition(int userId) {
			for (int i = 0; i < profiles.size(); i++) {
				EventProfile profile = profiles.get(i);

				if (profile.getUserId() == userId) {
					realPosition = i;
					fillScrollingProfiles();
					break;
				}
			}
		}
	}

	/**
	 * Fetches this event's connactions and opens one dialog per pending request that the current
	 * user has to accept; accepting or rejecting flags the requester's profile in the pager.
	 */
	private void showPendingConnactionRequests() {
		int eventId = getIntent().getIntExtra(EVENT_ID, -1);
		final int currentUserId = GlobalState.getInstance().getLoggedOnUser().getUserId();
		connactionService.getConnactions(getSpiceManager(), true, eventId, currentUserId,
				new ServiceCallOnlyFirstResultListener<ConnactionList>() {
					
					@Override
					public void onRequestFailure(int errorCode, String errorMessage) {
					}

					@Override
					public void onRequestSuccess(ConnactionList result) {
						for (Connaction connaction : result) {
							if (connaction.getAcceptUserId() == currentUserId && connaction.isPendingRequest()) {
								AcceptRejectConnactionDialog dialog = new AcceptRejectConnactionDialog(EventProfilesActivity.this, getSpiceManager(),
										connactionService, profileService, new AcceptRejectConnactionDialog.OnResultHandler() {
											@Override
											public void onAcceptConnaction(Connaction connaction) {
												// No adapter while the event shows no profiles or they are still loading.
												if (adapter != null)
													adapter.removeProfile(connaction.getRequestUserId());
											}

											@Override
											public void onRejectConnaction(Connaction connaction) {
												if (adapter != null)
													adapter.removeProfile(connaction.getRequestUserId());
											}
											
											@Override
											public void onFailure(int errorCode, String errorMessage) {
											}
										});
								dialog.showConnactionDialog(connaction);
							}
						}
					}
				});
	}

	private void showBuyFullVersion() {
		BuyFullVersionDialog dlg = new BuyFullVersionDialog(this, this.getSpiceManager(), null);
		dlg.showFullVersionDialog();
	}

	/**
	 * Hides the pager and buttons and shows the empty message when there is no adapter or it has
	 * no pages.
	 */
	private void setControlVisibility() {
		if (adapter == null || adapter.getCount() == 0) {
			viewPager.setVisibility(View.GONE);
			buttonLayout.setVisibility(View.GONE);
			message.setVisibility(View.VISIBLE);
			message.setText(R.string.no_profiles_available);
		} else {
			viewPager.setVisibility(View.VISIBLE);
			buttonLayout.setVisibility(View.VISIBLE);
			message.setVisibility(View.GONE);
		}
	}

	private void showButtons(boolean show) {
		buttonConnact.setVisibility(show ? View.VISIBLE : View.GONE);
		buttonNotNow.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Ignores the profile in view, normally page 1 of the window, or page 0 when there is only one
	 * profile. The buttons are hidden on commercial pages, so the entry is expected to be a
	 * person.
	 */
	public void onEvent(OnUserRequestsConnactionIgnoreEvent event) {
		final Profile profile = Profile.findByUserId(adapter.scrollingProfiles.get(viewPager.getCurrentItem()).getUserId());
		Connaction conn = new Connaction();
		conn.setRequestUserId(GlobalState.getInstance().getLoggedOnUser().getUserId());
		conn.setAcceptUserId(profile.getUserId());
		// The request is recorded as from the current user to the shown profile, dated now as a
		// rejection.
		conn.setRejectDate( new Date());
		conn.setEventId(getIntent().getIntExtra(EVENT_ID, -1));
		connactionService.ignoreConnaction(getSpiceManager(), conn, new ServiceCallBothResultsResultListener<Void>() {

			@Override
			public void onRequestSuccess(Void result) {
				// Only a successful call flags the profile; a failure leaves it unchanged and
				// shows an error.
				adapter.removeProfile(profile.getUserId());
			}

			@Override
			public void onRequestFailure(int errorCode, String errorMessage) {
				eventBus.post(new ShowErrorMessageToUserEvent(false, getString(R.string.error_sneding_request)));
			}
		});
	}

	/**
	 * Asks for confirmation before sending a connaction request to the profile in view.
	 */
	public void onEvent(OnUserRequestsNewConnactionEvent event) {
		final Profile profile = Profile.findByUserId(adapter.scrollingProfiles.get(viewPager.getCurrentItem()).getUserId());

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.request_connection_title));
		alertDialog.setMessage(getString(R.string.request_connection_body) + " " + profile.getFullName() + "?");
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Flags the profile before the request is sent so the buttons hide at once;
				// sendConnactRequest flags it again on success, which changes nothing further.
				adapter.removeProfile(profile.getUserId());
				adapter.notifyDataSetChanged();
				Connaction conn = new Connaction();
				conn.setRequestUserId(GlobalState.getInstance().getLoggedOnUser().getUserId());
				conn.setAcceptUserId(profile.getUserId());
				conn.setRequestDate(new Date());
				conn.setEventId(getIntent().getIntExtra(EVENT_ID, -1));
				sendConnactRequest(conn);
				dialog.dismiss();
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Avoids showing a dialog on the window of an activity that is already finishing.
		if (isFinishing() == false) {
			alertDialog.show();
		}
	}

	/**
	 * Sends the request with the current user's full name; a failure posts an error but does not
	 * undo the flag already set.
	 */
	private void sendConnactRequest(final Connaction c) {

		connactionService.requestNewConnaction(getSpiceManager(), GlobalState.getInstance().getLoggedOnUser().getFullName(), c,
				new ServiceCallBothResultsResultListener<Void>() {

					@Override
					public void onRequestSuccess(Void result) {
						adapter.removeProfile(c.getAcceptUserId());
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onRequestFailure(int errorCode, String errorMessage) {
						eventBus.post(new ShowErrorMessageToUserEvent(false, getString(R.string.error_sneding_request)));

					}
				});
	}

	/**
	 * Builds an intent that carries only ids, so onResume fetches the event from EventService and
	 * loadData starts the pager on userId.
	 */
	public static Intent createIntent(Context from, int eventId, int userId) {
		Intent intent = new Intent(from, EventProfilesActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt(EVENT_ID, eventId);
		bundle.putInt(USER_ID, userId);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Carries the event's own fields so onResume can build the event without a request.
	 * Coordinates are only put when non-null, which lets hasExtra tell a missing value from a real
	 * one.
	 */
	public static Bundle createParameterBundle(Event event) {
		Bundle bundle = new Bundle();
		bundle.putInt(EVENT_ID, event.getEventId());
		bundle.putString(NAME, event.getName());
		bundle.putString(DESCRIPTION, event.getDescription());
		bundle.putString(IMAGE, event.getImage());
		bundle.putString(WEBSITE, event.getWebSite());
		if (event.getLat() != null)
			bundle.putDouble(LAT, event.getLat());
		if (event.getLng() != null)
			bundle.putDouble(LNG, event.getLng());
		bundle.putInt(RADIUS, event.getMaxDistance());
		return bundle;
	}

	/**
	 * Same as the single-argument overload, plus the connaction id under CONNACTION_ID.
	 */
	public static Bundle createParameterBundle(Event event, int connactionId) {
		Bundle bundle = createParameterBundle(event);
		bundle.putInt(CONNACTION_ID, connactionId);
		return bundle;
	}
}
