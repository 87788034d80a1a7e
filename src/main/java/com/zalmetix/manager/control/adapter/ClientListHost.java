package com.zalmetix.manager.control.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.ChatContainer;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.ManagerList;
import com.zalmetix.decatur.object.Session;
import com.zalmetix.decatur.object.ThumbnailUtils;
import com.zalmetix.manager.oem.avitice.R;

/**
 * Client adapter with three layouts chosen by viewType: 0 is a compact horizontal row, 1 is a
 * thumbnail, and any other value is a large icon.
 */
public class ClientListHost extends SelectionAdapter
{
	private Session.ConnectStatusListenable connectStatusListener;
	private int viewType = -1;

	public ClientListHost(Handler handler, ManagerList list,FragmentActivity activity)
	{
		super(activity,handler, list);
	}
	
	static class ViewHolder
	{
		ImageView icon;
		ImageView osIcon;
		ImageView chatIcon;
		ImageView transportIcon;
		TextView  mainLabel;
	}

	/**
	 * Falls back to the connected placeholder image when there is no thumbnail, no bitmap, or an
	 * exception.
	 */
	private void loadThumbnail(final Client item, final ImageView thumbnail)
	{
		try
		{
			final com.zalmetix.decatur.object.ClientThumbnail ct = ThumbnailUtils.getThumbnail(item.getSessionid());
			if (ct != null)
			{
				Bitmap bitmap = ct.getBitmap(); 
				if (bitmap != null)
				{
					Log.d("ResultsAdapterClients", "Got bitmap for " + item.getSessionid());
					thumbnail.setImageBitmap(bitmap);
					return;
				}
			}
			else
				Log.e("ResultsAdapterClients","No Thumbnail for " + item.getSessionid());
		}
		catch (final Exception e)
		{
			Log.e(e);
		}

		try
		{
			Log.d("ResultsAdapterClients", "No bitmap for " + item.getName());
		}
		catch (final CoreMissingException e)
		{
			Log.e(e);
		}
		thumbnail.setImageResource(R.drawable.thumbnail_connected);
	}
	
	public void setConnectStatusListener(final Session.ConnectStatusListenable connectStatusListener)
	{
		this.connectStatusListener = connectStatusListener;

		// Add to existing items
		for( int i = 0; i < getCount(); ++i )
		{
			final Client c = (Client) getItem( i );
			// getItem returns null if the lookup fails; such an entry gets no listener.
			if( c != null )
				c.addListener( this.connectStatusListener );
		}
	}

	@Override
	protected void onItemAdded(final int pos)
	{
		if( connectStatusListener != null )
			Client.addListener( pos, connectStatusListener );
	}

	@Override
	protected void onItemRemoved(final int pos)
	{
		if( connectStatusListener != null )
			Client.removeListener( pos, connectStatusListener );

		// Drops the removed position's selection.
		deselect(new int[]{pos});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			Context context = parent.getContext();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.list_item_largeicon, parent,false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.osIcon	= (ImageView) convertView.findViewById(R.id.osIcon);
			holder.chatIcon	= (ImageView) convertView.findViewById(R.id.chatIcon);
			holder.mainLabel = (TextView) convertView.findViewById(R.id.mainLabel);
			holder.transportIcon = (ImageView) convertView.findViewById(R.id.transportIcon);  
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();

		final Client item = (Client) getItem(position);
		// Invalid items keep their space in the layout but are drawn invisible.
		if (!isValid(item))
		{
			convertView.setVisibility(View.INVISIBLE);
			return convertView;
		}		
		convertView.setVisibility(View.VISIBLE);

		if (viewType == 0)
		{
			((LinearLayout)convertView).setOrientation(LinearLayout.HORIZONTAL);
			holder.mainLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
		else
		{
			((LinearLayout)convertView).setOrientation(LinearLayout.VERTICAL);
			holder.mainLabel.setGravity(Gravity.CENTER);
		}

		// Each branch resets the icon's layout params, because a recycled view may still carry the
		// thumbnail size.
		if (viewType != 1)
		{
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			holder.icon.setLayoutParams(flp);
		}

		if (viewType == 1)
		{
			int big = getCurrentSize();
			int small = getSmallSize();
			// Thumbnail mode sizes the icon as current size by small size from the zoom settings.
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(big,small);
			holder.icon.setLayoutParams(flp);

			if (item.isSessionConnected())
				loadThumbnail(item, holder.icon);
			else
				holder.icon.setImageResource(R.drawable.thumbnail_not_connected);
		}
		else
		{
			if (viewType == 0)
			{
				if (item.isSessionConnected())
					holder.icon.setImageResource(R.drawable.ic_listitem_active_small);
				else
					holder.icon.setImageResource(R.drawable.ic_listitem_inactive_small);
			}
			else
			{
				if (item.isSessionConnected())
					holder.icon.setImageResource(R.drawable.ic_listitem_active);
				else
					holder.icon.setImageResource(R.drawable.ic_listitem_inactive);
			}
		}

		// Show the operating system
        try
        {
            // The compact row hides all badge icons.
            if (viewType == 0)
            {
        		holder.osIcon.setVisibility(View.GONE);
        		holder.transportIcon.setVisibility(View.GONE);
    			holder.chatIcon.setVisibility(View.GONE);
            }
            else
            {
            	final int iconResource = item.getOSVariantIconId();
    			if (iconResource != -1)
    			{
    				holder.osIcon.setVisibility(View.VISIBLE);
    				holder.osIcon.setImageResource(iconResource);
    			}
    			else
    				holder.osIcon.setVisibility(View.GONE);
    			
    			if (item.isRegisteredThroughGateway())
    				holder.transportIcon.setVisibility(View.VISIBLE);
    			else
    				holder.transportIcon.setVisibility(View.GONE);
    			
    			// The chat badge shows only for a connected session that has an open chat.
    			if (item.isSessionConnected() && ChatContainer.getChatForSession(item.getSessionid()) != null)
    				holder.chatIcon.setVisibility(View.VISIBLE);
    			else
    				holder.chatIcon.setVisibility(View.GONE);
            }
            
			holder.mainLabel.setText(item.getName());
		}
		catch (final CoreMissingException e)
		{
			Log.e(e);
		}


		updateBackground(item.getToken(), convertView);
		return convertView;
	}

	public void setViewType(int viewType)
	{
		this.viewType = viewType;
		notifyChangedOnUiThread();
	}

	public int getViewType() {
		return viewType;
	}

}
