/*
 * Text view that implements Checkable by holding its own checked flag and reporting it as drawable
 * state, so state-list drawables can style it as checked or unchecked. setChecked and toggle both
 * refresh that state.
 */
package com.zalmetix.library.keyboard.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.Checkable;

public class SelectableTextView extends AppCompatTextView implements Checkable {

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked, android.R.attr.state_checkable
    };

    private static final int[] CHECKABLE_STATE_SET = {
            android.R.attr.state_checkable
    };

    private boolean checked = false;

    public SelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {

        // Both sets include state_checkable, so the view always reports itself as checkable and
        // adds state_checked only while checked.
        int[] states = (isChecked())?CHECKED_STATE_SET:CHECKABLE_STATE_SET;

        // The extra slots reserve room in the array for the states merged on the next line.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + states.length);
        mergeDrawableStates(drawableState, states);
        return drawableState;

    }

    @Override
    public void setChecked(boolean param) {
        checked = param;
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

}
