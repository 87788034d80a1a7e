package com.zalmetix.manager.control.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Gateway;
import com.zalmetix.decatur.object.ManagerList;
import com.zalmetix.manager.oem.avitice.R;

/**
 * Same behaviour as its parent, but it inflates the menu row layout instead of the large-icon
 * layout.
 */
public class GatewayListAdapter extends GatewaySelectionAdapter
{
	public GatewayListAdapter(FragmentActivity activity, Handler handler, ManagerList list)
	{
		super(activity, handler, list);
	}

	/**
	 * Its own holder type, but with the same fields as the parent's, since both layouts are read
	 * for the icon and the main label.
	 */
	static class ViewHolder
	{
		ImageView	icon;
		TextView	label;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			final Context context = parent.getContext();
			final LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.list_item_menu, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.label = (TextView) convertView.findViewById(R.id.mainLabel);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();

		final Gateway item = (Gateway) getItem(position);

		// An invalid gateway row stays in the list but is drawn invisible, so positions do not
		// shift.
		if (!isValid(item))
		{
			convertView.setVisibility(View.INVISIBLE);
			return convertView;
		}
		else
			convertView.setVisibility(View.VISIBLE);

		holder.icon.setImageResource(R.drawable.ic_listitem_gateway);

		try
		{
			holder.label.setText( item.getName() );
		}
		catch( final CoreMissingException cme )
		{
			// A missing core leaves the label unset while the icon and background are still
			// updated.
			Log.e( "GatewayLargeIconResultAdapter", "Exception setting name: ", cme.getStackTrace() );
		}
		updateBackground(item.getToken(), convertView);
		return convertView;
	}
}
