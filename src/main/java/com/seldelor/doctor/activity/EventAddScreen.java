/*
 * Editor for a new event. It writes a one-hour slot, starting at the next full hour, into the
 * launching intent's "startTime" and "endTime" extras as millisecond strings. It then runs the
 * inherited edit screen's setup and hides the delete button.
 */
package com.seldelor.doctor.activity;

import android.os.Bundle;
import android.view.View;

import com.seldelor.doctor.R;

import java.util.Calendar;

/**
 * 添加医生自己的日程：与编辑日程同一页面与保存方式，主题为空，时间为下一个整点起一小时；保存时不带日程编号即为新建；尚未保存，无删除按钮。
 */
public class EventAddScreen extends EventEditScreen {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Calendar start = Calendar.getInstance();
		// Adding an hour before zeroing the minutes rounds up: 14:25 and 14:00 both give
		// 15:00–16:00, and 23:40 rolls over to 00:00 of the next day.
		start.add(Calendar.HOUR_OF_DAY, 1);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		getIntent().putExtra("startTime", String.valueOf(start.getTimeInMillis()))
				.putExtra("endTime", String.valueOf(start.getTimeInMillis() + 60 * 60 * 1000));
		// The extras are already on the intent when the inherited setup runs.
		super.onCreate(savedInstanceState);
		findViewById(R.id.eventedit_delete).setVisibility(View.GONE);
	}
}
