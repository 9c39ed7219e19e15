/*
 * Adds a 60-second limit to recording on top of MediaRecordUtil: doRecord starts recording and
 * schedules limit, endRecord cancels it and stops. If the limit fires first it stops recording and
 * sends message 8 carrying 60 as a Long to the page's handler.
 */
package com.melraro.base.utils;

import android.content.Context;
import android.os.Handler;

/**
 * 病历语音的录制与播放(MediaRecordUtil 之上)：录满 60 秒自动结束，并把时长(消息 8)交给页面。
 */
public class AudioUtil extends MediaRecordUtil {

	private static final int MAX_SECONDS = 60;
	private static final int MSG_RECORD_END = 8;

	private Handler handler;
	private boolean isRecording;
	private final Handler timer = new Handler();
	private final Runnable limit = new Runnable() {
		@Override
		public void run() {
			isRecording = false;
			stopRec();
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(MSG_RECORD_END, (long) MAX_SECONDS));
			}
		}
	};

	public AudioUtil(Context context) {
		super(context);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void doRecord() {
		recording();
		isRecording = true;
		// timer was created on the constructing thread, so limit runs on that thread's looper
		// after 60 × 1000 = 60000 ms.
		timer.postDelayed(limit, MAX_SECONDS * 1000L);
	}

	public void endRecord() {
		timer.removeCallbacks(limit);
		isRecording = false;
		stopRec();
	}

	public void playRecord(String url) {
		playAudio(url);
	}

	public void stopPlay() {
		stopPlayAudio();
	}

	public void release() {
		// Cancel the pending limit even when not recording, then stop playback, so nothing fires
		// after release.
		timer.removeCallbacks(limit);
		if (isRecording) {
			endRecord();
		}
		stopPlayAudio();
	}
}
