/*
 * Lists the cities of one province from the local SQLite CITY table, chosen by the provinceCode
 * extra matched against parent_code. A tapped row either sends the city back to the caller or, for
 * any type other than "CITY", opens SelectHospitalScreen for a result. When that screen returns
 * OK, the hospital name and code are relayed back through this screen's own result. The "return"
 * extra must name a loadable class, because each result intent is built from it with
 * Class.forName.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.utils.SQLiteDBUtil;
import com.melraro.base.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择城市界面
 * 
 */
public class SelectCityScreen extends BaseNavigateActivity {

	private ListView listView; // 城市列表
	
	/**
	 * Request code that onActivityResult matches to recognise the reply from SelectHospitalScreen.
	 */
	private static final int SELECT_HOSPITAL_REQUEST = 0; // 跳转到选择医院界面
	
	private static final String CITY = "CITY"; // 城市数据表名称
	
	private static final String PROVINCE = "PROVINCE"; // 省份数据表名称
	
	private static final String HOSPITAL = "HOSPITAL"; // 医院数据表名称

	/**
	 * Taken from the "return" extra and resolved with Class.forName when a result is built; if the
	 * name does not resolve, the exception is printed and the screen stays open.
	 */
	private String className = ""; // 用于记录上一个界面的类名
	
	/**
	 * Taken from the "returnRoot" extra and passed on to SelectHospitalScreen as its own "return"
	 * class name.
	 */
	private String rootClassName = ""; // 用于记录某些界面最外层的类名

	private String provinceCode = ""; // 省份/直辖市/自治区代码

	private String cityCode = ""; // 城市代码

	private String city = ""; // 城市名字

	/**
	 * Only the exact value "CITY" sends the city back; any other value, including a missing extra,
	 * leads to hospital selection.
	 */
	private String type = ""; // 城市列表选择的入口是城市选择,还是医院选择

	private String title = "";

	SQLiteDBUtil sqLiteDBUtil = new SQLiteDBUtil(this, "doctor.db", null, 1);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.select);
		listView = (ListView) this.findViewById(R.id.selectPronvince_list);
		
		Intent intent = this.getIntent();
		provinceCode = intent.getStringExtra("provinceCode");
		className = intent.getStringExtra("return");
		rootClassName = intent.getStringExtra("returnRoot");
		type = intent.getStringExtra("type");
		title = intent.getStringExtra("title");
		
		if(StringUtil.isNotEmpty(title))
		{
			this.titleTextView.setText(title);
		}

		// The order matters because SimpleAdapter pairs the two arrays by index: "title" fills
		// item_name and "code" fills item_code.
		String[] fields = getTableFields();
		int[] toFields = new int[] { R.id.item_name, R.id.item_code };

		List<HashMap<String, Object>> listData = getData(sqLiteDBUtil, fields);
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listData,
				R.layout.common_list_item, fields, toFields);

		listView.setAdapter(simpleAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The chosen values are read back from the row's views, so they are whatever text
				// the adapter bound from the title and code columns.
				TextView codeTextView = (TextView) view
						.findViewById(R.id.item_code);
				TextView nameTextView = (TextView) view
						.findViewById(R.id.item_name);
				
				city = nameTextView.getText().toString();
				cityCode = codeTextView.getText().toString();

				if(StringUtil.isNotEmpty(type) && "CITY".equals(type))
				{
					goBackWithCity();
				}
				else
				{
					getHospitalData();		
				}
			}
		});
	}

	/**
	 * 跳转到选择医院界面
	 */
	private void getHospitalData() {
		goBackWithResult();
	}

	/**
	 * 跳转到选择医院界面
	 */
	private void goBackWithResult() {
		// rootClassName becomes the hospital screen's "return" extra, and cityCode limits its
		// hospital request to this city.
		Intent intent = new Intent(this, SelectHospitalScreen.class);

		intent.putExtra("return", rootClassName);
		intent.putExtra("cityCode", cityCode);

		startActivityForResult(intent, SELECT_HOSPITAL_REQUEST);
	}
	
	/**
	 * 跳转界面到目标界面
	 */
	private void goBackWithCity() {

		try {
			// The intent is only handed to setResult as result data, so the extras reach whichever
			// activity started this one for a result.
			Intent intent = new Intent(this, Class.forName(className));
		
			intent.putExtra("city", city);
			intent.putExtra("cityCode", cityCode);
			setResult(RESULT_OK, intent);
			this.finish();
		} catch (ClassNotFoundException exception) {
			exception.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK replies are handled; a cancelled hospital selection leaves this city list
		// open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SELECT_HOSPITAL_REQUEST:
				
				// The hospital extras are copied unchanged into a new result, so the caller gets
				// the same keys the hospital screen sent.
				String hospital = data.getStringExtra("hospital");
				String hospitalCode = data.getStringExtra("hospitalCode");
				
				try {
					Intent intent = new Intent(this, Class.forName(className));
					intent.putExtra("hospital", hospital);
					intent.putExtra("hospitalCode", hospitalCode);
					setResult(RESULT_OK, intent);
					this.finish();
				} catch (ClassNotFoundException exception) {
					exception.printStackTrace();
				}
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private List<HashMap<String, Object>> getData(SQLiteDBUtil sqLiteDBUtil,
			String[] fields) {

		// Only rows whose parent_code equals the province code are returned; for example,
		// provinceCode "11" selects the cities stored with parent_code "11".
		Map<String, Object> where = new HashMap<String, Object>();
		where.put("parent_code", provinceCode);

		return sqLiteDBUtil.getAllRecords(CITY, fields, where);
	}

	private String[] getTableFields() {
		return new String[] { "title", "code" };
	}
}
