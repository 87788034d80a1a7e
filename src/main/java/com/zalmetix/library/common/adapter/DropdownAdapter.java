/*
 * Lists fixed string labels for a dropdown, optionally with subtexts and a check mark on the one
 * row at selectedIndex. Rows are recycled through convertView, so getView sets every visibility
 * and check state on both branches rather than relying on layout defaults.
 */
package com.zalmetix.library.common.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalmetix.library.R;

public class DropdownAdapter extends BaseAdapter {
	protected String[] labels;
	protected boolean[] enabledStates;
	protected String[] subtexts;
	protected boolean checkable = false;
	/**
	 * -1 means no row is checked.
	 */
	protected int selectedIndex = -1;

	/**
	 * Leaves every array null, so a subclass using it must fill labels and enabledStates before
	 * the adapter is used.
	 */
	protected DropdownAdapter() {
		
	}
	public DropdownAdapter(String[] dropdownLabels, boolean checkable) {
		labels = dropdownLabels;
		// Every label starts enabled.
		enabledStates = new boolean[labels.length];
		for (int i = 0; i < labels.length; i++) {
			enabledStates[i] = true;
		}
		this.checkable = checkable;
	}
	
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public Object getItem(int i) {
		return labels[i];
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			v = inflater.inflate(R.layout.listitem_dropdown_item, null);
		}

		TextView tv = (TextView) v.findViewById(R.id.text);
		TextView subtext = (TextView) v.findViewById(R.id.subtext);

		// Disabled rows draw in a light grey instead of black.
		tv.setTextColor((isEnabled(position))?Color.BLACK:0xFFC5C5C5);
		tv.setText(labels[position]);
		View divider = v.findViewById(R.id.divider);
		// Only the last row shows no divider beneath it.
		if (position == getCount() - 1) {
			divider.setVisibility(View.INVISIBLE);
		}
		else {
			divider.setVisibility(View.VISIBLE);
		}
		if(subtexts!=null){
			subtext.setVisibility(View.VISIBLE);
			// When set, subtexts must have an entry for each label position.
			subtext.setText(subtexts[position]);
		}else{
			subtext.setVisibility(View.GONE);
		}
		CheckBox tick = (CheckBox) v.findViewById(R.id.tick);
		if (this.checkable) {
			tick.setVisibility(View.VISIBLE);
			if (position == selectedIndex) {
				tick.setChecked(true);
			}
			else {
				tick.setChecked(false);
			}
		}
		else {
			tick.setVisibility(View.GONE);
		}

		return v;
	}

	public boolean isEnabled(int position) {
		return enabledStates[position];
	}
}
