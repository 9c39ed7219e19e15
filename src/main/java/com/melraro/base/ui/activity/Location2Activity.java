/*
 * Shows the cities of one province as the second step of choosing a hospital. The province code
 * and name come from the extras set by Location1Activity; the code drives the city load in
 * AsyCity, and the name titles the screen. A tapped city opens HospitalListActivity with both the
 * province and city codes. The screen registers once with ActivityRecord in onInit, and going back
 * only empties ActivityRecord.locationList.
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

import java.util.ArrayList;

public class Location2Activity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	// 界面布局元素
	private ListView location_listview;

	// 数据
	private ArrayList<LocationM> locationList;
	private LocationAdapter mAdapter;
	private LocationJsonService mLocationService;
	private String provincecode;
	private String provinceName;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		setContentView(R.layout.location);
		mLocationService = new LocationJsonService(mActivity);
		// This screen registers at creation, unlike the province screen, which registers on each
		// resume.
		ActivityRecord.addActivity(this);
		// initparams must run before initview, which titles the screen with provinceName, and
		// before AsyCity, which sends provincecode.
		initparams();
		initview();
		// 开启异步线程获取数据
		new AsyCity(null).execute();
	}

	private void initview() {
		// 设置左侧按钮
		setLeftBtnBg(R.drawable.button_back_selector, this);
		// 设置标题栏
		setCentreTextView("" + provinceName);
		hideRightBtn();
		location_listview = (ListView) findViewById(R.id.location_listview);
		location_listview.setAdapter(mAdapter = new LocationAdapter(mActivity));
		location_listview.setOnItemClickListener(this);
	}

	private void initparams() {
		Bundle b = getIntent().getExtras();
		if (b != null) {
			provincecode = b.getString("province_code");
			provinceName = b.getString("province_name");
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.leftImg) {
			ActivityRecord.locationList.clear();
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Before the load finishes the list is null or empty, so taps are ignored.
		if (locationList != null && locationList.size() > 0) {
			String city_code = locationList.get(position).code;
			Bundle b = new Bundle();
			// The province code is passed on with the city so the hospital list has both levels.
			b.putString("province_code", provincecode);
			b.putString("city_code", city_code);
			IntentUtil.activityForward(mActivity, HospitalListActivity.class, b,
					false);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key empties the shared list and leaves the key itself to the superclass.
			ActivityRecord.locationList.clear();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 异步获取城市数据
	 * 
	 */
	private class AsyCity extends MyAsyncTask {

		protected AsyCity(String title) {
			super(title);
		}

		@Override
		protected Object doInBackground(Object... params) {

			return mLocationService.getCityList(provincecode);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			locationList = (ArrayList<LocationM>) result;
			mAdapter.setData(locationList);
			mAdapter.notifyDataSetChanged();
		}
	}

}
