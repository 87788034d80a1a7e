package com.zalmetix.manager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmetix.manager.oem.avitice.R;

/**
 * A main-menu row: the label (android:text) and a count badge after it, hidden until setCount is
 * called.
 */
public class MenuBarItem extends LinearLayout {
    /**
     * Shows the count; hidden until the first setCount, and a count of 0 still shows as "0".
     */
    private final TextView countView;
    // Counts arrive from core list callbacks, which may run off the UI thread.
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MenuBarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Only android:text is read, so index 0 of the TypedArray is that attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
        TextView label = new TextView(context);
        label.setText(a.getText(0));
        // Recycled once the label is set; the array is not used after this.
        a.recycle();
        // Width 0 with weight 1 gives the label all space the badge leaves, which keeps the badge
        // at the row's end.
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        countView = new TextView(context);
        countView.setVisibility(GONE);
        addView(countView);
    }

    public void setCount(final int count) {
        // Posted to the main looper, so any thread may call this. Calls apply in the order made,
        // after the current UI message, and the last one wins.
        handler.post(new Runnable() {
            @Override
            public void run() {
                countView.setText(String.valueOf(count));
                countView.setVisibility(VISIBLE);
            }
        });
    }

    public void setNormalBackground() {
        setBackgroundResource(android.R.color.transparent);
    }

    public void setHighlightBackground() {
        setBackgroundResource(R.drawable.shape_square_secondarysolid_border_transparentteriary_fill);
    }
}
