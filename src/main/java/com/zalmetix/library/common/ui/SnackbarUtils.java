package com.zalmetix.library.common.ui;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.R;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

public class SnackbarUtils {

	public static Snackbar makeSnackbar(Activity activity, String text, int duration) {
		return makeSnackbar(activity, null, text, duration);
	}
	
	public static Snackbar makeSnackbar(Activity activity, View anchor, String text, int duration) {
		// Without an anchor, the activity's content root is used.
		Snackbar snackbar = Snackbar.make(anchor == null ? activity.findViewById(android.R.id.content) : anchor, text, duration);
		TextView snackbarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
		snackbarTextView.setTextColor(Color.WHITE);
		// Allows wrapping up to two lines instead of the default single line.
		snackbarTextView.setSingleLine(false);
		snackbarTextView.setMaxLines(2);
		return snackbar;
	}
}
