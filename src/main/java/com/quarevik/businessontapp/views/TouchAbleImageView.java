/*
 * Tints the image with tapp_blue in multiply mode while a finger is down, and clears the tint on
 * release or cancel.
 */
package com.quarevik.businessontapp.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.quarevik.businessontapp.R;

public class TouchAbleImageView extends ImageView {

	public TouchAbleImageView(Context context) {
		super(context);
	}

	public TouchAbleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.setColorFilter(getResources().getColor(R.color.tapp_blue), PorterDuff.Mode.MULTIPLY);
		}
		else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
			this.clearColorFilter();
		}
		// Passing the event on keeps the ImageView's normal press and click handling.
		return super.onTouchEvent(event);
	}
}
