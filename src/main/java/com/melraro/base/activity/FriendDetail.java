/*
 * Shows a contact's profile built from intent extras (id, head image URL, name) and from the
 * locally stored Userinfo for that id, with the rows chosen by client type. From here the user can
 * open a chat, open the contact's case list, or remove the contact. Removal asks for confirmation
 * and posts the cancel-follow request. On success it deletes the stored messages between the
 * logged-in user and this contact, then closes the screen.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.GenderType;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.database.MessageManager;
import com.melraro.base.database.UserInfoManager;
import com.melraro.base.database.po.Userinfo;
import com.melraro.base.utils.ImageManager;
import com.melraro.base.utils.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

public class FriendDetail extends BaseNavigateActivity{
	private ImageView headImageView;
	private TextView nameTextView;
	private TextView genderTextView;
	private TextView birthdayTextView;
	private TextView locationTextView;
	private Button sendButton;
	
	private String userId;
	private String userHead;
	private String userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleTextView.setText(R.string.title_frienddetail);
		setContentView(R.layout.frienddetail);
		// initView must run first, because initData writes into the views it looks up.
		initView();
		initData();
	}
	private void initView(){
		headImageView = (ImageView) findViewById(R.id.frienddetail_image);
		nameTextView = (TextView) findViewById(R.id.frienddetail_name);
		genderTextView = (TextView) findViewById(R.id.frienddetail_gender);
		birthdayTextView = (TextView) findViewById(R.id.frienddetail_birthday);
		locationTextView = (TextView) findViewById(R.id.frienddetail_location);
		sendButton = (Button) findViewById(R.id.frienddetail_send);
	}
	
	private void initData(){
		Intent intent = getIntent();
		userId = intent.getStringExtra("userId");
		userHead = intent.getStringExtra("userHead");
		userName = intent.getStringExtra("userName");
		ImageManager.from(this).displayImage(headImageView, userHead,R.drawable.user_logo);
		// Reads the contact from the local database through UserInfoManager. The result is used
		// without a null check, so a stored record for userId is assumed.
		Userinfo userInfo = UserInfoManager.getUser(this, userId);
		nameTextView.setText(userName);
		// Each row is built as a label resource, then " : ", then the value; gender shows whatever
		// GenderType returns for the stored code.
		String gender = getText(R.string.gender)+" : "+GenderType.getType(userInfo.getGender());
		String birthday = getText(R.string.birthday)+" : "+userInfo.getBirthday();
		String address = getText(R.string.address)+" : "+userInfo.getAddress();
		// When isDoctor() is false, the three rows are relabelled to show hospital, office (parent
		// office, a space, then office) and rank. When it is true, the rows keep gender, birthday
		// and address, and only the send button's label changes.
		if(!isDoctor()){
			gender = getText(R.string.hospital)+" : "+userInfo.getHospital();
			birthday = getText(R.string.office)+" : "+userInfo.getPoffice() +" "+ userInfo.getOffice();
			address = getText(R.string.rank)+" : "+userInfo.getRank();
		}else{
			sendButton.setText(R.string.btn_send_message_d);
		}
		genderTextView.setText(gender);
		birthdayTextView.setText(birthday);
		locationTextView.setText(address);
	
	}
	public void onClickSend(View view){
		Intent intent = new Intent(FriendDetail.this, ChatScreen.class);
		// These keys are lowercase "userid" and "username", unlike the camel-case keys this screen
		// reads from its own intent.
		intent.putExtra("userid", userId);
		intent.putExtra("username", userName);
		startActivity(intent);
	}
	
	public void onClickDelete(View view){
		// The dialog's confirming choice leads to doConfirmAction below.
		showConfirm(R.string.msg_order_delete_friend_alert_title,R.string.msg_order_delete_friend_alert,R.string.btn_yes,R.string.btn_no);
	}
	
	@Override
	protected void doConfirmAction() {
		// The contact's id is posted as "f_uid", and nothing is posted when the network is
		// unavailable.
		Map<String, String> params = new HashMap<String, String>();	
		params.put("f_uid", userId);
		if (NetworkUtil.isNetworkAvailable(this)) {
			TimeConsumingTask t = new TimeConsumingTask(this);
			t.execute(ServiceConstants.BASEURL
					+ ServiceConstants.POST_FOLLOW_CANCEL, params, "正在删除...", "POST");
		}
	}
	@Override
	protected void doSuccess(Object obj) {
		// getInstant is called only for its effect, since its return value is dropped, before the
		// static getUserInfo is read.
		ApplicationConstants.getInstant(this);
		// Removes the local message history between the logged-in user and this contact, so no
		// chat remains for a removed contact.
		MessageManager.deleteMessage(this, ApplicationConstants.getUserInfo().getUserId(), userId);
		finish();
	}
	
	public void onClickCase(View view){
		Intent intent = new Intent(FriendDetail.this,CaseViewListScreen.class);
		// This uses the camel-case "userId" key, unlike the chat intent above.
		intent.putExtra("userId", userId);
		startActivity(intent);
	}
}
