/*
 * Shows one medical case: header details from a detail request, with the case's record list below.
 * Loading runs in onResume, so the screen refreshes each time it returns to the front, for example
 * after editing in AddCaseActivity. The detail task starts the record-list task only when the
 * response holds a positive numeric case_id, and it copies the name, gender, age and birthday into
 * static UserData fields. The edit button appears only when the caller asks for it, and it
 * forwards the case id, the title and the loaded name to AddCaseActivity.
 */
package com.melraro.base.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.database.UserData;
import com.melraro.base.model.RecordOfCase;
import com.melraro.base.net.service.CaseJsonService;
import com.melraro.base.ui.adapter.BingchenListAdapter;
import com.melraro.base.utils.IntentUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class CaseDetailActivity extends BaseActivity implements View.OnClickListener {

	private CaseJsonService mCaseService;
	/**
	 * Case id as a string from the intent, used for the detail request; case_id below is the
	 * numeric id from the response, used for the record list.
	 */
	private String caseId;
	private String name;
	private int case_id;
	private ListView bingchen_list;
	private BingchenListAdapter mAdapter;
	private String title;
	private boolean need_show_editview;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		setContentView(R.layout.case_detail);
		mCaseService = new CaseJsonService(mActivity);
		initParams();
		initView();
	}

	private void initData() {
		new AsyLoadData(null).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, including the first one right after onInit, so each return
		// brings a new progress dialog and request.
		initData();
	}

	private void initView() {
		setLeftBtnBg(R.drawable.button_back_selector, this);
		setCentreTextView("病历");
		if (need_show_editview) {
			setRightTextView(R.string.edit, this);
		} else {
			hideRightTextView();
		}
		((TextView) findViewById(R.id.case_name_value)).setText(""+title);
		bingchen_list = (ListView) findViewById(R.id.bingchen_list);
		mAdapter = new BingchenListAdapter(mActivity, mImgLoad);
		bingchen_list.setAdapter(mAdapter);
	}

	private void initParams() {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			caseId = bundle.getString("case_id");
			title = bundle.getString("casename");
			// getBoolean defaults to false, so the edit text stays hidden unless the caller sets
			// this flag.
			need_show_editview = bundle.getBoolean("need_show_editview");
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.leftImg) {
			finish();
		} else if (v.getId() == R.id.rightText) {
			Bundle bundle = new Bundle();
			bundle.putString("case_id", caseId);
			bundle.putString("casename", title);
			// name is filled only once the detail load finishes; a tap before that passes null.
			bundle.putString("name", name);
			bundle.putBoolean("isedit", true);
			IntentUtil.activityForward(mActivity, AddCaseActivity.class, bundle, false);
		}
	}

	private class AsyLoadData extends MyAsyncTask {

		protected AsyLoadData(String notice) {
			super(notice);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return mCaseService.getCaseDetailInfo(caseId);
		}

		@Override
		protected void onPostExecute(final Object result) {
			super.onPostExecute(result);
			JSONObject jo = (JSONObject) result;
			if (jo != null) {
				case_id = jo.optInt("case_id");
				// optInt gives 0 when the key is missing or not a number, and then no record list
				// is requested.
				if (case_id > 0) {
					new AsyRecordListOfCase().execute(case_id);
				}
				String birthday = jo.optString("birthday");
				String titleStr = jo.optString("title");
				name = jo.optString("name");
				// Gender values above 1 show as 女 and everything else as 男: 2 gives 女, while 1 or
				// a missing value (0) gives 男.
				int gender = jo.optInt("gender");
				int age = jo.optInt("age");
				// These are static UserData fields, so the values stay readable by other screens
				// after this one closes.
				UserData.userRealName = name;
				UserData.user_gender = "" + gender;
				UserData.user_age = "" + age;
				UserData.user_birthday = birthday;

				String created_time = jo.optString("created_time");
				((TextView) findViewById(R.id.name_text)).setText("" + name);
				((TextView) findViewById(R.id.gender_text)).setText(gender > 1 ? "女" : "男");
				((TextView) findViewById(R.id.age_text)).setText("" + age);
				((TextView) findViewById(R.id.birthday_text)).setText("" + birthday);
			}
		}
	}

	private class AsyRecordListOfCase extends AsyncTask<Integer, Void, ArrayList<RecordOfCase>> {

		@Override
		protected ArrayList<RecordOfCase> doInBackground(Integer... params) {
			// The single parameter is the numeric case_id passed in by the detail task.
			return mCaseService.getRecordOfCaseList(params[0]);
		}

		@Override
		protected void onPostExecute(ArrayList<RecordOfCase> result) {
			super.onPostExecute(result);
			// The result goes to the adapter as returned, including null if the service gives
			// none.
			mAdapter.setData(result);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAdapter != null) {
			// Stops any audio the record list started; the null check covers an adapter that
			// initView never created.
			mAdapter.stopAudioPlay();
		}
	}
}
