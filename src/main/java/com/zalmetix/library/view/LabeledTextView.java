package com.zalmetix.library.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A label with a read-only TextView value. The tag's android: attributes go to the value view;
 * valueStyle is applied as its text appearance.
 */
public class LabeledTextView extends LabeledView {

    public LabeledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View createValueView(AttributeSet attrs, int style) {
        TextView textView = new TextView(getContext(), attrs);
        // A style of -1 leaves the view with only the tag's own attributes.
        if (style != -1) {
            textView.setTextAppearance(getContext(), style);
        }
        return textView;
    }

    /**
     * The cast holds because createValueView always returns a TextView.
     */
    public void setText(CharSequence text) {
        ((TextView) value).setText(text);
    }

    public void setTextTypeface(Typeface typeface, int style) {
        ((TextView) value).setTypeface(typeface, style);
    }

    public void setSingleLine(boolean singleLine) {
        ((TextView) value).setSingleLine(singleLine);
    }
}
