package com.zalmetix.library.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The framework drawer under the library's name; the layout gives it android:handle and
 * android:content.
 */
public class SlidingDrawer extends android.widget.SlidingDrawer {

    /**
     * Only the inflation constructor exists, so the drawer is made from layouts.
     */
    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
