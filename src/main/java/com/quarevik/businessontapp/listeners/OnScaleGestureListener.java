package com.quarevik.businessontapp.listeners;

import android.view.ScaleGestureDetector;

import com.quarevik.businessontapp.ui.adapters.FeedArrayAdapter;

/**
 * Listens for a pinch on the feed list
 */
public class OnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    /**
     * The scale factor accumulates across gestures, starting at 1.
     */
    private float mScaleFactor = 1.f;
    private FeedArrayAdapter adapter;

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        mScaleFactor *= detector.getScaleFactor();

        // Don't let the object get too small or too large.
        mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 2f));
        adapter.scaleViews(mScaleFactor);
        return true;
    }

    public void setAdapter(FeedArrayAdapter adapter) {
        this.adapter = adapter;
    }

    public float getmScaleFactor() {
        return mScaleFactor;
    }

    public void setmScaleFactor(float mScaleFactor) {
        this.mScaleFactor = mScaleFactor;
    }
}
