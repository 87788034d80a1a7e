/*
 * Adds keyed selection and single or double click handling to list adapters; subclasses supply the
 * items and map each to an Integer key through getItemKey. Selection is stored as keys in a
 * synchronized list. A click toggles an item, a second click on the same key within 250 ms goes to
 * onItemSelected instead, and a long click switches to multi-select mode. Each select or deselect
 * tells the SelectionCallback whether any key remains selected, and each notifyDataSetChanged also
 * calls the DataChangeListener.
 */
package com.zalmetix.library.common.adapter;

import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MultiSelectAdapter extends BaseAdapter implements OnItemClickListener, OnItemLongClickListener, ItemClickListener {

	public interface SelectionCallback {
		public void onSelectionStarted();
		public void onSelectionEnded();
	}
	
	public interface DataChangeListener {
		public void onDataChanged();
	}

	private DataChangeListener dataChangeListener;
	private SelectionCallback selectionCallback;

	
	public abstract Integer getItemKey(Object item);

	/**
	 * Holds keys, not positions; select skips duplicates, so each key appears once.
	 */
	private List<Integer> selectedKeys = Collections.synchronizedList(new ArrayList<Integer>());
	private int lastPosition = -1;
	private boolean multiSelectEnabled = false;
	protected Handler handler;
	/**
	 * Time in milliseconds of the last toggling click on each key, used to spot double clicks.
	 */
	private Map<Integer, Long> lastClickTimes = new HashMap<Integer, Long>();

	protected MultiSelectAdapter(Handler handler) {
		this.handler = handler;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * @return the lastPosition
	 */
	public int getLastPosition() {
		return lastPosition;
	}

	/**
	 * @return the multiSelectEnabled
	 */
	public boolean isMultiSelectEnabled() {
		return multiSelectEnabled;
	}

	/**
	 * Posts the refresh to the handler, so notifyDataSetChanged runs on that handler's thread
	 * whichever thread calls this.
	 */
	public void notifyChangedOnUiThread() {
		synchronized (this) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	}

	public List<Integer> getSelectedKeyList() {
		return Collections.unmodifiableList(getSelectedKeysView());
	}

	protected void updateBackground(int position, View view) {
		int resourceId;
		// The row's position is looked up among the selected keys. Selected rows get the filled
		// highlight; unselected rows get the dashed border in multi-select mode and a transparent
		// background otherwise.
		if (getSelectedKeyList().contains(position)) {
			resourceId = R.drawable.shape_square_secondarysolid_border_transparentteriary_fill;
		}
		else {
			if (isMultiSelectEnabled()) {
				setDefaultBackground(view);
				return;
			}
			resourceId = android.R.color.transparent;
		}
		view.setBackgroundResource(resourceId);
	}

	public void setDefaultBackground(View view) {
		view.setBackgroundResource(R.drawable.shape_square_secondarydash_border);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (dataChangeListener != null) {
			dataChangeListener.onDataChanged();
		}
	}

	public void setDataChangeListener(DataChangeListener dataChangeListener) {
		this.dataChangeListener = dataChangeListener;
	}
	
	public void setSelectionCallback(SelectionCallback selectionCallback) {
		this.selectionCallback = selectionCallback;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		synchronized (this) {
			int key = getKeyAt(position);
			long clickTime = new Date().getTime();
			boolean sentSelected = false;
			if (lastClickTimes.get(key) != null) {
				long lastClickTime = lastClickTimes.get(key);
				// Example: a click at 1000 ms toggles the item and records 1000; a second click at
				// 1200 ms is 200 ms later, so it goes to onItemSelected without toggling and the
				// record is dropped, and a third click at 1400 ms toggles again.
				if ((clickTime - lastClickTime) <= 250L) {
					Log.d("MultiSelectAdapter", "Click time: " + (clickTime - lastClickTime));
					onItemSelected(parent, view, position, id);
					sentSelected = true;
					lastClickTimes.remove(key);
				}
			}
			if (!sentSelected) {
				lastClickTimes.put(key, clickTime);
				toggleSelection(position);
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A first long click enables multi-select and selects the item unless it was already
		// selected; later long clicks just toggle.
		if (!isMultiSelectEnabled()) {
			if (isSelected(getItemKey(getItem(position)))) {
				setMultiSelectEnabled(true);
			}
			else {
				setMultiSelectEnabled(true);
				toggleSelection(position);
			}
		}
		else {
			toggleSelection(position);
		}

		notifyDataSetChanged();
		return true;
	}

	public void setMultiSelectEnabled(boolean multiSelectEnabled) {
		this.multiSelectEnabled = multiSelectEnabled;
	}

	public int getKeyAt(int position) {
		return getItemKey(getItem(position));
	}

	public void toggleSelection(int position) {
		Integer key = getKeyAt(position);
		if (isSelected(key)) {
			deselect(key);
		}
		else {
			// In single-select mode, selecting a new item replaces the current selection. The old
			// keys go without a selection-ended notice, so the action drawer stays open.
			if (!isMultiSelectEnabled()) {
				getSelectedKeysView().clear();
			}
			// lastPosition changes only when selecting, not when deselecting.
			lastPosition = position;
			select(key);
		}
	}

	public void setLastPosition(int lastPosition) {
		this.lastPosition = lastPosition;
	}

	public boolean isSelected(int key) {
		return getSelectedKeysView().contains(key);
	}

	protected List<Integer> getSelectedKeysView() {
		return selectedKeys;
	}

	public void clearSelection() {
		getSelectedKeysView().clear();
		multiSelectEnabled = false;
		notifySelectionChanged();
	}

	public void deselect(int... keys) {
		for (int key : keys) {
			getSelectedKeysView().remove(Integer.valueOf(key));
		}
		// Emptying the selection drops back to single-select mode.
		if (getSelectedKeyList().size() == 0) {
			multiSelectEnabled = false;
		}
		notifySelectionChanged();
	}
	
	protected void notifySelectionChanged() {
		if (selectionCallback != null) {
			// Fires onSelectionStarted on every change that leaves keys selected, not just the
			// first, so callbacks should tolerate repeats.
			if (getSelectedKeyList().size() > 0) {
				selectionCallback.onSelectionStarted();
			}
			else {
				selectionCallback.onSelectionEnded();
			}
		}
	}

	public void select(int... keys) {
		for (int key : keys) {
			if (!getSelectedKeysView().contains(key)) {
				getSelectedKeysView().add(key);
			}
		}
		// A second selected key switches to multi-select; exactly one key leaves the mode as it
		// was.
		if (getSelectedKeyList().size() == 0) {
			multiSelectEnabled = false;
		}
		else if(getSelectedKeyList().size() > 1){
			multiSelectEnabled = true;
		}
		notifySelectionChanged();
	}

	/**
	 * Both copy methods return a new array, so callers may change it without touching the
	 * selection.
	 */
	public int[] copySelectedKeys() {
		int[] keys = new int[getSelectedKeysView().size()];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = getSelectedKeysView().get(i);
		}
		return keys;
	}
	
	public int[] getSelectedKeys() {
		int[] keys = new int[getSelectedKeyList().size()];
		for (int i = 0; i < getSelectedKeyList().size(); i++) {
			keys[i] = getSelectedKeyList().get(i);
		}
		return keys;
	}
	
	/**
	 * Collects every item's key and selects them in one call, so the callback fires once; an
	 * exception is logged rather than thrown.
	 */
	public void selectAll() {
		try{
			int[] keys = new int[getCount()];
			for (int i = 0; i < getCount(); i++) {
				keys[i] = getItemKey(getItem(i));
			}
			select(keys);
		}catch(Exception e){
			Log.e(e);
		}
	}
}
