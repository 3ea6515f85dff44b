/*
 * Downloads an image from a URL, decodes it at the sample size set in ImageOptions and, when blur
 * is requested, also builds a blurred quarter-size copy with RenderScript. Both bitmaps go into
 * the shared memory and disk caches in doInBackground, keyed by the URL plus a ".blur" or
 * ".compress" suffix; ImageLoaderFromFileTask later finds them by these keys. onPostExecute puts
 * the clean bitmap, rounded if asked, into the main view and the cached blurred copy into the blur
 * view. It then calls the optional callback reflectively with the original URL. Any failure in the
 * background step yields null, which skips all of onPostExecute.
 */
package com.quarevik.businessontapp.images.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.RobinApp;
import com.quarevik.businessontapp.images.ImageLoader;
import com.quarevik.businessontapp.images.ImageOptions;
import com.quarevik.businessontapp.model.BitmapResults;
import com.quarevik.businessontapp.model.QueryData;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoaderTask extends AsyncTask<QueryData, Void, BitmapResults> {
    /**
     * Both views are held weakly so the task never keeps them alive; either may be gone by the
     * time the result arrives.
     */
    private final WeakReference<ImageView> retImage;
    private final WeakReference<ImageView> blurImage;
    public Animation myFadeInAnimation;
    private ImageOptions imageOptions;

    public ImageLoaderTask(ImageOptions options) {
        retImage = new WeakReference<ImageView>(options.getImageView());
        blurImage = new WeakReference<ImageView>(options.getBlurView());
        myFadeInAnimation = AnimationUtils.loadAnimation(options.getContext(), R.anim.fade_in);
        imageOptions = options;
    }

    @Override
    protected BitmapResults doInBackground(QueryData... params) {
        String uriStr = params[0].getQuery();
        BitmapResults bitmaps = new BitmapResults();
        bitmaps.setCleanBitmap(null);
        bitmaps.setBlurBitmap(null);
        // The unsuffixed URL is kept in the result because uriStr itself may gain ".compress"
        // below, while the blur cache key and the callback need the original.
        bitmaps.setUriStr(uriStr);

        Log.v("READ from URL",uriStr);
        HttpURLConnection conn = null;
        RenderScript rs = null;
        try {
            URL aURL = new URL(uriStr);
            conn = (HttpURLConnection) aURL.openConnection();
            BitmapFactory.Options bitMapOptions = new BitmapFactory.Options();
            if (!isCancelled()) {
                System.gc();
                System.gc();
                conn.setUseCaches(true);
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);

                // A sample size of 2, for example, decodes at half width and half height, a
                // quarter of the memory.
                bitMapOptions.inSampleSize = imageOptions.getImageQuality();

                try {
                    bitmaps.setCleanBitmap(BitmapFactory.decodeStream(bis, null, bitMapOptions));
                } catch (OutOfMemoryError e) {
                    // On OutOfMemoryError the shared cache is emptied and the decode is tried once
                    // more, on a fresh download since the first decode consumed part of the stream.
                    RobinApp.getLoader().emptyCache();
                    conn.disconnect();
                    conn = (HttpURLConnection) aURL.openConnection();
                    is = conn.getInputStream();
                    bis = new BufferedInputStream(is);
                    bitmaps.setCleanBitmap(BitmapFactory.decodeStream(bis, null, bitMapOptions));
                }
                if(imageOptions.isApplyBlur()){
                    // Blurring works on a quarter-size copy of the clean bitmap, e.g. 1200x800
                    // becomes 300x200, then radius 8 is applied. A null clean bitmap from a failed
                    // decode throws here, and the catch returns null.
                    bitmaps.setBlurBitmap(Bitmap.createScaledBitmap(bitmaps.getCleanBitmap(),
                            (int) (bitmaps.getCleanBitmap().getWidth() * 0.25f),
                            (int) (bitmaps.getCleanBitmap().getHeight() * 0.25f),
                            true));
                    rs = RenderScript.create(imageOptions.getContext());
                    Allocation input = Allocation.createFromBitmap(rs, bitmaps.getBlurBitmap(), Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                    Allocation output = Allocation.createTyped(rs, input.getType());
                    ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                    script.setRadius(8f);
                    script.setInput(input);
                    script.forEach(output);
                    // The blur result is copied back into the scaled bitmap, which is then the
                    // object cached under the ".blur" key.
                    output.copyTo(bitmaps.getBlurBitmap());

                    RobinApp.getLoader().addBitmapToMemoryCache(uriStr + ".blur", bitmaps.getBlurBitmap());
                    RobinApp.getLoader().addBitmapToDiskCache(uriStr + ".blur", bitmaps.getBlurBitmap());
                }
                bis.close();
                is.close();

                //AUTOMATICALLY ADD ANY FILE USING IMAGE OPTIONS TO QUERY TO MEM DISK CACHE
                if(imageOptions.isCompressed())
                    uriStr += ".compress";
                // Compressed requests are cached under the URL plus ".compress", so a lookup by
                // the plain URL does not find them.
                RobinApp.getLoader().addBitmapToMemoryCache(uriStr, bitmaps.getCleanBitmap());
                RobinApp.getLoader().addBitmapToDiskCache(uriStr, bitmaps.getCleanBitmap());

            } else {
                bitmaps.setCleanBitmap(null);
                // On cancellation nothing is downloaded or cached, and returning null makes
                // onPostExecute skip everything.
                bitMapOptions.requestCancelDecode();
                conn.disconnect();
                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Destroying the context also frees its allocations and script, and disconnecting
            // closes the streams an error left open.
            if (rs != null) {
                rs.destroy();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmaps;
    }

    @Override
    protected void onPostExecute(BitmapResults bitmaps) {
        if (bitmaps != null && !isCancelled()) {
            if (retImage != null && bitmaps.getCleanBitmap() != null) {
                final ImageView image = retImage.get();
                final ImageView blur = blurImage.get();
                // The blur view is filled from the memory cache entry written in doInBackground
                // rather than from the result object, whose reference is cleared first; if that
                // entry is no longer cached, the view gets null.
                if(imageOptions.isApplyBlur() && (bitmaps.getBlurBitmap() != null) && blur!= null){
                    bitmaps.setBlurBitmap(null);
                    blur.setImageBitmap(
                            RobinApp.getLoader().getBitmapFromMemCache(bitmaps.getUriStr() + ".blur"));

                }

                if (image != null) {
                    // Compressed images are shown as decoded; rounding is applied only to
                    // uncompressed ones.
                    if(!imageOptions.isCompressed()){
                        if(imageOptions.isRound())
                            image.setImageBitmap(
                                    ImageLoader.getRoundedCornerBitmap(bitmaps.getCleanBitmap(), imageOptions.getSize()));
                        else
                            image.setImageBitmap(
                                    bitmaps.getCleanBitmap());
                    }else{
                        if(bitmaps.getCleanBitmap() != null )
                            image.setImageBitmap(
                                    bitmaps.getCleanBitmap());
                    }
                    // Drops the result's references to both bitmaps once the views have been set.
                    bitmaps.setBlurBitmap(null);
                    bitmaps.setCleanBitmap(null);
                }
            }


            if (imageOptions.hasCallback()) {
                try {
                    if(bitmaps.getCleanBitmap()==null){
                        Log.v("Issue Loading 2",bitmaps.getUriStr());
                    }
                    Class[] argTypes = new Class[1];
                    argTypes[0] = String.class;
                    // The callback must be a public method taking one String. It receives the
                    // unsuffixed URL even when the clean bitmap was not shown, and reflection
                    // failures are only printed.
                    Method myMethod = imageOptions.getRetObj().getClass().getMethod(imageOptions.getMethodName(), argTypes);
                    myMethod.invoke(imageOptions.getRetObj(), bitmaps.getUriStr());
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
    }
}
