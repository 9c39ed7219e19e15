/*
 * Resets the password for the phone number passed in as "tel". The user asks for a verification
 * code, enters it with the new password twice, and the form is posted to the reset endpoint.
 * TimeCount keeps the send-code button disabled for 120 seconds, showing the seconds left, and
 * re-enables it afterwards. It starts once on create and again after each send. Both requests end
 * in the same doSuccess, so the flag field records which one ran: "time" for a code request and
 * empty for a password submit. Only a password submit leads to LoginScreen.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.ManifestUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class ResetPasswordScreen extends BaseNavigateActivity {

	private TextView telTextView = null;
	private EditText passwordEditText = null;
	private EditText confirmPasswordEditText = null;
	private EditText verifyEditText = null;
	private Button sendVerifyButton = null;
	private TimeCount time = null;
	private String tel;
	
	/**
	 * doSuccess reads this to tell a code request ("time") from a password submit ("").
	 */
	private String flag="";//验证码标记

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);

		tel = getIntent().getStringExtra("tel");
		telTextView = (TextView) findViewById(R.id.resetpassword_tel);
		telTextView.setText(tel);
		verifyEditText = (EditText) findViewById(R.id.resetpassword_verify);
		passwordEditText = (EditText) findViewById(R.id.resetpassword_password);
		confirmPasswordEditText = (EditText) findViewById(R.id.resetpassword_confirm_password);
		sendVerifyButton= (Button) findViewById(R.id.resetpassword_btn_send_verify);
		// The timer runs 120000 ms in 1000 ms ticks and starts on opening, so the send button is
		// disabled from the first tick for two minutes.
		time = new TimeCount(120000, 1000);
		time.start();
	}

	public void onClickSendVerify(View view) {
		if (NetworkUtil.isNetworkAvailable(this)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("tele", "" + tel);
			TimeConsumingTask t = new TimeConsumingTask(this);
			t.execute(ServiceConstants.BASEURL + ServiceConstants.POST_VERIFY_RESET, params, "正在发送...","POST");
			
			// Sending restarts the countdown, so another code cannot be requested for 120 seconds.
			time.start();
			flag="time";
		}
	}

	private boolean validate() {
		if (StringUtil.isEmpty(tel)) {
			Toast.makeText(this, getText(R.string.regist_validate_tel), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	public void onSubmitClick(View view) {
		// validatePassword runs first, so its toasts appear even when there is no network. No
		// request is made unless both checks pass.
		if (validatePassword() && NetworkUtil.isNetworkAvailable(this)) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("tele", tel);
				params.put("pwd", passwordEditText.getText().toString());
				params.put("verify", verifyEditText.getText().toString());
				params.put("client", ManifestUtil.getClient(this));
				// Clearing the flag makes doSuccess treat the response as a completed password
				// reset.
				flag="";
				TimeConsumingTask t = new TimeConsumingTask(this);
				t.execute(ServiceConstants.BASEURL + ServiceConstants.POST_REST_PWD, params, "正在提交...","POST");
		}
	}

	private boolean validatePassword() {
		String verifyCode = verifyEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		String confrimPassword = confirmPasswordEditText.getText().toString();

		// The checks run in order: code, password, confirmation, then equality. The first failure
		// shows a toast and returns false.
		if (StringUtil.isEmpty(verifyCode)) {
			Toast.makeText(this, getText(R.string.setpassword_validate_verify), Toast.LENGTH_LONG).show();
			return false;
		} else if (StringUtil.isEmpty(password)) {
			Toast.makeText(this, getText(R.string.resetpassword_validate_password), Toast.LENGTH_LONG).show();
			return false;
		} else if (StringUtil.isEmpty(confrimPassword)) {
			Toast.makeText(this, getText(R.string.resetpassword_validate_confirm), Toast.LENGTH_LONG).show();
			return false;
		} else if (!password.equals(confrimPassword)) {
			Toast.makeText(this, getText(R.string.resetpassword_validate_diff), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	@Override
	protected void doSuccess(Object obj) {
		// A successful code request falls through with no visible effect.
		if(!"time".equals(flag)){
			Toast.makeText(this, "密码修改成功,请重新登录。", Toast.LENGTH_LONG).show();
			Intent intent = new Intent(this, LoginScreen.class);
			startActivity(intent);
			this.finish();	
		}
		
	}

	/**
	 * The timer drives the outer activity's sendVerifyButton, so onCreate must look that button up
	 * before the timer starts.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			sendVerifyButton.setText(R.string.resetpassword_btn_send_verify);
			sendVerifyButton.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			sendVerifyButton.setClickable(false);
			// The seconds shown are rounded down: for example, 95999 ms left gives 95 followed by
			// the msg_second text.
			sendVerifyButton.setText(millisUntilFinished / 1000 + getText(R.string.msg_second).toString());
		}
	}
}
