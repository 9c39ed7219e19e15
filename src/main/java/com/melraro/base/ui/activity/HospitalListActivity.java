/*
 * Lists hospitals for the city and province codes passed in the extras and lets the user pick one.
 * A MyAsyncTask fetches the list right after the view is set up, and an empty or failed result
 * shows a short toast and closes the screen. Picking a hospital stores its name and id in static
 * GlobalFlag fields. It then finishes this screen and every activity held in
 * ActivityRecord.locationList, and clears that list.
 */
package com.melraro.base.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.selnerel.download.GlobalFlag;
import com.melraro.base.R;
import com.melraro.base.constants.ActivityRecord;
import com.melraro.base.model.LocationM;
import com.melraro.base.net.service.HospitalJsonService;
import com.melraro.base.ui.adapter.LocationAdapter;

import java.util.ArrayList;

public class HospitalListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView location_listview;

	private ArrayList<LocationM> hospitalList;

	private LocationAdapter mAdapter;

	private HospitalJsonService mHospitalJsonService;

	private String province, city;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		setContentView(R.layout.location);
		mHospitalJsonService = new HospitalJsonService(mActivity);
		// Registers this activity with ActivityRecord before any content is loaded.
		ActivityRecord.addActivity(this);
		initParams();
		initview();
		initData();
	}

	private void initData() {
		new AsyLoadData(null).execute();
	}


	private void initview() {
		setLeftBtnBg(R.drawable.button_back_selector, this);
		setCentreTextView("选择医院");
		hideRightBtn();

		location_listview = (ListView) findViewById(R.id.location_listview);
		mAdapter = new LocationAdapter(mActivity);
		location_listview.setAdapter(mAdapter);
		location_listview.setOnItemClickListener(this);
	}
	
	

	private void initParams() {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			city = bundle.getString("city_code");
			province = bundle.getString("province_code");
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.leftImg) {
			finish();
		}
	}

	private class AsyLoadData extends MyAsyncTask {

		protected AsyLoadData(String notice) {
			super(notice);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return mHospitalJsonService.getHospitalList(city, province);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(final Object result) {
			super.onPostExecute(result);
			// Starting from an empty list sends a null result down the same no-data branch as an
			// empty one.
			ArrayList<LocationM> _result = new ArrayList<LocationM>();
			if (result != null) {
				_result = (ArrayList<LocationM>) result;
			}
			if (_result.size() <= 0) {
				showToast("暂无医院数据", Toast.LENGTH_SHORT);
				// With nothing to pick, the screen closes right after the toast.
				finish();
			} else {
				hospitalList = _result;
				mAdapter.setData(hospitalList);
				mAdapter.notifyDataSetChanged();

			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The guard keeps a tap that comes before the data from indexing a null list; position
		// indexes hospitalList directly because the adapter was given the same list.
		if (hospitalList != null && hospitalList.size() > 0) {
			GlobalFlag.hospital_name = hospitalList.get(position).title;
			GlobalFlag.hospital_id = hospitalList.get(position).hospital_id;
			mActivity.finish();
			// After this screen finishes itself, the other screens of the location flow are
			// closed, and the list is cleared so it no longer holds them.
			ActivityRecord.activityFinish(ActivityRecord.locationList);
			ActivityRecord.locationList.clear();
		}

	}

}
