/*
 * Shows a paged hospital list for the city passed in the cityCode extra, filled from a network
 * service instead of the local database. onCreate binds an empty list to the adapter and requests
 * page 1. Each doSuccess appends that page's rows, decides from the reported total whether the
 * load footer stays visible, and refreshes the adapter. When the list asks for more, the page
 * number goes up and the next page is requested. Tapping a row returns its name and id to the
 * caller through setResult.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.SQLiteDBUtil;
import com.melraro.base.widgets.CustomerListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择医院界面
 * 
 */
public class SelectHospitalScreen extends BaseNavigateActivity {

	/**
	 * CustomerListView supplies the load-more callback and the footer toggle that drive paging
	 * here.
	 */
	private CustomerListView listView; // 医院列表

	private SimpleAdapter hospitalAdapter;

	/**
	 * Set from the tapped row just before goBackWithResult reads them, so that method depends on a
	 * click having happened first.
	 */
	private TextView titleTextView; // 存放医院名称

	private TextView codeTextView; // 存放医院代码

	private String className = ""; // 用于记录上一个界面的类名

	private String cityCode = ""; // 城市代码

	private static final String CITY = "CITY"; // 城市数据表名称

	private static final String PROVINCE = "PROVINCE"; // 省份数据表名称

	private static final String HOSPITAL = "HOSPITAL"; // 医院数据表名称

	/**
	 * Backing list shared with hospitalAdapter; rows are appended in place, so the adapter has to
	 * be notified after each change.
	 */
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();

	/**
	 * Starts at 1 and is only ever increased, by nextPageData, so each load requests the page
	 * after the last one.
	 */
	private int page = 1; // 用于记录医院列表的页数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.select);
		listView = (CustomerListView) this.findViewById(R.id.selectPronvince_list);

		Intent intent = this.getIntent();
		cityCode = intent.getStringExtra("cityCode");
		className = intent.getStringExtra("return");

		String[] fields = getTableFields();
		int[] toFields = new int[] { R.id.item_name, R.id.item_code };

		// "title" fills item_name and "hospital_id" fills item_code, matching the keys doSuccess
		// puts into each row map.
		hospitalAdapter = new SimpleAdapter(this, listData, R.layout.common_list_item, fields, toFields);
		listView.setAdapter(hospitalAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The row's views are kept so the result carries exactly the name and id text
				// shown on screen.
				titleTextView = (TextView) view.findViewById(R.id.item_name);
				codeTextView = (TextView) view.findViewById(R.id.item_code);

				goBackWithResult();
			}
		});
		
		listView.setOnLoadListener(new CustomerListView.OnLoadListener() {
			
			@Override
			public void onLoad() {
				nextPageData();
			}
		});
		
		// Requests the first page once the adapter and listeners are in place, so the response can
		// be shown as soon as it arrives.
		this.loadData();
	}

	/**
	 * 跳转界面到目标界面
	 */
	private void goBackWithResult() {
		try {
			Intent intent = new Intent(this, Class.forName(className));

			intent.putExtra("hospital", titleTextView.getText().toString());
			intent.putExtra("hospitalCode", codeTextView.getText().toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			setResult(RESULT_OK, intent);
			this.finish();
		} catch (ClassNotFoundException exception) {
			exception.printStackTrace();
		}
	}

	private List<HashMap<String, Object>> getData(SQLiteDBUtil sqLiteDBUtil, String[] fields) {

		Map<String, Object> where = new HashMap<String, Object>();
		where.put("parent_code", cityCode);

		return sqLiteDBUtil.getAllRecords(HOSPITAL, fields, where);
	}

	private String[] getTableFields() {
		return new String[] { "title", "hospital_id" };
	}

	private void loadData() {
		// Without a network connection nothing is requested and no message is shown; the list
		// keeps what it already holds.
		if (NetworkUtil.isNetworkAvailable(this)) {
			TimeConsumingTask t = new TimeConsumingTask(this);
			// For city code "A" on page 2 the query part is "?city=A&page=2", added to BASEURL
			// plus GET_HOSPITAL.
			t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_HOSPITAL + "?city=" + cityCode + "&page="
					+ page, null, "正在加载...", "GET");
		}
	}

	@Override
	protected void doSuccess(Object obj) {

		if (obj != null) {
			JSONObject jsonObj = (JSONObject) obj;

			// isNull is true for a missing "list" key as well as for a JSON null, and both cases
			// show the no-hospital toast.
			if (!jsonObj.isNull("list")) {
				try {
					int page = jsonObj.getInt("page");
					int size = jsonObj.getInt("size");
					int total = jsonObj.getInt("total");

					JSONArray jsonArray = jsonObj.getJSONArray("list");

					// An empty page shows the toast and leaves earlier rows and the footer as they
					// were.
					if (jsonArray.length() > 0) {

						Map<String, String> cityFields = new HashMap<String, String>();
						cityFields.put("title", "text");
						cityFields.put("hospital_id", "text");
						cityFields.put("parent_code", "text");

						List<Map<String, String>> hospitalList = new ArrayList<Map<String, String>>();

						for (int index = 0; index < jsonArray.length(); index++) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("hospital_id", jsonArray.getJSONObject(index).getString("hospital_id"));
							map.put("title", jsonArray.getJSONObject(index).getString("title"));

							listData.add(map);
						}
						// total is compared with every row loaded so far; with total 25 and pages
						// of 10 the footer stays after 10 and 20 rows and is hidden at 25.
						if(total>listData.size()){
							listView.setFooterVisibility(View.VISIBLE);
						}
						else
						{
							listView.setFooterVisibility(View.GONE);
						}
						hospitalAdapter.notifyDataSetChanged();

					} else {
						this.showToast("该地区暂无医院数据");
					}
				} catch (JSONException e) {
					// If a later item fails to parse, rows added before it stay in listData, but
					// the adapter is not notified along this path.
					e.printStackTrace();
				}
			} else {
				Log.e("SelectHospitalScreen", "no hospital in this city");
				this.showToast("该地区暂无医院数据");
			}
		}

	}
	
	private void nextPageData(){
		// The page number goes up before loadData builds the URL, so the request carries the next
		// page.
		page++;
		loadData();
	}
}
