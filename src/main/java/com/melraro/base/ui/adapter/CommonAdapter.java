/*
 * Adapts a list of JSON objects to one fixed item layout: getView inflates or reuses a row, then
 * hands its holder and item to the subclass's convert.
 */
package com.melraro.base.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

/**
 * 以一个条目布局显示 JSON 数据的适配器：子类在 convert 中填写条目。
 */
public abstract class CommonAdapter extends BaAdapter<JSONObject> {

	private final int itemLayoutId;

	public CommonAdapter(Context context, int itemLayoutId) {
		super(context);
		this.itemLayoutId = itemLayoutId;
	}

	public abstract void convert(ViewHolder helper, JSONObject item);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is wrapped in a ViewHolder, which stores itself in the view's tag; a recycled
		// row gets that same holder back from the tag.
		ViewHolder holder = convertView == null ? new ViewHolder(mInflater.inflate(itemLayoutId, parent, false))
				: (ViewHolder) convertView.getTag();
		convert(holder, getItem(position));
		return holder.getConvertView();
	}
}
