/*
 * A touch dial: a touch around the center becomes a clockwise angle from twelve o'clock in
 * degrees, drawn as a green wedge on a gray ring and passed to the FeedView set as parent item.
 * The size from onSizeChanged fixes both the ring bounds and the center used for touches.
 */
package com.quarevik.businessontapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PercentageInput extends View {

	private float useAngle = 0;
	private RectF mPieBounds = new RectF ();
	private RectF innerBounds =  new RectF ();
	private float diameter = 100;

	private Paint mShadowPaint;
	private Paint innerPaint;
	private Paint arcPaint;

	private FeedView parentItem;

	public PercentageInput(Context context) {
		super(context);
		init();
	}

	public PercentageInput(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PercentageInput(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float xpad = (float)(getPaddingLeft() + getPaddingRight());
		float ypad = (float)(getPaddingTop() + getPaddingBottom());
		
		float ww = (float)w - xpad;
		float hh = (float)h - ypad;
		diameter = Math.min(ww, hh);
		
		// For a 200x200 view without padding the outer disc spans 15..185 and the inner 30..170,
		// both centered at 100, leaving a 15 px ring.
		mPieBounds = new RectF(0.0f, 0.0f, diameter-30, diameter-30);
		innerBounds = new RectF(0.0f, 0.0f, diameter-60, diameter-60);
		
		innerBounds.offsetTo(getPaddingLeft()+30, getPaddingTop()+30);
		mPieBounds.offsetTo(getPaddingLeft()+15, getPaddingTop()+15);
		
		init();

	}

	private void init() {
		mShadowPaint = new Paint(0);
		mShadowPaint.setColor(0xFFCACACA);
		mShadowPaint.setStyle(Paint.Style.FILL);

		innerPaint = new Paint(0);
		innerPaint.setColor(0xFFFFFFFF);
		innerPaint.setStyle(Paint.Style.FILL);
		
		arcPaint = new Paint(0);
		arcPaint.setColor(0xFF469450);
		arcPaint.setStyle(Paint.Style.FILL);


	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Order matters: gray disc, green wedge over it, then the white inner disc hides the
		// wedge's center so only the ring shows.
		canvas.drawOval(mPieBounds, mShadowPaint);
		canvas.drawArc(mPieBounds, -90, useAngle, true, arcPaint);
		canvas.drawOval(innerBounds, innerPaint);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
 		// atan2 takes (dx, dy) from touch to center and is negated, giving a clockwise angle from
 		// the top: touching right of center gives pi/2 (90 degrees), below gives pi, left gives
 		// -pi/2, wrapped to 3pi/2 (270).
 		float angBetween = -angleBetween(event.getX(), event.getY(), getPaddingLeft() + diameter*0.5f, getPaddingTop() + diameter*0.5f);
 		// True for both 0 and -0, and stores +0.
 		if (angBetween == -0){
 			angBetween = 0;
 		}
 		if (angBetween < 0){
 			angBetween = (float) (2 * Math.PI + angBetween);
 		}
 		useAngle = (float) (angBetween * (180/Math.PI));
 		if (parentItem != null){
 			parentItem.applyPercentageValue(useAngle);
 		}
 		requestLayout();
		// Returning true consumes the gesture, so move events keep arriving and the dial follows a
		// drag.
		return true;
	} 
	
	private float angleBetween(float p1x, float p1y, float p2x, float p2y){
		return (float) Math.atan2(p2x-p1x, p2y-p1y);
	}

	public FeedView getParentItem() {
		return parentItem;
	}

	public void setParentItem(FeedView parentItem) {
		this.parentItem = parentItem;
	}

	public float getUseAngle() {
		return useAngle;
	}

	public void setUseAngle(float useAngle) {
		this.useAngle = useAngle;
	} 
}
