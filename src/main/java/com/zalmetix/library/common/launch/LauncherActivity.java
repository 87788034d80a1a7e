/*
 * Shows every launcher-visible app in a list and opens the one tapped. The list is built once in
 * onCreate, on the main thread. The click handler maps the tapped position back to the entry at
 * that index in the adapter.
 */
package com.zalmetix.library.common.launch;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalmetix.library.R;

public class LauncherActivity extends Activity
{

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);
		
		ListView listView = (ListView)findViewById(R.id.activityList);
		
		final AppLister appLister = new AppLister(this);
		final AppListAdapter adapter = new AppListAdapter(appLister.listLaunchableApps());
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				appLister.launchApp((AppLister.LaunchableApp)adapter.getItem(position));
			}
		});
	}

}
