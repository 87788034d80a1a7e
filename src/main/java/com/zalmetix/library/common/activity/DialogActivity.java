/*
 * Shows a single-pane activity as a dialog that taps outside the pane close through the
 * overridable dismiss hook.
 */
package com.zalmetix.library.common.activity;

import android.os.Bundle;
import android.view.View;

import com.zalmetix.library.R;

public class DialogActivity extends LoggingSinglePaneActivity
{

	protected void dismiss()
	{
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate, which inflates containerLayout. The empty listener on
		// singlePane below consumes taps on the pane, so only outside taps reach dismiss.
		containerLayout = R.layout.container_dialog;
		super.onCreate(savedInstanceState);

		findViewById(R.id.singlePaneParent).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		findViewById(R.id.singlePane).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
			}
		});
	}
}
