/*
 * Shows LocationM items in single-line rows of the platform simple_list_item_1 layout, one title
 * per row.
 */
package com.melraro.base.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melraro.base.model.LocationM;

/**
 * 省份、城市、医院列表。
 */
public class LocationAdapter extends BaAdapter<LocationM> {

	public LocationAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated only when no recycled view is given; that layout's root is itself a
		// TextView, so the row is cast directly.
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(getItem(position).title);
		return convertView;
	}
}
