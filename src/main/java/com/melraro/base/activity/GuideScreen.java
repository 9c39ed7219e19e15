/*
 * Runs a first-start guide of swipeable pages in a ViewPager, with a row of dots marking the
 * current page and a login button shown only on the last page. The page set depends on the client
 * value from ManifestUtil. When it is "1", there are four doctor pages; otherwise there are five
 * patient pages and the fifth dot is made visible. onPageSelected updates the dots,
 * onPageScrollStateChanged records the drag state, and onPageScrolled uses both to go home through
 * the adapter when the user keeps dragging past the last page. Tapping a dot jumps to its page.
 */
package com.melraro.base.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melraro.base.R;
import com.melraro.base.adapter.ViewPagerAdapter;
import com.melraro.base.utils.ManifestUtil;

import java.util.ArrayList;
import java.util.List;

public class GuideScreen extends Activity implements ViewPager.OnPageChangeListener {

	private ViewPager vp;
	private ViewPagerAdapter vpAdapter;
	private List<View> views;
	private Button loginButton;

	// 底部小点图片
	private ImageView[] dots;

	// 记录当前选中位置
	private int currentIndex;
	/**
	 * Holds the last value passed to onPageScrollStateChanged; onPageScrolled reads it to tell an
	 * active drag from settling.
	 */
	private int scrollState;
	
	private String TAG = "GuideScreen";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		initViews();
		// initDots must follow initViews, because it sizes the dot array from views.
		initDots();
	}

	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(this);
		views = new ArrayList<View>();
		if ("1".equals(ManifestUtil.getClient(this))) {
			views.add(inflater.inflate(R.layout.doctor_guide_one, null));
			views.add(inflater.inflate(R.layout.doctor_guide_two, null));
			views.add(inflater.inflate(R.layout.doctor_guide_three, null));
			views.add(inflater.inflate(R.layout.doctor_guide_four, null));
		} else {
			views.add(inflater.inflate(R.layout.patients_guide_one, null));
			views.add(inflater.inflate(R.layout.patients_guide_two, null));
			views.add(inflater.inflate(R.layout.patients_guide_three, null));
			views.add(inflater.inflate(R.layout.patients_guide_four, null));
			views.add(inflater.inflate(R.layout.patients_guide_five, null));
			((ImageView)findViewById(R.id.guide_5)).setVisibility(View.VISIBLE);
		}
		// 初始化Adapter
		vpAdapter = new ViewPagerAdapter(views, this);
		vp = (ViewPager) findViewById(R.id.viewpager);
		vp.setAdapter(vpAdapter);
		// 绑定回调
		vp.setOnPageChangeListener(this);
		loginButton = (Button) findViewById(R.id.guide_login);
	}

	private void initDots() {

		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);

		// Creates one dot per page. The LinearLayout must hold at least as many ImageView children
		// as there are pages.
		dots = new ImageView[views.size()];

		// 循环取得小点图片
		for (int i = 0; i < views.size(); i++) {
			dots[i] = (ImageView) ll.getChildAt(i);
			// Enabled gives the unselected look, and disabled marks the selected dot, as the
			// inline comments note.
			dots[i].setEnabled(true);// 都设为灰色
		}

		currentIndex = 0;
		dots[currentIndex].setEnabled(false);// 设置为白色，即选中状态
	}

	private void setCurrentDot(int position) {
		Log.d(TAG, position+"/"+views.size());
		// Out-of-range positions and reselecting the current page are ignored, so dot states
		// change only on a real move.
		if (position < 0 || position > views.size() - 1
				|| currentIndex == position) {
			return;
		}
		// For example, with four pages, selecting index 3 shows the login button, and moving back
		// to 2 hides it again.
		if(position == views.size() -1){
			loginButton.setVisibility(View.VISIBLE);
		}else{
			loginButton.setVisibility(View.GONE);
		}
		dots[position].setEnabled(false);
		dots[currentIndex].setEnabled(true);

		currentIndex = position;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		scrollState = state;
	}

	// 页面滑动时调用，在最后一页继续拖动时进入主页
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Goes home only while dragging at a pixel offset of 0 on the last page. A drag that
		// cannot move the pager further past the last page keeps the offset at 0, and that is the
		// case this check catches.
		if (scrollState == ViewPager.SCROLL_STATE_DRAGGING && positionOffsetPixels == 0 && currentIndex == views.size() - 1) {
			vpAdapter.goHome();
		}
	}

	// 当前新的页面被选中时调用
	@Override
	public void onPageSelected(int position) {
		setCurrentDot(position);
	}

	public void onClick(View view) {
		// Any id not matched below maps to page 0, and so does guide_5 when the client is "1".
		int position = 0;
		if (view.getId() == R.id.guide_2) {
			position = 1;
		} else if (view.getId() == R.id.guide_3) {
			position = 2;
		} else if (view.getId() == R.id.guide_4) {
			position = 3;
		} else if (!"1".equals(ManifestUtil.getClient(this))
				&& view.getId() == R.id.guide_5) {
			position = 4;
		}
		vp.setCurrentItem(position);
	}
}
