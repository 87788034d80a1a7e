/*
 * Reuses DialogActivity's layout as a floating PIN dialog: both pane backgrounds are made
 * transparent and the scroll pane is resized to the pinEntryDialogWidth dimension, wrapping its
 * height and centred.
 */
package com.zalmetix.manager.control.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalmetix.library.common.activity.DialogActivity;
import com.zalmetix.manager.oem.avitice.R;

public class PinEntryDialogActivity extends DialogActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		findViewById(R.id.singlePaneParent).setBackgroundResource(android.R.color.transparent);
		findViewById(R.id.singlePane).setBackgroundResource(android.R.color.transparent);
				
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)findViewById(R.id.scrollPane).getLayoutParams();
		// getDimension returns pixels as a float; the cast drops any fraction.
		lp.width = (int) getResources().getDimension(R.dimen.pinEntryDialogWidth);
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
			
	}
}
