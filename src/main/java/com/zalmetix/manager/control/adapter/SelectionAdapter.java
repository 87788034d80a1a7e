package com.zalmetix.manager.control.adapter;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.CoreInterfaceObject;
import com.zalmetix.decatur.object.CoreList;
import com.zalmetix.decatur.object.ManagerList;
import com.zalmetix.library.common.adapter.ZoomableAdapter;
import com.zalmetix.manager.control.service.NativeService;

/**
 * Base adapter for a ManagerList. Selection is kept as item tokens, and the count is cached and
 * refreshed in notifyDataSetChanged.
 */
public abstract class SelectionAdapter extends ZoomableAdapter {

	protected ManagerList managerList;
	protected int itemCount = 0;

	protected SelectionAdapter(FragmentActivity activity, Handler handler, ManagerList managerList) {
		super(handler,activity);

		this.managerList = managerList;
		// With no list, no listener is registered, so the count stays 0.
		if (managerList == null)
			return;

		managerList.addListener(new CoreList.ListListenable() {
			@Override
			public void listItemAdded(int pos, int length) {
				onItemAdded(pos);
				notifyChangedOnUiThread();
			}

			@Override
			public void listItemCleared(int pos, int length)
			{
				onItemCleared(pos);
				notifyChangedOnUiThread();
			}

			@Override
			public void listItemRemoved(int pos, int length)
			{
				onItemRemoved(pos);
				notifyChangedOnUiThread();
			}

			// Updates only refresh the views; the subclass hooks are not called for them.
			@Override
			public void listItemUpdated(int pos, int length) {
				notifyChangedOnUiThread();
			}
		});
	}

	@Override
	public Integer getItemKey(Object item) {
		return ((CoreInterfaceObject)item).getToken();
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

	}

    public void select(final CoreInterfaceObject... newSelectedItems)
    {
        for ( final CoreInterfaceObject client : newSelectedItems )
            getSelectedKeysView().add( client.getToken() );
    }

    protected boolean isValid(CoreInterfaceObject item)
    {
        // A token of -1 marks an item with no valid entry in the list.
        return (item != null && item.getToken() != -1);
    }

	public void deselect(final CoreInterfaceObject... toRemove) {
		for ( final CoreInterfaceObject c : toRemove )
			getSelectedKeysView().remove( Integer.valueOf(c.getToken()) );
	}

	protected void onItemAdded(int pos) {

	}

	protected void onItemRemoved(int pos) {

	}

	protected void onItemCleared(int pos)
	{

	}

	@Override
	public int getCount() {
		return itemCount;
	}

	@Override
	public Object getItem(final int position) {
		if (position == AdapterView.INVALID_POSITION)
			return null;

		if (managerList == null)
            return null;

        try
        {
            // Builds a new Client on every call. Any failure, such as a missing core, is logged
            // and null is returned.
            return new Client(NativeService.getCore(), managerList.getTokenAtIndex(position));
        }
        catch (final Exception e)
        {
            Log.e(e);
            return null;
        }
    }

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public void notifyDataSetChanged()
	{
		// Copies the count from the list here, so getCount stays unchanged between change
		// notifications.
		itemCount = managerList == null ? 0 : managerList.getCount();
		super.notifyDataSetChanged();
	}
	
    public ManagerList getManagerList()
    {
        return managerList;
    }
}
