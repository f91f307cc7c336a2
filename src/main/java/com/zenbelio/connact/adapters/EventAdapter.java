/*
 * Lists events with name, description and an image loaded through AQuery. The image request
 * carries the application key and version headers from MainApplication.
 */
package com.zenbelio.connact.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zenbelio.connact.MainApplication;
import com.zenbelio.connact.R;
import com.zenbelio.connact.model.Event;

import java.util.List;

public class EventAdapter extends HeaderFooterListAdapter<Event> {

    public EventAdapter(Context context, View header, View footer, List<Event> items) {
        super(context, header, footer, items);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        // getItem returns null past the entries, so such positions skip the branch and return the
        // recycled view unchanged.
        Object item = getItem(position);
        if (item instanceof Event) {
            // Any recycled view is reused, since every bound row uses the same event layout.
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.event_item, null);
                convertView.setEnabled(false);
            }
            Event dataItem = (Event) item;
            AQuery aq = new AQuery(convertView);
            aq.id(R.id.name).text(dataItem.getName());
            aq.id(R.id.description).text(dataItem.getDescription());
            BitmapAjaxCallback cb = new BitmapAjaxCallback();
            // Falls back to the placeholder drawable when the image cannot be loaded; memory and
            // file caching are on.
            cb.url(dataItem.getImage()).fallback(R.drawable.ic_image_placeholder).memCache(true).fileCache(true);
            cb.header("x-alradex-application-key", MainApplication.getAlradexApplicationKey());
            cb.header("x-alradex-application-version", MainApplication.getApplicationVersion());
            aq.id(R.id.image).image(cb);
        }
        return convertView;
    }


}
