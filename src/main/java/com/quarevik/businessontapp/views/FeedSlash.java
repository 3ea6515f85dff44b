package com.quarevik.businessontapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the diagonal "slash": the part of the view below the line from its bottom-left corner to
 * its top-right corner, filled with the slash colour. Set the colour with setSlashColor, then call
 * init() to apply it.
 */
public class FeedSlash extends View {
    private int slashColor = Color.BLACK;
    private Paint paint;
    private final Path path = new Path();

    public FeedSlash(Context context) {
        super(context);
        init();
    }

    public FeedSlash(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FeedSlash(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(slashColor);
        invalidate();
    }

    public void setSlashColor(int color) {
        slashColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        path.reset();
        path.moveTo(0, h);
        path.lineTo(w, 0);
        path.lineTo(w, h);
        path.close();
        canvas.drawPath(path, paint);
    }
}
