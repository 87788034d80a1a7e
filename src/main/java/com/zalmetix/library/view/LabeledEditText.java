package com.zalmetix.library.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * A label with an EditText value. The tag's android: attributes (inputType, hint, text...) go to
 * the EditText; valueStyle is applied as its text appearance.
 */
public class LabeledEditText extends LabeledView {

    public LabeledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View createValueView(AttributeSet attrs, int style) {
        // Runs inside the LabeledView constructor, so the view is kept only in the inherited field.
        EditText editText = new EditText(getContext(), attrs);
        // A style of -1 leaves the view with only the tag's own attributes.
        if (style != -1) {
            editText.setTextAppearance(getContext(), style);
        }
        return editText;
    }

    public EditText getEditText() {
        // The inherited value holds whatever createValueView returned, which here is always an
        // EditText.
        return (EditText) value;
    }

    public Editable getText() {
        return getEditText().getText();
    }

    public void setText(CharSequence text) {
        getEditText().setText(text);
    }

    public void setError(String error) {
        getEditText().setError(error);
    }

    public void clearError() {
        // A null error removes both the icon and the popup.
        getEditText().setError(null);
    }

    public void addTextWatcher(TextWatcher watcher) {
        // Each call adds another watcher; earlier ones stay attached.
        getEditText().addTextChangedListener(watcher);
    }

    /**
     * Focus belongs to the EditText, so the listener goes there and receives the EditText.
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        getEditText().setOnFocusChangeListener(listener);
    }
}
