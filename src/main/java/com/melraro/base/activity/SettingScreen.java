/*
 * Settings screen that shows the app version and gives entry points to web pages, security and
 * consultation settings, logout, store rating and an update check. For doctor users it shows the
 * consultation row and hides the help row and its divider. The update check posts client, device
 * type and version code. doSuccess either reports that no upgrade is available or stores the
 * upgrade url, both in upgradeUrl and in ApplicationConstants, and asks for confirmation.
 * doConfirmAction then starts UpGradeService only once a url has been stored.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.service.UpGradeService;
import com.melraro.base.utils.ManifestUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置页
 * 
 */
public class SettingScreen extends BaseNavigateActivity {
	/**
	 *  TAG
	 */
	private String TAG = "SettingScreen";
	/**
	 * 版本显示
	 */
	TextView versionTextView = null;
	/**
	 * 帮助
	 */
	RelativeLayout helpLayout = null;
	/**
	 * 会诊
	 */
	RelativeLayout consultationLayout = null;
	/**
	 * 帮助下方灰色
	 */
	TextView helpDeliver = null;
	/**
	 * 升级地址
	 */
	private String upgradeUrl="";
	
	/**
	 * The version line comes from formatting the msg_version string with the manifest version
	 * name.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		
		versionTextView = (TextView) this.findViewById(R.id.setting_version);
		versionTextView.setText(String.format(this.getText(R.string.msg_version).toString(),ManifestUtil.getVerisionName(this)));
		// Views are looked up only in the doctor case; for other users helpLayout, helpDeliver and
		// consultationLayout stay null.
		if(isDoctor()){
			helpLayout = (RelativeLayout) this.findViewById(R.id.setting_help_layout_help);
			helpDeliver = (TextView) this.findViewById(R.id.setting_help_divider);
			consultationLayout = (RelativeLayout) this.findViewById(R.id.setting_layout_consultation);
			consultationLayout.setVisibility(View.VISIBLE);			
			helpLayout.setVisibility(View.GONE);
			helpDeliver.setVisibility(View.GONE);			
		}
	}
	
	/**
	 * 退出登录
	 */
	public void onClickLogout(View view){
		doLogout();
	}
	
	/**
	 * 意见反馈与帮助
	 * 
	 */
	public void onClickHelp(View view) {
		// The help, declare and about handlers all open WebScreen and differ only in the "type"
		// extra.
		Intent intent = new Intent(this, WebScreen.class);
		intent.putExtra("type", "help");
		startActivity(intent);		
	}
	/**
	 * 接诊公约
	 * 
	 */
	public void onClickDeclare(View view) {
		Intent intent = new Intent(this, WebScreen.class);
		intent.putExtra("type", "declare");
		startActivity(intent);		
	}
	/**
	 * 关于我们
	 * 
	 */
	public void onClickAbout(View view) {
		Intent intent = new Intent(this, WebScreen.class);
		intent.putExtra("type", "about");
		startActivity(intent);		
	}
	/**
	 * 安全中心
	 * 
	 */
	public void onClickSecurityCenter(View view) {
		Intent intent = new Intent(this, SecurityCenterScreen.class);
		startActivity(intent);
	}
	
	/**
	 * 检查更新
	 * 
	 */
	public void onClickCheckVersion(View view) {
		// The parameters are built even when no network is available, but the request is only sent
		// if one is.
		String client = ManifestUtil.getClient(this);
		String devType = "2";
		int version = ManifestUtil.getVersionCode(this);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("client", client);
		params.put("dev_type", devType);
		params.put("version", version + "");
		if (NetworkUtil.isNetworkAvailable(this)) {
			TimeConsumingTask t = new TimeConsumingTask(this);
			t.execute(ServiceConstants.BASEURL
					+ ServiceConstants.POST_CHECK_VERSION, params, this.getText(
					R.string.msg_check_version), "POST");
		}		
	}
	
	@Override
	protected void doSuccess(Object obj) {
		// A response without a boolean "upgrade" key throws JSONException, which is logged, and no
		// dialog is shown.
		JSONObject jsonObject = (JSONObject) obj;
		try {
			boolean isUpgrade = jsonObject.getBoolean("upgrade");
			if(isUpgrade){
				jsonObject.getString("message");
				// The url is kept in this field as a guard for doConfirmAction, and in
				// ApplicationConstants for later use.
				upgradeUrl = jsonObject.getString("url");
				ApplicationConstants.getInstant(this).setUpdateUrl(upgradeUrl);
				this.showConfirm(0, R.string.msg_version_upgrade, R.string.btn_version_ok, R.string.btn_version_cancel);
			}else{
				this.showAlert(R.string.msg_version_title, R.string.msg_version_no_upgrade);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	@Override
	protected void doConfirmAction() {
		// upgradeUrl is "" until an upgrade response arrives, so confirming before that starts
		// nothing.
		if(StringUtil.isNotEmpty(upgradeUrl)){
			// The intent carries no extras; the url is stored only in ApplicationConstants.
			Intent updateService = new Intent(this, UpGradeService.class);
			startService(updateService);
		}
	}
	/**
	 * 好评
	 * 
	 * @param view Object
	 */
	public void onClickGrade(View view){
		Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
	}
	
	
	/**
	 * 会诊设置
	 * 
	 * @param view Object
	 */
	public void onClickConsultation(View view){
		Intent intent = new Intent(this, ConsultationSettingScreen.class);
		startActivity(intent);
	}
}
