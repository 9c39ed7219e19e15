/*
 * Extends ListView with a text row as header for pull-to-refresh and a text row as footer for
 * "load more", both hidden at first. onTouchEvent follows a downward drag that began with the top
 * of the list showing and updates the header text. On release past the threshold it marks the list
 * as refreshing and calls the refresh listener; onRefreshComplete clears that state. The caller
 * shows the footer through setFooterVisibility, and the footer's text also serves as its busy
 * flag.
 */
package com.melraro.base.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 列表：下拉刷新(顶部提示)，底部"加载更多"(点击或滑到底部时加载下一页)。
 */
public class CustomerListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	/**
	 * Pixels of downward drag, measured from the ACTION_DOWN y, past which releasing starts a
	 * refresh.
	 */
	private static final int PULL_DISTANCE = 80;

	private final TextView header;
	private final TextView footer;
	private OnRefreshListener refreshListener;
	private OnLoadListener loadListener;
	/**
	 * Y where the gesture started, or -1 when position 0 (the header) was not the first visible
	 * row, which turns off pull handling for the whole gesture.
	 */
	private float startY = -1;
	private boolean refreshing;

	public CustomerListView(Context context) {
		this(context, null);
	}

	public CustomerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = row(context, "下拉刷新");
		header.setVisibility(View.GONE);
		addHeaderView(box(context, header), null, false);
		footer = row(context, "加载更多");
		footer.setVisibility(View.GONE);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				load();
			}
		});
		addFooterView(box(context, footer), null, false);
		setOnScrollListener(this);
	}

	private static TextView row(Context context, String text) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setGravity(Gravity.CENTER);
		view.setPadding(0, 20, 0, 20);
		return view;
	}

	/** 列表照样给隐藏(GONE)的头尾留出高度：放进一个随其显示与否而伸缩的框里 */
	private static View box(Context context, View row) {
		FrameLayout box = new FrameLayout(context);
		box.addView(row);
		return box;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setOnLoadListener(OnLoadListener listener) {
		loadListener = listener;
	}

	/** 下一页是否还有：显示或隐藏"加载更多" */
	public void setFooterVisibility(int visibility) {
		footer.setText("加载更多");
		footer.setVisibility(visibility);
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setVisibility(View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY >= 0 && !refreshing && ev.getY() - startY > 0) {
				header.setVisibility(View.VISIBLE);
				header.setText(ev.getY() - startY > PULL_DISTANCE ? "松开刷新" : "下拉刷新");
			}
			break;
		case MotionEvent.ACTION_UP:
			// A pull shorter than PULL_DISTANCE, or one with no refresh listener set, just hides
			// the header again; while refreshing, the header stays shown until onRefreshComplete.
			if (startY >= 0 && !refreshing && ev.getY() - startY > PULL_DISTANCE && refreshListener != null) {
				refreshing = true;
				header.setText("正在刷新...");
				refreshListener.onRefresh();
			} else if (!refreshing) {
				header.setVisibility(View.GONE);
			}
			startY = -1;
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer rows, so with 10 items the count is 12 and
		// position 11 is the footer: loading starts only when scrolling stops with the footer in
		// view.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			load();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	private void load() {
		// The "加载中..." text blocks repeat calls until setFooterVisibility resets it, so a tap and
		// a scroll stop can't both request the same page.
		if (footer.getVisibility() == View.VISIBLE && loadListener != null && !"加载中...".contentEquals(footer.getText())) {
			footer.setText("加载中...");
			loadListener.onLoad();
		}
	}
}
