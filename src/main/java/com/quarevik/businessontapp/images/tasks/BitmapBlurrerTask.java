/*
 * Blurs a bitmap off the UI thread and shows the result in an ImageView. The constructor captures
 * the view weakly, along with the source bitmap and a context. doInBackground shrinks the bitmap
 * to a quarter of each side and runs a RenderScript blur over it. onPostExecute then sets the
 * blurred bitmap on the view if both still exist. The task's params are never read.
 */
package com.quarevik.businessontapp.images.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.model.QueryData;

import java.lang.ref.WeakReference;

public class BitmapBlurrerTask extends AsyncTask<QueryData, Void, Bitmap> {
    /**
     * Held weakly so a running task does not keep the view alive; if the view is collected first,
     * the result is dropped.
     */
    private final WeakReference<ImageView> retImage;
    private final Bitmap inputBM;
    private final Context useContext;
    private boolean fadeIn;
    public Animation myFadeInAnimation;
    private Bitmap outputBM;

    public BitmapBlurrerTask(ImageView imageView, Context _useContext, Bitmap _inputBM, boolean fadein){
        retImage = new WeakReference<ImageView>(imageView);
        useContext = _useContext;
        inputBM = _inputBM;
        fadeIn = fadein;
        myFadeInAnimation = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.fade_in);
    }

    @Override
    protected Bitmap doInBackground(QueryData... params) {
        // Blurring a quarter-size copy is cheaper: for example, 800x600 becomes 200x150 before the
        // radius-8 blur is applied.
        outputBM = Bitmap.createScaledBitmap(inputBM, (int)(inputBM.getWidth() * 0.25f), (int)(inputBM.getHeight() * 0.25f), true);
        Bitmap ret;
        RenderScript rs = null;
        try {
            rs = RenderScript.create(useContext);
            Allocation input = Allocation.createFromBitmap(rs, outputBM, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            Allocation output = Allocation.createTyped(rs, input.getType());
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setRadius(8f);
            script.setInput(input);
            script.forEach(output);
            // The blurred pixels are written back into the scaled copy, so the returned bitmap is
            // that same object, not a new one.
            output.copyTo(outputBM);
            ret = outputBM;
        } catch(Exception e){
            // A null result makes onPostExecute leave the view unchanged.
            ret = null;
        } finally {
            // Destroying the context, on success or error, also frees its allocations and script.
            if (rs != null) {
                rs.destroy();
            }
        }
        return ret;
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        if (retImage != null && bmp != null) {
            final ImageView ret = retImage.get();
            if(ret != null) {
                ret.setImageBitmap(bmp);
            }
        }
    }
}
