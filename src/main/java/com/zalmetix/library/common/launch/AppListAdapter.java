/*
 * Backs a list of launchable apps with one row per entry, showing its label and its icon. Rows are
 * recycled: a reused view carries its ViewHolder as tag, so lookups by id happen only when a row
 * is first inflated. The list given to the constructor is read directly on each call.
 */
package com.zalmetix.library.common.launch;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmetix.library.R;
import com.zalmetix.library.common.launch.AppLister.LaunchableApp;

import java.util.List;

public class AppListAdapter extends BaseAdapter
{
	private List<LaunchableApp> apps;

	public AppListAdapter(List<LaunchableApp> apps)
	{
		this.apps = apps;
	}
	
	@Override
	public int getCount()
	{
		return apps.size();
	}

	@Override
	public Object getItem(int position)
	{
		return apps.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = null;
		ViewHolder holder = null;
		
		if (convertView != null)
		{
			rowView = convertView;
			holder = (ViewHolder)rowView.getTag();
		} else {
			holder = new ViewHolder();

			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// Passing parent with attachToRoot false gives the row the parent's layout params
			// while leaving ListView to add the row itself.
			rowView = inflater.inflate(R.layout.list_item_activity_launcher, parent, false);

			holder.iconView = (ImageView)rowView.findViewById(R.id.list_item_image);
			holder.labelView = (TextView)rowView.findViewById(R.id.list_item_text);
			
			rowView.setTag(holder);
		}

		LaunchableApp app = apps.get(position);

		holder.labelView.setText(app.label);

		// setBackground exists only from API 16, so older versions take the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			holder.iconView.setBackground(app.icon);
		} else {
			holder.iconView.setBackgroundDrawable(app.icon);
		}
		
		return rowView;
	}

	private class ViewHolder
	{
		ImageView iconView;
		TextView labelView;
	}
}
