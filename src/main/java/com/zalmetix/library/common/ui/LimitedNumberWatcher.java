/*
 * Keeps an EditText's number within 0 to maxValue by restoring the last accepted text whenever a
 * parsed value falls outside that range. Text that does not parse as an int is kept and becomes
 * the new fallback.
 */
package com.zalmetix.library.common.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class LimitedNumberWatcher implements TextWatcher {

	private EditText editText;
	private int maxValue;
		
	private String lastValidText = "";
	
	public LimitedNumberWatcher(EditText editText, int maxValue)
	{
		this.editText = editText;
		this.maxValue = maxValue;
	}

    @Override
    public void afterTextChanged(Editable editable) {

        try {
        	 int newInt = Integer.parseInt(editable.toString());
        	 if (newInt < 0 || newInt > maxValue)
        	 {
        		 // With maxValue 100, typing 150 after 15 restores 15.
        		 editText.setText(lastValidText);
        	 } else {
        		lastValidText = editable.toString();
        	 }
        } catch(NumberFormatException e)
        {
        	lastValidText = editable.toString();
        }
        
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

}
