/*
 * A View that paints a fixed sample sheet on a white background. onDraw draws three columns of the
 * same five shapes: a circle, a square, a flat rectangle, an oval and two closed paths (a triangle
 * and a trapezoid). The left column is red outlines, the middle is solid blue and the right is
 * filled with a diagonal colour gradient. Text lines are then drawn in the gradient to the right.
 * All coordinates are fixed pixel values and do not depend on the view's size. The cached
 * resources and drawable are not used in drawing.
 */
package com.daldelor.extendedcalendarview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

public class TimeView extends View {
	
	/**
	 * Set of variables use to draw the "grid" -
	 */
	private final Paint mPaint = new Paint();
	private final Rect mRect = new Rect();
	protected final Resources mResources;
	
	protected final Drawable mCurrentTimeLine;
	
	   public TimeView(Context context) {
	        super(context);
	        
	        mResources = context.getResources();
	        
	        // Initialize the variables use to draw the grid
	        mCurrentTimeLine = mResources.getDrawable(R.drawable.timeline_indicator_holo_light);
	        
	    }
	
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Fills the whole canvas first, so every onDraw repaints the sheet from scratch over
        // whatever the parent drew.
        canvas.drawColor(Color.WHITE);

		//***********方形描边基本绘制
		Paint paint = new Paint();

		// One Paint is reused for the whole sheet, so every later setColor, setStyle or setShader
		// call changes all shapes drawn after it.
		paint.setAntiAlias(true);

		paint.setColor(Color.RED);

		paint.setStyle(Paint.Style.STROKE);

		paint.setStrokeWidth(3f);
		
		// Circle centre (40,40), radius 30, spans x 10..70, the same width as the rectangles below
		// it in this column.
		canvas.drawCircle(40, 40, 30, paint);
		canvas.drawRect(10, 90, 70, 150, paint);
		canvas.drawRect(10, 170, 70, 200, paint);
		// drawOval fills the ellipse inscribed in this 60x30 box, so it is twice as wide as it is
		// tall.
		RectF re3=new RectF(10, 220, 70, 250);
		canvas.drawOval(re3, paint);
		
		
		// Base from (10,330) to (70,330) and apex at (40,270), the midpoint in x, so both slanted
		// sides are equal and the triangle is 60 wide and 60 high.
		Path path=new Path();  
		path.moveTo(10, 330);//设置Path的起点  
		path.lineTo(70, 330); //画等腰三角形，经过设定三个点，最后需要闭合的。  
		path.lineTo(40, 270);//画一条线到结束点。 
		path.close();//使这些点构成封闭的多边形  
		canvas.drawPath(path, paint);
		
		// Trapezoid with a 60-wide bottom edge at y=410 (x 10..70) and a 30-wide top edge at y=350
		// (x 25..55), inset 15 px on each side.
		Path path1=new Path();  
		path1.moveTo(10, 410);//设置Path的起点  
		path1.lineTo(70, 410);
		path1.lineTo(55, 350);//画一条线到结束点。 
		path1.lineTo(25, 350);//画一条线到结束点。
		path1.close();//使这些点构成封闭的多边形  
		canvas.drawPath(path1, paint);
		
		
		
		// The middle column repeats the left one shifted 80 px in x, drawn as solid blue shapes
		// instead of outlines.
		paint.setColor(Color.BLUE);
		
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(120, 40, 30, paint);
		canvas.drawRect(90, 90, 150, 150, paint);
		canvas.drawRect(90, 170, 150, 200, paint);
		RectF re2=new RectF(90, 220, 150, 250);
		canvas.drawOval(re2, paint);
		Path path2=new Path();  
		path2.moveTo(90, 330);//设置Path的起点  
		path2.lineTo(150, 330); //画等腰三角形，经过设定三个点，最后需要闭合的。  
		path2.lineTo(120, 270);//画一条线到结束点。
		path2.close();//使这些点构成封闭的多边形  
		canvas.drawPath(path2, paint);
		
		Path path3=new Path();  
		path3.moveTo(90, 410);//设置Path的起点  
		path3.lineTo(150, 410);
		path3.lineTo(135, 350);//画一条线到结束点。 
		path3.lineTo(105, 350);//画一条线到结束点。
		path3.close();//使这些点构成封闭的多边形  
		canvas.drawPath(path3, paint);
		
		
		// Gradient axis from (0,0) to (100,100) in canvas coordinates, not per shape. With null
		// positions the four colours are evenly spaced along it. REPEAT restarts the pattern past
		// (100,100), so shapes at x 170..230 show a repeated stretch of it.
		Shader mShader=new LinearGradient(0, 0, 100, 100,  
                new int[] {   
                        Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW   
                        },  
                null, Shader.TileMode.REPEAT);  
		// Once a shader is set it supplies the fill colour, replacing the blue; FILL style is
		// still in effect.
		paint.setShader(mShader);
		
		canvas.drawCircle(200, 40, 30, paint);
		canvas.drawRect(170, 90, 230, 150, paint);
		canvas.drawRect(170, 170, 230, 200, paint);
		RectF re=new RectF(170, 220, 230, 250);
		canvas.drawOval(re, paint);
		
		Path path4=new Path();  
		path4.moveTo(170, 330);//设置Path的起点  
		path4.lineTo(230, 330); //画等腰三角形，经过设定三个点，最后需要闭合的。  
		path4.lineTo(200, 270);//画一条线到结束点。
		path4.close();//使这些点构成封闭的多边形  
		canvas.drawPath(path4, paint);
		
		Path path5=new Path();  
		path5.moveTo(170, 410);//设置Path的起点  
		path5.lineTo(230, 410);
		path5.lineTo(215, 350);//画一条线到结束点。 
		path5.lineTo(185, 350);//画一条线到结束点。
		path5.close();//使这些点构成封闭的多边形  
		canvas.drawPath(path5, paint);
		
		
		// The text uses the same paint, so it is also filled with the gradient; each y passed to
		// drawText is the baseline, not the top of the glyphs.
		paint.setTextSize(24);//写字体的大小
		canvas.drawText("\u0532\ufffd\ufffd", 240, 50, paint);
		canvas.drawText("\ufffd\ufffd\ufffd\ufffd", 240, 120, paint);
		canvas.drawText("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", 240, 190, paint);
		canvas.drawText("\ufffd\ufffd\u0532\ufffd\ufffd", 240, 250, paint);
		canvas.drawText("\ufffd\ufffd\ufffd\ufffd\ufffd", 240, 320, paint);
		canvas.drawText("\ufffd\ufffd\ufffd\ufffd", 240, 390, paint);
    }

	@Override
	public void computeScroll() {
		// Only delegates to View, so no scrolling work is done here.
		super.computeScroll();
	}
	
	
}
