/*
 * Lists nearby organisations as text rows in place of a map. onCreate requests the organisation
 * map list with a fixed range, the stored latitude and longitude, and the intent's id. doSuccess
 * appends one TextView per returned item, showing its title and coordinates. The list toggle opens
 * the organisation list with the same id and title, and closes this page.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.model.OrgHospital;
import com.melraro.base.utils.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 附近机构的地图：以列出各机构及其坐标的普通视图代替地图。
 */
public class MapScreen extends BaseNavigateActivity {

	private LinearLayout placesLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		placesLayout = (LinearLayout) findViewById(R.id.map_places);
		setListVisibility(true);
		ApplicationConstants.getInstant(this);
		if (NetworkUtil.isNetworkAvailable(this)) {
			TimeConsumingTask t = new TimeConsumingTask(this);
			// %2C is a URL-encoded comma, which joins latitude and longitude into a single pos
			// value.
			t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_ORG_MAP_LIST + "?range=100" + "&pos="
					+ ApplicationConstants.getLatitude() + "%2C" + ApplicationConstants.getLongitude() + "&inspect="
					+ getIntent().getStringExtra("id"), null, "正在加载...", "GET");
		}
	}

	@Override
	protected void doSuccess(Object obj) {
		try {
			JSONArray hospitals = (JSONArray) obj;
			for (int i = 0; i < hospitals.length(); i++) {
				OrgHospital hospital = OrgHospital.fromJson(hospitals.getJSONObject(i));
				TextView place = new TextView(this);
				// Padding is given in raw pixels, not dp.
				place.setPadding(16, 16, 16, 16);
				place.setText(hospital.getTitle() + "  (" + hospital.getLat() + ", " + hospital.getLng() + ")");
				placesLayout.addView(place);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 切换到列表
	 */
	@Override
	public void onClick(View view) {
		Intent intent = new Intent(this, OrgItemListScreen.class);
		intent.putExtra("id", getIntent().getStringExtra("id"));
		intent.putExtra("title", getIntent().getStringExtra("title"));
		startActivity(intent);
		// Finishing makes the map and list pages replace each other instead of stacking up.
		finish();
	}
}
