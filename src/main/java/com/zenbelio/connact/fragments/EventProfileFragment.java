/*
 * Shows a user's picture, full name and headline in the event_profile layout for the user id
 * passed in its arguments. onViewCreated first asks Profile.findByUserId; when that gives null it
 * requests the profile through ProfileService on the host activity's SpiceManager. It then fills
 * the view in the success callback, or posts a ShowErrorMessageToUserEvent on failure.
 * updateProfileView does the binding in both paths.
 */
package com.zenbelio.connact.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zenbelio.connact.R;
import com.zenbelio.connact.activities.BaseActivity;
import com.zenbelio.connact.events.ShowErrorMessageToUserEvent;
import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.services.ProfileService;
import com.zenbelio.connact.services.ServiceCallBothResultsResultListener;
import com.zenbelio.connact.utils.Logger;
import com.octo.android.robospice.SpiceManager;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

import roboguice.fragment.RoboFragment;

public class EventProfileFragment extends RoboFragment {
    private static final String USER_ID = "profileId";
    private static final String EVENT_ID = "eventId";

    @Inject
    EventBus eventBus;
    @Inject
    ProfileService profileService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_profile, container, false);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AQuery aq = new AQuery(view);
        // Defaults to -1 when the bundle holds no user id, and that -1 is then looked up and
        // requested like any other id.
        final int userId = getArguments().getInt(USER_ID, -1);
        // The host activity must be a BaseActivity, or this cast throws ClassCastException.
        final SpiceManager spiceManager = ((BaseActivity) getActivity()).getSpiceManager();
        final Profile profile = Profile.findByUserId(userId);
        Logger.i("EventProfileFragment", "Profile: " + profile + " userId: " + userId);
        if (profile != null) {
            updateProfileView(profile, aq);
        } else {
            profileService.getProfile(spiceManager, false, userId, new ServiceCallBothResultsResultListener<Profile>() {

                @Override
                public void onRequestFailure(int statusCode, String errorMessage) {
                    // The error text goes to the event bus, not the view, so the views keep what
                    // the layout gave them.
                    eventBus.post(new ShowErrorMessageToUserEvent(errorMessage));
                }

                @Override
                public void onRequestSuccess(Profile profile) {
                    // A successful call that returns a null profile leaves the view untouched.
                    if (profile != null) {
                        updateProfileView(profile, aq);
                    }
                }
            });
        }
    }

    private void updateProfileView(Profile profile, AQuery aq) {
        BitmapAjaxCallback cb = new BitmapAjaxCallback();
        cb.url(profile.getPictureUrl()).fallback(R.drawable.ic_image_placeholder).memCache(true).fileCache(true);
        aq.id(R.id.image).image(cb);

        // First and last names are joined with one space; for example, "Ann" and "Lee" give "Ann
        // Lee".
        aq.id(R.id.userName).text(profile.getFirstName() + " " + profile.getLastName());
        aq.id(R.id.heading).text(profile.getHeadline());
    }

    /**
     * This is the only argument the fragment reads, so pass the result to setArguments before
     * showing it.
     */
    public static Bundle createParameterBundle(int userId) {
        final Bundle bundle = new Bundle();
        bundle.putInt(USER_ID, userId);
        return bundle;
    }
}
