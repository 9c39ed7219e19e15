/*
 * Shows a case's patient details and its list of records, and adds a record once the user picks a
 * category on a wheel. On start, AsyLoadData updates the case title (edit mode), requests case
 * info for the title, or does nothing when the title matches the case already held in GlobalFlag.
 * A returned JSON sets case_id and GlobalFlag.cur_caseid, then loads the record list. onResume
 * reloads the records whenever case_id is positive. Tapping add fetches categories for the wheel,
 * and confirming adds a record under the selected category and opens it in
 * ListRecordOfCaseActivity. Back or the left button returns RESULT_OK to the caller.
 */
package com.melraro.base.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnerel.download.GlobalFlag;
import com.melraro.base.R;
import com.melraro.base.database.UserData;
import com.melraro.base.model.CategoryOfCase;
import com.melraro.base.model.RecordOfCase;
import com.melraro.base.net.service.CaseJsonService;
import com.melraro.base.ui.adapter.RecordOfCaseAdapter;
import com.melraro.base.utils.IntentUtil;
import com.melraro.base.utils.StringUtil;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.json.JSONObject;

/**
 * 添加病历记录页
 * 
 */
public class AddCaseRecordActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private TextView case_name_value;
	/**
	 * Zero means no case is known yet, and getRecordListOfCase skips loading while it stays zero.
	 */
	private int case_id;
	private CaseJsonService mCaseService;
	private RecordOfCaseAdapter mAdapter;
	private ListView record_list;
	private ArrayList<RecordOfCase> recordOfCaseList;
	private String title, selectWheelContent;
	private View one_wheel;
	private WheelView wheel1;
	private ArrayList<CategoryOfCase> caseRecordChooseDataList;
	/**
	 * Written from the background update call. onPostExecute reads it when the result is not a
	 * JSONObject.
	 */
	private boolean isEditSuccess = false;
	/**
	 * Cleared when, in create mode, the title equals the name AddCaseActivity last published.
	 * AsyLoadData then returns null, and the cached UserData details are shown.
	 */
	private boolean isAddCase = true;
	private boolean isedit;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		setContentView(R.layout.add_case_record);
		mCaseService = new CaseJsonService(mActivity);
		initParams();
		initView();
		initData();

	}
	private void initView() {
		initHeadView();
		findViewById(R.id.left_wheel_img).setOnClickListener(this);
		findViewById(R.id.right_wheel_img).setOnClickListener(this);
		one_wheel = findViewById(R.id.one_wheel);
		wheel1 = (WheelView) findViewById(R.id.wheel1);
		wheel1.setWheelBackground(R.drawable.wheel_bg_holo);
		wheel1.setWheelForeground(R.drawable.wheel_val_holo);
		wheel1.setShadowColor(0x88FFFFFF, 0x88FFFFFF, 0x88FFFFFF);
		record_list = (ListView) findViewById(R.id.record_list);
		case_name_value = (TextView) findViewById(R.id.case_name_value);
		// Concatenating with "" turns a null title into the text "null".
		case_name_value.setText("" + title);
		findViewById(R.id.add_record_ll).setOnClickListener(this);
		record_list.setAdapter(mAdapter = new RecordOfCaseAdapter(mActivity));
		record_list.setOnItemClickListener(this);

	}

	private void setWheelViewAdapter() {
		wheel1.setVisibleItems(5);
		// The wheel goes back to the first category each time a new list is attached.
		wheel1.setCurrentItem(0);
		wheel1.setSoundEffectsEnabled(true);
		wheel1.setViewAdapter(new ParentAdapter(mActivity,
				caseRecordChooseDataList));
	}

	private void initHeadView() {
		setLeftBtnBg(R.drawable.button_back_selector, this);
		hideRightBtn();
		setCentreTextView("" + UserData.userRealName);
	}

	private void initParams() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			title = bundle.getString("casename");
			isedit = bundle.getBoolean("isedit");
			String caseID = bundle.getString("case_id");
			// Integer.parseInt throws NumberFormatException if the id is not numeric.
			if(StringUtil.checkStr(caseID))
				case_id = Integer.parseInt(caseID);
		}
	}

	private void initData() {
		if(!isedit){
			// Matching the last published name reuses that case's id instead of asking the service
			// for the case again.
			if(title.equals(GlobalFlag.cur_caseName)){
				isAddCase = false;
				case_id = GlobalFlag.cur_caseid;
			}
		}
		new AsyLoadData(null).execute();
	}

	private void initUserInfoView(String name, int gender, String age,String birthday) {
		if (StringUtil.checkStr(name))
			((TextView) findViewById(R.id.name_text)).setText("" + name);
		((TextView) findViewById(R.id.gender_text)).setText(gender > 1 ? "女" : "男");
		((TextView) findViewById(R.id.age_text)).setText("" + age);
		if (StringUtil.checkStr(birthday))
			((TextView) findViewById(R.id.birthday_text)).setText("" + birthday);
	}

	
	private void getRecordListOfCase(){
		if(case_id>0)
			new AsyRecordListOfCase().execute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including after returning from ListRecordOfCaseActivity, so the
		// list is fetched again each time.
		getRecordListOfCase();
	}

	 @Override
     public boolean onKeyDown(int keyCode, KeyEvent event)  {
	   	boolean flag = true;
	   	// Only the first back event is handled here; key repeats go to the superclass. Because
	   	// flag becomes false, super.onKeyDown is not called for that press, since gotoAddCase
	   	// already sets the result and finishes.
	   	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	   		gotoAddCase();
	   		flag = false;
	   	}
	   	return flag && super.onKeyDown(keyCode, event);
      }
	
	private void gotoAddCase(){
		Intent intent = new Intent();
		// The caller's onActivityResult reads GlobalFlag.cur_caseid rather than these extras.
		intent.putExtra("case_id", case_id);
		intent.putExtra("isedit", true);
		Log.e("AddCaseRecordActivity", "case_id="+case_id);
		 setResult(RESULT_OK, intent);
	     finish();
	}
	
	@Override
	public void onClick(View v) {
		// Any click other than add hides the wheel first. This means confirm and back also close
		// it.
		if (v.getId() != R.id.add_record_ll)
			one_wheel.setVisibility(View.GONE);
		if (v.getId() == R.id.leftImg) {
			gotoAddCase();
		} else if (v.getId() == R.id.add_record_ll) {
			// Categories are fetched again on each tap. Visibility toggles right away, before the
			// fetch returns, and the wheel's adapter is replaced in onPostExecute.
			new AsyListcategoryOfCase(null).execute();
			if (one_wheel.getVisibility() == View.VISIBLE) {
				one_wheel.setVisibility(View.GONE);
			} else {
				one_wheel.setVisibility(View.VISIBLE);
			}

		} else if (v.getId() == R.id.right_wheel_img) {
			if(caseRecordChooseDataList!=null && caseRecordChooseDataList.size()>0){
				// The wheel's adapter is built from this same list, so the current wheel index
				// maps straight onto it.
				CategoryOfCase categoryOfCase = caseRecordChooseDataList.get(wheel1.getCurrentItem());
				selectWheelContent = categoryOfCase.name;
				int cat_id = categoryOfCase.cat_id;
				new AddRecordOfCase(null).execute(cat_id);
			}
			
		} else if (v.getId() == R.id.left_wheel_img) {

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(recordOfCaseList==null || recordOfCaseList.size() == 0){
			return;
		}
		int record_id = recordOfCaseList.get(position).record_id;
		String name = recordOfCaseList.get(position).catname;
		Bundle mBundle = new Bundle();
		mBundle.putInt("record_id", record_id);
		mBundle.putString("casename", name);
		IntentUtil.activityForward(mActivity, ListRecordOfCaseActivity.class,
				mBundle, false);
	}

	private class ParentAdapter extends AbstractWheelTextAdapter {
		private ArrayList<CategoryOfCase> caseRecordChooseDataList;

		protected ParentAdapter(Context context,
				ArrayList<CategoryOfCase> caseRecordChooseDataList) {
			super(context, R.layout.wheel_textview_item, NO_RESOURCE);
			setItemTextResource(R.id.wheel_name);
			this.caseRecordChooseDataList = caseRecordChooseDataList;
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			return super.getItem(index, convertView, parent);
		}

		@Override
		public int getItemsCount() {
			return caseRecordChooseDataList == null ? 0:caseRecordChooseDataList.size();
		}
		@Override
		protected CharSequence getItemText(int index) {
			return caseRecordChooseDataList.get(index).name;
		}
	}

	private class AsyLoadData extends MyAsyncTask {
		protected AsyLoadData(String title) {
			super(title);
		}
		@Override
		protected Object doInBackground(Object... params) {
			if(isedit){
				// The Boolean result is both stored and returned through autoboxing. Because it is
				// not a JSONObject, onPostExecute takes its else branch.
				return isEditSuccess = mCaseService.case_update(title, case_id);
			}else if(isAddCase){
				return mCaseService.getCaseInfo(title);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			GlobalFlag.needRefreshCaseList = true;
			// A null result (the title matched the stored case) shows the cached user details. A
			// JSONObject comes from getCaseInfo.
			if (result == null || result instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) result;
				if (jsonObject == null) {
					int gender = 0;
					if (StringUtil.checkStr(UserData.user_gender))
						gender = Integer.parseInt(UserData.user_gender);
					initUserInfoView(UserData.userRealName, gender,UserData.user_age, UserData.user_birthday);
					return;
				}
				// optInt returns 0 when "case_id" is missing, which leaves getRecordListOfCase
				// doing nothing.
				case_id = jsonObject.optInt("case_id");
				GlobalFlag.cur_caseid = case_id;
				getRecordListOfCase();
				String birthday= jsonObject.optString("birthday");
				String title = jsonObject.optString("title");
				String name = jsonObject.optString("name");
				int gender = jsonObject.optInt("gender");
				int age = jsonObject.optInt("age");
				// These values are cached in UserData so later null or edit results can show them
				// without a request.
				UserData.user_birthday = birthday;
				UserData.user_gender = gender + "";
				UserData.user_age = age + "";
				UserData.userRealName = name;
				initUserInfoView(name, gender, age + "", birthday);
			}else{
				if (isEditSuccess) {
					int gender = 0;
					if (StringUtil.checkStr(UserData.user_gender))
						gender = Integer.parseInt(UserData.user_gender);
					initUserInfoView(UserData.userRealName, gender,UserData.user_age, UserData.user_birthday);
					getRecordListOfCase();
				}
			}
		}
	}

	private class AsyRecordListOfCase extends
			AsyncTask<Integer, Void, ArrayList<RecordOfCase>> {
		@Override
		protected ArrayList<RecordOfCase> doInBackground(Integer... params) {
			// Reads the case_id field, not params, so a task started before case_id is set would
			// use whatever value it holds when it runs.
			return mCaseService.getRecordOfCaseList(case_id);
		}

		@Override
		protected void onPostExecute(ArrayList<RecordOfCase> result) {
			super.onPostExecute(result);
			recordOfCaseList = result;
			mAdapter.setData(recordOfCaseList);
			mAdapter.notifyDataSetChanged();
		}
	}



	// 添加记录
	private class AddRecordOfCase extends MyAsyncTask {
		protected AddRecordOfCase(String title) {
			super(title);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return mCaseService.addRecordOfCase(case_id, (Integer) params[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// A null result starts no navigation. Otherwise the new record opens under the
			// category name chosen on the wheel.
			if (result != null) {
				JSONObject jsonObj = (JSONObject) result;
				Bundle mBundle = new Bundle();
				mBundle.putInt("record_id", jsonObj.optInt("record_id"));
				mBundle.putString("casename", selectWheelContent);
				IntentUtil.activityForward(mActivity,
						ListRecordOfCaseActivity.class, mBundle, false);
			}
		}
	}

	// 获取上传病历病例类型
	private class AsyListcategoryOfCase extends MyAsyncTask {
		protected AsyListcategoryOfCase(String title) {
			super(title);
		}
		@Override
		protected Object doInBackground(Object... params) {
			mCaseService.setNeedShowCach(false);
			// The field is assigned on the background thread and read by setWheelViewAdapter in
			// onPostExecute. A null or empty list is requested once more with the same settings.
			caseRecordChooseDataList = mCaseService.getListcategoryOfCase(case_id, title);
			if(caseRecordChooseDataList==null || caseRecordChooseDataList.size()==0){
				mCaseService.setNeedShowCach(false);
				caseRecordChooseDataList = mCaseService.getListcategoryOfCase(case_id, title);
			}
			return caseRecordChooseDataList;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			setWheelViewAdapter();
		}
	}
}
