/*
 * Account screen showing the balance and, for doctors, a cash-withdrawal section. onResume
 * requests the balance, and a submit tap either checks whether a pay password is set or opens a
 * password dialog. Every server reply comes back through doSuccess, which routes it using the flag
 * field and the keys in the reply. A reply with balance updates both amounts. A reply with is_set
 * while flag is "isset" drives the password check. Any other reply opens CashScreen. The dialog's
 * OK button validates the password and posts it to the secret-check endpoint.
 */
package com.melraro.base.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountScreen extends BaseNavigateActivity {

	/**
	 * Available balance exactly as the server returned it; passed to CashScreen.
	 */
	private String balance;
	/**
	 * Available plus blocked balance formatted to two decimals; passed to DepositScreen and null
	 * until the first balance reply.
	 */
	private String myBalance;
	TextView balanceTextView = null;

	RelativeLayout cashLayout = null;
	TextView cashTextView = null;

	private EditText pwdEditText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);

		balanceTextView = (TextView) findViewById(R.id.account_balance);
		// "0.00" is shown until the balance reply arrives.
		balanceTextView.setText(String.format(getText(R.string.msg_balance).toString(), "0.00"));

		cashLayout = (RelativeLayout) findViewById(R.id.account_cash_layout);
		cashTextView = (TextView) findViewById(R.id.account_cash_amount);
		cashTextView.setText(String.format(getText(R.string.msg_balance).toString(), "0.00"));

		// Only for doctors is the layout made visible here; otherwise it keeps its layout-file
		// visibility.
		if (isDoctor()) {
			cashLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		if (NetworkUtil.isNetworkAvailable(this)) {
			TimeConsumingTask t = new TimeConsumingTask(this, false);
			t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_PAYMENTS_BALANCE, null, "", "GET");
		}
		// Set after execute; the balance reply may arrive after a later submit tap has changed
		// this to "isset".
		flag = "balance";
		super.onResume();
	}

	/**
	 * Holds "balance", "isset" or "" and decides which branch doSuccess takes.
	 */
	private String flag = "";

	/**
	 * "0" means no pay password is set. After a non-"0" result, later submits open the dialog
	 * without asking the server again.
	 */
	private String isSet = "0";

	@Override
	protected void doSuccess(Object obj) {
		// 余额的返回可能晚于点击提现(flag 已改)，按其内容(is_set)识别
		if ("isset".equals(flag) && ((JSONObject) obj).has("is_set")) {
			doSuccess_checkPayPwdSet(obj);
		} else {
			// The balance branch is chosen only by content. A reply without a balance key falls to
			// the else and opens CashScreen.
			JSONObject balanceJsonObject = (JSONObject) obj;
			try {
				if (balanceJsonObject.has("balance")) {
					balance = balanceJsonObject.getString("balance");
					String blocked = balanceJsonObject.getString("blocked_balance");
					DecimalFormat df = new DecimalFormat("##0.00");// 保留两位小数
					// For example, balance "12.5" and blocked "3" give 15.5, shown as "15.50". The
					// cash line shows the raw available balance instead.
					myBalance = df.format(Double.parseDouble(balance) + Double.parseDouble(blocked));
					balanceTextView.setText(String.format(getText(R.string.msg_balance).toString(), myBalance));
					cashTextView.setText(String.format(getText(R.string.msg_balance).toString(), balance));
				} else {
					Intent intent = new Intent(this, CashScreen.class);
					intent.putExtra("balance", balance);
					startActivity(intent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		// Any view other than account_layout_balance opens the record list.
		if (viewId == R.id.account_layout_balance) {
			Intent intent = new Intent(AccountScreen.this, DepositScreen.class);
			intent.putExtra("balance", myBalance);
			startActivity(intent);
		} else {
			Intent intent = new Intent(AccountScreen.this, AccountDetailScreen.class);
			startActivity(intent);
		}
	}

	public void onClickSubmit(View view) {
		if ("0".equals(isSet)) {
			if (NetworkUtil.isNetworkAvailable(this)) {
				TimeConsumingTask t = new TimeConsumingTask(this, false);
				t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_IS_SET_PAY_PASSWORD, null, "", "GET");
				flag = "isset";
			}
		} else {
			showCashConfirm();
		}
	}

	private void doSuccess_checkPayPwdSet(Object obj) {
		JSONObject jsonObject = (JSONObject) obj;
		// Reset first so a reply without is_set counts as not set.
		isSet = "0";
		try {
			isSet = jsonObject.getString("is_set");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if ("0".equals(isSet)) {
			showAlert(this.getText(R.string.msg_pay_unset));
		} else {
			showCashConfirm();
		}
		// Cleared so that later replies are no longer routed to this check.
		flag = "";
	}

	/**
	 * Opens the pay-password setup screen.
	 */
	protected void doAlertAction() {
		Intent intent = new Intent(AccountScreen.this, PayPasswordScreen.class);
		startActivity(intent);
	}

	/**
	 * Each call builds a new dialog and rebinds pwdEditText to its field, which validate and
	 * doConfirmAction then read.
	 */
	protected void showCashConfirm() {
		LayoutInflater inflater = getLayoutInflater();
		View customerView = inflater.inflate(R.layout.customer_cash_confirm, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(customerView);

		pwdEditText = (EditText) customerView.findViewById(R.id.pay_password);

		// 按下确定的监听事件。
		String pBtnText = getString(R.string.btn_ok);
		builder.setPositiveButton(pBtnText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (validate()) {
					dialog.dismiss();
					doConfirmAction();
				}
			}
		});

		// 按下取消的监听事件。
		String nBtnText = getString(R.string.btn_cancel);
		builder.setNegativeButton(nBtnText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				pwdEditText.clearFocus();
				// 隐藏软键盘
				InputMethodManager imm = (InputMethodManager) pwdEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(pwdEditText.getWindowToken(), 0);
				dialog.dismiss();
			}
		});

		builder.show();
		// 调用showSoftInput()方法显示输入法；
		pwdEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) pwdEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(pwdEditText, InputMethodManager.SHOW_FORCED);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

	}

	private boolean validate() {
		boolean valid = true;
		String pwdtext = pwdEditText.getText().toString();
		if (StringUtil.isEmpty(pwdtext)) {
			// An AlertDialog button closes its dialog after the click, so an empty password
			// reopens a fresh confirm dialog with an empty field.
			showCashConfirm();
			valid = false;
			pwdEditText.requestFocus();
			return valid;
		}
		return valid;
	}

	@Override
	protected void doConfirmAction() {
		// Posts the typed password as "secret". This task uses the one-argument constructor and
		// shows a progress message; the reply arrives in doSuccess.
		if (NetworkUtil.isNetworkAvailable(this)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("secret", pwdEditText.getText().toString());
			TimeConsumingTask t = new TimeConsumingTask(this);
			t.execute(ServiceConstants.BASEURL + ServiceConstants.POST_PAYMENTS_SECRETCHECK, params, "正在校验...", "POST");
		}
	}
}
