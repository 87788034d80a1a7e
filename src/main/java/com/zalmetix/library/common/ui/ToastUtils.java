/*
 * Shows a toast from any thread by posting its creation to the main looper, so the call returns
 * before the toast appears. The resource variant resolves the string id first and then takes the
 * same path.
 */
package com.zalmetix.library.common.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtils
{
	public static void showToastResource(Context context, int resourceId, int toastLength)
	{
		showToast(context, context.getResources().getString(resourceId), toastLength);
	}

	public static void showToast(Context context, String message, int toastLength)
	{
		final Context thisContext = context;
		final String thisMessage = message;
		final int thisToastLength = toastLength;
		
		// Toasts must be built and shown on a thread with a Looper, and the main looper provides
		// that whichever thread the caller is on.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(thisContext, thisMessage, thisToastLength);

				int maxLines = 2;
				
				// Text toasts of Android 11+ (and Robolectric) have no view to adjust.
				View view = toast.getView();
				if (view != null) {
				TextView textView = (TextView)view.findViewById(android.R.id.message);
		        textView.setSingleLine(false);
		        textView.setMaxLines(maxLines);
				}

				toast.show();
				}
			});

	}

}
