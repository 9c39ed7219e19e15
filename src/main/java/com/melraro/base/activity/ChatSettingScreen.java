/*
 * Settings screen for a chat between the current user and another user whose id, name, avatar and
 * address come from the launching intent. A checkbox adds or removes the key "currentUserId
 * otherUserId" in the sort set kept by ApplicationConstants and writes the set back. The clear
 * action asks for confirmation, and doConfirmAction then deletes the messages between the two
 * users and closes the screen. For non-doctors the case row is hidden and the user info row
 * instead opens a doctor profile activity named in the manifest metadata; the case action opens
 * CaseViewListScreen for the other user.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.database.MessageManager;
import com.melraro.base.utils.CallbackImplements;
import com.melraro.base.utils.ManifestUtil;
import com.melraro.base.utils.StringUtil;
import com.melraro.base.utils.SyncImageLoader;

import java.util.Set;

public class ChatSettingScreen extends BaseNavigateActivity {
	private ImageView headImageView;
	private TextView userNameTextView, userTitleTextView;
	private String toUserId, userName, userHead, userId;
	private RelativeLayout caseLayout;
	private CheckBox sortCheckBox;
	/**
	 * Loads the other user's avatar; a cached drawable is returned at once.
	 */
	private SyncImageLoader syncImageLoader  = new SyncImageLoader();

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.chatsetting);
		titleTextView.setText(getText(R.string.title_chasetting));
		initView();
		initData();
	}

	private void initView() {
		RelativeLayout infoLayout = (RelativeLayout) this
				.findViewById(R.id.chatsetting_user_info);
		headImageView = (ImageView) this
				.findViewById(R.id.chatsetting_user_logo);
		userNameTextView = (TextView) this
				.findViewById(R.id.chatsetting_username);
    	userTitleTextView=(TextView)this.findViewById(R.id.chatsetting_title);
		sortCheckBox = (CheckBox) this.findViewById(R.id.chatsetting_sort);

		sortCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// getInstant(this) is called before each static ApplicationConstants
						// access, matching the rest of this class.
						ApplicationConstants.getInstant(ChatSettingScreen.this);
						Set<String> sortSet = ApplicationConstants.getSortSet();
						if (isChecked) {
							// The key joins both ids with one space, for example user "a" chatting
							// with "b" gives "a b".
							if (!sortSet.contains(userId + " " + toUserId)) {
								sortSet.add(userId + " " + toUserId);
							}
						} else {
							if (sortSet.contains(userId + " " + toUserId)) {
								sortSet.remove(userId + " " + toUserId);
							}
						}
						ApplicationConstants.getInstant(ChatSettingScreen.this);
						// The changed set is handed back through setSortSet after every toggle.
						ApplicationConstants.setSortSet(sortSet);
					}
				});
		this.caseLayout = (RelativeLayout) this
				.findViewById(R.id.chatsetting_case);
		// For non-doctors the info row becomes clickable and opens the doctor's profile.
		if (!this.isDoctor()) {
			this.caseLayout.setVisibility(View.GONE);
			infoLayout.setClickable(true);
			infoLayout.setBackgroundResource(R.drawable.list_item_select);
			infoLayout.setOnClickListener(new View.OnClickListener() {

				@SuppressWarnings("rawtypes")
				@Override
				public void onClick(View v) {
					try {
						// The target class name is read from this activity's "doctorinfo"
						// metadata; if that class cannot be loaded the exception is printed and
						// nothing opens.
						String docIntentClassName = ManifestUtil
								.getActivityMetaValue(ChatSettingScreen.this,
										getComponentName(), "doctorinfo");

						Intent intent = new Intent(ChatSettingScreen.this,
								Class.forName(docIntentClassName));
						intent.putExtra("doctorId", toUserId);
						startActivity(intent);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	private void initData() {
		ApplicationConstants.getInstant(this);
		Intent intent = this.getIntent();
		// userId is the signed-in user, while the "userId" extra is the chat partner, stored in
		// toUserId.
		this.userId = ApplicationConstants.getUserInfo().getUserId();
		toUserId = intent.getStringExtra("userId");
		userHead = intent.getStringExtra("userHead");
		userName = intent.getStringExtra("userName");
		String address=intent.getStringExtra("address");
		userNameTextView.setText(userName);
    	if(StringUtil.isNotEmpty(address)){
    		userTitleTextView.setText(address);
    	}
		CallbackImplements callbackImplements=new CallbackImplements(headImageView);
		Drawable cacheDrawable = syncImageLoader.loadDrawable(userHead,
				callbackImplements);
		// Without a cached drawable the image view is left unchanged here, and the callback built
		// for headImageView is what the loader was given.
		if (cacheDrawable != null) {
			headImageView.setImageDrawable(cacheDrawable);
		} 

		// The listener is already attached, so checking the box here runs onCheckedChanged, which
		// adds the key that is already present and writes the set back.
		sortCheckBox.setChecked(ApplicationConstants.getSortSet().contains(
				userId + " " + toUserId));
	}

	/**
	 * Only shows the prompt; the deletion itself happens in doConfirmAction.
	 */
	public void onClickClear(View view) {
		this.showConfirm("",
				this.getText(R.string.message_clear_record).toString());
	}

	@Override
	protected void doConfirmAction() {
		// Deletes the stored messages between this user and the partner, then closes the screen.
		MessageManager.deleteMessage(this, this.userId, this.toUserId);
		this.finish();
	}

	/**
	 * 病例列表
	 * 
	 * @param view
	 */
	public void onClickCase(View view) {
		// The partner's id is sent as "userId", which CaseViewListScreen uses as the user whose
		// cases it lists.
		Intent intent = new Intent(this, CaseViewListScreen.class);
		intent.putExtra("userId", this.toUserId);
		startActivity(intent);
	}
}
