/*
 * Tab activity with four tab screens, each started by an Intent, in the order schedule, contacts,
 * my, tools. The add button goes to whichever EventHandler last called setEventHandler. The
 * unread-message badge is recounted on every resume. onCreate also calls connect() and
 * checkVersion() once per creation.
 */
package com.seldelor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.AddressListScreen;
import com.melraro.base.activity.MyScreen;
import com.melraro.base.activity.SystemMessageScreen;
import com.melraro.base.activity.SystemNewsScreen;
import com.melraro.base.activity.ToolsScreen;
import com.melraro.base.activity.base.BaseTabActivity;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.database.MessageManager;

/**
 * 主页面：底部标签(各标签页面)，连接长连接接收消息，显示未读数，检查新版本。
 * 日程标签的添加按钮交给当前标签的 EventHandler；未读数处进入系统消息，资讯进入资讯列表。
 */
public class BottomMenuScreen extends BaseTabActivity {

	/**
	 * 标签页面处理添加按钮
	 */
	public interface EventHandler {
		/**
		 * Called from onClickAdd; only one handler is held, and a later setEventHandler replaces
		 * it.
		 */
		void add();
	}

	private EventHandler eventHandler;
	private TextView unreadTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bottom_menu);
		unreadTextView = (TextView) findViewById(R.id.bottom_menu_unread);
		TabHost tabHost = getTabHost();
		addTab(tabHost, "schedule", R.string.tab_schedule, OrderScreen.class);
		addTab(tabHost, "contacts", R.string.tab_contacts, AddressListScreen.class);
		addTab(tabHost, "my", R.string.tab_my, MyScreen.class);
		addTab(tabHost, "tools", R.string.tab_tools, ToolsScreen.class);
		connect();
		checkVersion();
	}

	/**
	 * 回到前台时刷新未读数(读过的消息、资讯不再计入)
	 */
	@Override
	protected void onResume() {
		super.onResume();
		doRefresh();
	}

	private void addTab(TabHost tabHost, String tag, int label, Class<?> screen) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getText(label)).setContent(new Intent(this, screen)));
	}

	public void setEventHandler(EventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	/**
	 * The (View) signature matches a layout android:onClick handler; with no handler set, the
	 * click does nothing.
	 */
	public void onClickAdd(View view) {
		if (eventHandler != null) {
			eventHandler.add();
		}
	}

	/**
	 * 系统消息(未读数处)
	 */
	public void onClickSystemMessage(View view) {
		startActivity(new Intent(this, SystemMessageScreen.class));
	}

	public void onClickNews(View view) {
		startActivity(new Intent(this, SystemNewsScreen.class));
	}

	/**
	 * 未读消息数
	 */
	@Override
	public void doRefresh() {
		// Called before getUserInfo() is read, and the unread count is taken for that user's id.
		ApplicationConstants.getInstant(this);
		int unread = MessageManager.countUnRead(this, ApplicationConstants.getUserInfo().getUserId());
		unreadTextView.setText(String.valueOf(unread));
		// A count of 0 hides the badge; a count of 3 shows "3".
		unreadTextView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
	}
}
