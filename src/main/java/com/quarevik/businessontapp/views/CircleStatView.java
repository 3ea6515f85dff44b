/*
 * Draws a ring chart that animates in: a colored wedge sized by the percentile and a translucent
 * white wedge sweep clockwise from twelve o'clock, then a clear-mode path cuts out the center.
 * Each onDraw advances animationTime one step and invalidates again until the sweep is complete,
 * so the animation is a chain of redraws. setPercentile only stores the value, which the next draw
 * reads.
 */
package com.quarevik.businessontapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.quarevik.businessontapp.R;

public class CircleStatView extends View{

	public static final int FULL_ANGLE = 360;
	/**
	 * Animation length in animationTime units; at 16 per frame the sweep takes about 41 frames.
	 */
	private final float ANIMATION_DURATION = 650f;
	/**
	 * Equals ANIMATION_DURATION plus one step: the clamped 650 plus 16 lands exactly here, which
	 * is what makes isAnimating return false.
	 */
	private final int ANIMATION_DONE_NUMBER = 666;
	private final int startAng = -90;
	private static final int THREAD_STEP_VALUE = 16;
	private int animationTime;

	private Paint foregroundP;
	private Paint backgroundP;
	private Paint clipPaint;
	private RectF mPieBounds;
	private RectF mPieInsideBounds;
	private Path subtract;

	float ww,hh,diameter,xOff,yOff,centerX,centerY;
	
	private float arcSweep = 0;
	private float arcSweepBack = 0;
	private int percentile;

	public CircleStatView(Context context) {
		super(context);
		init();
	}

	public CircleStatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleStatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init( ) {
		// The offscreen buffer makes the CLEAR mode of clipPaint erase only this view's pixels.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		subtract = new Path();
		mPieBounds = new RectF();
		mPieInsideBounds = new RectF();
		foregroundP = new Paint();
		int color = getResources().getColor(R.color.user_stat_color); 
		foregroundP.setColor(color);
		foregroundP.setStyle(Paint.Style.FILL);
		foregroundP.setFlags(Paint.ANTI_ALIAS_FLAG);
		foregroundP.setAntiAlias(true);

		backgroundP = new Paint();
		backgroundP.setColor(0x66FFFFFF);
		backgroundP.setStyle(Paint.Style.FILL);
		backgroundP.setFlags(Paint.ANTI_ALIAS_FLAG);		
		backgroundP.setAntiAlias(true);

		clipPaint = new Paint();
		clipPaint.setAntiAlias(true);
		clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		clipPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		animationTime = THREAD_STEP_VALUE;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawPieChart(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		ww = w;
		hh = h;
		// The ring fills 80% of the shorter side and is centered; a 200x100 view gives diameter
		// 80, xOff 60, yOff 10.
		diameter = (float) (Math.min(ww, hh)*0.8) ;

		xOff = ww * 0.5f - diameter * 0.5f;
		yOff = hh * 0.5f - diameter * 0.5f;

		// Insetting by 10% of the diameter on each side sets the ring thickness, 8 px for diameter
		// 80.
		final float inP = diameter * 0.1f;
		mPieBounds = new RectF(xOff, yOff, diameter + xOff, diameter + yOff);

		mPieInsideBounds = new RectF(xOff + inP, yOff + inP, 
				diameter + xOff - inP, diameter + yOff - inP);
	}

	private void drawPieChart(Canvas canvas) {

		subtract.reset();

		centerX = diameter * 0.5f;
		centerY = diameter * 0.5f;

		// Clamping makes the last frame draw exactly a full sweep (percentage 1) instead of going
		// past 360 degrees.
		if (animationTime > ANIMATION_DURATION){	
			animationTime = (int) ANIMATION_DURATION;
		}

		subtract.moveTo(centerX, centerY);

		float percentage = getPercentageWithTime(animationTime);
		// Percentile 40 at percentage 0.5 gives 72 degrees, and 144 at the end.
		arcSweep = percentile/100f*FULL_ANGLE * percentage;
		arcSweepBack = FULL_ANGLE * percentage;

		subtract.addArc(mPieInsideBounds, startAng, FULL_ANGLE);

		canvas.drawArc(mPieBounds, startAng, arcSweep, true, foregroundP);
		// Drawn after the colored wedge, so it tints it and fills the rest of the disc once
		// percentage reaches 1.
		canvas.drawArc(mPieBounds, startAng, arcSweepBack, true, backgroundP);

		// CLEAR erases the inner disc from both wedges, leaving a ring.
		canvas.drawPath(subtract, clipPaint);

		if (percentage != 0){
			animationTime += THREAD_STEP_VALUE;
		}
		
		else{
			animationTime = ANIMATION_DONE_NUMBER;
		}

		boolean invalidate = isAnimating();

		if (invalidate){
			invalidate();
			requestLayout();
		}
	}
	
	private boolean isAnimating(){
		boolean invalidate = false;

		if (animationTime < ANIMATION_DONE_NUMBER){
			invalidate = true;
		}
		
		return invalidate;
	}

	private float getPercentageWithTime(int time){
		return time/ANIMATION_DURATION;
	}

	public int getPercentile() {
		return percentile;
	}

	public void setPercentile(int percentile) {
		this.percentile = percentile;
	}

}
