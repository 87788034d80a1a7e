/*
 * Lists subnet strings with the selection and click handling of MultiSelectAdapter, using each
 * string's index in the list as its key. Besides the parent's DataChangeListener, a separate
 * SubnetsChangeListener is told after every notifyDataSetChanged.
 */
package com.zalmetix.library.common.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalmetix.library.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubnetsAdapter extends MultiSelectAdapter {

	/**
	 * Public and synchronized so callers can add entries directly; they must then call
	 * notifyDataSetChanged.
	 */
	public List<String> subnets;
	private SubnetsChangeListener listener;

	public interface SubnetsChangeListener {
		public void onSubnetsChanged();
	}

	public SubnetsAdapter(Handler handler) {
		super(handler);
		subnets = Collections.synchronizedList(new ArrayList<String>());
	}

	@Override
	public int getCount() {
		return subnets.size();
	}

	@Override
	public Object getItem(int i) {
		return this.subnets.get(i);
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
			v = inflater.inflate(R.layout.listitem_subnets, null);
		}

		TextView tv = (TextView) v.findViewById(R.id.text);

		String subnet = (String) getItem(position);
		tv.setText(subnet);
		View divider = v.findViewById(R.id.divider);
		if (position == getCount() - 1) {
			divider.setVisibility(View.INVISIBLE);
		}
		else {
			divider.setVisibility(View.VISIBLE);
		}
		updateBackground(position, v);
		return v;
	}

	@Override
	public Integer getItemKey(Object item) {
		String subnet = (String) item;
		// indexOf returns the first match, so duplicate strings share one key: for ["a", "a"] both
		// rows map to key 0.
		return subnets.indexOf(subnet);
	}

	/**
	 * Double clicks do nothing here beyond the parent's handling.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

	}

	/**
	 * Joins with commas and no trailing comma: ["a", "b", "c"] gives "a,b,c", and an empty list
	 * gives an empty string.
	 */
	public String joinSubnets() {
		String joined = "";
		for (int i = 0; i < subnets.size() - 1; i++) {
			joined += subnets.get(i) + ",";
		}
		if (subnets.size() > 0) {
			joined += subnets.get(subnets.size() - 1);
		}
		return joined;
	}

	/**
	 * An overload with a different listener type, so it does not replace the parent's
	 * DataChangeListener.
	 */
	public void setDataChangeListener(SubnetsChangeListener dataChangeListener) {
		this.listener = dataChangeListener;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if(listener!=null){
			listener.onSubnetsChanged();
		}
	}

	/**
	 * Does not refresh the list; call notifyDataSetChanged afterwards.
	 */
	public void removeSubnet(String subnet) {
		subnets.remove(subnet);
	}

}
