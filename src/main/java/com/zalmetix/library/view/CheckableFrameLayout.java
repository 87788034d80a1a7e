package com.zalmetix.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * A frame whose checked state shows through state_checked in its drawable state, as in
 * SelectableTextView.
 */
public class CheckableFrameLayout extends FrameLayout implements Checkable {

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked, android.R.attr.state_checkable
    };

    private static final int[] CHECKABLE_STATE_SET = {
            android.R.attr.state_checkable
    };

    private boolean checked = false;

    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Checkable is always reported; checked is added only while set.
        int[] states = (isChecked())?CHECKED_STATE_SET:CHECKABLE_STATE_SET;
        // Room for the extra states is reserved before they are merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + states.length);
        mergeDrawableStates(drawableState, states);
        return drawableState;
    }

    @Override
    public void setChecked(boolean param) {
        checked = param;
        // This rebuilds the drawable state through onCreateDrawableState, so the new state shows
        // at once.
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
