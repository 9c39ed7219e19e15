/*
 * Lists case records in two-line rows of the platform simple_list_item_2 layout: category name on
 * top, time below.
 */
package com.melraro.base.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melraro.base.model.RecordOfCase;

/**
 * 病历的记录列表：类别与时间。
 */
public class RecordOfCaseAdapter extends BaAdapter<RecordOfCase> {

	public RecordOfCaseAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reused rows skip inflation; text1 and text2 are the ids that layout provides, looked up
		// again on every call since no holder is kept.
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		RecordOfCase record = getItem(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(record.catname);
		((TextView) convertView.findViewById(android.R.id.text2)).setText(record.time);
		return convertView;
	}
}
