package com.zalmetix.library.common.adapter;

import android.view.View;
import android.widget.AdapterView;

/**
 * Receives the double-click callback that MultiSelectAdapter derives from onItemClick.
 */
public interface ItemClickListener {
	/* this method is run whenever an item in the AdapterView is double-clicked
	 * By indirectly receiving the onItemClick callback, MultiSelectAdapter can
	 * check whether it is a single click or a double click 
	 * See MultiSelectAdapter for details
	 */
	abstract void onItemSelected(AdapterView<?> parent, View view, int position, long id);
}
