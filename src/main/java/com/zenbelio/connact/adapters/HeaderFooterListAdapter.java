package com.zenbelio.connact.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenbelio.connact.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds an optional header at position 0 and an optional footer at the last position around the
 * entries. Subclasses bind only entry rows and get positions with the header already removed.
 */
public abstract class HeaderFooterListAdapter<E> extends BaseAdapter {

    /**
     * Per adapter, so adapters alive at once each keep their own numbers.
     */
    public int headerItemType;
    public int footerItemType;

    private static final String TAG = HeaderFooterListAdapter.class.getSimpleName();

    private List<E> entries;
    private LayoutInflater mInflater;
    private Map<String, Integer> viewtypes = new HashMap<>();
    /** The count first given, which the list keeps from when the adapter is set; 0 before. */
    private int viewTypeCount;

    private View footer;
    private View header;

    public HeaderFooterListAdapter(LayoutInflater layoutInflater, View header, View footer, List<E> items) {
        this.mInflater = layoutInflater;
        // The list is kept, not copied: replaceAllItems and addItems change the caller's list.
        this.entries = items;
        this.header = header;
        this.footer = footer;
        fillViewTypes();
    }

    public HeaderFooterListAdapter(Context context, View header, View footer, List<E> items) {
        this(LayoutInflater.from(context), header, footer, items);
    }

    /**
     * The header and footer take the first numbers, so theirs stay when the entries change; then
     * each distinct entry class is numbered in first-seen order. E.g. [Section, Connaction,
     * Connaction] with both header and footer gives header 0, footer 1, Section 2, Connaction 3.
     */
    private void fillViewTypes() {
        viewtypes = new HashMap<>();
        int i = 0;
        if (header != null) {
            headerItemType = i++;
        }
        if (footer != null) {
            footerItemType = i++;
        }
        for (E item : entries) {
            String className = item.getClass().getCanonicalName();
            if (viewtypes.get(className) == null) {
                viewtypes.put(className, i++);
            }
        }
    }

    public void replaceAllItems(List<? extends E> newItems) {
        entries.clear();
        entries.addAll(newItems);
        fillViewTypes();
    }

    public void addItems(List<E> items) {
        entries.addAll(items);
        fillViewTypes();
    }

    @Override
    public int getCount() {
        int count = entries.size();
        if (header != null) {
            count += 1;
        }
        if (footer != null) {
            count += 1;
        }
        return count;
    }

    @Override
    public E getItem(int position) {
        // Indexes the entries directly, without a header offset; an index at or past their size
        // gives null instead of throwing.
        return position >= entries.size() ? null : entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<E> getEntries() {
        return entries;
    }

    protected LayoutInflater getInflater() {
        return mInflater;
    }

    public abstract View getItemView(int position, View convertView, ViewGroup parent);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (position == 0 && header != null) {
            view = header;
        } else if (footer != null && position >= getFooterPostion()) {
            view = footer;
        } else {
            // With a header, adapter position 3 maps to entry 2.
            int pos = position;
            if(header != null){
                pos = pos - 1;
            }
            view = getItemView(pos, convertView, parent);
        }
        return view;
    }

    private int getFooterPostion() {
        return getCount() - 1;
    }

    @Override
    public int getViewTypeCount() {
        int viewCount = viewtypes.size();
        if (header != null) {
            viewCount += 1;
        }
        if (footer != null) {
            viewCount += 1;
        }
        // Never below 1, since BaseAdapter needs a positive view-type count even when the list is
        // empty. The list reads the count only when the adapter is set, so the first count stays;
        // entry classes that come later get a type that is not recycled (see getItemViewType).
        if (viewTypeCount == 0) {
            viewTypeCount = Math.max(1, viewCount);
        }
        return viewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        int result;
        if (header != null && position == 0) {
            result = headerItemType;
        } else if (footer != null && position >= getFooterPostion()) {
            result = footerItemType;
        } else {
            int pos = position;
            if(header != null){
                pos = pos - 1;
            }
            E item = getItem(pos);
            String className = item.getClass().getCanonicalName();
            Logger.d(TAG, "viewtypes: " + viewtypes + ", className: " + className);
            // Unboxes the stored number; a class absent from the map would throw here.
            result = viewtypes.get(className);
        }
        return result < getViewTypeCount() ? result : IGNORE_ITEM_VIEW_TYPE;
    }

}
