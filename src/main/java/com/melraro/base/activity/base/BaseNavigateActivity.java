/*
 * Base activity that binds a custom action-bar title and its optional navigation buttons, and
 * gives each button a setter that shows or hides it. Subclasses call super.onCreate to get the
 * views bound, then toggle the buttons they need and override the empty click hooks.
 * TimeConsumingTask runs one GET or POST request off the UI thread, with an optional progress
 * dialog, and delivers the raw response as a message built by MessageUtil and sent to handler.
 * onClickScan opens the QR scanner for a result.
 */
package com.melraro.base.activity.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.utils.HttpClientUtil;
import com.melraro.base.utils.MessageUtil;
import com.melraro.base.widgets.ProgressHUD;
import com.zijunlin.zxing.CaptureActivity;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

public class BaseNavigateActivity extends BaseActivity {

	/**
	 * Visible to subclasses so they can replace the default title that onCreate sets from the
	 * activity label.
	 */
	protected TextView titleTextView;// 标题
	/**
	 * These are bound in onCreate. Every visibility setter below assumes onCreate has already run.
	 */
	private Button cancelButton, saveEventButton, barcodeButton, backButton,
			shareButton, listMButton, mapMButton, ordersButton, booksButton,
			delButton;
	/**
	 * 扫描二维码跳转标志
	 */
	private int QR_SCAN_REQUEST = 0;
	TextView scanTextView;
	ImageView shutcutImageView;
	ImageView personImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title and button lookups that follow rely on this custom view being set first.
		getSupportActionBar().setCustomView(R.layout.navigate_bar_title);
		titleTextView = (TextView) findViewById(R.id.navigate_bar_title);
		scanTextView = (TextView) findViewById(R.id.navigate_bar_scan);
		shutcutImageView = (ImageView) findViewById(R.id.navigate_bar_shortcut);
		personImageView = (ImageView) findViewById(R.id.navigate_bar_person);
		backButton = (Button) findViewById(R.id.navigate_button_back);
		ordersButton = (Button) findViewById(R.id.navigate_button_orders);
		booksButton = (Button) findViewById(R.id.navigate_button_books);

		cancelButton = (Button) findViewById(R.id.navigate_button_cancel);
		saveEventButton = (Button) findViewById(R.id.navigate_save_event);
		barcodeButton = (Button) findViewById(R.id.navigate_save_barcode);
		shareButton = (Button) findViewById(R.id.navigate_button_share);
		listMButton = (Button) findViewById(R.id.navigate_button_list);
		mapMButton = (Button) findViewById(R.id.navigate_button_map);

