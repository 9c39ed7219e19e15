/*
 * Hosts the calendar in four tabs: today and a single day, which are both DayScreen and are told
 * apart by the istodayview extra, then week and month. DayScreen gets this TabHost through a
 * static setter before any tab is added. The first tab is selected at start. When the parent is a
 * BottomMenuScreen, this activity registers as its handler, and add then opens EventAddScreen.
 */
package com.seldelor.doctor.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.seldelor.doctor.R;

public class OrderScreen extends TabActivity implements
		BottomMenuScreen.EventHandler {
	private String TAG = "OrderScreen";
	private TabHost tabHost;
	private BottomMenuScreen parent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);

		tabHost = this.getTabHost();

		DayScreen.setParentTabHost(this.tabHost);

		Intent intent = new Intent().setClass(this, DayScreen.class);

		// 使用TabSpec
		intent.putExtra("istodayview", true);
		// Each tab's tag also serves as its visible label.
		TabHost.TabSpec spec = tabHost.newTabSpec("今天").setIndicator("今天")
				.setContent(intent);
		tabHost.addTab(spec);

		// 添加第二个标签页
		intent = new Intent().setClass(this, DayScreen.class);
		intent.putExtra("istodayview", false);
		spec = tabHost.newTabSpec("天").setIndicator("天").setContent(intent);
		tabHost.addTab(spec);

		// 添加第三个标签页
		intent = new Intent().setClass(this, WeekScreen.class);
		spec = tabHost.newTabSpec("周").setIndicator("周").setContent(intent);
		tabHost.addTab(spec);

		// 添加第四个标签页
		intent = new Intent().setClass(this, MonthScreen.class);
		spec = tabHost.newTabSpec("月").setIndicator("月").setContent(intent);
		tabHost.addTab(spec);

		tabHost.setCurrentTab(0);

		// Outside a BottomMenuScreen, no handler is registered and add is never wired up.
		if (getParent() instanceof BottomMenuScreen) {
			parent = (BottomMenuScreen) this.getParent();
			parent.setEventHandler(this);
		}
	}

	@Override
	public void add() {
		Intent intent = new Intent(this, EventAddScreen.class);
		startActivity(intent);
	}

}
