/*
 * Lists event profiles with a text filter, showing each user's name, headline and picture. A
 * separate copy of all items backs filter and replaceAllItems, while the base adapter's entries
 * hold what is currently shown. A profile comes from the local lookup by user id; if that gives
 * none, it is fetched through ProfileServiceHandler, attached to the item, and drawn only if the
 * row's tag still holds that user id.
 */
package com.zenbelio.connact.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zenbelio.connact.GlobalState;
import com.zenbelio.connact.R;
import com.zenbelio.connact.model.EventProfile;
import com.zenbelio.connact.model.Model;
import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.services.ServiceCallBothResultsResultListener;
import com.zenbelio.connact.services.handler.ProfileServiceHandler;
import com.google.api.client.util.Strings;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;

public class SearchProfilesAdapter extends HeaderFooterListAdapter<Model> {

    private static final String TAG = SearchProfilesAdapter.class.getSimpleName();
    private final int currentLoggedonUserId;

    /**
     * Separate copy, so filtering, which clears the base entries, keeps the full list.
     */
    private List<Model> unfilteredEntries = new ArrayList<>();

    private SpiceManager spiceManager;

    public SearchProfilesAdapter(SpiceManager spiceManager, Context context, View header, View footer, List<Model> items) {
        super(context, header, footer, items);

        // Copied before any filtering, since the base adapter stores and changes the items list
        // itself.
        unfilteredEntries.addAll(items);

        this.spiceManager = spiceManager;
        // Rows for the logged-on user are not drawn.
        this.currentLoggedonUserId = GlobalState.getInstance().getLoggedOnUser().getUserId();
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        Model item = getItem(position);
        if (item instanceof EventProfile) {
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.connaction_item, null);
                convertView.setEnabled(false);
            }
            final EventProfile dataItem = (EventProfile) item;
            AQuery aq = new AQuery(convertView);

            // Set the profile
            dataItem.setProfile(Profile.findByUserId(dataItem.getUserId()));

            // Draws the profile, or a placeholder while it is fetched.
            showProfile(convertView, aq, dataItem);
        }
        return convertView;
    }


    @Override
    public void replaceAllItems(List<? extends Model> newItems) {
        // The copy is refilled before the base call, which clears its own entries first.
        unfilteredEntries.clear();
        unfilteredEntries.addAll(newItems);
        super.replaceAllItems(newItems);
    }

    private void showProfile(final View convertView, AQuery aq, final EventProfile dataItem) {
        if (dataItem.getUserId() > 0 && dataItem.getUserId() != currentLoggedonUserId) {

            // The user id is stored on the view so a response that arrives after the row was
            // recycled for another user is ignored.
            convertView.setTag(dataItem.getUserId());
            if (dataItem.getProfile() == null) {
                // Placeholder name and remote logo stay if the request fails, since failure is
                // ignored.
                showProfile(aq, "Loading", "", "https://static.licdn.com/scds/common/u/images/logos/linkedin/logo_in_nav_44x36.png");
                new ProfileServiceHandler(Profile.class, spiceManager, new ServiceCallBothResultsResultListener<Profile>() {
                    public void onRequestFailure(int theErrorCode, String theErrorMessage) {
                        // do nothing
                    }

                    public void onRequestSuccess(final Profile profile) {
                        if (profile != null && new Integer(profile.getUserId()).equals(convertView.getTag())) {
                            AQuery aq = new AQuery(convertView);

                            // Set the profile
                            dataItem.setProfile(profile);

                            // The profile is now attached, so this call draws it instead of
                            // fetching again.
                            showProfile(convertView, aq, dataItem);
                        }
                    }
                }, false, dataItem.getUserId()).execute();
            } else {
                showProfile(aq, dataItem.getProfile().getFullName(), dataItem.getProfile().getHeadline(), dataItem.getProfile().getPictureUrl());
            }
        }
    }

    private void showProfile(AQuery aq, String name, String heading, String imageUrl) {
        aq.id(R.id.name).text(name);
        // The name is set to black on every draw.
        aq.id(R.id.name).textColor(Color.BLACK);
        aq.id(R.id.heading).text(heading);
        BitmapAjaxCallback cb = new BitmapAjaxCallback();
        cb.url(imageUrl).fallback(R.drawable.ic_image_placeholder).memCache(true).fileCache(true);
        aq.id(R.id.image).image(cb);
    }

    /**
     * Case-insensitive substring match, using the default locale, on headline or full name; empty
     * text restores every item. Each unfiltered item must be an EventProfile whose profile, once
     * found, has a headline, or the cast or lookup throws. A profile not yet attached, for a row
     * never shown, is looked up in the store; one not stored there does not match.
     */
    public void filter(CharSequence charSequence) {
        String filterText = charSequence.toString().toLowerCase();
        // toString never returns null, so this only tests for empty text.
        if (Strings.isNullOrEmpty(filterText)) {
            super.replaceAllItems(unfilteredEntries);
        } else {
            List<Model> resultList = new ArrayList<>();
            for (Model item : unfilteredEntries) {
                EventProfile eventProfile = (EventProfile) item;
                if (eventProfile.getProfile() == null) {
                    eventProfile.setProfile(Profile.findByUserId(eventProfile.getUserId()));
                }
                // Example: filter "dev" keeps a profile whose headline is "Android Developer" or
                // whose full name contains "dev".
                if (eventProfile.getProfile() != null && (eventProfile.getProfile().getHeadline().toLowerCase().contains(filterText) ||
                        eventProfile.getProfile().getFullName().toLowerCase().contains(filterText))) {
                    resultList.add(item);
                }
            }
            super.replaceAllItems(resultList);
        }
        // Redraws after either branch has replaced the shown entries.
        notifyDataSetChanged();
    }

}
