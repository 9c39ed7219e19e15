/*
 * Lets the user type a case name, shows matching sickness titles fetched in the background as the
 * text changes, and forwards the name to AddCaseRecordActivity. Each finished edit calls
 * unionKeywords, which starts AsyUnionWords unless a lookup is already running (isRequest). The
 * lookup's result replaces unionList, and UnionAdapter reads that list to draw its rows. Picking a
 * row clears isUnionKeywords so the text change it causes starts no new lookup. When
 * AddCaseRecordActivity comes back with RESULT_OK for request 1, caseId and isedit switch to edit
 * mode, so the next forward targets the same case.
 */
package com.melraro.base.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selnerel.download.GlobalFlag;
import com.melraro.base.R;
import com.melraro.base.database.UserData;
import com.melraro.base.model.SearchSickness;
import com.melraro.base.net.service.CaseJsonService;
import com.melraro.base.utils.IntentUtil;
import com.melraro.base.utils.LogUtil;
import com.melraro.base.utils.StringUtil;
import com.melraro.base.utils.ToastUtil;

import java.util.ArrayList;

public class AddCaseActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	private final static String TAG = "AddCaseActivity";
	
	private CaseJsonService mCaseService;
	private EditText content;
	private ListView union_list;
	private UnionAdapter mUnionAdapter;
	private ArrayList<SearchSickness> unionList;
	/**
	 * Set to true on the background thread when a lookup starts and back to false when its result
	 * is posted. While it is true, new keystrokes start no request.
	 */
	private boolean isRequest = false;
	private String name,title,caseId;
	private boolean isedit;
	/**
	 * Cleared by onItemClick just before it sets the text, so afterTextChanged skips exactly one
	 * lookup and then sets it back to true.
	 */
	private boolean isUnionKeywords = true;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		setContentView(R.layout.add_case);
		mCaseService = new CaseJsonService(mActivity);
		
		initParams();
		setHeadview();
		initView();
		
	}

	private void initParams(){
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			name = bundle.getString("name");
			title = bundle.getString("casename");
			caseId = bundle.getString("case_id");
			isedit = bundle.getBoolean("isedit");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each time the screen resumes, the current text is published to GlobalFlag.cur_caseName.
		// AddCaseRecordActivity compares its title against this value to decide whether to reuse
		// GlobalFlag.cur_caseid.
		GlobalFlag.cur_caseName = content.getText().toString();
	}
	
	private void initView(){
		content = (EditText) findViewById(R.id.content);
		
		// 标题有则显示
		if(StringUtil.checkStr(title)){
			content.setText(title);
		}
		// 下一步
		findViewById(R.id.next_step).setOnClickListener(this);
		union_list = (ListView) findViewById(R.id.union_list);
		union_list.setAdapter(mUnionAdapter = new UnionAdapter());
		union_list.setOnItemClickListener(this);
		
		content.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				LogUtil.d(TAG, "onTextChanged()==s is " + s);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				LogUtil.d(TAG, "beforeTextChanged()==s is " + s);
			}
			@Override
			public void afterTextChanged(Editable s) {
				String keywords = s.toString();
				LogUtil.d(TAG, "afterTextChanged()==keywords is " + keywords);
				// The text change caused by choosing a suggestion arrives here with the flag false
				// and is skipped. Resetting the flag afterwards makes the user's next edit search
				// again.
				if(isUnionKeywords)
					unionKeywords(keywords);
				isUnionKeywords = true;
			}
		});
	}
	
	private void setHeadview() {
		setLeftBtnBg(R.drawable.button_back_selector, this);
		setCentreTextView("" + UserData.userRealName);
		hideRightBtn();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.leftImg) {
			finish();
		}else if(v.getId()==R.id.rightImg){
			
		}else if(v.getId()==R.id.next_step){
			nextLogic();
		}
	}
	
	//下一步
	private void nextLogic(){
		String contents = this.content.getText().toString();
		if(!StringUtil.checkStr(contents)) {
			ToastUtil.showToast(mActivity, 0, "病历名称不能为空哟", true);
			return;
		}else if(contents.length()>15){
			ToastUtil.showToast(mActivity, 0, "病历名称不能超过15个字", true);
			return;
		}
		
		contents = contents.trim();
		Bundle mBundle = new Bundle();
		mBundle.putString("casename", contents);
		mBundle.putString("case_id", caseId);
		mBundle.putBoolean("isedit", isedit);
		// Request code 1 is the value onActivityResult checks to pick up the case id.
		IntentUtil.startActivityForResult(mActivity, AddCaseRecordActivity.class, 1, mBundle);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "rc="+requestCode+"/ rc2="+resultCode);
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case 1:
				// The id comes from GlobalFlag.cur_caseid, which AddCaseRecordActivity's
				// AsyLoadData sets after loading the case, not from the result intent. Setting
				// isedit means the next forward asks for an update instead of a new lookup.
				caseId = GlobalFlag.cur_caseid+"";
				isedit = true;
				break;
			case 2:
				break;
			}
			break;
		case RESULT_CANCELED:
			
			break;
		}
	}
	
	
	// 通过关键字联想出结果
	private void unionKeywords(String keywords){
		// An empty input drops the list, so the adapter's count falls to 0 and the rows clear.
		if(!StringUtil.checkStr(keywords) || keywords.length()<=0){
			unionList = null;
			mUnionAdapter.notifyDataSetChanged();
			return;
		}
		if(!isRequest){
			new AsyUnionWords().execute(keywords.trim());
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(unionList==null || unionList.size() == 0){
			return;
		}
		// This must be cleared before setText below, because setText fires afterTextChanged
		// synchronously.
		isUnionKeywords = false;
		union_list.setVisibility(View.GONE);
		String name = unionList.get(position).title;
		content.setText(""+name);
		unionList.clear();
		unionList=null;
		mUnionAdapter.notifyDataSetChanged();
	}
	
	// Asy联想词
	private class AsyUnionWords extends AsyncTask<String, Void, ArrayList<SearchSickness>> {
		@Override
		protected ArrayList<SearchSickness> doInBackground(String... params) {
			isRequest = true;
			return mCaseService.getSearchSickness(params[0]);
		}

		@Override
		protected void onPostExecute(ArrayList<SearchSickness> result) {
			super.onPostExecute(result);
			isRequest = false;
			unionList = result;
			// Zero or one result hides the list, so suggestions show only when there are at least
			// two. A single result still stays in unionList.
			if(unionList==null || unionList.size() <= 1){
				union_list.setVisibility(View.GONE);
			}else{
				union_list.setVisibility(View.VISIBLE);
				mUnionAdapter.notifyDataSetChanged();
			}
			
		}
	}

	private class UnionAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A null list is shown as zero rows, which keeps getView from being called while there
			// is no data.
			return unionList == null ? 0 : unionList.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textview = null;
			// The row's TextView is kept in the view tag, so a recycled row skips findViewById.
			if(convertView==null){
				convertView = mInflater.inflate(R.layout.union_textview_item, null);
				textview = (TextView) convertView.findViewById(R.id.textview);
				convertView.setTag(textview);
			}else{
				textview = (TextView) convertView.getTag();
			}
			String title = unionList.get(position).title;
			// A title that fails the check leaves the TextView's current text as it is.
			if(StringUtil.checkStr(title)){
				textview.setText(title);
			}
			return convertView;
		}
	}

	
}