		delButton = (Button) findViewById(R.id.navigate_button_del);
		// Starts as the activity's label; subclasses such as WebScreen overwrite it afterwards.
		titleTextView.setText(getTitle());
	}
	

	/**
	 * An inner class, so it reaches the activity's handler and passes the activity to
	 * HttpClientUtil. Expected execute arguments: [0] URL, [1] Map<String,String> form fields
	 * (used only for POST), [2] progress message, [3] "GET" or "POST".
	 */
	public class TimeConsumingTask extends AsyncTask<Object, String, Void> implements
			DialogInterface.OnCancelListener {

		ProgressHUD mProgressHUD;
		Context cotext;
		/**
		 * When false, no progress dialog is created, and onProgressUpdate, onPostExecute and
		 * onCancel skip it.
		 */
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
			// The dialog is cancelable and uses this task as its cancel listener, so dismissing it
			// by back cancels the request.
			if (isShow)
				mProgressHUD = ProgressHUD.show(cotext,
						getText(R.string.msg_connect), true, true, this);
			super.onPreExecute();
		}

		@SuppressWarnings({ "unchecked" })
		@Override
		protected Void doInBackground(Object... params) {
			// The result stays empty after a protocol or I/O failure, or when the method is
			// neither GET nor POST. The empty string is still sent to the handler.
			String result = "";
			String url = params[0].toString();
			String method = params[3].toString();
			String message = params[2].toString();

			if (isShow)
				publishProgress(message);
			try {
				if ("GET".equals(method)) {
					result = HttpClientUtil.get(url, BaseNavigateActivity.this);
				} else if ("POST".equals(method)) {
					Map<String, String> param = (Map<String, String>) params[1];
					result = HttpClientUtil.post(url, param,
							BaseNavigateActivity.this);
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.d("result", result);
			// The response goes out through handler rather than onPostExecute, which receives
			// nothing because this method returns null.
			handler.sendMessage(MessageUtil.genMessage(result,
					BaseNavigateActivity.this));
			return null;

		}

		@Override
		protected void onProgressUpdate(String... values) {
			if (isShow)
				mProgressHUD.setMessage(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isShow)
				mProgressHUD.dismiss();
			super.onPostExecute(result);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Passing true interrupts the worker thread if the request is still running.
			cancel(true);
			if (isShow)
				mProgressHUD.dismiss();
		}

	}

	/**
	 * 点击 返回
	 * 
	 * @param view
	 */
	public void onClickTopBack(View view) {
		// Only finishes this activity; no result is set.
		finish();
	}

	/**
	 * 是否显示保存到二维码
	 * 
	 * @param isVisibility
	 */
	protected void setSaveBarcodeVisibility(boolean isVisibility) {
		if (isVisibility) {

			barcodeButton.setVisibility(View.VISIBLE);
		} else {

			// GONE rather than INVISIBLE, so a hidden button takes no space in the bar. The same
			// applies to every setter below.
			barcodeButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 是否显示保存事件触发
	 * 
	 * @param isVisibility
	 */
	protected void setSaveEventVisibility(boolean isVisibility) {
		if (isVisibility) {

			saveEventButton.setVisibility(View.VISIBLE);
		} else {

			saveEventButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 是否显示取消按钮
	 * 
	 * @param isVisibility
	 */
	protected void setCancelVisibility(boolean isVisibility) {
		if (isVisibility) {
			cancelButton.setVisibility(View.VISIBLE);
		} else {
			cancelButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 是否显示Back按钮
	 * 
	 * @param isVisibility
	 */
	protected void setBackVisibility(boolean isVisibility) {
		if (isVisibility) {
			backButton.setVisibility(View.VISIBLE);
		} else {
			backButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 是否显示订单按钮
	 * 
	 * @param isVisibility
	 */
	protected void setOrdersVisibility(boolean isVisibility) {
		if (isVisibility) {
			ordersButton.setVisibility(View.VISIBLE);
		} else {
			ordersButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 是否显示预约按钮
	 * 
	 * @param isVisibility
	 */
	protected void setBooksVisibility(boolean isVisibility) {
		if (isVisibility) {
			booksButton.setVisibility(View.VISIBLE);
		} else {
			booksButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置扫描
	 * 
	 * @param isVisibility
	 */
	protected void setScanVisibility(boolean isVisibility) {
		if (isVisibility) {
			scanTextView.setVisibility(View.VISIBLE);
		} else {
			scanTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置快捷按钮
	 * 
	 * @param isVisibility
	 */
	protected void setShortcutVisibility(boolean isVisibility) {
		if (isVisibility) {
			shutcutImageView.setVisibility(View.VISIBLE);
		} else {
			shutcutImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置个人按钮
	 * 
	 * @param isVisibility
	 */
	protected void setPersonVisibility(boolean isVisibility) {
		if (isVisibility) {
			personImageView.setVisibility(View.VISIBLE);
		} else {
			personImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * 是否显示分享按钮
	 * 
	 * @param isVisibility
	 */
	protected void setShareVisibility(boolean isVisibility) {
		// WebScreen calls this with true for news pages that have a URL.
		if (isVisibility) {
			shareButton.setVisibility(View.VISIBLE);
		} else {
			shareButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 是否显示列表切换按钮
	 * 
	 * @param isVisibility
	 */
	protected void setListVisibility(boolean isVisibility) {
		if (isVisibility) {
			listMButton.setVisibility(View.VISIBLE);
		} else {
			listMButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 是否显示地图切换按钮
	 * 
	 * @param isVisibility
	 */
	protected void setMapVisibility(boolean isVisibility) {
		if (isVisibility) {
			mapMButton.setVisibility(View.VISIBLE);
		} else {
			mapMButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 是否显示删除
	 * 
	 * @param isVisibility
	 */
	protected void setButtonDelVisibility(boolean isVisibility) {
		if (isVisibility) {
			delButton.setVisibility(View.VISIBLE);
		} else {
			delButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 添加快捷处理
	 * 
	 * @param view
	 */
	public void onClickShortcut(View view) {

	}

	/**
	 * 个人按钮处理
	 * 
	 * @param view
	 */
	public void onClickPerson(View view) {

	}

	/**
	 * 扫描二维码跳转
	 * 
	 * @param view
	 */
	public void onClickScan(View view) {
		Intent openCameraIntent = new Intent(this,CaptureActivity.class);
		openCameraIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		// CaptureActivity is asked for QR mode through the SCAN_MODE extra. Its result comes back
		// to onActivityResult with request code QR_SCAN_REQUEST, which is 0.
		startActivityForResult(openCameraIntent, QR_SCAN_REQUEST);
	}

	/**
	 * Empty default; WebScreen overrides it to handle the share button.
	 */
	public void onClick(View view) {
	}

}
