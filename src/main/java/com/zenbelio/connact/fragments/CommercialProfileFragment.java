/*
 * Shows a commercial entry in the event_profile layout: the title, message and image URL travel as
 * fragment arguments built by createParameterBundle, and onViewCreated reads them back by the same
 * keys to fill the name, heading and image views. The image is loaded asynchronously through
 * AQuery, with two extra request headers taken from MainApplication.
 */
package com.zenbelio.connact.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zenbelio.connact.MainApplication;
import com.zenbelio.connact.R;
import com.zenbelio.connact.utils.Logger;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

import roboguice.fragment.RoboFragment;

public class CommercialProfileFragment extends RoboFragment {
    /**
     * These keys are shared by createParameterBundle and onViewCreated, so renaming one side
     * leaves the other reading null.
     */
    private static final String COMMERCIAL_TITLE = "commercialTitle";
    private static final String COMMERCIAL_MESSAGE = "commercialMessage";
    private static final String COMMERCIAL_IMAGE_URL = "commercialImageUrl";

    @Inject
    EventBus eventBus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_profile, container, false);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AQuery aq = new AQuery(view);
        final BitmapAjaxCallback cb = new BitmapAjaxCallback();
        // getArguments() is null unless a bundle was set, so the fragment must be given
        // createParameterBundle's result before its view is created.
        Logger.i("EventFactory", getArguments().getString(COMMERCIAL_IMAGE_URL));
        // Falls back to the placeholder drawable if the image can't be loaded, and caches the
        // bitmap in memory and on disk so later views can skip the download.
        cb.url(getArguments().getString(COMMERCIAL_IMAGE_URL)).fallback(R.drawable.ic_image_placeholder).memCache(true).fileCache(true);
        cb.header("x-alradex-application-key", MainApplication.getAlradexApplicationKey());
        cb.header("x-alradex-application-version", MainApplication.getApplicationVersion());
        // The headers are added to cb above because the request is started here from the
        // callback's settings.
        aq.id(R.id.image).image(cb);
        // The title goes into the userName view, since this fragment reuses the profile layout.
        aq.id(R.id.userName).text(getArguments().getString(COMMERCIAL_TITLE));
        aq.id(R.id.heading).text(getArguments().getString(COMMERCIAL_MESSAGE));
    }

    public static Bundle createParameterBundle(String title, String message, String imageUrl) {
        final Bundle bundle = new Bundle();
        bundle.putString(COMMERCIAL_TITLE, title);
        bundle.putString(COMMERCIAL_MESSAGE, message);
        bundle.putString(COMMERCIAL_IMAGE_URL, imageUrl);
        return bundle;
    }
}
