/*
 * Base list adapter holding the data list and a layout inflater; subclasses supply getView.
 */
package com.melraro.base.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * 列表适配器基类：数据列表与布局加载器。
 */
public abstract class BaAdapter<T> extends BaseAdapter {

	protected final LayoutInflater mInflater;
	protected ArrayList<T> dataList;

	public BaAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setData(ArrayList<T> dataList) {
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so nothing shows before setData is called.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public T getItem(int position) {
		// Unlike getCount, this has no null guard.
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when the list changes.
		return position;
	}
}
