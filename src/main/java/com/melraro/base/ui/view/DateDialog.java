/*
 * Dialog for picking a date, built in code rather than from a layout: a DatePicker above
 * equal-width Cancel and Confirm buttons. Confirm dismisses the dialog and, when a listener is
 * set, passes the picked date as yyyy-MM-dd. The upload flag, field key and record id are stored
 * by their setters for the caller's use. showDatePickerDialog only shows the dialog; to start on a
 * given date the caller sets it through getDatePicker first.
 */
package com.melraro.base.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * 选择日期的对话框：日期选择器加“取消”“确定”；确定时把 yyyy-MM-dd 交给 DateListener。
 */
public class DateDialog extends Dialog {

	/** 选定日期的回调 */
	public interface DateListener {
		void dateResult(String date);
	}

	private final DatePicker datePicker;
	private DateListener dateListener;
	private boolean uploadDate;
	private String key;
	private String recordId;

	public DateDialog(Context context) {
		super(context);
		setTitle("选择日期");
		// setCalendarViewShown(false) on the next line hides the calendar view so only the date
		// fields remain.
		datePicker = new DatePicker(context, null, 0, android.R.style.Widget_DatePicker);
		datePicker.setCalendarViewShown(false);

		Button cancel = new Button(context);
		cancel.setText("取消");
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		Button confirm = new Button(context);
		confirm.setText("确定");
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is dismissed before the callback runs; with no listener set, Confirm
				// just closes it.
				dismiss();
				if (dateListener != null) {
					dateListener.dateResult(getDate());
				}
			}
		});

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		// Width 0 with weight 1 for each button splits the row evenly between them.
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(datePicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	public void setDateListener(DateListener listener) {
		this.dateListener = listener;
	}

	/** 选定的日期是否要上传（由监听者据此更新服务端字段） */
	public void setUploadDate(boolean uploadDate) {
		this.uploadDate = uploadDate;
	}

	/** 所编辑的字段名与所属记录 */
	public void setTextView(String key, String recordId) {
		this.key = key;
		this.recordId = recordId;
	}

	public DatePicker getDatePicker() {
		return datePicker;
	}

	/** 当前选中的日期，yyyy-MM-dd */
	public String getDate() {
		// DatePicker months run 0 to 11, hence the +1; month 0 and day 5 format as 01 and 05, and
		// Locale.CHINA keeps the digits ASCII whatever the device locale.
		return String.format(Locale.CHINA, "%04d-%02d-%02d", datePicker.getYear(),
				datePicker.getMonth() + 1, datePicker.getDayOfMonth());
	}

	public void showDatePickerDialog() {
		show();
	}
}
