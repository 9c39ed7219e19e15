/*
 * Shows a deposit form. The account balance and an optional preset amount come from the launching
 * intent, and a background GET asks whether a payment password is set; if not, the user is sent to
 * PayPasswordScreen. When there is no preset amount, tapping the amount row lays a wheel picker of
 * fixed prices over the screen, and isClickabled stays false until the picker closes. Any other
 * click passes the shown amount and the incoming "return" extra to PaymentScreen.
 */
package com.melraro.base.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.ScreenManager;
import com.melraro.base.utils.StringUtil;

import java.util.Arrays;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class DepositScreen extends BaseNavigateActivity {

	private RelativeLayout rootLayout = null;

	/**
	 * Wheel overlay inflated by showWheel and detached from rootLayout by closeWheel.
	 */
	private View sigleWheelView = null;

	private WheelView wheelView = null;

	private TextView balanceTextView = null;

	private TextView amountTextView = null;

	private String isSet;

	private String amount;

	/**
	 * Wheel rows in display order; a wheel index maps straight back into this array, so
	 * PriceAdapter and onClickWheelButton must use the same one.
	 */
	private String[] prices = {"100", "300", "500", "800", "1000", "2000", "5000"};

	/**
	 * False while the wheel overlay is shown, which blocks the PaymentScreen branch of onClick.
	 */
	private boolean isClickabled = true;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deposit);
		rootLayout = (RelativeLayout) findViewById(R.id.deposit_main_layout);

		balanceTextView = (TextView) findViewById(R.id.deposit_balance);

		amountTextView = (TextView) findViewById(R.id.deposti_amount);
		// A missing or empty balance extra is shown as "0.00" through the msg_balance format
		// string.
		String balance = getIntent().getStringExtra("balance");
		if (StringUtil.isEmpty(balance)) {
			balance = "0.00";
		}
		balanceTextView.setText(String.format(getText(R.string.msg_balance).toString(), balance));

		// A non-empty preset amount locks the field, because onClick then never opens the wheel.
		amount = getIntent().getStringExtra("amount");
		if (StringUtil.isNotEmpty(amount)) {
			amountTextView.setText(amount);
		}

		if (NetworkUtil.isNetworkAvailable(this)) {
			TimeConsumingTask t = new TimeConsumingTask(this, false);
			t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_IS_SET_PAY_PASSWORD, null, "", "GET");
		}

		ScreenManager screenManager = ScreenManager.getScreenManager();
		screenManager.pushActivity(this);
	}

	@Override
	protected void doSuccess(Object obj) {
		// 判断是否设置支付密码
		JSONObject jsonObject = (JSONObject) obj;
		// Defaults to "0", so a response without "is_set" counts as no password set and still
		// raises the alert.
		isSet = "0";
		try {
			isSet = jsonObject.getString("is_set");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if ("0".equals(isSet)) {
			showAlert(getText(R.string.msg_pay_unset));
		}
	}

	@Override
	protected void doAlertAction() {
		// Runs when the unset-password alert is acknowledged; finishing here means back navigation
		// does not return to the deposit form.
		Intent intent = new Intent(this, PayPasswordScreen.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.deposit_amount_layout) {

			if (!StringUtil.isNotEmpty(amount)) {// TextView有默认值时，不允许输入

				// Removing any earlier overlay first stops repeated taps from stacking wheels on
				// rootLayout.
				closeWheel();

				showWheel();
			}
		} else if (isClickabled) {
			Intent intent = new Intent(this, PaymentScreen.class);
			intent.putExtra("payment", amountTextView.getText().toString());
			intent.putExtra("return", getIntent().getStringExtra("return"));
			startActivity(intent);
		}
	}

	public void showWheel() {
		LayoutInflater inflater = this.getLayoutInflater();

		sigleWheelView = inflater.inflate(R.layout.wheel_sigle, null);

		wheelView = (WheelView) sigleWheelView.findViewById(R.id.wheel);

		wheelView.setVisibleItems(5);
		wheelView.setWheelBackground(R.drawable.wheel_bg_holo);
		wheelView.setWheelForeground(R.drawable.wheel_val_holo);
		wheelView.setShadowColor(0x88FFFFFF, 0x88FFFFFF, 0x88FFFFFF);
		wheelView.setViewAdapter(new PriceAdapter(this, prices));

		// Preselects the wheel row that matches the amount text currently shown.
		setWheelViewItem(prices);

		Button noButton = (Button) sigleWheelView.findViewById(R.id.wheel_no);

		Button yesButton = (Button) sigleWheelView.findViewById(R.id.wheel_yes);

		rootLayout.addView(sigleWheelView);

		setClickable(false);
	}

	private void setClickable(boolean flag) {
		isClickabled = flag;
	}

	private void setWheelViewItem(String[] prices) {
		String amount = amountTextView.getText().toString();
		// the price list is not sorted as strings, so a linear lookup is used
		int currentItem = Arrays.asList(prices).indexOf(amount);
		// indexOf gives -1 when the text matches no price, for example while the field is still
		// empty.
		wheelView.setCurrentItem(currentItem);
	}

	public void closeWheel() {
		rootLayout.removeView(sigleWheelView);
		setClickable(true);
	}

	public void onClickWheelButton(View view) {
		int id = view.getId();

		if (id == R.id.wheel_yes) {

			// The wheel position is read only on confirm; for example index 3 writes "800". Both
			// buttons then close the overlay.
			int selectItem = wheelView.getCurrentItem();

			amountTextView.setText(prices[selectItem]);
		}

		closeWheel();

	}

	/**
	 * Text adapter over the price array: each row inflates wheel_layout and puts its price into
	 * the wheel_name view.
	 */
	private class PriceAdapter extends AbstractWheelTextAdapter {
		private String[] prices;

		protected PriceAdapter(Context context, String[] prices) {
			super(context, R.layout.wheel_layout, NO_RESOURCE);
			setItemTextResource(R.id.wheel_name);
			this.prices = prices;
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount() {
			return prices.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return prices[index];
		}
	}

}
