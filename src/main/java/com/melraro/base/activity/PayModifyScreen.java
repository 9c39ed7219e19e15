/*
 * Changes the payment password. The user enters the old password, a new one and its confirmation,
 * and validate checks them. onClickSubmit then posts the old and new values to the pay-update
 * service. On success a toast appears and the screen closes about four seconds later; onClickReset
 * replaces this screen with PayResetScreen.
 */
package com.melraro.base.activity;

import android.content.Intent;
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

public class PayModifyScreen extends BaseNavigateActivity {

	private EditText oldEditText;

	private EditText newEditText;

	private EditText confirmEditText;

	private String flag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.paymodify);

		oldEditText = (EditText) findViewById(R.id.paymodify_old_password);
		newEditText = (EditText) findViewById(R.id.paymodify_new_password);
		confirmEditText = (EditText) findViewById(R.id.paymodify_confirm);

	}

	/**
	 * Checks the fields in order and alerts only the first failure: old, new, confirmation, then
	 * whether new and confirmation match exactly; it returns true only when every check passes.
	 */
	private boolean validate() {
		boolean result = false;

		if (StringUtil.isEmpty(oldEditText.getText().toString())) {
			showAlert(getText(R.string.validate_pay_old_password));
		} else if (StringUtil.isEmpty(newEditText.getText().toString())) {
			showAlert(getText(R.string.validate_pay_new_password));
		} else if (StringUtil.isEmpty(confirmEditText.getText().toString())) {
			showAlert(getText(R.string.validate_pay_confirm));
		} else if (!newEditText.getText().toString()
				.equals(confirmEditText.getText().toString())) {
			showAlert(getText(R.string.validate_pay_diff));
		} else {
			result = true;
		}

		return result;
	}

	public void onClickSubmit(View view) {

		if (validate()) {
			// With no network the submit does nothing more.
			if (NetworkUtil.isNetworkAvailable(this)) {
				Map<String, String> params = new HashMap<String, String>();
				// Only the old and new passwords are sent, as secret and newsecret; the
				// confirmation is checked locally.
				params.put("secret", oldEditText.getText().toString());
				params.put("newsecret", newEditText.getText().toString());

				TimeConsumingTask t = new TimeConsumingTask(this);
				t.execute(ServiceConstants.BASEURL
						+ ServiceConstants.POST_PAY_UPDATE, params, "正在提交...",
						"POST");
			}
		}
	}

	@Override
	protected void doSuccess(Object obj) {
		showToast(getText(R.string.msg_update_pay));

		// Sleeps four seconds on a separate thread so the toast is seen before finish closes the
		// screen.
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

	public void onClickReset(View view) {

		Intent intent = new Intent(this, PayResetScreen.class);
		startActivity(intent);
		this.finish();

	}
}
