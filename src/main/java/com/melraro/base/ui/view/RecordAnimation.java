/*
 * Shows a small 121 dp square overlay through WindowManager while recording and swaps it among a
 * recording animation, a countdown animation and a static cancel image. showRecordImage must run
 * first, since showCountdown and showCancel remove recordImageView and stop animaition, which only
 * it sets up. Each swap removes the current view and adds a freshly inflated one with the same
 * layout parameters. hideRecordImage removes the overlay. If that removal throws, it shows a
 * tooshort animation for about one second and then removes it.
 */
package com.melraro.base.ui.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melraro.base.R;
import com.melraro.base.utils.LogUtil;
import com.melraro.base.utils.ScreenUtil;

public class RecordAnimation {

	RelativeLayout recordImageView = null;
	private WindowManager mWindowManager = null;
	AnimationDrawable animaition = null;
	/**
	 * Touch-down and touch-up positions written by MyTouchListener and only logged.
	 */
	float x1, x2, y1, y2;
	private View root;
	private Context mContext;

	public RecordAnimation(Context con) {
		this.mContext = con;
	}


	public void showRecordImage() {
		mWindowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		recordImageView = (RelativeLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.recording, null);
		recordImageView.setBackgroundResource(R.anim.recording);
		// The cast holds only if R.anim.recording is an animation list, so the background is an
		// AnimationDrawable.
		animaition = (AnimationDrawable) recordImageView.getBackground();
		// Not focusable and not touchable, so the overlay takes no input from the screen beneath;
		// TRANSLUCENT allows a see-through background.
		LayoutParams lp = new LayoutParams(ScreenUtil.dip2px(mContext, 121),
				ScreenUtil.dip2px(mContext, 121), LayoutParams.TYPE_APPLICATION,
				LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);

		lp.type = LayoutParams.TYPE_APPLICATION;
		mWindowManager.addView(recordImageView, lp);
		root = recordImageView.findViewById(R.id.root);
		root.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(mContext, "点击了我", Toast.LENGTH_LONG).show();

			}
 
		});
		animaition.start();
	}

	/**
	 * Records positions on down and up and returns true, consuming every event it receives.
	 */
	private class MyTouchListener implements View.OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			LogUtil.d("MyTouchListener","event.getAction() is "+event.getAction());
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				x1 = event.getX();
				y1 = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				x2 = event.getX();
				y2 = event.getY();
				LogUtil.d("MyTouchListener","x1 is "+x1+",y1 is "+y1+",x2 is "+x2+",y2 is "+y2);
				break;
			}
			return true;
		}
	}

	/**
	 * 隐藏悬浮球
	 */
	public void hideRecordImage() {
		try {
			// Any exception takes the fallback path, including when show never ran and the fields
			// are still null.
			mWindowManager.removeView(recordImageView);
		} catch (Exception e1) {
			mWindowManager = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			recordImageView = (RelativeLayout) LayoutInflater.from(mContext)
					.inflate(R.layout.recording, null);
			recordImageView.setBackgroundResource(R.anim.tooshort);
			animaition = (AnimationDrawable) recordImageView.getBackground();
			LayoutParams lp = new LayoutParams(ScreenUtil.dip2px(mContext, 121),
					ScreenUtil.dip2px(mContext, 121), LayoutParams.TYPE_APPLICATION,
					LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE,
					PixelFormat.TRANSLUCENT);

			mWindowManager.addView(recordImageView, lp);
			animaition.start();
			// With interval equal to length, onFinish fires about one second later and removes the
			// tooshort overlay; errors there are only printed.
			CountDownTimer countDownTimer = new CountDownTimer(1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					try {
						animaition.stop();
						mWindowManager.removeView(recordImageView);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			countDownTimer.start();
		}

	}

	public void showCountdown() {
		// Needs an earlier show: animaition and recordImageView must be set and attached, or stop
		// or removeView throws.
		animaition.stop();
		mWindowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.removeView(recordImageView);
		recordImageView = (RelativeLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.recording, null);
		recordImageView.setBackgroundResource(R.anim.countdown);
		animaition = (AnimationDrawable) recordImageView.getBackground();
		LayoutParams lp = new LayoutParams(ScreenUtil.dip2px(mContext, 121),
				ScreenUtil.dip2px(mContext, 121), LayoutParams.TYPE_APPLICATION,
				LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		mWindowManager.addView(recordImageView, lp);
		animaition.start();
	}

	public void showCancel() {
		animaition.stop();
		mWindowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.removeView(recordImageView);
		recordImageView = (RelativeLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.recording, null);
		// undo_sending is set as a plain background and animaition is not reassigned, so it still
		// refers to the drawable stopped above.
		recordImageView.setBackgroundResource(R.drawable.undo_sending);
		LayoutParams lp = new LayoutParams(ScreenUtil.dip2px(mContext, 121),
				ScreenUtil.dip2px(mContext, 121), LayoutParams.TYPE_APPLICATION,
				LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		mWindowManager.addView(recordImageView, lp);
	}
}
