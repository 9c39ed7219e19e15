/*
 * Country picker: reads the Chinese title and phone prefix of every row in the COUNTRY table and
 * shows them in a two-line list. Tapping a row returns that row's name and code to the caller with
 * RESULT_OK.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.utils.SQLiteDBUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 选择国家或地区：启动时保存的国家列表(按区号排序)，返回名称与区号。
 */
public class SelectCountryScreen extends BaseNavigateActivity {

	/**
	 * The same names serve as the query's columns and as the SimpleAdapter keys, mapped to text1
	 * and text2.
	 */
	private static final String[] FIELDS = { "zh_title", "pre_tele" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_country);
		SQLiteDBUtil db = new SQLiteDBUtil(this);
		final List<HashMap<String, Object>> countries = db.getAllRecords("COUNTRY", FIELDS);
		// The rows are already in memory, so the database can be closed before the list is built.
		db.close();
		ListView listView = (ListView) findViewById(R.id.select_country_list);
		listView.setAdapter(new SimpleAdapter(this, countries, android.R.layout.simple_list_item_2, FIELDS,
				new int[] { android.R.id.text1, android.R.id.text2 }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// The caller reads the result from these two extra keys as Strings.
				data.putExtra("selected_country", (String) countries.get(position).get("zh_title"));
				data.putExtra("selected_country_code", (String) countries.get(position).get("pre_tele"));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
