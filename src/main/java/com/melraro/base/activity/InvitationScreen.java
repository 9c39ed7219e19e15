/*
 * Invitation page whose buttons call these handlers by name from the layout: one shares the
 * download address through a one-key share sheet, and the other two open the invitation list and
 * the add-doctor page.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;

/**
 * 邀请：分享邀请(下载地址)，查看邀请记录，添加医生。
 */
public class InvitationScreen extends BaseNavigateActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invitation);
	}

	public void onClickShare(View view) {
		// The SDK is initialised on every share tap before the sheet is built, and the message
		// text differs between the doctor and patient clients via isDoctor.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setTitle(getString(R.string.share));
		oks.setTitleUrl(ServiceConstants.DOWNLOAD_URL);
		oks.setText(getString(isDoctor() ? R.string.msg_share_msg_d : R.string.msg_share_msg_p));
		oks.setUrl(ServiceConstants.DOWNLOAD_URL);
		oks.show(this);
	}

	public void onClickInvitationList(View view) {
		startActivity(new Intent(this, InvitationListScreen.class));
	}

	public void onClickAddDoctor(View view) {
		startActivity(new Intent(this, AddDoctorScreen.class));
	}
}
