/*
 * A button that outlines itself with a thin black rounded rectangle drawn over its usual content.
 */
package com.veltera.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

public class WhiteBlackButton extends Button {

	public WhiteBlackButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.rgb(0, 0, 0));
		mPaint.setStyle(Paint.Style.STROKE); 				 
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		 // The one-pixel inset keeps the stroke inside the view. For a 100×40 view the rectangle
		 // spans (1,1) to (99,39), with a corner radius of 3.
		 RectF oval3 = new RectF(1,1,getWidth()-1,getHeight()-1);			  
		  canvas.drawRoundRect(oval3,3,3, mPaint);//圆角矩形

	}
	
	/**
	 * Field initializers run before the constructor body, so mPaint already exists when the
	 * constructor sets its color and style.
	 */
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
}
