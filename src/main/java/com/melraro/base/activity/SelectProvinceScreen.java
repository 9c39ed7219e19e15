/*
 * Province picker that starts a city or hospital selection and hands the choice back to the
 * activity named by the "return" extra. Provinces come from the local PROVINCE table. Tapping one
 * opens SelectCityScreen, first filling the CITY table from the network when no city for that
 * province is stored. Whatever city or hospital SelectCityScreen returns is forwarded as this
 * screen's result. A keyword box, hidden when type is "CITY", runs a paged hospital search into a
 * second list; a hit there is returned directly. Both network replies reach doSuccess, and the
 * shared flag field tells them apart.
 */
package com.melraro.base.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.SQLiteDBUtil;
import com.melraro.base.utils.StringUtil;
import com.melraro.base.widgets.CustomerListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择省份界面
 * 
 */
public class SelectProvinceScreen extends BaseNavigateActivity {

	private ListView listView; // 包含所有省份的列表

	private EditText searchEditText; // 搜索编辑框

	/**
	 * Takes focus when the search text is cleared, so the edit box loses it.
	 */
	private RelativeLayout rootLayout = null; // 用于取消输入文字后的焦点监听

	private CustomerListView searchListView = null; // 搜索列表将所有符合搜索条件的医院显示出来

	private ImageView cancelImageView = null; // 搜索框中取消图标

	/**
	 * Adapter over searchList, which highlights the keyword in each hospital name.
	 */
	private HospitalAdapter searchAdapter; // 用于查找到的医院与其列表的适配

	/**
	 * Request code that onActivityResult matches to recognise the reply from SelectCityScreen.
	 */
	private static final int SELECT_CITY_REQUEST = 0; // 跳转到城市选择界面

	/**
	 * Set when a province is tapped and added to the result later sent back along with a chosen
	 * city.
	 */
	private String province = ""; // 用于记录省份名称

	private String provinceCode = ""; // 省份/直辖市/自治区代码

	private String className = ""; // 用于记录上一个界面的类名

	/**
	 * Holds "search" after a search request and "" after a city request; its value when doSuccess
	 * runs decides how the reply is parsed.
	 */
	private String flag = ""; // 用于标记在网络请求时做不同的事件

	private String type = ""; // 用于记录选择入口是城市选择还是医院选择

	private String title = ""; // 用于记录选择城市界面的标题

	SQLiteDBUtil sqLiteDBUtil = new SQLiteDBUtil(this, "doctor.db", null, 1);

	/**
	 * Gathers search hits across pages; it is cleared only when a different keyword is submitted.
	 */
	private List<HashMap<String, Object>> searchList = new ArrayList<HashMap<String, Object>>();

	private int page = 1;

