/*
 * Hosts a non-cancelable username and password dialog, passing this activity's intent extras to it
 * as arguments.
 */
package com.zalmetix.manager.control.activity;

import android.os.Bundle;

import com.zalmetix.library.common.activity.ActiveActivity;
import com.zalmetix.manager.control.dialogs.UsernamePasswordDialog;

public class UsernamePasswordDialogActivity extends ActiveActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// After recreation the fragment manager restores the dialog itself, so showing it again
		// would add a second copy.
		if(savedInstanceState!=null)
			return;
		
		UsernamePasswordDialog dialog = new UsernamePasswordDialog();
		dialog.setCancelable(false);
		dialog.setArguments(getIntent().getExtras());
		
		dialog.show(getSupportFragmentManager(), "UsernamePasswordFragment");
	}
}
