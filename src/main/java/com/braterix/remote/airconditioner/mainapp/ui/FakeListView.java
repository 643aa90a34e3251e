/*
 * Lays out one child view per adapter item inside a LinearLayout, with no scrolling or view
 * recycling. setAdapter registers a DataSetObserver, so any data change rebuilds every child from
 * the adapter. Item clicks are forwarded to an AdapterView.OnItemClickListener with the item's
 * position.
 */
package com.braterix.remote.airconditioner.mainapp.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class FakeListView extends LinearLayout {
    AdapterView.OnItemClickListener listener = null;
    ListAdapter adapter = null;
    /**
     * Holds the current children in adapter order so click handlers can be reattached by position.
     */
    ArrayList<View> views = new ArrayList<>();

    public FakeListView(Context context) {
        super(context);
    }

    public FakeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FakeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public FakeListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * A listener set after the adapter is attached to the children already built. Setting null
     * leaves the old handlers in place, but they do nothing because they check the field at click
     * time.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
        attachClickListeners();
    }

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            rebuildChildViews();
        }
    };

    /**
     * The previous adapter's observer is removed first so only the current adapter triggers
     * rebuilds.
     */
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);

        rebuildChildViews();
    }

    private void attachClickListener(final View view, final int index) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is fixed when the handler is attached; null is passed as the parent
                // and 0 as the id.
                if (listener != null)
                    listener.onItemClick(null, v, index, 0);
            }
        });
    }

    private void attachClickListeners() {
        if (listener != null) {
            int index = 0;
            for (View view : views) {
                attachClickListener(view, index);
                index++;
            }
        }
    }

    private void rebuildChildViews() {
        removeAllViews();
        views.clear();
        // getView gets a null convertView each time, so every rebuild creates fresh views. Each
        // view is made clickable even before a listener is set.
        for (int index = 0; index < adapter.getCount(); index++) {
            View view = adapter.getView(index, null, this);
            if (listener != null)
                attachClickListener(view, index);
            addView(view);
            views.add(view);
            view.setClickable(true);
        }
    }
}
