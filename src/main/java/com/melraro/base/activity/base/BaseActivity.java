package com.melraro.base.activity.base;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.base.R;
import com.melraro.base.ui.activity.MyApplication;
import com.melraro.base.utils.ManifestUtil;
import com.melraro.base.utils.MessageUtil;

/**
 * 页面基类：请求结果经 handler 交给 doSuccess / doFailed / doError，提供提示框与确认框。
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}
		((MyApplication) getApplication()).getActivityManager().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		((MyApplication) getApplication()).getActivityManager().removeActivity(this);
		super.onDestroy();
	}

	public ActionBar getSupportActionBar() {
		return getActionBar();
	}

	/**
	 * 是否医生端
	 */
	protected boolean isDoctor() {
		return "1".equals(ManifestUtil.getClient(this));
	}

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
			default:
				break;
			}
		}
	};

	protected void doSuccess(Object obj) {
	}

	protected void doFailed(Object obj) {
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
		View view = confirmView(null, message);
		new AlertDialog.Builder(this).setView(view)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						doAlertAction();
					}
				}).show();
	}

	/**
	 * 确认框，确定后 doConfirmAction
	 */
	protected void showConfirm(CharSequence title, CharSequence message) {
		showConfirm(title, message, getText(R.string.btn_ok), getText(R.string.btn_cancel));
	}

	protected void showConfirm(int title, int message, int okTxt, int cancelTxt) {
		showConfirm(title == 0 ? null : getText(title), getText(message), getText(okTxt), getText(cancelTxt));
	}

	private void showConfirm(CharSequence title, CharSequence message, CharSequence okTxt, CharSequence cancelTxt) {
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
