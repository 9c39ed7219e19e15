/*
 * Shows an OK/Cancel message dialog in which Cancel closes the dialog and OK runs only the
 * caller's listener.
 */
package com.melraro.base.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * 确认与取消对话框。
 */
public class DialogUtil {

	/**
	 * 显示确认框：确定时执行 listener(由它关闭对话框)，取消时关闭
	 */
	public static AlertDialog showConfirmCancleDialog(Context context, String message, final View.OnClickListener listener) {
		// Null button listeners make Cancel just dismiss the dialog. The positive button is
		// rewired after showing, because getButton returns null before the dialog is shown.
		final AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				// Replacing the button's own click listener stops the dialog from closing on OK.
				// The passed listener has to dismiss it, for example through the returned dialog.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(listener);
			}
		});
		dialog.show();
		return dialog;
	}
}