	/**
	 * Last keyword submitted; submitting the same text again sends no request, and clearing the
	 * box resets it so that keyword can be searched again.
	 */
	private String searchContent = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.select_province);

		rootLayout = (RelativeLayout) this.findViewById(R.id.selectprovince_layout);
		searchEditText = (EditText) this.findViewById(R.id.selectProvince_search);
		listView = (ListView) this.findViewById(R.id.selectPronvince_list);
		searchListView = (CustomerListView) this.findViewById(R.id.selectPronvince_search_list);
		Intent intent = this.getIntent();
		type = intent.getStringExtra("type");
		className = intent.getStringExtra("return");
		title = intent.getStringExtra("title");

		if (StringUtil.isNotEmpty(title)) {
			this.titleTextView.setText(title);
		}

		// For city-only selection the search box is hidden, leaving just the province to city
		// path.
		if ("CITY".equals(type)) {
			searchEditText.setVisibility(View.GONE);
		}

		String[] fields = getTableFields();
		int[] toFields = new int[] { R.id.item_name, R.id.item_code };

		// All PROVINCE rows are shown with no filter; "title" fills item_name and "code" fills
		// item_code.
		List<HashMap<String, Object>> listData = getData(sqLiteDBUtil, fields);

		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listData, R.layout.common_list_item, fields, toFields);

		listView.setAdapter(simpleAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView codeTextView = (TextView) view.findViewById(R.id.item_code);
				TextView nameTextView = (TextView) view.findViewById(R.id.item_name);
				// The province is stored before getCityData so doSuccess, goBackWithResult and
				// goBackCityAndProvinceData can use it later.
				provinceCode = codeTextView.getText().toString();
				province = nameTextView.getText().toString();

				getCityData(codeTextView.getText().toString());
			}
		});

		searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_ACTION_SEARCH comes from the keyboard's search key and IME_NULL from an
				// Enter key press; any other action is left to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}

					// A new keyword restarts paging: the old hits are removed and page goes back
					// to 1 before the request is sent.
					if (!searchContent.equals(searchEditText.getText().toString())) {
						searchList.clear();
						page = 1;
						doSearch();
						searchContent = searchEditText.getText().toString();
					}

					return true;
				}
				return false;
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An emptied box brings back the province list, hides the search list and
				// keyboard, and forgets the last keyword; searchList itself is kept until the next
				// new search.
				if (StringUtil.isEmpty(searchEditText.getText().toString())) {
					listView.setVisibility(View.VISIBLE);
					searchListView.setVisibility(View.GONE);
					searchContent = "";
					rootLayout.requestFocus();
					InputMethodManager imm = (InputMethodManager) searchEditText.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
					}
				}
			}
		});

		initSearchListView();
	}

	private void initSearchListView() {
		String[] fields = getTableFields();
		int[] toFields = new int[] { R.id.item_name, R.id.item_code };

		// The search rows use the same "title" and "code" keys; requestHospitalData stores the
		// hospital_id in "code".
		searchAdapter = new HospitalAdapter(this, searchList, R.layout.common_list_item, fields, toFields);

		searchListView.setAdapter(searchAdapter);
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				TextView nameTextView = (TextView) view.findViewById(R.id.item_name);
				TextView codeTextView = (TextView) view.findViewById(R.id.item_code);

				goBackHospitalData(nameTextView.getText().toString(), codeTextView.getText().toString());
			}
		});
		// Loading more uses the text that is in the box now, with the next page number.
		searchListView.setOnLoadListener(new CustomerListView.OnLoadListener() {
			@Override
			public void onLoad() {
				page++;
				doSearch();
			}
		});
	}

	/**
	 * 跳转界面到目标界面
	 */
	private void goBackHospitalData(String hospital, String hospitalCode) {

		try {
			// className comes from the "return" extra; the intent only carries result data back to
			// the activity that started this one.
			Intent intent = new Intent(this, Class.forName(className));

			intent.putExtra("hospital", hospital);
			intent.putExtra("hospitalCode", hospitalCode);

			setResult(RESULT_OK, intent);
			this.finish();
		} catch (ClassNotFoundException exception) {
			exception.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SELECT_CITY_REQUEST:
				// SelectCityScreen replies with either city and cityCode or hospital and
				// hospitalCode; each pair is forwarded only when both values are non-empty.
				if (StringUtil.isNotEmpty(data.getStringExtra("city"))
						&& StringUtil.isNotEmpty(data.getStringExtra("cityCode"))) {
					goBackCityAndProvinceData(data.getStringExtra("city"), data.getStringExtra("cityCode"));
				}

				if (StringUtil.isNotEmpty(data.getStringExtra("hospital"))
						&& StringUtil.isNotEmpty(data.getStringExtra("hospitalCode"))) {
					String hospital = data.getStringExtra("hospital");
					String hospitalCode = data.getStringExtra("hospitalCode");
					goBackHospitalData(hospital, hospitalCode);
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The city result also carries the province and code saved from the tapped row.
	 */
	private void goBackCityAndProvinceData(String city, String cityCode) {

		try {
			Intent intent = new Intent(this, Class.forName(className));

			intent.putExtra("city", city);
			intent.putExtra("cityCode", cityCode);
			intent.putExtra("province", province);
			intent.putExtra("provinceCode", provinceCode);

			setResult(RESULT_OK, intent);
			this.finish();
		} catch (ClassNotFoundException exception) {
			exception.printStackTrace();
		}
	}

	@Override
	protected void doSuccess(Object obj) {		
		// Search replies go to getHospitalData even when null, because requestHospitalData checks
		// for null itself.
		if("search".equals(flag))
		{
			getHospitalData(obj);
		}
		else
		{
			if (obj != null) {
				// A city reply is expected as a JSONArray of objects that each hold title and
				// code.
				JSONArray jsonArray = (JSONArray) obj;
	
				if (jsonArray.length() > 0) {
	
					// This map is both the column layout, every column typed "text", and the list
					// of keys copied into each row.
					Map<String, String> cityFields = new HashMap<String, String>();
					cityFields.put("title", "text");
					cityFields.put("code", "text");
					cityFields.put("parent_code", "text");
	
					// The CITY table is created once, the first time any city list is stored.
					if (!sqLiteDBUtil.isExistTable("CITY"))
						sqLiteDBUtil.createTable("CITY", cityFields);
					List<Map<String, String>> fieldsList = new ArrayList<Map<String, String>>();
	
					for (int i = 0; i < jsonArray.length(); i++) {
						Map<String, String> fields = new HashMap<String, String>();
	
						for (String filed : cityFields.keySet()) {
							if ("parent_code".equals(filed)) {
								// parent_code is not in the reply; it is filled with the tapped
								// province's code, so getCityData finds these rows next time.
								fields.put(filed, provinceCode);
							} else {
								// A missing key is printed and that column left out, but the row
								// is still inserted.
								try {
									fields.put(filed, jsonArray.getJSONObject(i).getString(filed));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						fieldsList.add(fields);
					}
					sqLiteDBUtil.insertRecord("CITY", fieldsList);
				}
			}
			// The city screen opens even when the reply was null or empty, and it then lists
			// whatever CITY rows match the province.
			goBackWithResult();
		}
	}

	/**
	 * 跳转到选择城市界面
	 */
	private void goBackWithResult() {
		Intent intent = new Intent(this, SelectCityScreen.class);

		// This class's own name is sent as "return" so SelectCityScreen can build its result, and
		// the real caller goes along as "returnRoot" for the hospital screen.
		intent.putExtra("return", "com.melraro.base.activity.SelectProvinceScreen");
		intent.putExtra("returnRoot", className);
		intent.putExtra("provinceCode", provinceCode);
		intent.putExtra("type", type);
		intent.putExtra("title", title);

		startActivityForResult(intent, SELECT_CITY_REQUEST);
	}

	private void getCityData(String provinceId) {

		// The province code is joined into the where text unquoted; code "11" gives " where
		// parent_code=11".
		if (sqLiteDBUtil.isExistRecord("CITY", " where parent_code=" + provinceId)) {
			goBackWithResult();
		} else {
			// With no cached cities and no network, the tap does nothing.
			if (NetworkUtil.isNetworkAvailable(this)) {
				TimeConsumingTask t = new TimeConsumingTask(this);
				t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_CITY + "?province=" + provinceId, null,
						"正在加载...", "GET");
				flag="";
			}
		}
	}

	private List<HashMap<String, Object>> getData(SQLiteDBUtil sqLiteDBUtil, String[] fields) {
		return sqLiteDBUtil.getAllRecords("PROVINCE", fields);
	}

	private String[] getTableFields() {
		return new String[] { "title", "code" };
	}

	private void doSearch() {

		// A search is sent only when the box has text and a network connection is available.
		if (StringUtil.isNotEmpty(searchEditText.getText().toString()) && NetworkUtil.isNetworkAvailable(this)) {
			TimeConsumingTask t = new TimeConsumingTask(this);
			// The keyword is URL-encoded with the platform default charset; "a b" becomes "a+b".
			t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_SEARCH_HOSPITAL + "?keyword="
					+ URLEncoder.encode(searchEditText.getText().toString()) + "&page=" + page, null, "正在搜索...",
					"GET");
			flag = "search";
		}
	}

	private void getHospitalData(Object obj) {

		// Each search reply switches the screen to the search list before the new rows are added.
		listView.setVisibility(View.GONE);
		searchListView.setVisibility(View.VISIBLE);

		requestHospitalData(obj);
		searchAdapter.notifyDataSetChanged();
	}

	private void requestHospitalData(Object obj) {

		if (obj != null) {
			try {
				int page = ((JSONObject) obj).getInt("page");
				int size = ((JSONObject) obj).getInt("size");
				int total = ((JSONObject) obj).getInt("total");

				JSONArray jsonArray = ((JSONObject) obj).getJSONArray("list");

				if (jsonArray.length() > 0) {

					for (int i = 0; i < jsonArray.length(); i++) {

						HashMap<String, Object> dataMap = new HashMap<String, Object>();

						// The hospital_id is stored under "code" so that the shared field names
						// bind it to item_code.
						dataMap.put("title", jsonArray.getJSONObject(i).getString("title"));
						dataMap.put("code", jsonArray.getJSONObject(i).getString("hospital_id"));

						searchList.add(dataMap);
					}
				}
				// The footer stays visible while the reported total is larger than the rows
				// gathered across all pages.
				if(total>searchList.size()){
					searchListView.setFooterVisibility(View.VISIBLE);
				}
				else{
					searchListView.setFooterVisibility(View.GONE);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	class HospitalAdapter extends SimpleAdapter {

		TextView nameTextView;

		public HospitalAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			nameTextView = (TextView) view.findViewById(R.id.item_name);

			String keyWord = searchEditText.getText().toString();
			// Every literal occurrence of the current box text is wrapped in a coloured font tag,
			// which Html.fromHtml then renders; if the keyword is not found, the name is shown
			// unchanged.
			String text = nameTextView.getText().toString()
					.replace(keyWord, "<font color='#F37800'>" + keyWord + "</font>");
			Log.d("text", text);
			nameTextView.setText(Html.fromHtml(text));

			return view;
		}
	}
}
