/*
 * An ImageCallback that shows a loaded image beside a TextView's text. The relative call runs
 * last, putting the drawable at the start side and clearing the top and bottom slots.
 */
package com.melraro.base.utils;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

@SuppressLint( "NewApi" )
public class TextCallbackImplements implements SyncImageLoader.ImageCallback {
	TextView textView;
	public TextCallbackImplements( TextView textView ){
		this.textView = textView;
	}
	@Override
	public void imageLoaded( Drawable imageDrawable ) {
		textView.setCompoundDrawables( imageDrawable, imageDrawable, imageDrawable, imageDrawable );
		textView.setCompoundDrawablesRelative( imageDrawable, null, null, null );
	}
	
}
