/*
 * Wraps a row view and stores itself in its tag, so recycled rows give the holder back.
 */
package com.melraro.base.ui.adapter;

import android.view.View;

/**
 * 条目视图的缓存(存放在视图的 tag 中)。
 */
public class ViewHolder {

	private final View convertView;

	public ViewHolder(View convertView) {
		this.convertView = convertView;
		convertView.setTag(this);
	}

	public View getConvertView() {
		return convertView;
	}
}
