/*
 * Takes the pay password for one consultation order or booking and submits the payment. The Intent
 * extras read in initData decide which kind it is and which id is sent. Opening the screen sends a
 * GET asking whether a pay password has been set, and flag is set to "isset" for that request.
 * doSuccess reads flag to tell that reply apart from a payment reply. A payment reply, like
 * cancel, opens the order or booking list named in the manifest and finishes this screen.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.ManifestUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问诊支付
 */
public class ConsultationPaymentScreen  extends BaseNavigateActivity{
	/**
	 * Tells doSuccess which request a reply belongs to: "isset" while the password check is
	 * pending, "" once it has been handled. It stays null if no network was available in initData.
	 */
	private String flag ;//获取标识
	private EditText passwordEditText; // 支付密码输入框
	private String amount;//价格
	private String type ;//类型
	private String orderId ;//订单id
	private String bookId ;//预约id
	/**
	 * Holds the "is_set" value from the password check; "0" means no pay password is set.
	 */
	private String isSet ;// 是否设置支付密码
	private TextView amountTextView ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consultationpay);
		setBackVisibility(false) ;
		
		setCancelVisibility(true) ;
		
		amountTextView = (TextView) findViewById(R.id.consultationpay_amount);
		passwordEditText = (EditText) findViewById(R.id.consultationpay_password);
		
		initData();
	}

	/**
	 * Reads the Intent extras and shows the amount in the formatted amount string. This must run
	 * after the views are found in onCreate, because it writes to amountTextView.
	 */
	private void initData(){
		type = getIntent().getStringExtra("type");
		orderId = getIntent().getStringExtra("orderId");
		bookId = getIntent().getStringExtra("bookId");
		amount = getIntent().getStringExtra("amount");
		amountTextView.setText(String.format(
				getText(R.string.msg_doctorinfo_order_amount).toString(), amount));
		
		// Type "1" is an order and any other value is a booking; the same test picks the list
		// screen on cancel and after payment.
		if ("1".equals(type)) {
			titleTextView.setText(R.string.msg_consultation_setting_order) ;
		} else {
			titleTextView.setText(R.string.msg_consultation_setting_book) ;
		}
		
		// 抓取网络数据
		if (NetworkUtil.isNetworkAvailable(this)) {
			// The task is built with the extra false argument and an empty message, unlike the
			// payment requests, which pass a progress text.
			TimeConsumingTask t = new TimeConsumingTask(this, false);
			t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_IS_SET_PAY_PASSWORD,null,"", "GET");
			// Without a network this is never set, so flag stays null and a later doSuccess would
			// take the payment branch.
			flag = "isset" ;
		}
	}
	
	/**
	 * 验证
	 */
	private boolean validate() {
		// Only checks that a password was typed; on failure showAlert gets the validation message
		// and false is returned.
		boolean return_value = true;
		CharSequence errorMsg = "";
		// 验证支付密码是否为空
		if (StringUtil.isEmpty(passwordEditText.getText().toString())) {
			errorMsg = getText(R.string.validate_pay_password);
			return_value = false;
		}

		if (!return_value) {
			showAlert(errorMsg);
		}

		return return_value;
	}
	

	/**
	 * Dispatches on the tapped view's id: cancel goes back to the list, pay submits the password,
	 * forget opens PayResetScreen.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if(id==R.id.navigate_button_cancel){
			try {
				Intent intent = null ;
				
				String activityName = "" ;
				// Reads the list activity's class name from this activity's manifest meta-data,
				// under "orderlist" for orders and "booklist" for bookings.
				if ("1".equals(type)) {
					activityName = ManifestUtil.getActivityMetaValue(this, this.getComponentName(), "orderlist");
				} else {
					activityName = ManifestUtil.getActivityMetaValue(this, this.getComponentName(), "booklist");
				}
				
				// If the meta-data names no loadable class, the ClassNotFoundException is only
				// printed and this screen stays open.
				intent = new Intent(this,Class.forName(activityName));
				startActivity(intent);
				
				finish() ;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			
		}else if(id==R.id.consultationpay_pay){
			
			if (validate()) {
				if (NetworkUtil.isNetworkAvailable(this)) {

					// Type "1" posts order_id to the order pay endpoint and type "2" posts bookids
					// to the book pay endpoint. Any other type sends no request.
					if ("1".equals(type)) {
						Map<String, String> param = new HashMap<String, String>();
						param.put("order_id", orderId);
						param.put("password", passwordEditText.getText().toString());
						
						TimeConsumingTask t = new TimeConsumingTask(this);

						t.execute(ServiceConstants.BASEURL+ ServiceConstants.POST_ORDER_PAY, param, "正在提交付款...", "POST");
						
					}else if ("2".equals(type)) {
						Map<String, String> param = new HashMap<String, String>();
						param.put("bookids", bookId);
						param.put("password", passwordEditText.getText().toString());
						
						TimeConsumingTask t = new TimeConsumingTask(this);
						t.execute(ServiceConstants.BASEURL+ ServiceConstants.POST_BOOK_PAY, param, "正在提交付款...", "POST");
					}
					
				}
			}
			
		}else if(id==R.id.consultationpay_forget){
			Intent intent = new Intent(this,PayResetScreen.class) ;
			startActivity(intent);
		}
	}
	
	/**
	 * Base-class alert hook overridden to open PayPasswordScreen. showAlert here carries both the
	 * password-unset notice and the empty-password message.
	 */
	@Override
	protected void doAlertAction() {

		Intent intent = new Intent(this, PayPasswordScreen.class) ;
		startActivity(intent) ;
	}

	/**
	 * Both requests report through this method, and flag tells them apart. For the password check,
	 * a missing "is_set" key leaves isSet at "0", which counts as unset and shows the alert.
	 * Clearing flag afterwards sends later replies, the payment result, down the navigation
	 * branch.
	 */
	protected void doSuccess(Object data) {
		if("isset".equals(flag)){
			JSONObject jsonObject = (JSONObject)data ;
			isSet = "0" ;
			try {
				isSet =  jsonObject.getString("is_set");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if("0".equals(isSet)){
				showAlert(getText(R.string.msg_pay_unset));
			}
			flag = "" ;
		}else{
			// Payment succeeded: open the same manifest-named list as cancel does, then finish.
			try {
				Intent intent = null ;
				
				String activityName = "" ;
				if ("1".equals(type)) {
					activityName = ManifestUtil.getActivityMetaValue(this, this.getComponentName(), "orderlist");
				} else {
					activityName = ManifestUtil.getActivityMetaValue(this, this.getComponentName(), "booklist");
				}
				
				intent = new Intent(this,Class.forName(activityName));
				startActivity(intent);
				
				finish() ;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

}
