/*
 * Loads a bitmap for a query key from the app's shared memory cache, falling back to its disk
 * cache, and shows it in an ImageView, optionally rounded, blurred or given a border background.
 * The caller's ImageOptions drive the display step in onPostExecute. That step may hand the bitmap
 * to a BitmapBlurrerTask instead of setting it directly, and then reports back through a
 * reflective callback. When nothing is found, the view gets a default or missing-image resource.
 */
package com.quarevik.businessontapp.images.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.RobinApp;
import com.quarevik.businessontapp.images.ImageLoader;
import com.quarevik.businessontapp.images.ImageOptions;
import com.quarevik.businessontapp.model.QueryData;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ImageLoaderFromFileTask extends AsyncTask<QueryData, Void, Bitmap> {
    private final WeakReference<ImageView> retImage;
    private boolean isBlurred;
    private ImageOptions options;

    private Animation myFadeInAnimation;

    public ImageLoaderFromFileTask(ImageView imageView, ImageOptions _options, boolean isBlurred) {
        retImage = new WeakReference<ImageView>(imageView);
        myFadeInAnimation = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.fade_in);
        this.options = _options;
        this.isBlurred = isBlurred;
    }

    @Override
    protected Bitmap doInBackground(QueryData... params) {
        Bitmap bitmap = null;
        // Keys containing ".blur" name copies that ImageLoaderTask stores already blurred, so a
        // second blur is turned off.
        if(params[0].getQuery().contains(".blur"))
            isBlurred = false;
        if (!isCancelled()) {
            System.gc();
            System.gc();
            bitmap = RobinApp.getLoader().getBitmapFromMemCache(params[0].getQuery());
            if (bitmap != null)
                Log.v("Image in Cache", params[0].getQuery());
            else {
                // On a memory miss, the disk result is also put into the memory cache under the
                // same key, so the next lookup for it can be served from memory.
                bitmap = RobinApp.getLoader().getBitmapFromDiskCache(params[0].getQuery());
                RobinApp.getLoader().addBitmapToMemoryCache(params[0].getQuery(), bitmap);
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        if (bmp != null && retImage != null) {
            final ImageView ret = retImage.get();
            if (ret != null) {
                if(options.isRoundedBorder())
                    options.prepSizeForBorders();
                if(options.isRound()){
                    bmp = ImageLoader.getRoundedCornerBitmap(bmp, options.getSize());
                }
                if (bmp != null) {
                    if (isBlurred == true) {
                        // The blurrer sets the blurred copy on this same view when it finishes;
                        // until then the view keeps its current image. The QueryData it is given
                        // is not read.
                        BitmapBlurrerTask task = new BitmapBlurrerTask(ret, ret.getContext(), bmp, false);
                        QueryData queryData = new QueryData("", false);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryData);
                    } else {
                        ret.setImageBitmap(bmp);
                    }
                    if(options.isRoundedBorder())
                        ret.setBackgroundResource(R.drawable.ic_alert_background);
                }else
                    ret.setImageResource(R.drawable.ic_default_user_image);
                if (options.hasCallback()) {
                    try {
                        Class[] argTypes = new Class[1];
                        argTypes[0] = String.class;
                        // getMethod finds only public methods, so the named callback must be
                        // public and take one String; any reflection failure is only printed.
                        Method myMethod = options.getRetObj().getClass().getMethod(options.getMethodName(), argTypes);
                        myMethod.invoke(options.getRetObj(), options.getQuery() + " from disk cache");
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (bmp == null && retImage != null) {
                final ImageView ret = retImage.get();
                try {
                    // ERROR_DEFAULT_IMAGE_RES marks that no default was chosen, so the generic
                    // missing-image drawable is used instead.
                    if(options.getDefaultImageRes() == ImageLoader.ERROR_DEFAULT_IMAGE_RES)
                        ret.setImageResource(R.drawable.ic_missing_image);
                    else
                        ret.setImageResource(options.getDefaultImageRes());

                } catch (Exception e) {
                }
            }
        }
    }
}
