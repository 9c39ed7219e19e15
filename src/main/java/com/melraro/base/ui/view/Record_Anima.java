package com.melraro.base.ui.view;

import android.content.Context;

/**
 * 录音动画（MediaRecordUtil 所用的名字），即 RecordAnimation：
 * showRecordImage / showCountdown / showCancel / hideRecordImage。
 */
public class Record_Anima extends RecordAnimation {

	/**
	 * Adds nothing; all behaviour comes from RecordAnimation.
	 */
	public Record_Anima(Context con) {
		super(con);
	}
}
