/*
 * Sends the text typed into the feedback box to the server as a POST with a single "content"
 * parameter. When the request succeeds, it shows a confirmation toast and closes the screen after
 * a delay. onClickSend is the layout's click handler, and doSuccess is the base-class hook
 * overridden to react to the request's outcome.
 */
package com.melraro.base.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class FeedbackScreen extends BaseNavigateActivity {

	private EditText feedbackEditText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		feedbackEditText = (EditText) findViewById(R.id.feedback_edit);
	}

	/**
	 * Nothing is sent when the text is empty or no network is available, and this method shows no
	 * message in either case.
	 */
	public void onClickSend(View view) {
		String content = feedbackEditText.getText().toString();
		if (!StringUtil.isEmpty(content)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("content", content);
			if (NetworkUtil.isNetworkAvailable(this)) {
				TimeConsumingTask t = new TimeConsumingTask(this);
				t.execute(ServiceConstants.BASEURL
						+ ServiceConstants.POST_SEND_FEEDBACK, params,
						"正在登录...", "POST");
			}
		}
	}

	@Override
	protected void doSuccess(Object obj) {
		showToast(getText(R.string.msg_feedback_success));
		// The four-second wait runs on its own thread so the UI thread stays free while the toast
		// is visible. finish() follows once the sleep ends, even if the sleep is interrupted.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				finish();
			}
		}).start();
	}
}
