package com.melraro.base.activity.base;

import android.os.Bundle;

/**
 * 底部标签内的页面基类：与 BaseNavigateActivity 相同的请求方式，不显示顶部导航栏(页面自带标题栏)。
 */
public class BaseNomalActivity extends BaseNavigateActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
	}
}
