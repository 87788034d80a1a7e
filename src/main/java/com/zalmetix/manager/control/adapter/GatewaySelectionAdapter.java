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
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

import java.util.ArrayList;

/**
 * Gateway adapter that builds items as Gateway objects looked up by token.
 */
public class GatewaySelectionAdapter extends SelectionAdapter
{
	/**
	 * Static, so it is shared by every instance of this adapter and its subclasses; clearSelection
	 * replaces it.
	 */
	private static ArrayList<Integer> gatewayKeys = new ArrayList<Integer>();

	public GatewaySelectionAdapter(FragmentActivity activity, Handler handler, ManagerList list)
	{
		super(activity,handler, list);
	}

	@Override
	public void clearSelection()
	{
		gatewayKeys = new ArrayList<Integer>();
		super.clearSelection();
	}

	static class ViewHolder
	{
		ImageView	icon;
		TextView	label;
	}

	@Override
	public Object getItem(int position)
	{
		// Unlike the base getItem, this does not check for INVALID_POSITION or a null list.
		final int token = managerList.getTokenAtIndex( position );
		// A token of -1 means no gateway is at this position, so null is returned and getView
		// shows the row as invisible.
		if( token == -1 )
			return null;

		try
		{
			return Gateway.getGateway(NativeService.getCore(), token);
		}
		catch (final Exception e)
		{
			// Failures are not logged here, unlike the base getItem.
			return null;
		}
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		ViewHolder holder;
		if( convertView == null )
		{
			final Context context = parent.getContext();
			final LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate( R.layout.list_item_largeicon, parent, false );
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.label = (TextView) convertView.findViewById(R.id.mainLabel);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();

		final Gateway item = (Gateway) getItem(position);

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
			// A missing core only leaves the label as it was; the row is still shown and its
			// background updated.
			Log.e( "GatewayLargeIconResultAdapter", "Exception setting name: ", cme.getStackTrace() );
		}
		updateBackground(item.getToken(), convertView);
		return convertView;
	}
}
