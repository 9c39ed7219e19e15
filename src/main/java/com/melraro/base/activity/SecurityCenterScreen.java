/*
 * Security settings page: the login-password entry opens the reset page prefilled with the current
 * user's phone, and the pay-password entry opens the modify page.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ApplicationConstants;

/**
 * 安全中心：登录密码(短信验证码重置)与支付密码(修改，或由其进入重置)。
 */
public class SecurityCenterScreen extends BaseNavigateActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_center);
	}

	public void onClickLoginPassword(View view) {
		// Initialises ApplicationConstants before the stored user is read.
		ApplicationConstants.getInstant(this);
		Intent intent = new Intent(this, ForgetPwdScreen.class);
		intent.putExtra("tel", ApplicationConstants.getUserInfo().getTelphone());
		startActivity(intent);
	}

	public void onClickPayPassword(View view) {
		startActivity(new Intent(this, PayModifyScreen.class));
	}
}
