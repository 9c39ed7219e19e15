/*
 * Starts a password reset for a phone number passed in the "tel" extra. The number is shown, and
 * submitting posts it to the reset-verification endpoint together with the client value, a device
 * type and the IMEI. On success it opens ResetPasswordScreen with the same number. A separate
 * customer-service button asks for confirmation through showConfirm, and the confirmed action in
 * doConfirmAction places a phone call.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.IMEIUtil;
import com.melraro.base.utils.ManifestUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class ForgetPwdScreen extends BaseNavigateActivity {

	private TextView telTextView = null;
	private Button submitButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		telTextView = (TextView) findViewById(R.id.forget_tel);
		// The launching intent must carry extras containing "tel", because getExtras() is
		// dereferenced directly.
		telTextView.setText(getIntent().getExtras().getString("tel"));
	}

	/**
	 * 提交效验
	 * 
	 * @param view
	 */
	public void onSubmitClick(View view) {
		if (validate()) {
			if (NetworkUtil.isNetworkAvailable(this)) {
				Map<String, String> params = new HashMap<String, String>();
				// "dev_type" is fixed at "2", and "dev" is the device IMEI from IMEIUtil.
				params.put("tele", telTextView.getText().toString() + "");
				params.put("client", ManifestUtil.getClient(this));
				params.put("dev_type", "2");
				params.put("dev", IMEIUtil.getImei(this));
				TimeConsumingTask t = new TimeConsumingTask(this);
				t.execute(ServiceConstants.BASEURL
						+ ServiceConstants.POST_VERIFY_RESET, params, "正在发送...",
						"POST");
			}
		}
	}

	public void onCustomerClick(View v) {
	    showConfirm("联系客服", "呼叫客服电话   400-000-0000");
	}
	@Override
	protected void doConfirmAction() {
		// The CALL action dials straight away rather than opening the dialer, so it depends on the
		// call-phone permission being granted.
		Intent intent = new Intent("android.intent.action.CALL",
			    Uri.parse("tel:400-000-0000"));
			startActivity(intent); 
	}
	/**
	 * Only one check is made: an empty number shows a long toast and returns false.
	 */
	private boolean validate() {
		boolean flag = true;
		String tel = telTextView.getText().toString();
		if (StringUtil.isEmpty(tel)) {
			Toast.makeText(this, getText(R.string.regist_validate_tel),
					Toast.LENGTH_LONG).show();
			flag = false;
		}
		return flag;
	}

	@Override
	protected void doSuccess(Object obj) {
		// The number is forwarded so the next screen can use it without asking again.
		Intent intent = new Intent(this, ResetPasswordScreen.class);
		intent.putExtra("tel", telTextView.getText().toString());
		startActivity(intent);
	}
}
