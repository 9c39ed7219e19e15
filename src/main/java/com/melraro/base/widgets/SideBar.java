/*
 * Draws the 27 index characters ('#' then A to Z) in equal slices of the bar's height and maps a
 * touch y to one of them. While the finger is down it shows that character in the hint TextView,
 * if one is set. If the ListView's adapter is a SectionIndexer, it also scrolls the list to the
 * position the adapter returns. setListView must be called before the first touch.
 */
package com.melraro.base.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * 通讯录侧边字母索引：按下或滑到一个字母，列表跳到该字母的第一位好友，并提示该字母。
 */
public class SideBar extends View {

	private static final char[] LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView listView;
	private TextView textView;
	private int height;

	public SideBar(Context context) {
		this(context, null);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	/** 字母区的高度(像素)，不大于 0 时为视图高度 */
	public void setHeight(int height) {
		this.height = height;
	}

	private float letterHeight() {
		return (float) (height > 0 ? height : getHeight()) / LETTERS.length;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = letterHeight();
		paint.setTextSize(h * 0.8f);
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(String.valueOf(LETTERS[i]), getWidth() / 2f, h * (i + 1) - h * 0.2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Gives the clamped slice index: with 540 px of letters each slice is 20 px, so y 105
		// gives 5, which is 'E'; a y above or below the bar gives '#' or 'Z'.
		int index = Math.max(0, Math.min(LETTERS.length - 1, (int) (event.getY() / letterHeight())));
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (textView != null) {
				textView.setVisibility(View.INVISIBLE);
			}
			return true;
		}
		if (textView != null) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(String.valueOf(LETTERS[index]));
		}
		ListAdapter adapter = listView.getAdapter();
		if (adapter instanceof SectionIndexer) {
			// The char widens to int, so the adapter receives the character code ('E' is 69), not
			// the slice index.
			int position = ((SectionIndexer) adapter).getPositionForSection(LETTERS[index]);
			if (position >= 0) {
				listView.setSelection(position);
			}
		}
		return true;
	}
}
