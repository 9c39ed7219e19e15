/*
 * Shows a bottom popup with two linked wheels. The first lists mItem1; the second lists the array
 * that mItem2 maps to the first wheel's current name. setParams must be called before
 * showPopupWindow, since bindViewData builds both adapters from those arrays. Turning wheel 1
 * rebuilds wheel 2 and resets it to its first entry. The right control passes both current names
 * to the ResultListener; either control closes the popup.
 */
package com.melraro.base.ui.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.melraro.base.R;
import com.melraro.base.utils.StringUtil;

import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class PopupTwoWheel implements View.OnClickListener, OnWheelChangedListener {

	private static final String TAG = "PopupTwoWheel";
	private Activity mActivity;
	private LayoutInflater mInflater;
	PopupWindow poup;
	private WheelView wheelView1;
	private WheelView wheelView2;
	private ArrayWheelAdapter mArrayWheelAdapter2;
	private ArrayWheelAdapter mArrayWheelAdapter1;
	private String[] mItem1;
	/**
	 * Keyed by entries of mItem1; every mItem1 entry needs a key here with a non-empty array
	 * before the wheels are used.
	 */
	private Map<String, String[]> mItem2;
	/**
	 * Current selections; curWheel2ItemName stays unset until wheel 2 or wheel 1 moves, or the
	 * right control fills it in.
	 */
	private String curWheel1ItemName;
	private String curWheel2ItemName;
	private ResultListener mResultListener;

	public PopupTwoWheel(Activity activity) {
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
	}

	public interface ResultListener {
		public void result(String wheel1Name, String wheel2Name);
	}

	public void setResultListener(ResultListener l) {
		mResultListener = l;
	}

	public void setParams(String[] item1, Map<String, String[]> item2) {
		this.mItem1 = item1;
		this.mItem2 = item2;
	}

	public void showPopupWindow(View root) {
		// The window and wheels are built once and kept; later calls only rebind data.
		if (poup == null)
			poup = initPopuptWindow();
		poup.setWidth(LayoutParams.MATCH_PARENT);
		poup.setHeight(LayoutParams.WRAP_CONTENT);
		poup.showAtLocation(root, Gravity.BOTTOM, 0, 0);
		// Runs on every show, so both wheels are reset to item 0 each time the popup opens.
		bindViewData();

		View.OnClickListener mOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (poup.isShowing()) {
					poup.dismiss();
				}
			}
		};
	}

	private void bindViewData() {
		mArrayWheelAdapter1 = new ArrayWheelAdapter<String>(mActivity, mItem1);
		mArrayWheelAdapter1.setItemResource(R.layout.wheel_textview_item);
		mArrayWheelAdapter1.setItemTextResource(R.id.wheel_name);
		wheelView1.setViewAdapter(mArrayWheelAdapter1);
		wheelView1.addChangingListener(this);
		wheelView2.addChangingListener(this);
		wheelView1.setVisibleItems(5);
		wheelView2.setVisibleItems(5);
		wheelView1.setCurrentItem(0);
		wheelView2.setCurrentItem(0);
		// Gives wheel 2 its first adapter and sets curWheel1ItemName to mItem1[0].
		updateWheel2();
	}

	private PopupWindow initPopuptWindow() {
		PopupWindow popupWindow;
		View popupWindow_view = LayoutInflater.from(mActivity).inflate(
				R.layout.two_wheelview, null);
		popupWindow_view.findViewById(R.id.left_wheel_img).setOnClickListener(
				this);
		popupWindow_view.findViewById(R.id.right_wheel_img).setOnClickListener(
				this);
		wheelView1 = (WheelView) popupWindow_view
				.findViewById(R.id.wheelView1);
		wheelView2 = (WheelView) popupWindow_view
				.findViewById(R.id.wheelView2);
		wheelView1.setWheelBackground(R.drawable.wheel_bg_holo);
		wheelView1.setWheelForeground(R.drawable.wheel_val_holo);
		wheelView1.setShadowColor(0x88FFFFFF, 0x88FFFFFF, 0x88FFFFFF);

		wheelView2.setWheelBackground(R.drawable.wheel_bg_holo);
		wheelView2.setWheelForeground(R.drawable.wheel_val_holo);
		wheelView2.setShadowColor(0x88FFFFFF, 0x88FFFFFF, 0x88FFFFFF);
		popupWindow = new PopupWindow(popupWindow_view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		return popupWindow;
	}

	private void dissPoup(PopupWindow poup) {
		if (poup != null) {
			if (poup.isShowing()) {
				poup.dismiss();
			}
		}
	}

	/**
	 * left_wheel_img only closes; right_wheel_img reports the selection first. Both end in
	 * dismiss.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_wheel_img:
			break;
		case R.id.right_wheel_img:
			if (mResultListener != null) {
				// If wheel 2 never moved, the first entry for the current wheel-1 name is used.
				// Example: mItem1 {A, B} and A mapped to {a1, a2}; confirming untouched wheels
				// reports A, a1.
				if (!StringUtil.checkStr(curWheel2ItemName)) {
					curWheel2ItemName = getTextResult(0);
				}
				mResultListener.result(curWheel1ItemName, curWheel2ItemName);
			}
			break;
		}
		poup.dismiss();
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Moving wheel 1 changes the list behind wheel 2, so wheel 2 is rebuilt and reset to entry
		// 0, which getTextResult records.
		if (wheel == wheelView1) {
			updateWheel2();
			wheelView2.setCurrentItem(0);
			getTextResult(0);
		} else if (wheel == wheelView2) {
			getTextResult(newValue);
		}
	}

	/**
	 * Stores entry x of the current wheel-1 array as curWheel2ItemName; returns null and stores
	 * nothing when mItem2 is null or empty.
	 */
	private String getTextResult(int x) {
		String text = null;
		if (mItem2 != null && mItem2.size() > 0) {
			text = mItem2.get(curWheel1ItemName)[x];
			curWheel2ItemName = text;
		}
		return text;
	}

	private void updateWheel2() {
		// Reads the selected name by index, so mItem1 must hold the wheel's current position.
		curWheel1ItemName = mItem1[wheelView1.getCurrentItem()];
		String[] item2Array = mItem2.get(curWheel1ItemName);
		mArrayWheelAdapter2 = new ArrayWheelAdapter<String>(mActivity, item2Array);
		mArrayWheelAdapter2.setItemResource(R.layout.wheel_textview_item);
		mArrayWheelAdapter2.setItemTextResource(R.id.wheel_name);
		wheelView2.setViewAdapter(mArrayWheelAdapter2);
	}
}
