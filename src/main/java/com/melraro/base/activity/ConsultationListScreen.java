/*
 * Shows a list of consultation orders or bookings, depending on the "type" extra, where "2" means
 * orders and any other value shows the booking title. loadData builds the request URL from the
 * viewer's role, doctor or patient, and the type, and runs on every resume and on pull-to-refresh.
 * doSuccess reads the page number, page size, total count and record list from the JSON response,
 * and prints a missing key's exception.
 */
package com.melraro.base.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.widgets.CustomerListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultationListScreen extends BaseNavigateActivity {
	private String TAG = "ConsultationListScreen";
	CustomerListView customerListView = null;
	private int page = 1;
	private String type;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.consultation_list);
		this.type = getIntent().getStringExtra("type");

		// Only the title depends on this check; the endpoint choice in loadData also distinguishes
		// "1".
		if ("2".equals(type)) {
			this.titleTextView.setText(R.string.msg_order_list);
		} else {
			this.titleTextView.setText(R.string.msg_book_list);
		}
		customerListView = (CustomerListView) this
				.findViewById(R.id.consultation_listview);
		customerListView.setOnRefreshListener(new CustomerListView.OnRefreshListener() {
			public void onRefresh() {

				// Create task
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... ps) {
						loadData();
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						customerListView.onRefreshComplete();
					}

				}.execute(null, null, null);
			}
		});
		customerListView.setOnLoadListener(new CustomerListView.OnLoadListener() {
			public void onLoad() {
			}
		});
	}

	/**
	 * The list is requested again each time the screen comes to the foreground.
	 */
	protected void onResume() {
		loadData();
		super.onResume();
	}

	private void loadData() {
		if (NetworkUtil.isNetworkAvailable(this)) {
			TimeConsumingTask task = new TimeConsumingTask(this, false);
			String url = "";
			Log.v(TAG, this.type);
			// Four endpoints are chosen by role and type, for example a doctor with type "1"
			// requests GET_CONSULT_BOOK_LIST_D?page=1&type=1; a type other than "1" or "2" leaves
			// url empty, so only the base URL and query are requested.
			if (this.isDoctor()) {
				if ("2".equals(this.type)) {
					url = ServiceConstants.GET_CONSULT_ORDER_LIST_D;
				} else if ("1".equals(this.type)) {
					url = ServiceConstants.GET_CONSULT_BOOK_LIST_D;
				}
			} else {
				if ("2".equals(this.type)) {
					url = ServiceConstants.GET_CONSULT_ORDER_LIST_P;
				} else if ("1".equals(this.type)) {
					url = ServiceConstants.GET_CONSULT_BOOK_LIST_P;
				}
			}
			task.execute(ServiceConstants.BASEURL + url + "?page=" + page
					+ "&type=" + type, null, "", "GET");
		}

	}

	@Override
	protected void doSuccess(Object obj) {
		// The response is cast to a JSON object, so any other response type throws here.
		JSONObject data = (JSONObject) obj;
		try {
			// 当前页码
			data.getInt("page");
			// 每页记录数
			data.getInt("size");
			// 总记录数
			data.getInt("total");
			// 本页的记录集
			data.getJSONArray("list");

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
