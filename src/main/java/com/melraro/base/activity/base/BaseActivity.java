/*
 * Common base for the app's activities. Each instance registers itself with the application's
 * activity manager on create and removes itself on destroy. TimeConsumingTask runs a GET or POST
 * off the main thread and posts the result, wrapped by MessageUtil.genMessage, to handler. handler
 * dispatches on the message's what code to doSuccess, doFailed or doError. Subclasses override
 * those and the no-op doAlertAction and doConfirmAction hooks. The class also builds toast, alert
 * and confirm views from custom layouts and handles logout.
 */
package com.melraro.base.activity.base;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.base.R;
import com.melraro.base.activity.LoginScreen;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.database.UserData;
import com.melraro.base.database.service.UserDataService;
import com.melraro.base.ui.activity.MyApplication;
import com.melraro.base.utils.HttpClientUtil;
import com.melraro.base.utils.ManifestUtil;
import com.melraro.base.utils.MessageUtil;
import com.melraro.base.widgets.ProgressHUD;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 页面基类：请求结果经 handler 交给 doSuccess / doFailed / doError，提供提示框与确认框。
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MyApplication) getApplication()).getActivityManager().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		((MyApplication) getApplication()).getActivityManager().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * 标题栏，用作自定义导航栏
	 */
	public ActionBar getSupportActionBar() {
		// Sets the action bar to show only a custom view, hiding the title and home areas.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		return actionBar;
	}

	/**
	 * 是否医生端
	 */
	protected boolean isDoctor() {
		return "1".equals(ManifestUtil.getClient(this));
	}

	/**
	 * Created during activity construction on the main thread, so its callbacks run there even
	 * though the task sends from a background thread.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MessageUtil.RESULT_SUCCESS:
				doSuccess(msg.obj);
				break;
			case MessageUtil.RESUTL_FAILED:
				doFailed(msg.obj);
				break;
			case MessageUtil.RESUTL_FAILED_EMPTY:
				doError();
				break;
			// Any other code is ignored.
			default:
				break;
			}
		}
	};

	/**
	 * 后台请求：参数依次为地址、POST 参数、提示文字、"GET" 或 "POST"，结果交给 handler
	 */
	public class TimeConsumingTask extends AsyncTask<Object, String, Void> implements DialogInterface.OnCancelListener {

		/**
		 * Assigned only when isShow is true, and every use checks isShow first.
		 */
		ProgressHUD mProgressHUD;
		Context cotext;
		boolean isShow = true;

		public TimeConsumingTask(Context context) {
			this.cotext = context;
		}

		public TimeConsumingTask(Context context, boolean isShow) {
			this.cotext = context;
			this.isShow = isShow;
		}

		@Override
		protected void onPreExecute() {
			if (isShow)
				mProgressHUD = ProgressHUD.show(cotext, getText(R.string.msg_connect), true, true, this);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Object... params) {
			// On IOException result stays empty and a message is still sent, so handler gets one
			// message per request that runs to the end.
			String result = "";
			if (isShow)
				publishProgress(params[2].toString());
			try {
				// Any method other than "GET" is treated as POST, with params[1] cast to the form
				// map.
				if ("GET".equals(params[3])) {
					result = HttpClientUtil.get(params[0].toString(), BaseActivity.this);
				} else {
					result = HttpClientUtil.post(params[0].toString(), (Map<String, String>) params[1], BaseActivity.this);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			handler.sendMessage(MessageUtil.genMessage(result, BaseActivity.this));
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if (isShow)
				mProgressHUD.setMessage(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isShow)
				mProgressHUD.dismiss();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling does not retract a message that doInBackground has already sent to
			// handler.
			cancel(true);
			if (isShow)
				mProgressHUD.dismiss();
		}
	}

	protected void doSuccess(Object obj) {
	}

	protected void doFailed(Object obj) {
		// Falls back to a generic text when the failure object is null or the string "null".
		showToast(obj != null && !"null".equals(obj) ? obj.toString() : "请求失败");
	}

	protected void doError() {
		showToast(getText(R.string.error_netlink));
	}

	protected void showToast(CharSequence message) {
		View toastView = getLayoutInflater().inflate(R.layout.customer_toast, null);
		((TextView) toastView.findViewById(R.id.toast_message)).setText(message);
		Toast toast = new Toast(this);
		toast.setView(toastView);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * 提示框，确定后 doAlertAction
	 */
	protected void showAlert(CharSequence message) {
		// The alert has no title, and OK calls doAlertAction; the two-resource overload below has
		// no callback.
		View view = confirmView(null, message);
		new AlertDialog.Builder(this).setView(view)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						doAlertAction();
					}
				}).show();
	}

	protected void showAlert(int title, int message) {
		new AlertDialog.Builder(this).setView(confirmView(getText(title), getText(message)))
				.setPositiveButton(R.string.btn_ok, null).show();
	}

	/**
	 * 退出登录：清除令牌与用户，回到登录页
	 */
	protected void doLogout() {
		// Clears the token and user in both ApplicationConstants and UserData and saves an empty
		// map through UserDataService. It then opens login in a new, cleared task, so no earlier
		// activity remains.
		ApplicationConstants.getInstant(this);
		ApplicationConstants.setToken(null);
		ApplicationConstants.setUserInfo(null);
		UserData.userId = null;
		UserData.userToken = null;
		new UserDataService(this).saveData(new HashMap<String, String>());
		Intent intent = new Intent(this, LoginScreen.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * 确认框，确定后 doConfirmAction
	 */
	protected void showConfirm(CharSequence title, CharSequence message) {
		showConfirm(title, message, getText(R.string.btn_ok), getText(R.string.btn_cancel));
	}

	protected void showConfirm(int title, int message, int okTxt, int cancelTxt) {
		// A title id of 0 means no title; confirmView hides the title row for null or empty text.
		showConfirm(title == 0 ? null : getText(title), getText(message), getText(okTxt), getText(cancelTxt));
	}

	private void showConfirm(CharSequence title, CharSequence message, CharSequence okTxt, CharSequence cancelTxt) {
		// OK runs doConfirmAction, and the negative button only closes the dialog.
		new AlertDialog.Builder(this).setView(confirmView(title, message))
				.setPositiveButton(okTxt, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						doConfirmAction();
					}
				}).setNegativeButton(cancelTxt, null).show();
	}

	private View confirmView(CharSequence title, CharSequence message) {
		View view = LayoutInflater.from(this).inflate(R.layout.customer_confirm, null);
		TextView titleTextView = (TextView) view.findViewById(R.id.confirm_title);
		if (title == null || title.length() == 0) {
			titleTextView.setVisibility(View.GONE);
		} else {
			titleTextView.setText(title);
		}
		((TextView) view.findViewById(R.id.confirm_message)).setText(message);
		return view;
	}

	protected void doConfirmAction() {
	}

	protected void doAlertAction() {
	}
}
