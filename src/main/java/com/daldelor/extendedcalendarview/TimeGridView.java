/*
 * A GridView subclass that caches the context's Resources and loads the
 * timeline_indicator_holo_light drawable when it is built; its drawing is left entirely to
 * GridView.
 */
package com.daldelor.extendedcalendarview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.GridView;

public class TimeGridView extends GridView
{
	/**
	 * Set of variables use to draw the "grid" -
	 */
	private final Paint mPaint = new Paint();
	private final Rect mRect = new Rect();
	protected final Resources mResources;
	
	protected final Drawable mCurrentTimeLine;
	
	   public TimeGridView(Context context) {
	        super(context);

	        // Resources must be assigned first because the drawable on the next lines is looked up
	        // through mResources.
	        mResources = context.getResources();
	        
	        // Initialize the variables use to draw the grid
	        mCurrentTimeLine = mResources.getDrawable(R.drawable.timeline_indicator_holo_light);
	        
	    }
	
    @Override
    protected void onDraw(Canvas canvas) {
        // Only the inherited GridView drawing runs here; mPaint, mRect and mCurrentTimeLine are
        // not read.
        super.onDraw(canvas);

    }
}
