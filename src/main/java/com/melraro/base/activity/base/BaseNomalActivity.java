/*
 * Hides the action bar right after the base onCreate, for pages that draw their own title bar.
 */
package com.melraro.base.activity.base;

import android.os.Bundle;

/**
 * 底部标签内的页面基类：不显示标题栏(页面自带标题栏)。
 */
public class BaseNomalActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
	}
}
