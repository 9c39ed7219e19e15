/*
 * Shows the amount to pay from the launching intent and, once the user picks a payment option,
 * passes that amount with fixed type codes to BankScreen and closes itself. onClick relies on the
 * money field that onCreate sets.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseActivity;
import com.melraro.base.utils.StringUtil;

public class PaymentScreen extends BaseActivity {

	private TextView moneyTextView = null;
	private String money;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment);

		money = getIntent().getStringExtra("payment");
		if (StringUtil.isEmpty(money)) {
			// A missing or empty "payment" extra falls back to "0.00", so neither the balance text
			// nor the amount forwarded in onClick is ever null.
			money = "0.00";
		}
		moneyTextView = (TextView) findViewById(R.id.payment_money);
		// msg_balance is a format pattern, and the amount is its only argument.
		moneyTextView.setText(String.format((getText(R.string.msg_balance).toString()), money));
	}

	public void onClick(View view) {
		int id = view.getId();

		Intent intent = new Intent(PaymentScreen.this, BankScreen.class);

		// The credit card layout sends pay_method "1", and any other view wired to this handler
		// sends "2".
		if (id == R.id.payment_creditcard_layout) {
			intent.putExtra("pay_method", "1");
		} else {
			intent.putExtra("pay_method", "2");
		}
		intent.putExtra("money", money);
		intent.putExtra("type", "2");
		intent.putExtra("pay_type", "1");
		// The caller's "return" extra is passed on unchanged.
		intent.putExtra("return", getIntent().getStringExtra("return"));
		startActivity(intent);
		// Finishing here removes this screen from the back stack, so going back from BankScreen
		// skips it.
		finish();
	}

}
