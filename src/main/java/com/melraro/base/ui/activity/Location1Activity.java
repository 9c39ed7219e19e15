/*
 * Shows the provinces as the first step of choosing a hospital. AsyProvince loads them and fills
 * LocationAdapter, and a tap opens Location2Activity with the province code and title. The screen
 * registers itself with ActivityRecord on each resume. Going back, by button or key, finishes it,
 * hands ActivityRecord.locationList to activityFinish and then empties that list.
 */
package com.melraro.base.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melraro.base.R;
import com.melraro.base.constants.ActivityRecord;
import com.melraro.base.model.LocationM;
import com.melraro.base.net.service.LocationJsonService;
import com.melraro.base.ui.adapter.LocationAdapter;
import com.melraro.base.utils.IntentUtil;
import com.melraro.base.utils.LogUtil;

import java.util.ArrayList;

public class Location1Activity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = "Location1Activity";

	// 界面布局元素
	private ListView location_listview;

	// 数据
	private ArrayList<LocationM> locationList;
	private LocationAdapter mAdapter;
	private LocationJsonService mLocationService;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		setContentView(R.layout.location);
		mLocationService = new LocationJsonService(mActivity);
		initparams();
		initview();
		// 开启异步线程获取数据
		new AsyProvince(null).execute();
	}

	private void initview() {
		// 设置左侧按钮
		setLeftBtnBg(R.drawable.button_back_selector, this);
		// 设置标题栏
		setCentreTextView("\u9009\u62e9\u7701\u4efd");
		hideRightBtn();
		location_listview = (ListView) findViewById(R.id.location_listview);

		// The adapter is created here and kept so the background load can fill it later.
		location_listview.setAdapter(mAdapter = new LocationAdapter(mActivity));

		location_listview.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including a return from the city screen.
		ActivityRecord.addActivity(this);
	}

	private void initparams() {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.leftImg) {
			finish();
			ActivityRecord.activityFinish(ActivityRecord.locationList);
			ActivityRecord.locationList.clear();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Before the load finishes the list is null or empty, so taps are ignored.
		if (locationList != null && locationList.size() > 0) {
			String province = locationList.get(position).code;
			String name = locationList.get(position).title;
			Bundle b = new Bundle();
			b.putString("province_code", province);
			b.putString("province_name", name);
			LogUtil.d(TAG, "\u9009\u62e9\u8eab\u4efd==province is " + province + ",name is " + name);
			IntentUtil.activityForward(mActivity, Location2Activity.class, b, false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key is handled like the back button, then passed on to the superclass, whose
		// result is returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			ActivityRecord.activityFinish(ActivityRecord.locationList);
			ActivityRecord.locationList.clear();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 异步获取省份数据
	 * 
	 */
	private class AsyProvince extends MyAsyncTask {

		protected AsyProvince(String title) {
			super(title);
		}

		@Override
		protected Object doInBackground(Object... params) {

			return mLocationService.getProvinceList();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// The service result is cast to a list of locations and shown as it is.
			locationList = (ArrayList<LocationM>) result;
			mAdapter.setData(locationList);
			mAdapter.notifyDataSetChanged();
		}
	}

}
