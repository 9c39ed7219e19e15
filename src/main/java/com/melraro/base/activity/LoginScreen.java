/*
 * Login page that checks the phone and password locally, then posts them with client and device
 * fields through TimeConsumingTask. The base class's handler passes a successful response to
 * doSuccess. doSuccess replaces the stored user, parses the returned userinfo, and picks the next
 * activity from this activity's manifest meta-data, depending on whether the profile is complete
 * for this client. The login page then finishes.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.model.UserInfo;
import com.melraro.base.utils.IMEIUtil;
import com.melraro.base.utils.ManifestUtil;
import com.melraro.base.utils.MessageUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录：手机号与密码。资料完整时进入 meta-data "forward" 指定的主页面，否则进入 "nextScreen" 指定的资料填写页。
 */
public class LoginScreen extends BaseNavigateActivity {

	private static final String TAG = "LoginScreen";

	private EditText telEditText;
	private EditText passwordEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setBackVisibility(false);
		telEditText = (EditText) findViewById(R.id.login_tel);
		passwordEditText = (EditText) findViewById(R.id.login_password);
	}

	public void onLoginClick(View view) {
		// The phone number is trimmed, but the password is sent exactly as typed.
		String tel = telEditText.getText().toString().trim();
		String password = passwordEditText.getText().toString();
		// Checks stop at the first failure. When the network is unavailable, no request is sent.
		if (StringUtil.isEmpty(tel)) {
			showAlert(getText(R.string.regist_validate_tel));
		} else if (StringUtil.isEmpty(password)) {
			showAlert(getText(R.string.resetpassword_validate_password));
		} else if (NetworkUtil.isNetworkAvailable(this)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("tele", tel);
			params.put("pwd", password);
			params.put("client", ManifestUtil.getClient(this));
			params.put("dev_type", "2");
			params.put("dev", IMEIUtil.getImei(this));
			TimeConsumingTask t = new TimeConsumingTask(this);
			// Arguments follow the order TimeConsumingTask expects: address, POST parameters,
			// progress text, method.
			t.execute(ServiceConstants.BASEURL + ServiceConstants.POST_LOGIN, params, "正在登录...", "POST");
		}
	}

	public void onRegistClick(View view) {
		startActivity(new Intent(this, RegistScreen.class));
	}

	public void onForgetClick(View view) {
		Intent intent = new Intent(this, ForgetPwdScreen.class);
		// Prefills the reset page with whatever phone number is typed, which may be empty.
		intent.putExtra("tel", telEditText.getText().toString().trim());
		startActivity(intent);
	}

	@Override
	protected void doSuccess(Object obj) {
		try {
			ApplicationConstants.getInstant(this);
			// Replaces any previous user before the response's userinfo is parsed.
			ApplicationConstants.setUserInfo(new UserInfo());
			MessageUtil.parseUserInfo(((JSONObject) obj).getJSONObject("userinfo"), this);
			String client = ManifestUtil.getClient(this);
			// A complete profile leads to the "forward" page, and an incomplete one to
			// "nextScreen".
			String key = ApplicationConstants.getUserInfo().isCompleted(client) ? "forward" : "nextScreen";
			String className = ManifestUtil.getActivityMetaValue(this, getComponentName(), key);
			Intent intent = new Intent(this, Class.forName(className));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "next screen not found", e);
		}
	}
}
