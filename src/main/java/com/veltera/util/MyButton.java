/*
 * A button that draws its usual content and then adds a green bracket under it: a line along the
 * bottom edge with a short vertical tick at each end.
 */
package com.veltera.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class MyButton extends Button {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);  
	public MyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The color is set once here. Only this constructor is declared, so the view is built from
		// layout XML, which supplies the AttributeSet.
		mPaint.setColor(Color.rgb(0, 200, 40));		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// super.onDraw runs first so the green lines are painted over the background and text.
		super.onDraw(canvas);				
		// bottom line plus short vertical ticks at both ends
		canvas.drawLine(0, getHeight()-1, getWidth()-1, getHeight()-1, mPaint);
		// Ticks start at 80% of the height, so on a 50-pixel-tall view each runs from y=40 to
		// y=50.
		canvas.drawLine(0, (float) (getHeight()*0.8), 0, getHeight(), mPaint);
		canvas.drawLine(getWidth()-1, (float) (getHeight()*0.8), getWidth()-1, getHeight(), mPaint);
	}
}
