/*
 * Builds, shows and returns a centered dialog with the ProgressHUD style and the progress_hud
 * layout; its message line hides itself when the text is null or empty.
 */
package com.melraro.base.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.melraro.base.R;

/**
 * 请求进行中的等待框：转圈与提示文字。
 */
public class ProgressHUD extends Dialog {

	public ProgressHUD(Context context) {
		super(context, R.style.ProgressHUD);
	}

	/**
	 * The content view must be set first, as show() does, because the message view is looked up
	 * inside it.
	 */
	public void setMessage(CharSequence message) {
		TextView text = (TextView) findViewById(R.id.progress_message);
		if (message != null && message.length() > 0) {
			text.setVisibility(View.VISIBLE);
			text.setText(message);
		} else {
			text.setVisibility(View.GONE);
		}
	}

	public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		ProgressHUD dialog = new ProgressHUD(context);
		dialog.setContentView(R.layout.progress_hud);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.show();
		return dialog;
	}
}
