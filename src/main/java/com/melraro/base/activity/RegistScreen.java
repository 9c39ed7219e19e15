/*
 * Collects a calling code and phone number, checks them and the protocol box, and asks the user to
 * confirm the number. It then posts the number to the verify-registration endpoint and, in
 * doSuccess, moves on to SetPasswordAndRegistScreen. Choosing a country opens SelectCountryScreen
 * for a result, which fills in the country and code fields. Per the existing comment, confirming
 * the dialog opened by showConfirm runs doConfirmAction.
 */
package com.melraro.base.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("ShowToast")
public class RegistScreen extends BaseNavigateActivity {

	private TextView selectCountryTextView = null;
	private EditText preCodeEditText = null;
	private EditText telEditText = null;
	private CheckBox protocolCheckBox = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist);
		selectCountryTextView = (TextView) findViewById(R.id.regist_country_select);
		
		preCodeEditText = (EditText) findViewById(R.id.regist_pre_code);
		telEditText = (EditText) findViewById(R.id.regist_tel);
		protocolCheckBox = (CheckBox) findViewById(R.id.regist_check_protocol);

		TextWatcher watcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		
		telEditText.addTextChangedListener(watcher);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result that carries data fills both fields, whatever the request and result codes
		// are. A null data intent leaves them as they were.
		if (data != null) {
			String country = data.getStringExtra("selected_country");
			String preCode = data.getStringExtra("selected_country_code");
			selectCountryTextView.setText(country);
			preCodeEditText.setText(preCode);
		}
	}

	public void onProtocolClick(View v) {
		Intent intent = new Intent(RegistScreen.this, WebScreen.class);
		intent.putExtra("type", "protocol");
		startActivity(intent);
	}

	public void onRegistClick(View v) {
		// The checks run in order: code, number, then protocol. The first failure shows an alert
		// and stops, and the confirm dialog only opens when all three pass.
		if (StringUtil.isEmpty(preCodeEditText.getText().toString())) {
			showAlert(getText(R.string.regist_validate_pre_code));
		} else if (StringUtil.isEmpty(telEditText.getText().toString())) {
			showAlert(getText(R.string.regist_validate_tel));
		} else if (protocolCheckBox.isChecked() == false) {
			showAlert(getText(R.string.regist_validate_protocol));
		} else {
			dialog();
		}
	}

	public void onSelectCountry(View v) {
		goSelectCountry();
	}

	@Override
	protected void doSuccess(Object obj) {//验证码
		doNextStep();
	}

	private void goSelectCountry() {
		Intent intent = new Intent(RegistScreen.this, SelectCountryScreen.class);
		startActivityForResult(intent, 0);
	}

	private void doNextStep() {
		Intent intent = new Intent(RegistScreen.this, SetPasswordAndRegistScreen.class);
		// The number is sent as plain text, and the code gets a "+" prefix, so a code of 86
		// becomes "+86".
		intent.putExtra("tele", "" + telEditText.getText());
		intent.putExtra("preCode", "+" + preCodeEditText.getText());
		startActivity(intent);
		finish();
	}

	protected void dialog() {
		 // The confirm message shows the code and the number separated by a space, for example
		 // "+44 12345".
		 showConfirm(getText(R.string.regist_confirm_title).toString(),"+"+preCodeEditText.getText()+" "+telEditText.getText());
	}

	@Override
	protected void doConfirmAction() {//弹出对话框，点击确定的时候执行的事件
		// Without a network nothing is sent, and this method shows no message.
		if (NetworkUtil.isNetworkAvailable(this)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("tele", "" + telEditText.getText());
			// The "country" parameter carries the "+"-prefixed calling code, not the country name.
			params.put("country", "+" + preCodeEditText.getText());
			TimeConsumingTask t = new TimeConsumingTask(this);
			// The task arguments are the URL, the parameters, the progress text and the HTTP
			// method.
			t.execute(ServiceConstants.BASEURL + ServiceConstants.POST_VERIFY_REGIST, params, getText(R.string.msg_send),"POST");
		}
	}
}
