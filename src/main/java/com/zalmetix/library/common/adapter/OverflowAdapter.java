/*
 * Shows a list of OverflowItem entries as icon-and-title rows that run the item's onSelected when
 * clicked. A non-null title becomes an extra first row with no icon and a click that does nothing,
 * and hasHeader records that it is there.
 */
package com.zalmetix.library.common.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmetix.library.R;

import java.util.ArrayList;

public class OverflowAdapter extends BaseAdapter {

	public interface OverflowItem {
		public void onSelected();

		public Drawable getIcon();

		public String getTitle();
	}

	private ArrayList<OverflowItem> items;
	private boolean hasHeader = false;

	public OverflowAdapter(String title, OverflowItem[] items) {
		// items must be non-null; a null title just omits the header row.
		this.items = new ArrayList<OverflowItem>();
		if (title != null) {
			addItem(new OverflowItem() {

				@Override
				public void onSelected() {

				}

				@Override
				public String getTitle() {
					return title;
				}

				@Override
				public Drawable getIcon() {
					return null;
				}
			});
			hasHeader  = true;
		}
		for (OverflowItem item : items) {
			addItem(item);
		}
	}

	public void addItem(OverflowItem item) {
		this.items.add(item);
		// Notifies on each add, including each add during construction.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int i) {
		return this.items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// A new row is inflated on each call, so convertView is never reused.
		View item = inflater.inflate(R.layout.listitem_overflowitem, null);

		ImageView image = (ImageView) item.findViewById(R.id.image);
		TextView text = (TextView) item.findViewById(R.id.text);
		if (position == 0 && hasHeader) {
		}
		final OverflowItem overflowItem = (OverflowItem) getItem(position);
		// A null entry renders the blank inflated row with no click listener.
		if (overflowItem == null) {
			return item;
		}
		// The image is left as inflated when the item has no icon.
		if(overflowItem.getIcon()!=null){
			image.setImageDrawable(overflowItem.getIcon());
		}
		text.setText(overflowItem.getTitle());
		// The listener covers the whole row, so tapping the header row runs its empty onSelected.
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				overflowItem.onSelected();
			}
		});
		return item;
	}

}
