package com.zalmetix.library.common.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.R;
import com.zalmetix.library.common.adapter.DropdownAdapter;
import com.zalmetix.library.common.viewmode.ActionBarFragment;
import com.zalmetix.library.common.viewmode.LoggingFragment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ViewUtils {

	public interface LayoutCallback {
		/**
		 * Is called after the layout manager has finished laying out all the components
		 * within a layout.
		 */
		public void onReady();
	}
	
	/**
	 * The listener removes itself on the first global layout, so onReady fires at most once per
	 * call; any UI work in the callback has to be posted back to the main thread.
	 */
	public static void whenLaidOut(final View view, final LayoutCallback callback) {
		
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				// The callback runs on a background thread
				new Thread() {
					public void run() {
						callback.onReady();
					}
				}.start();
			}
		});
	}
	
	public static LoggingFragment newLoggingFragment(String name){
		try {
			// Needs a public no-argument constructor; any of the caught failures returns null, and
			// a class that is not a LoggingFragment throws ClassCastException instead.
			return (LoggingFragment) Class.forName(name).newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Null when instantiation fails, and a ClassCastException if the named class is not an
	 * ActionBarFragment.
	 */
	public static ActionBarFragment newComponent(String name){		
		return (ActionBarFragment) newLoggingFragment(name);
	}

	
	public static void toggleKeyboard(Activity activity){
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles rather than shows, so calling this twice returns the keyboard to its previous
		// state.
		if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

    /**
     * Gets rid of the keyboard if a view in the specified activity has focus
     * @param activity The currently running activity that the keyboard is displayed over
     */
    public static void hideKeyboard(Activity activity) {
    	if (activity==null) return;
    	// With nothing focused, a fresh unattached View stands in; its window token is null.
    	hideKeyboardFrom(activity, activity.getCurrentFocus()==null?new View(activity):activity.getCurrentFocus());
    }
    
    /**
     * Gets rid of the keyboard
     */
    public static void hideKeyboardFrom(Activity activity, View view){
    	Log.d("ActivityUtils", "Keyboard hidden");
    	InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

	public static boolean isSmallScreen(Context context) {
		return !isLargeScreen(context);
	}
	
	public static boolean isLargeScreen(Context context) {
		return isLargeLayout(context.getResources().getConfiguration());
	}
	
	public static boolean isLargeLayout(Configuration configuration) {
		// Size classes are ordered, so LARGE and XLARGE both count as large; UNDEFINED and
		// SMALL/NORMAL do not.
		return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isPortrait(Context context) {
		return !isLandscape(context);
	}
	
	public static boolean isLandscape(Context context) {
		return isLandscapeConfig(context.getResources().getConfiguration());
	}
	
	public static boolean isLandscapeConfig(Configuration configuration) {
		return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * At density 2.0, 10 becomes 20 pixels, truncated toward zero.
	 */
	public static int dpToPx(Context context, int dp) {
		Resources r = context.getResources();
		return (int) (dp * r.getDisplayMetrics().density);	
	}
	
	/**
	 * At density 1.5, 10 becomes 6.
	 */
	public static int pxToDp(Context context, int px) {
		return (int) (px / context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Get the size of the view area as reported by the display
	 * @param activity The currently running activity that the view is contained within
	 * @return The size of the view area
	 */
	public static Point getScreenSize(android.support.v4.app.FragmentActivity activity) {
		// Reports the display size, which can differ from the window's usable area.
		Display display = activity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		return new Point(width, height);
	}
	

	@SuppressWarnings("deprecation")
	public static LinearLayout createActionBarDropdown(Context context, LayoutInflater inflater, int width, String title, DropdownAdapter adapter, final View.OnClickListener[] onClickListeners) {
		LinearLayout component = (LinearLayout) inflater.inflate(R.layout.component_view_actionbar_dropdown, null);
		((TextView)component.findViewById(R.id.title)).setText(title);
		
		final ListView lv = (ListView) component.findViewById(R.id.dropdownListView);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener array is indexed by list position, so it needs at least as many
				// entries as the adapter has items.
				onClickListeners[position].onClick(view);
			}
		});
			
		int expressLayoutWidth = context.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_width);
		// Spacer width is the compat width multiplied by the width argument, e.g. 48 px times 3
		// gives 144 px.
		component.findViewById(R.id.rightSpacer).setLayoutParams(new LinearLayout.LayoutParams(expressLayoutWidth * width, 0));
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.TOP;
		component.setLayoutParams(layoutParams);
		
		// Returned hidden; the caller decides when to show it.
		component.setVisibility(View.GONE);

		return component;
	}
	
	public static interface CompletionCallback {
		public void onComplete();
	} 
	
	public static void sendLogsByEmail(Context context, CompletionCallback callback, String logFile, String logFile2,
			String emailTo, String subject, String message, String fpAuthority)	{
		File[] fileList;
		
		ArrayList<File> logFiles = new ArrayList<File>();
		
		fileList = new File("/data/anr").listFiles();
		if (fileList != null) {
			for (File f : fileList)
				logFiles.add(f);
		}

		// Only the two most recent tombstones are included
		ArrayList<Long> times = new ArrayList<Long>();
		fileList = new File("/data/tombstones").listFiles();
		if (fileList != null) {
			for (File f : fileList)
				times.add(f.lastModified());
		}
		// Oldest first, so trimming from the front keeps the two newest timestamps.
		Collections.sort(times);
		while (times.size() > 2)
			times.remove(0);
		if (fileList != null) {
			for (File f : fileList) {
				// Keeps files at or after the older of the two newest times; ties can add more
				// than two files, and an empty or unreadable directory throws here when times is
				// empty.
				if (f.lastModified() >= times.get(0))
					logFiles.add(f);
			}
		}

		logFiles.add(new File(logFile));
		logFiles.add(new File(logFile2));

		// Restart logging
		try {
			// Restarting closes the current log so its contents are on disk before zipping.
			Log.stopLog();
			Log.startLog();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// Get all the other log files currently within the common log directory
		try	{
			File dir = new File(Log.LOG_DIRECTORY);
			if (dir.exists() && dir.isDirectory()) {
				for (File f : dir.listFiles()) {
					if (f.getName().startsWith("decatur") || f.getName().startsWith("druidhill")
							|| f.getName().equalsIgnoreCase("UdpStats.txt"))
						logFiles.add(f);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Zip up the log files prior to sending them off...
		String zipFile = context.getExternalFilesDir(null).getAbsolutePath() + "/logs.zip";
		// The zip replaces any earlier logs.zip; the email is only sent if the file ends up
		// existing.
		zipFiles(logFiles, zipFile);
		if (new File(zipFile).exists()) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");

			// To
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{ emailTo });
			// Subject
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			// Body
			i.putExtra(Intent.EXTRA_TEXT, message);
			// Logs
			i.putExtra(Intent.EXTRA_STREAM, FileShareUtils.getFileUri(context, fpAuthority, zipFile));

			context.startActivity(i);
		}
		
		// Runs whether or not an email was started.
		callback.onComplete();
	}
	
	/**
	 * Entries use only the file name, so two files with the same name in different directories
	 * make putNextEntry fail for the second; that file is logged and skipped.
	 */
	public static void zipFiles(ArrayList<File> files, String zipFile) {
		final int BUFFER = 2048;
		
		try	{
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zipFile);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER];

			for (File f : files) {
				try	{
					if (f.exists()) {
						String fileToZip = f.getAbsolutePath();
						Log.v("Compress", "Adding: " + fileToZip);

						FileInputStream fi = new FileInputStream(fileToZip);
						origin = new BufferedInputStream(fi, BUFFER);

						ZipEntry entry = new ZipEntry(fileToZip.substring(
								fileToZip.lastIndexOf("/") + 1));
						out.putNextEntry(entry);
						int count;

						while ((count = origin.read(data, 0, BUFFER)) != -1) {
							out.write(data, 0, count);
						}
						origin.close();
					}
					else Log.d("Compress", f.getAbsolutePath() + " doesn't exist");
				}
				catch (Exception e)	{
					Log.d("FeedbackDialogFragment", "Error adding log file: " + f.getAbsolutePath() + ", " + e.getLocalizedMessage());
				}
				finally {
					if (origin != null) try { origin.close(); } catch (IOException e) { }
				}
			}

			out.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			// A failed or partial archive is removed, so no stale or truncated logs are sent.
			new File(zipFile).delete();
		}
	}
	
}
