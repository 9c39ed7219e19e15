/*
 * Paged keyword search over organisations. onClickSearch resets page to 1 and calls loadData, and
 * the list's load-more callback calls loadData with the page number the last response left in
 * page. doSuccess clears hospitals when the response is page 1, appends the new items, and shows
 * the footer while total exceeds the number held. onCreate also stores the last known network
 * location in ApplicationConstants for later use by the nearby-organisation page.
 */
package com.melraro.base.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.model.OrgHospital;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.widgets.CustomerListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 机构搜索：按关键字搜索体检机构(分页)，进入机构详情。记下当前位置，供附近机构使用。
 */
public class SearchOrganizeScreen extends BaseNavigateActivity {

	private EditText keywordEditText;
	private CustomerListView listView;
	private final List<OrgHospital> hospitals = new ArrayList<OrgHospital>();
	private ArrayAdapter<OrgHospital> adapter;
	/**
	 * Next page to request; doSuccess sets it to the returned page plus one.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_organize);
		keywordEditText = (EditText) findViewById(R.id.search_organize_keyword);
		listView = (CustomerListView) findViewById(R.id.search_organize_list);
		// Each row shows the title on the first line, and the city followed directly by the
		// address on the second.
		adapter = new ArrayAdapter<OrgHospital>(this, android.R.layout.simple_list_item_1, hospitals) {
			@Override
			public View getView(int position, View convertView, android.view.ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				OrgHospital hospital = getItem(position);
				((android.widget.TextView) view).setText(hospital.getTitle() + "\n" + hospital.getCity() + hospital.getAddress());
				return view;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SearchOrganizeScreen.this, OrganizeHospitalScreen.class);
				// The whole item is passed as an extra, which requires OrgHospital to be
				// Serializable or Parcelable.
				intent.putExtra("hospital", (OrgHospital) parent.getItemAtPosition(position));
				startActivity(intent);
			}
		});
		listView.setOnLoadListener(new CustomerListView.OnLoadListener() {
			@Override
			public void onLoad() {
				loadData();
			}
		});
		locate();
	}

	private void locate() {
		try {
			// Reads only the cached network location and requests no update; a null result leaves
			// the stored location unchanged.
			Location location = ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				ApplicationConstants.setLocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public void onClickSearch(View view) {
		page = 1;
		loadData();
	}

	private void loadData() {
		if (NetworkUtil.isNetworkAvailable(this)) {
			TimeConsumingTask t = new TimeConsumingTask(this);
			t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_SEARCH_ORGANIZE + "?page=" + page + "&keyword="
					+ URLEncoder.encode(keywordEditText.getText().toString().trim()), null, "正在搜索...", "GET");
		}
	}

	@Override
	protected void doSuccess(Object obj) {
		try {
			JSONObject data = (JSONObject) obj;
			page = data.getInt("page") + 1;
			// Page 1 replaces earlier results, and later pages append. With total 25 and pages of
			// 10, hospitals holds 20 after page 2 and the footer stays visible; page 3 brings it
			// to 25 and hides the footer.
			if (data.getInt("page") == 1) {
				hospitals.clear();
			}
			JSONArray list = data.getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				hospitals.add(OrgHospital.fromJson(list.getJSONObject(i)));
			}
			listView.setFooterVisibility(data.getInt("total") > hospitals.size() ? View.VISIBLE : View.GONE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even after a parse error, so the list shows whatever was added before the failure.
		adapter.notifyDataSetChanged();
	}
}
