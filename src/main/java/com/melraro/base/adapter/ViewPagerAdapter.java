/*
 * Pager adapter over a fixed list of pre-built guide views that are added and removed as pages
 * come and go. The login button in the hosting activity's layout calls goHome, which records that
 * the guide has been seen and opens login.
 */
package com.melraro.base.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.melraro.base.R;
import com.melraro.base.activity.LoginScreen;

import java.util.List;

/**
 * 引导页的分页适配器；最后一页的"登录"进入登录页。
 */
public class ViewPagerAdapter extends PagerAdapter {

	/** 与 SplashScreen 相同的首次运行记录 */
	public static final String SHAREDPREFERENCES_NAME = "first_pref";

	private final List<View> views;
	private final Activity activity;

	public ViewPagerAdapter(List<View> views, Activity activity) {
		this.views = views;
		this.activity = activity;
		// Looks up a view in the activity's layout, so the activity must already have a content
		// view containing guide_login.
		activity.findViewById(R.id.guide_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goHome();
			}
		});
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are keyed by the views themselves, since instantiateItem returns the same view it
		// adds.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}

	/**
	 * 记下已看过引导，进入登录页
	 */
	public void goHome() {
		// Stores isFirstIn as false with commit, which writes synchronously before login starts
		// and this activity finishes.
		activity.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false)
				.commit();
		activity.startActivity(new Intent(activity, LoginScreen.class));
		activity.finish();
	}
}
