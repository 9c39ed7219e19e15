/*
 * Shows short or long toasts from a string resource or a string. One static Toast is reused, so a
 * new message replaces the current text instead of queueing another toast. Every toast sits at the
 * bottom, raised by the second value from DisplayUtil.getDeviceWidthHeight divided by 8, e.g. 1920
 * gives 240.
 */
package com.melraro.base.utils;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.selnerel.download.DisplayUtil;
import com.melraro.base.ui.activity.MyApplication;

public class ToastUtil {
	/**
	 * Made with the context of the first call and kept for the life of the process.
	 */
	private static Toast toast = null;

	/**
	 * This overload has no thread check, so it must be called on the main thread.
	 */
	public static void showToast( final Context context, final int textID, boolean isLongTime ) {
		if ( toast == null ) {
			toast = Toast.makeText( context, textID, ( isLongTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT ) );
		} else {
			toast.setText( textID );
			toast.setDuration( isLongTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT );
		}
		@SuppressWarnings( "static-access" )
		int y = DisplayUtil.getDeviceWidthHeight()[1]/8;
		
		toast.setGravity( Gravity.BOTTOM, 0, y );
		toast.show();
	}

	public static void showToast( final Context context, final int textID, final String text, final boolean isLongTime ) {
		
		@SuppressWarnings( "static-access" )
		final int y = DisplayUtil.getDeviceWidthHeight()[1]/8;
		// Toast 只能在主线程显示
		if ( Looper.myLooper() != Looper.getMainLooper() ) {
			 // Off the main thread, the work is posted through MyApplication.mContext; the offset
			 // is computed before posting.
			 MyApplication.mContext.runOnUiThread( new Runnable() {
	             public void run() {
	                 show(context,textID,text,isLongTime,y);
	             }
	         });
		} else {
			show(context, textID,text,isLongTime,y);
		}

	}
	
	private static void show(Context context, int textID, String text, boolean isLongTime, int y){
		// The text wins whenever StringUtil.checkStr accepts it; otherwise the resource id is
		// shown.
		if ( StringUtil.checkStr( text ) ) {
			if ( toast == null ) {
				toast = Toast.makeText( context, text, ( isLongTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT ) );
			} else {
				toast.setText( text );
				toast.setDuration( isLongTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT );
			}
		} else {
			if ( toast == null ) {
				toast = Toast.makeText( context, textID, ( isLongTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT ) );
			} else {
				toast.setText( textID );
				toast.setDuration( isLongTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT );
			}
		}
		toast.setGravity( Gravity.BOTTOM, 0, y );
		toast.show();
	}
}
