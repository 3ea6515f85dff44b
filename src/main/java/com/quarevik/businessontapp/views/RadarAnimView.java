/*
 * Draws a radar-style pulse over the image: a white circle grows from the center and fades,
 * restarting each time it passes the view width. startAnimation shows the view and turns pulses on
 * after a short delay; endAnimation stops them only once at least MINIMUM_TIMES pulses have run,
 * deferring an early request to the end of a pulse. After MAXIMUM_TIMES pulses it stops on its
 * own, reports the failed search by toast and to the activity if set, and hides the view.
 */
package com.quarevik.businessontapp.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.Toast;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.ui.TappRadarActivity;

public class RadarAnimView extends ImageView {

	public static final int MINIMUM_TIMES = 3;
	public static final int MAXIMUM_TIMES = 9;
	public static final int RGB_START = 255;
	public static final float SIZE_LIMITER = .5f;
	public static final int STEP_VALUE = 20;

	private TappRadarActivity activity;

	private int animationTime;
	private float cx,cy;
	private int width;
	private Paint paint, stroke;
	private int timesRan;
	private boolean runAnimation;
	private boolean endOnNext;

	public RadarAnimView(Context context) {
		super(context);
		init();
	}

	public RadarAnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

	}

	public RadarAnimView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void init(){
		paint = new Paint();
		paint.setColor(getResources().getColor(R.color.white));
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);

		stroke = new Paint();
		stroke.setColor(getResources().getColor(R.color.white_transparent2));
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setAntiAlias(true);
		stroke.setStrokeWidth(4f);
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		cx = (float) (w*0.5);
		cy = (float) (h*0.5);
		width = w;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (runAnimation) {
			animate(canvas);
			// invalidate from inside onDraw keeps the frame loop going until runAnimation is
			// cleared.
			invalidate();
			requestLayout();
		}
 
	}

	private void animate(Canvas canvas) {
		// Drawing the circle
		float size = width*((animationTime/(float)width))*SIZE_LIMITER;
		float percentage = (1- animationTime/(float)width);
		
		paint.setAlpha((int) (RGB_START*percentage));
		canvas.drawCircle(cx, cy, size, paint);
		canvas.drawCircle(cx, cy, size, stroke);
		
		animationTime += STEP_VALUE;
		if(animationTime > width){
			animationTime = 0; // If goes bigger than the canvas
			timesRan++;
			/* If the animation ran enough times, has to be out of the search or has 
			 *  reached a maximum try times to give an error */
			if ( (endOnNext && timesRan >= MINIMUM_TIMES) || (timesRan >= MAXIMUM_TIMES)){
				endAnimation();	
			}
		}	

	}

	public void startAnimation(){
		setVisibility(VISIBLE);
		animationTime = 0;
		timesRan = 0;
		// endOnNext is reset now, so an end request made during the 150 ms before runAnimation
		// turns on is kept.
		endOnNext = false;
		postDelayed(new Runnable() {

			@Override
			public void run() {
				runAnimation = true;
				requestLayout();
			}
		}, 150);
	}

	public void endAnimation(){
		// An early request only sets endOnNext; animate calls back here once a pulse completes
		// with timesRan at least MINIMUM_TIMES, and that call takes the stop branch.
		if (timesRan < MINIMUM_TIMES && !endOnNext){
			endOnNext = true;

		} else{
			// Read before timesRan is reset, since the reset would hide the failure.
			boolean searchFailed = timesRan >= MAXIMUM_TIMES;
			runAnimation = false;
			animationTime = 0;
			endOnNext = false;
			timesRan = 0;
			
			if (searchFailed){
				Toast.makeText(getContext(), "Search failed. Try again later.", Toast.LENGTH_SHORT).show();
				
				if (activity != null){
					activity.searchFailed();
				}
			}
			setVisibility(GONE);
		}
	}

	@SuppressLint("NewApi")
	public void setBackgroundBitmap(Bitmap bitmap){
		// setBackground exists only from Jelly Bean on, hence the version check and the NewApi
		// suppression.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			setBackgroundDrawable(new BitmapDrawable(bitmap));
		} else {
			setBackground(new BitmapDrawable(bitmap));
		}
	}

	public void setActivity(TappRadarActivity activity) {
		this.activity = activity;
	} 

}
