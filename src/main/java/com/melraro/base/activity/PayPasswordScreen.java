/*
 * Sets the payment password from two matching entries: onClickSubmit checks that both are filled
 * and equal, then posts the value as secret to the pay-set service, and doSuccess shows a toast
 * and closes the screen four seconds later.
 */
package com.melraro.base.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class PayPasswordScreen extends BaseNavigateActivity {

	private EditText payPassword = null;

	private EditText confirmPassword = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.paypassword);

		payPassword = (EditText) findViewById(R.id.pay_password);
		confirmPassword = (EditText) findViewById(R.id.pay_confirm);

	}

	public void onClickSubmit(View view) {
		String payP = payPassword.getText().toString();
		String confirmP = confirmPassword.getText().toString();

		// Alerts only on the first failing check; nothing is sent unless both fields are non-empty
		// and identical.
		if (StringUtil.isEmpty(payP)) {
			showAlert(getText(R.string.validate_pay_password));
		} else if (StringUtil.isEmpty(confirmP)) {
			showAlert(getText(R.string.validate_pay_confirm));
		} else if (!payP.equals(confirmP)) {
			showAlert(getText(R.string.validate_pay_diff));
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("secret", payP);

			// The parameters are built first but sent only when the network is available;
			// otherwise the tap has no effect.
			if (NetworkUtil.isNetworkAvailable(this)) {

				TimeConsumingTask t = new TimeConsumingTask(this);
				t.execute(ServiceConstants.BASEURL
						+ ServiceConstants.POST_PAY_SET, params, "正在提交...",
						"POST");
			}
		}

	}

	@Override
	protected void doSuccess(Object obj) {
		showToast(getText(R.string.msg_set_pay));

		// Delays finish by four seconds on a background thread so the confirmation toast stays
		// visible.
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
