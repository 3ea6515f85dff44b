/*
 * A ListView that takes a drag away from its rows once the drag proves mostly horizontal, leaving
 * vertical drags to normal list scrolling. The press point is stored on ACTION_DOWN, the direction
 * is decided once the finger has moved far enough, and that decision holds until ACTION_UP;
 * setAllowScroll(false) turns interception off.
 */
package com.quarevik.businessontapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.quarevik.businessontapp.utils.Utils;

public class FeedList extends ListView {

	private Boolean allowScroll = true;
	private float initX, initY;
	private Boolean isSwiping;

	public FeedList(Context context) {
		super(context);
	}

	public FeedList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FeedList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(!this.allowScroll) {
			return false;
		} else {

			// initX of 0 means no press is being tracked; it is cleared on ACTION_UP. A press skips
			// this, so a decision left by a gesture that did not end here is not reused.
			if (initX != 0 && ev.getAction() != MotionEvent.ACTION_DOWN){
				if (isSwiping != null){
					if (isSwiping){
						return true;

					} else{
						return super.onInterceptTouchEvent(ev);
					}
				}

				// Movement of up to 15, converted by Utils.pointsToPixels, leaves the direction
				// undecided.
				final float PIXELS = Utils.pointsToPixels(15, getContext());

				double d = Math.sqrt(Math.pow(getInitX()-ev.getRawX(),2) + Math.pow(getInitY()-ev.getRawY(),2));
				if (d > PIXELS){
					// Screen y grows downward, so after wrapping to 0..360 angles near 0 or 360
					// point right and near 180 left; 30 px right and 10 px down gives about 18
					// degrees, a swipe, while 10 right and 30 down gives about 72, not a swipe.
					double angle = Math.toDegrees(Math.atan2(ev.getRawY()-getInitY(), ev.getRawX()-getInitX()));
					if(angle < 0){
						angle += 360;
					}

					if (angle < 225 && angle > 125){
						isSwiping = true;

					} else if (angle > 0 && angle < 45 ||
							(angle>315 && angle < 360)) {
						isSwiping = true;


					} else{
						isSwiping = false;
					}
				}
			}

			if (ev.getAction() == MotionEvent.ACTION_DOWN){
				initX = ev.getRawX();
				initY = ev.getRawY(); 
				isSwiping = null;

			} else if (ev.getAction() == MotionEvent.ACTION_UP){
				initX = 0;
				initY = 0;
				isSwiping = null;

			} 

			// The event that makes the decision still goes to super; interception begins with the
			// next move.
			return super.onInterceptTouchEvent(ev);
		}
	}

	public boolean hasOverlappingRendering() {
		return false;
	}

	public Boolean getAllowScroll() {
		return allowScroll;
	}

	public void setAllowScroll(Boolean allowScroll) {
		this.allowScroll = allowScroll;
	}

	public float getInitX() {
		return initX;
	}

	public void setInitX(float initX) {
		this.initX = initX;
	}

	public float getInitY() {
		return initY;
	}

	public void setInitY(float initY) {
		this.initY = initY;
	}

	public Boolean getIsSwiping() {
		return isSwiping;
	}

	public void setIsSwiping(Boolean isSwiping) {
		this.isSwiping = isSwiping;
	}

}
