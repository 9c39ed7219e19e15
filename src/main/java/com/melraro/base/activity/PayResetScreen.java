/*
 * Resets the payment password using a verification code sent to the user's stored phone number.
 * onClickSendVerify posts the number, starts a two-minute countdown on the send button and sets
 * flag to "time". onClickSubmit validates the code and passwords, posts them with the number and
 * clears flag. Both requests report success through the same doSuccess. It uses flag to ignore the
 * reply to the code request, and only after a reset does it show a toast and close the screen.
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
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class PayResetScreen extends BaseNavigateActivity {

	private EditText verifyEditText;

	private EditText newEditText;

	private EditText confirmEditText;

	private TextView telTextView;

	private Button sendVerifyButton;

	private TimeCount time = null;

	/**
	 * Marks which request the next doSuccess belongs to: "time" after sending a code, empty after
	 * submitting the reset.
	 */
	private String flag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.payreset);

		verifyEditText = (EditText) findViewById(R.id.payreset_verify);
		newEditText = (EditText) findViewById(R.id.payreset_new_password);
		confirmEditText = (EditText) findViewById(R.id.payreset_confirm);
		sendVerifyButton = (Button) findViewById(R.id.payreset_send_verify);
		telTextView = (TextView) findViewById(R.id.payreset_tel);

		// 120000 ms in total with a tick every 1000 ms, so the button counts down for two minutes.
		time = new TimeCount(120000, 1000);

		ApplicationConstants.getInstant(this);

		String tel = ApplicationConstants.getUserInfo().getTelphone();
		// Masks each digit that has at least three digits before it and four after it; for
		// 12345678901 this gives 123****8901.
		telTextView.setText(tel.replaceAll("(?<=\\d{3})\\d(?=\\d{4})", "*"));

	}

	public void onClickSendVerify(View view) {
		if (NetworkUtil.isNetworkAvailable(this)) {
			Map<String, String> params = new HashMap<String, String>();
			ApplicationConstants.getInstant(this);
			params.put("tele",
					"" + ApplicationConstants.getUserInfo().getTelphone());
			TimeConsumingTask t = new TimeConsumingTask(this);
			t.execute(ServiceConstants.BASEURL
					+ ServiceConstants.POST_VERIFY_RESET_PAY, params, "正在发送...",
					"POST");

			// The countdown starts as soon as the request is launched, not when its reply arrives.
			time.start();
			flag = "time";
		}
	}

	private boolean validate() {
		boolean result = false;

		String verifyCode = verifyEditText.getText().toString();

		String password = newEditText.getText().toString();

		String confrimPassword = confirmEditText.getText().toString();

		// Alerts only on the first failing check, in the order code, new password, confirmation,
		// match.
		if (StringUtil.isEmpty(verifyCode)) {
			showAlert(getText(R.string.validate_pay_verify));
		} else if (StringUtil.isEmpty(password)) {
			showAlert(getText(R.string.validate_pay_new_password));
		} else if (StringUtil.isEmpty(confrimPassword)) {
			showAlert(getText(R.string.validate_pay_confirm));
		} else if (!password.equals(confrimPassword)) {
			showAlert(getText(R.string.validate_pay_diff));
		} else {
			result = true;
		}

		return result;

	}

	public void onClickSubmit(View view) {

		if (validate()) {
			if (NetworkUtil.isNetworkAvailable(this)) {
				ApplicationConstants.getInstant(this);
				Map<String, String> params = new HashMap<String, String>();
				params.put("secret", newEditText.getText().toString());
				// The code, the new password and the stored phone number are sent together; the
				// confirmation stays local.
				params.put("tele",
						ApplicationConstants.getUserInfo().getTelphone());
				params.put("verify", verifyEditText.getText().toString());

				TimeConsumingTask t = new TimeConsumingTask(this);
				t.execute(ServiceConstants.BASEURL
						+ ServiceConstants.POST_PAY_RESET, params, "正在提交...",
						"POST");
				// Clearing flag makes the next doSuccess count as the reset result, even if a code
				// was requested earlier.
				flag = "";
			}
		}
	}

	@Override
	protected void doSuccess(Object obj) {

		// A reply to the code request only resets the flag, and the screen stays open for the code
		// to be entered.
		if ("time".equals(flag)) {
			flag = "";
		} else {

			showToast(getText(R.string.msg_reset_pay));

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(4000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					finish();
				}
			}).start();

		}

	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks from updating the button after the activity is gone.
		time.cancel();
		super.onDestroy();
	}

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Restores the label and makes sending possible again once the countdown ends.
			sendVerifyButton.setText(R.string.resetpassword_btn_send_verify);
			sendVerifyButton.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// The button is locked on every tick for the whole countdown; with 119500 ms left, the
			// label reads 119 followed by the seconds text.
			sendVerifyButton.setClickable(false);
			sendVerifyButton.setText(millisUntilFinished / 1000
					+ getText(R.string.msg_second).toString());
		}
	}

	public void onClickUpdate(View view) {
		// Replaces this screen with PayModifyScreen.
		Intent intent = new Intent(this, PayModifyScreen.class);
		startActivity(intent);
		this.finish();
	}
}
