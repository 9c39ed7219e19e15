/*
 * Lists incoming friend verification requests and lets the user approve them. onResume fetches the
 * list by GET, and doSuccess parses it into verificationList, which the adapter shares by
 * reference, then notifies the adapter. Each row's button posts that request's id to the
 * friend-pass endpoint and sets flag to "verify" through flagHandler. doSuccess reads flag to tell
 * the two kinds of response apart: an approval shows a toast, clears the flag and reloads the
 * list.
 */
package com.melraro.base.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.model.Verification;
import com.melraro.base.utils.CallbackImplements;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.SyncImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 好友验证通知
 * 
 */
public class VerificationNoticeScreen extends BaseNavigateActivity {

	private ListView verificationListView = null;
	private VerificationAdapter verificationAdapter = null;

	// 操作flag
	private String flag = "";

	/**
	 * The same instance the adapter reads, so it must be changed in place with clear and add
	 * rather than reassigned.
	 */
	private List<Verification> verificationList = new ArrayList<Verification>();

	/**
	 * Sets flag from messages whose what is 0 and ignores every other code; the row button sets
	 * flag through this handler instead of assigning it directly.
	 */
	protected Handler flagHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0: {
					flag = (String) msg.obj;
					break;
				}
				default:
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verificationnotice);

		verificationListView = (ListView) this.findViewById(R.id.verification_list);

		verificationAdapter = new VerificationAdapter(verificationList);
		verificationListView.setAdapter(verificationAdapter);
	}

	@Override
	protected void onResume() {

		// Reloads on every resume, which covers both the first display after onCreate and
		// returning from another screen.
		refreshVerificationNotice();

		super.onResume();
	}

	/**
	 * 获取验证通知
	 */
	private void refreshVerificationNotice() {
		// 网络是否可用
		if (NetworkUtil.isNetworkAvailable(this)) {
			TimeConsumingTask t = new TimeConsumingTask(this);
			t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_FRIEND_CREATE_LIST, null, "正在加载...",
					"GET");
		}
	}

	@Override
	protected void doSuccess(Object object) {
		// 同意验证成功
		if ("verify".equals(flag)) {
			Toast.makeText(this, "已同意", Toast.LENGTH_LONG).show();
			// 重新获取验证，刷新列表
			refreshVerificationNotice();
			// The flag has to be empty again before the reload's response reaches doSuccess, or
			// that list would be handled as a second approval.
			flag = "";
		}
		// 获取验证通知
		else {
			// Clearing first makes each load replace the rows instead of appending to them; an
			// empty array leaves an empty list, and the adapter is still notified.
			verificationList.clear();

			JSONArray jsonArray = (JSONArray) object;

			if (jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {

					Verification verification = new Verification();

					// A JSONException stops filling the remaining fields of this item, but the
					// partly filled item is still added.
					try {

						if (!jsonArray.getJSONObject(i).isNull("create_id"))
							verification.setUserId(jsonArray.getJSONObject(i).getString("create_id"));

						// A missing create_reason falls back to the default_verification_reason
						// string.
						if (!jsonArray.getJSONObject(i).isNull("create_reason"))
							verification.setReason(jsonArray.getJSONObject(i).getString("create_reason"));
						else
							verification.setReason(getText(R.string.default_verification_reason).toString());

						// The nested userinfo object is optional; its head gives the row image and
						// its realname the displayed name.
						if (!jsonArray.getJSONObject(i).isNull("userinfo")) {

							if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").isNull("head"))
								verification.setImage(jsonArray.getJSONObject(i).getJSONObject("userinfo")
										.getString("head"));

							if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").isNull("realname"))
								verification.setUserName(jsonArray.getJSONObject(i).getJSONObject("userinfo")
										.getString("realname"));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					verificationList.add(verification);
				}
			}

			verificationAdapter.notifyDataSetChanged();
		}

	}

	public void onClickAgree(View view) {

	}

	public void onClickDisagree(View view) {

	}

	public void onClickIgone(View view) {

	}

	class VerificationAdapter extends BaseAdapter {

		/**
		 * Replaced by the activity's list in the constructor, so the adapter never uses its own
		 * empty list.
		 */
		private List<Verification> verificationList = new ArrayList<Verification>();
		private SyncImageLoader syncImageLoader = new SyncImageLoader();

		public VerificationAdapter(List<Verification> list) {
			this.verificationList = list;
		}

		@Override
		public int getCount() {
			return this.verificationList.size();
		}

		/**
		 * Items are not exposed through getItem or getItemId; getView reads the shared list
		 * directly by position.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {

			// A recycled row is reused, and all its views and its click listener are bound again
			// below.
			if (contentView == null) {
				contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.verification_item, null);
			}

			ImageView imgImageView = (ImageView) contentView.findViewById(R.id.verification_img);
			TextView nameTextView = (TextView) contentView.findViewById(R.id.verification_name);
			TextView reasonTextView = (TextView) contentView.findViewById(R.id.verification_reason);
			TextView userIdTextView = (TextView) contentView.findViewById(R.id.verification_userid);

			final Verification finalVerification = verificationList.get(position);

			Button button = (Button) contentView.findViewById(R.id.verification_btn);
			button.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// 网络是否可用
					if (NetworkUtil.isNetworkAvailable(VerificationNoticeScreen.this)) {
						Map<String, String> param = new HashMap<String, String>();
						// The request's create_id, stored as userId, is what identifies it to the
						// friend-pass endpoint.
						param.put("id", finalVerification.getUserId());

						Message m = new Message();
						m.what = 0;
						m.obj = "verify";
						// The flag message is posted before the request starts.
						flagHandler.sendMessage(m);

						TimeConsumingTask t = new TimeConsumingTask(VerificationNoticeScreen.this);
						t.execute(ServiceConstants.BASEURL + ServiceConstants.POST_FRIEND_PASS, param,
								"正在加载...", "POST");
					}
				}
			});

			nameTextView.setText(finalVerification.getUserName());
			reasonTextView.setText(finalVerification.getReason());
			userIdTextView.setText(finalVerification.getUserId());

			CallbackImplements callbackImplements = new CallbackImplements(imgImageView);
			// A non-null drawable is applied right away; otherwise the image view is left as it is
			// here, and SyncImageLoader gets a callback that holds the view.
			Drawable cacheImage = syncImageLoader.loadDrawable(finalVerification.getImage(), callbackImplements);

			if (cacheImage != null) {
				imgImageView.setImageDrawable(cacheImage);
			}

			return contentView;
		}

	}
}
