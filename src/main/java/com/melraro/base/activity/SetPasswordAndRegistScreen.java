/*
 * Collects a new password, the SMS verification code and an optional invite code for the phone
 * number passed in by the previous screen, and submits them as a registration request. A countdown
 * timer locks the resend button for two minutes from when the screen opens and again after each
 * resend. Both network calls go through TimeConsumingTask, and requestFlag records which call was
 * sent last. doSuccess uses that flag so that only the registration response stores the user info
 * and moves on to UserInfoScreen.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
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
 * 设置密码和注册
 * 
 */
public class SetPasswordAndRegistScreen extends BaseNavigateActivity{
	/**
	 * 国家编码
	 */
	private String preCode;
	/**
	 * 电话号码
	 */
	private String tel;
	/**
	 * 电话号码显示
	 */
	private TextView telTextView = null;
	/**
	 * 发送验证码
	 */
	private Button sendVerifyButton = null;
	/**
	 * 时间task
	 */
	private TimeCount time = null;
	/**
	 * 密码
	 */
	private TextView passwordTextView = null;
	/**
	 * 确认密码
	 */
	private TextView confirmTextView = null;
	/**
	 * 验证码
	 */
	private TextView verifyCodeTextView = null;
	/**
	 * 邀请码
	 */
	private EditText inviteCodeEditText = null;

	/**
	 * request标识
	 */
	private String requestFlag = "";
	
	/**
	 * Reads the country code from the "preCode" extra and the number from the "tele" extra, and
	 * shows them joined by a space, for example "+86 13800000000".
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_password);
		preCode = getIntent().getStringExtra("preCode");
		tel = getIntent().getStringExtra("tele");
		telTextView = (TextView) findViewById(R.id.setpassword_tel);
		telTextView.setText(preCode+" "+tel);
		passwordTextView = (TextView) findViewById(R.id.setpassword_password);
		confirmTextView = (TextView) findViewById(R.id.setpassword_confirm_password);
		verifyCodeTextView = (TextView) findViewById(R.id.setpassword_verify_code);
		inviteCodeEditText = (EditText) findViewById(R.id.setpassword_invite_code);
		// 120000 ms in 1000 ms steps gives about 120 ticks, so the resend button counts down from
		// roughly two minutes.
		time = new TimeCount(120000, 1000);
		sendVerifyButton = (Button) findViewById(R.id.setpassword_btn_send_verify);
		// onTick and onFinish use sendVerifyButton, so the timer is started only after the button
		// field is assigned.
		time.start();
	}
	
	/**
	 * 重新发送验证码
	 * 
	 * @param view
	 *            Object
	 */
	public void onClickSendVerify(View view) {
		// Nothing is sent and the timer is not restarted when no network is available.
		if (NetworkUtil.isNetworkAvailable(this)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("tele", tel + "");
			params.put("country", preCode);
			TimeConsumingTask t = new TimeConsumingTask(this);
			t.execute(ServiceConstants.BASEURL
					+ ServiceConstants.POST_VERIFY_REGIST, params,
					"正在加载...", "POST");
			// Restarting the timer locks the button again for the full two minutes.
			time.start();
			// Clearing the flag makes doSuccess ignore the response to this resend request.
			requestFlag = "";
		}
	}
	
	/**
	 * 注册
	 * 
	 * @param view
	 *            Object
	 */
	public void onRegistClick(View view){
		// The request is built only if the form passes validation and a network is available.
		if (validatePassword()) {
			if (NetworkUtil.isNetworkAvailable(this)) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("tele", tel);
				params.put("pwd", this.passwordTextView.getText().toString());
				params.put("verify", verifyCodeTextView.getText().toString());
				// The "invited" key is left out entirely when the invite field is empty.
				if(StringUtil.isNotEmpty(inviteCodeEditText.getText().toString())){
					params.put("invited", inviteCodeEditText.getText().toString());
				}
				// "utype" and "client" both carry the same value from ManifestUtil.getClient.
				params.put("utype", ManifestUtil.getClient(this));
				params.put("client", ManifestUtil.getClient(this));
				params.put("dev_type", "2");
				params.put("dev", IMEIUtil.getImei(this));
				TimeConsumingTask t = new TimeConsumingTask(this);
				t.execute(ServiceConstants.BASEURL + ServiceConstants.POST_REGIST, params, "正在注册...",
						"POST");
				requestFlag="regist";
			}
		}
	}
	
	/**
	 * 校验设置密码页
	 * 
	 * @return boolean
	 */
	private boolean validatePassword() {
		// Stays false unless every check below passes.
		boolean valid = false;
		// 验证码
		String verifyCode = this.verifyCodeTextView.getText().toString();
		// 新密码
		String password = this.passwordTextView.getText().toString();
		// 确认新密码
		String confrimPassword = this.confirmTextView.getText().toString();
		
		// The checks run in order and stop at the first failure, which shows an alert and focuses
		// the field at fault. For example, code "1234" with passwords "abc" and "abd" passes the
		// emptiness checks and fails on the mismatch.
		if (StringUtil.isEmpty(verifyCode)) {
			showAlert(this.getText(R.string.setpassword_validate_verify));
			this.verifyCodeTextView.requestFocus();
		} else if (StringUtil.isEmpty(password)) {
			showAlert(this.getText(R.string.setpassword_setpassword_hint));			
			this.passwordTextView.requestFocus();
		} else if (StringUtil.isEmpty(confrimPassword)) {
			showAlert(this.getText(R.string.resetpassword_validate_confirm));
			this.confirmTextView.requestFocus();
		} else if (!password.equals(confrimPassword)) {
			// A mismatch alerts but does not move the focus.
			showAlert(this.getText(R.string.resetpassword_validate_diff));
		} else {
			valid = true;
		}

		return valid;
	}
	
	@Override
	protected void doSuccess(Object obj) {
		// Only the registration response leads on; the flag is "" after a resend, so that response
		// is ignored.
		if("regist".equals(requestFlag)){
			try {
				MessageUtil.parseUserInfo((JSONObject)obj, this);
			} catch (JSONException e) {
				// If parsing fails, the stack trace is printed and the code still opens
				// UserInfoScreen and closes this screen.
				e.printStackTrace();
			}
			Intent intent = new Intent(this,UserInfoScreen.class);
			startActivity(intent);
			this.finish();
		}
	}
	/**
	 * Inner class, so it can reach sendVerifyButton in the enclosing activity.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {
			sendVerifyButton.setText(R.string.setpassword_btn_send_verify);
			sendVerifyButton.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			sendVerifyButton.setClickable(false);
			// Whole seconds left, rounded down: 119600 ms shows as "119秒".
			sendVerifyButton.setText(millisUntilFinished / 1000 + "秒");
		}
	}
}
