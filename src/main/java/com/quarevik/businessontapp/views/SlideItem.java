/*
 * RelativeLayout that holds a slide's ImageView and Bitmap, plus the SlideAdapter and position it
 * belongs to, all set through init and setters. detachView releases them: it clears the image,
 * recycles the bitmap, runs the parent detach and then tells the adapter to reset the entry at
 * myPosition.
 */
package com.quarevik.businessontapp.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quarevik.businessontapp.ui.adapters.SlideAdapter;

public class SlideItem extends RelativeLayout {

	private ImageView img;
	private SlideAdapter parentAdapter;
	private int myPosition;
	private Bitmap myBitmap;
	
	public SlideItem(Context context) {
		super(context);
	}
	
	public SlideItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SlideItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void init(ImageView img){
		this.img = img;
	}
	
	@Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
	
	/**
	 * Clears the ImageView before recycling, so it no longer references a recycled bitmap; the
	 * adapter call comes last and is skipped when no adapter is set.
	 */
	public void detachView(){
		if(img != null){
			img.setImageBitmap(null);
			img = null;
		}
		if(myBitmap != null){
			myBitmap.recycle();
			myBitmap = null;
		}
		super.onDetachedFromWindow();
		if(parentAdapter != null)
			parentAdapter.resetListItem(myPosition);
	}

	public ImageView getImg() {
		return img;
	}

	public void setImg(ImageView img) {
		this.img = img;
	}

	public SlideAdapter getParentAdapter() {
		return parentAdapter;
	}

	public void setParentAdapter(SlideAdapter parentAdapter) {
		this.parentAdapter = parentAdapter;
	}

	public int getMyPosition() {
		return myPosition;
	}

	public void setMyPosition(int myPosition) {
		this.myPosition = myPosition;
	}

	public Bitmap getMyBitmap() {
		return myBitmap;
	}

	public void setMyBitmap(Bitmap myBitmap) {
		this.myBitmap = myBitmap;
	}
}
