/*
 * Lists the logged-on user's connactions under section titles, showing for each the profile of the
 * other party, not the logged-on user. A connaction whose profile is not attached shows a loading
 * placeholder while ProfileServiceHandler fetches it through the SpiceManager. The user id is
 * stored as the row's tag, and a response is drawn only if the tag still holds that id.
 * removeConnaction edits the base adapter's entry list in place and redraws.
 */
package com.zenbelio.connact.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zenbelio.connact.GlobalState;
import com.zenbelio.connact.R;
import com.zenbelio.connact.model.Connaction;
import com.zenbelio.connact.model.Model;
import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.services.ServiceCallBothResultsResultListener;
import com.zenbelio.connact.services.handler.ProfileServiceHandler;
import com.octo.android.robospice.SpiceManager;

import java.util.List;

public class ConnactionAdapter extends HeaderFooterListAdapter<Model> {

    private static final String TAG = ConnactionAdapter.class.getSimpleName();
    private final int currentLoggedonUserId;
    private SpiceManager spiceManager;

    public ConnactionAdapter(SpiceManager spiceManager, Context context, View header, View footer, List<Model> items) {
        super(context, header, footer, items);
        this.spiceManager = spiceManager;
        // Read once, so a change of logged-on user needs a new adapter.
        this.currentLoggedonUserId = GlobalState.getInstance().getLoggedOnUser().getUserId();
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        Model item = getItem(position);
        if (item instanceof Connaction) {
            // A recycled view is reused only if it has a name field, that is, only if it came from
            // the connaction layout and not from a section.
            if (convertView == null || convertView.findViewById(R.id.name) == null) {
                convertView = getInflater().inflate(R.layout.connaction_item, null);
                convertView.setEnabled(false);
            }
            Connaction dataItem = (Connaction) item;
            AQuery aq = new AQuery(convertView);
            // Both sides are checked and each is skipped when it is the logged-on user, so
            // normally only the other party's profile is shown.
            if (dataItem.getRequestUserId() > 0 && dataItem.getRequestUserId() != currentLoggedonUserId) {
                showProfile(convertView, aq, dataItem.getRequestUserId(), dataItem.getRequestUserProfile());
            }
            if (dataItem.getAcceptUserId() > 0 && dataItem.getAcceptUserId() != currentLoggedonUserId) {
                showProfile(convertView, aq, dataItem.getAcceptUserId(), dataItem.getAcceptUserProfile());
            }
            aq.id(R.id.name).text(aq.id(R.id.name).getText().toString());
        } else if (item instanceof SectionItem) {
            // Reused only if the recycled view is a section view.
            if (convertView == null || convertView.findViewById(R.id.sectionTitle) == null) {
                convertView = getInflater().inflate(R.layout.section, null);
                convertView.setEnabled(false);
            }
            SectionItem dataItem = (SectionItem) item;
            new AQuery(convertView).id(R.id.sectionTitle).text(dataItem.getTitle());
        }
        return convertView;
    }

    private void showProfile(final View convertView, AQuery aq, int profileId, final Profile profile) {
        if (profileId > 0 && profileId != currentLoggedonUserId) {
            // The id shown or requested is stored on the view so a response that arrives after the
            // row was recycled for another user is ignored.
            convertView.setTag(profileId);
            if (profile == null) {
                // Placeholder name and remote logo stay in place if the request fails, since
                // failure is ignored.
                showProfile(aq, "Loading", "", "https://static.licdn.com/scds/common/u/images/logos/linkedin/logo_in_nav_44x36.png");
                new ProfileServiceHandler(Profile.class, spiceManager, new ServiceCallBothResultsResultListener<Profile>() {
                    public void onRequestFailure(int theErrorCode, String theErrorMessage) {
                        // do nothing
                    }

                    public void onRequestSuccess(final Profile profile) {
                        if (profile != null && new Integer(profile.getUserId()).equals(convertView.getTag())) {
                            AQuery aq = new AQuery(convertView);
                            // The profile is now non-null, so this call takes the else branch and
                            // draws it.
                            showProfile(convertView, aq, profile.getUserId(), profile);
                        }
                    }
                }, false, profileId).execute();
            } else {
                showProfile(aq, profile.getFullName(), profile.getHeadline(), profile.getPictureUrl());
            }
        }
    }

    private void showProfile(AQuery aq, String name, String headline, String pictureUrl) {
        aq.id(R.id.name).text(name);
        aq.id(R.id.heading).text(headline);
        BitmapAjaxCallback cb = new BitmapAjaxCallback();
        cb.url(pictureUrl).fallback(R.drawable.ic_image_placeholder).memCache(true).fileCache(true);
        aq.id(R.id.image).image(cb);
    }

    /**
     * Removes only the first entry with an equal connaction id; section titles stay even if their
     * section becomes empty.
     */
    public void removeConnaction(Connaction connaction) {
        List<Model> entries = getEntries();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i) instanceof Connaction) {
                Connaction iConnaction = (Connaction) entries.get(i);
                if (connaction.getConnactionId().equals(iConnaction.getConnactionId())) {
                    entries.remove(i);
                    break;
                }
            }
        }

        notifyDataSetChanged();
    }

}
