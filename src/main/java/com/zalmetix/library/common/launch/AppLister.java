/*
 * Finds the activities that show in a launcher and sorts them by label without regard to case. It
 * copies each into a LaunchableApp holding its label, icon, package and class name. launchApp then
 * opens one of these entries by its package and class name, using the Context given to the
 * constructor for both the lookup and the start.
 */
package com.zalmetix.library.common.launch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppLister
{

	private Context context;

	public AppLister(Context context)
	{
		this.context = context;
	}

	public List<LaunchableApp> listLaunchableApps()
	{
		Intent mainIntent = new Intent();
		mainIntent.setAction(android.content.Intent.ACTION_MAIN);
		mainIntent.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
	 
		final PackageManager pm = context.getPackageManager();
		// MATCH_ALL turns off any filtering the platform would otherwise apply to the results.
		List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_ALL);

		Collections.sort(pkgAppsList, new Comparator<ResolveInfo>() {
			public int compare(ResolveInfo arg0, ResolveInfo arg1) {
				// For example, labels "beta", "Alpha" and "camera" sort to Alpha, beta, camera.
				return String.CASE_INSENSITIVE_ORDER.compare(arg0.loadLabel(pm).toString(), arg1.loadLabel(pm).toString());
			}
		});

		List<LaunchableApp> launchableApps = new ArrayList<LaunchableApp>();

		for (ResolveInfo resolveInfo : pkgAppsList)
		{
			LaunchableApp launchableApp = new LaunchableApp();
			launchableApp.label = resolveInfo.loadLabel(pm).toString();
			launchableApp.icon = resolveInfo.loadIcon(pm);
			launchableApp.packageName = resolveInfo.activityInfo.packageName;
			launchableApp.className = resolveInfo.activityInfo.name;
			launchableApps.add(launchableApp);
		}
		
		return launchableApps;
	}
	
	public static class LaunchableApp
	{
		String label;
		Drawable icon;
		String packageName;
		String className;
	}
	
	public void launchApp(LaunchableApp launchableApp)
	{
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_MAIN);
		intent.setClassName(launchableApp.packageName, launchableApp.className);
		// NEW_TASK lets the start succeed when the Context is not an Activity, and puts the app in
		// its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
