package com.zalmetix.library.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A vertical, non-scrolling list: one child per adapter row, rebuilt whenever the adapter reports a
 * change. Item listeners get a null parent, since this is not an AdapterView.
 */
public class LinearListView extends LinearLayout {

    private ListAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;

    /**
     * Every change or invalidation rebuilds all rows from scratch.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregistering the old adapter keeps it from rebuilding this view after it has been
        // replaced.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        populate();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    private void populate() {
        // Old rows go first, so a null adapter leaves the list empty.
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // Captured per row, so each listener reports its own position.
            final int position = i;
            // No convertView is passed, so each rebuild inflates every row anew.
            View row = adapter.getView(position, null, this);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so it may be set before or after
                    // setAdapter.
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(null, v, position, adapter.getItemId(position));
                    }
                }
            });
            row.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Without a listener this returns false, leaving the long press unhandled.
                    return itemLongClickListener != null && itemLongClickListener.onItemLongClick(null, v, position, adapter.getItemId(position));
                }
            });
            addView(row);
        }
    }
}
