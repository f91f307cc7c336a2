// Stand-in for the SuperListview library (com.raltaren.superlistview; not available here):
// a FrameLayout holding a SwipeRefreshLayout around a ListView, with only the members the app calls.
package com.raltaren.superlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SuperListview extends FrameLayout {

    private SwipeRefreshLayout swipeRefresh;
    private ListView list;
    private ListAdapter adapter;
    private final DataSetObserver stopRefreshObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            swipeRefresh.setRefreshing(false);
        }

        @Override
        public void onInvalidated() {
            swipeRefresh.setRefreshing(false);
        }
    };

    public SuperListview(Context context) {
        super(context);
        init(context);
    }

    public SuperListview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SuperListview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        swipeRefresh = new SwipeRefreshLayout(context);
        list = new ListView(context);
        swipeRefresh.addView(list, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(swipeRefresh, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        swipeRefresh.setOnRefreshListener(listener);
    }

    /** Colour resource ids (not colour values), as SwipeRefreshLayout.setColorScheme expects. */
    public void setRefreshingColor(int colRes1, int colRes2, int colRes3, int colRes4) {
        swipeRefresh.setColorScheme(colRes1, colRes2, colRes3, colRes4);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        list.setOnItemClickListener(listener);
    }

    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(stopRefreshObserver);
        }
        adapter = newAdapter;
        list.setAdapter(newAdapter);
        swipeRefresh.setRefreshing(false);
        if (newAdapter != null) {
            newAdapter.registerDataSetObserver(stopRefreshObserver);
        }
    }

    public ListView getList() {
        return list;
    }
}
