/*
 * Loads images into ImageViews through a memory cache and a disk cache, and builds or downloads a
 * share image. A static LruCache holds decoded bitmaps sized in kilobytes, while the disk cache is
 * a list of keys whose index names a "<index>.cache" file under business_on_tapp_cache on external
 * storage. initImageCache must run before the instance methods, since it alone creates both caches
 * and wipes the cache directory. loadImage then checks the disk key list and starts
 * ImageLoaderFromFileTask for cached keys or ImageLoaderTask for downloads, and the public add and
 * get methods store and read entries by key. Callers are called back by reflection on a public
 * method of their choosing that takes one String.
 */
package com.quarevik.businessontapp.images;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.images.tasks.ImageLoaderFromFileTask;
import com.quarevik.businessontapp.images.tasks.ImageLoaderTask;
import com.quarevik.businessontapp.images.tasks.ShareImageDownloaderTask;
import com.quarevik.businessontapp.model.QueryData;
import com.quarevik.businessontapp.model.ServerResponse;
import com.quarevik.businessontapp.ui.dialog.ServiceErrorDialog;
import com.quarevik.businessontapp.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles ALL your image needs.  Making sure you unclutter yours by taking care of
 * all your disk/memory caching.
 */
public class ImageLoader {

    /**
     * Sentinel for "no default image": loadImage shows a placeholder only for values above it, and
     * an equal value makes an empty query show the missing-image drawable.
     */
    public static final int ERROR_DEFAULT_IMAGE_RES = -1;

    /**
     * Keys whose bitmaps emptyCache evicts and recycles, together with their ".blur" variants; the
     * list is cleared afterwards.
     */
    public List<String> markedForDelete = new ArrayList<String>();

    /**
     * Static, so every ImageLoader instance shares one memory cache; it is only created in
     * initImageCache.
     */
    private static LruCache<String, Bitmap> mMemoryCache;
    /**
     * Slot list: the key at index i is stored in file "i.cache", so list positions and file names
     * must stay in step.
     */
    private List<String> diskCache;
    /**
     * Next slot to write; it wraps to 0 once it passes diskCacheSize, so slots 0 to 200 are used,
     * 201 files at most.
     */
    private int diskCacheCursor = 0;
    private int diskCacheSize = 200;
    private static String diskCachePath = "";

    /**
     * Returns the same fixed path that generateShareImage writes to, creating the directory if
     * needed; the file itself may not exist yet.
     */
    public static String getGeneratedShareImage(){

        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/business_on_tapp";

        File picDirectory = new File(dirPath);
        picDirectory.mkdirs();
        File temp = new File(dirPath, "share_image.jpg");
        return temp.getPath();
    }

    /**
     * Snapshots the view at half size, for example a 1080x1920 view gives a 540x960 image, saves
     * it as JPEG at quality 70 over any earlier share_image.jpg, then passes the path to the
     * callback. A null view does nothing; a null retObj or methodName skips only the callback.
     */
    public static void generateShareImage(View toBeFiltered, Object retObj, String methodName, Context context) {
        if(toBeFiltered == null) return;

        toBeFiltered.setDrawingCacheEnabled(true);
        toBeFiltered.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        // The scaled copy is taken while the drawing cache is still enabled, so the bitmap read
        // from getDrawingCache is valid when it is copied.
        Bitmap output = Bitmap.createScaledBitmap(toBeFiltered.getDrawingCache(),
                (int)(toBeFiltered.getWidth() * 0.5f),(int)(toBeFiltered.getHeight() * 0.5f), true);
        toBeFiltered.setDrawingCacheEnabled(false);

        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/business_on_tapp";

            File picDirectory = new File(dirPath);
            picDirectory.mkdirs();
            File temp = new File(dirPath, "share_image.jpg");
            String tempPath = temp.getPath();

        // Write errors are only logged; the callback below still receives the path.
        try {
            FileOutputStream thumbOut = new FileOutputStream(tempPath);
            output.compress(Bitmap.CompressFormat.JPEG, 70, thumbOut);
            thumbOut.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        if(retObj == null || methodName == null)  return;

        // getMethod finds only public methods, inherited ones included, with exactly one String
        // parameter; lookup or call failures are only logged.
        try{
            Class[] methodParams={String.class};
            Method myMethod = retObj.getClass().getMethod(methodName, methodParams);
            myMethod.invoke(retObj,tempPath);

        } catch(IllegalArgumentException e){   e.printStackTrace();
        } catch (IllegalAccessException e) {    e.printStackTrace();
        } catch (InvocationTargetException e) { e.printStackTrace();
        } catch (NoSuchMethodException e) {     e.printStackTrace(); }
    }

    /**
     * Offline, it shows the no-internet dialog with uri, retObj and methodName kept in an
     * ImageOptions; the retry click reads them back from the dialog stored as the clicked view's
     * tag and calls this method again. Online, ShareImageDownloaderTask runs on the shared thread
     * pool with the same callback target.
     */
    public static void downloadShareImage(String uri, final Object retObj, final String methodName, final Context context){
        if(!Utils.isNetworkAvailable(context)){
            ServiceErrorDialog dialog = new ServiceErrorDialog(ServerResponse.NO_INTERNET, null, context, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServiceErrorDialog d = (ServiceErrorDialog) v.getTag();
                    downloadShareImage(d.getOptions().getQuery(), d.getOptions().getRetObj(), d.getOptions().getMethodName(), d.getContext());
                    d.getDialog().dismiss();
                }
            });
            ImageOptions options = new ImageOptions(context);
            options.setQuery(uri);
            options.setRetObj(retObj);
            options.setMethodName(methodName);
            dialog.setOptions(options);
            dialog.createDialog();

        } else {
            ShareImageDownloaderTask async = new ShareImageDownloaderTask();
            async.retObj = retObj;
            async.methodName = methodName;
            QueryData queryData = new QueryData(uri, false);
            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryData);
        }
    }

    /**
     * Scales the bitmap so its shorter side equals wantedSize, keeping the aspect ratio, then
     * paints a circle whose diameter is that shorter side, centred on the scaled image. Example:
     * 200x100 with wantedSize 50 gives aspect 2, a 100x50 image, centre (50,25) and radius 25.
     * Null input or any exception returns null.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int wantedSize) {
        Bitmap output = null;
        if(bitmap != null) {
            try {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int finalSizeW=wantedSize, finalSizeH=wantedSize;
                // A square input skips both branches and keeps wantedSize on both sides.
                if(width > height){
                    float aspect = ((float)width) / height;
                    finalSizeW = (int) (wantedSize * aspect);
                    finalSizeH = wantedSize;

                } else if(width < height){
                    float aspect = ((float)height) / width;
                    finalSizeW = wantedSize;
                    finalSizeH = (int) (wantedSize * aspect);
                }

                // Filtering is off, so scaling uses nearest-neighbour sampling.
                Bitmap temp = Bitmap.createScaledBitmap(bitmap, finalSizeW, finalSizeH, false);

                final Paint paint = new Paint();

                paint.setAntiAlias(true);

                paint.setShader(new BitmapShader(temp,
                        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));


                // ARGB_8888 keeps an alpha channel, so pixels outside the circle stay transparent.
                output = Bitmap.createBitmap(finalSizeW, finalSizeH, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);

                int centerX = Math.round(temp.getWidth()*0.5f);
                int centerY = Math.round(temp.getHeight()*0.5f);

                int radius = Math.round(temp.getWidth()*0.5f);
                if(temp.getWidth() > temp.getHeight()){
                    radius = temp.getHeight() / 2;
                }
                canvas.drawCircle(centerX, centerY, radius, paint);

                // createScaledBitmap can return the same object when the size already matches;
                // only a separate copy is recycled, so the caller's bitmap stays usable.
                if (temp != bitmap) {
                    temp.recycle();
                }

            } catch (Exception ex){
                output = null;
            }
        }
        return output;
    }

    /**
     * Picks a source for options.getQuery(): the disk-cached copy, a placeholder for an empty
     * query, the offline dialog, or a download. Only the plain cached path and the download path
     * return their task; the others return null. It touches the ImageView and may create a
     * Handler, so it needs a thread with a Looper, normally the UI thread.
     */
    public AsyncTask loadImage(ImageOptions options){

        // Records the query in Crashlytics, so crash reports show the last requested image.
        Crashlytics.setString("Last Image Loaded", options.getQuery());

        // Only the keys in markedForDelete are evicted here, not the whole memory cache.
        if(shouldBitmapCacheClear()) emptyCache();

        if(options.getDefaultImageRes() > ERROR_DEFAULT_IMAGE_RES) options.getImageView().setImageResource(options.getDefaultImageRes());

        AsyncTask task = null;

        int cachedCount = 0;
        int cacheIndex = -1;
        int blurIndex = -1;
        // One disk key is needed for the plain image and a second ".blur" key when blur is
        // requested; all of them must be listed to take the cached path.
        int neededChecks = 1;

        if(options.isApplyBlur()) neededChecks ++;

        // Example: query "a.jpg" with compression checks key "a.jpg.compress"; with blur it also
        // checks "a.jpg.blur".
        String checkQuery = options.getQuery() + (options.isCompressed()?".compress":"");
        cacheIndex = indexInDiskCache(checkQuery);
        if(cacheIndex != -1) cachedCount++;

        if(options.isApplyBlur()) {
            checkQuery = options.getQuery()+".blur";
            blurIndex = indexInDiskCache(checkQuery);
            if(blurIndex != -1) cachedCount++;
        }


        // Refresh forces the download path even when every needed key is cached.
        if( cachedCount  >= neededChecks  && !options.isRefresh()){

            // The blurred copy is loaded into blurView first; the true flag marks it as the blur
            // load.
            if(blurIndex != -1){
                ImageLoaderFromFileTask async = new ImageLoaderFromFileTask(options.getBlurView(), options, true);
                QueryData queryData = new QueryData(options.getQuery(), false);
                async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryData);
            }

            // With a blur view, the main image load is posted one second later using the bare
            // query key, without the ".compress" suffix, and no task is returned.
            if(options.getBlurView() != null){
                final ImageView imageView = options.getImageView();
                final ImageOptions fOptions = options;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ImageLoaderFromFileTask runTask = new ImageLoaderFromFileTask(imageView, fOptions, false);
                        QueryData queryData1 = new QueryData(fOptions.getQuery(), false);
                        runTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryData1);
                    }
                }, 1000);

            } else {

                ImageLoaderFromFileTask async = new ImageLoaderFromFileTask(options.getImageView(), options, false);
                task = async;
                String originalToQuery = options.getQuery();
                originalToQuery += (options.isCompressed() ? ".compress" : "");
                QueryData queryData = new QueryData(originalToQuery, false);
                async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryData);

            }
        } else {

            // An empty or null query downloads nothing; the callback still fires with "" so the
            // caller is notified.
            if(TextUtils.isEmpty(options.getQuery())){
                if(options.getDefaultImageRes() == ERROR_DEFAULT_IMAGE_RES)
                    options.getImageView().setImageResource(R.drawable.ic_missing_image);
                else
                    options.getImageView().setImageResource(options.getDefaultImageRes());

                if(options.hasCallback()){
                    try{
                        Class[] methodParams={String.class};
                        Method myMethod = options.getRetObj().getClass().getMethod(options.getMethodName(), methodParams);
                        myMethod.invoke(options.getRetObj(),"");

                    } catch(IllegalArgumentException e){   e.printStackTrace();
                    } catch (IllegalAccessException e) {    e.printStackTrace();
                    } catch (InvocationTargetException e) { e.printStackTrace();
                    } catch (NoSuchMethodException e) {     e.printStackTrace(); }
                }

            } else if(!Utils.isNetworkAvailable(options.getContext())) {

                // The retry click reloads using the options stored on the dialog, which it gets
                // from the clicked view's tag, then dismisses the dialog.
                ServiceErrorDialog dialog = new ServiceErrorDialog(ServerResponse.NO_INTERNET, null, options.getContext(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ServiceErrorDialog dialog = (ServiceErrorDialog) v.getTag();
                        loadImage(dialog.getOptions());
                        dialog.getDialog().dismiss();
                    }
                });
                dialog.setOptions(options);
                dialog.createDialog();

            } else {
                // Downloads use the bare query; the suffixes only apply to disk cache keys.
                ImageLoaderTask async = new ImageLoaderTask(options);
                task = async;
                QueryData queryData = new QueryData(options.getQuery(), false);
                async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryData);
            }
        }
        return task;
    }


    /**
     * Sets up the memory cache and wipes the disk cache.
     */
    public void initImageCache(){

        // Heap limit in kilobytes. Example: a 64 MB heap gives 65536 KB and a memory cache limit
        // of 2048 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/32nd of the available memory for this memory cache.
        final int cacheSize = maxMemory / 32;


        mMemoryCache = new LruCache<String, Bitmap>(cacheSize){
            // getByteCount needs API level 12.
            @TargetApi(12)
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

        // The argument is only an initial capacity; slots appear as addBitmapToDiskCache fills
        // them.
        diskCache = new ArrayList<String>(diskCacheSize);
        diskCachePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/business_on_tapp_cache";

        File picDirectory = new File(diskCachePath);
        picDirectory.mkdirs();
        /// WIPE DISK CACHE!
        try{
            // Every file in the directory is deleted, so the empty key list matches the empty
            // directory and no key can point at a file from an earlier run.
            File[] current = picDirectory.listFiles();

            if(current != null){
                for (int i = 0; i < current.length; i++) {
                    current[i].delete();
                }
            }

        } catch (Exception e){}

        diskCacheCursor = 0;

    }

    /**
     * Adds a bitmap to our cache!
     *
     * @param key
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap){
        // An existing entry for the key is kept, not replaced.
        if(getBitmapFromMemCache(key) == null && key != null && bitmap != null){
            mMemoryCache.put(key, bitmap);
        }
    }


    public Bitmap getBitmapFromMemCache(String key){
        return mMemoryCache.get(key);
    }

    /**
     * The removed bitmap is recycled, so any view still showing it must not draw it afterwards.
     */
    public void removeBitmapFromMemCache(String key) {
        Bitmap b = mMemoryCache.get(key);
        mMemoryCache.remove(key);

        if(b != null)  b.recycle();
    }

    /**
     * Would return back the index where the image resides
     * In the disk cache otherwise return -1.
     *
     * @param key
     * @return
     */
    private int indexInDiskCache(String key) {
        return diskCache.indexOf(key);
    }

    /**
     * Writes into the current slot, replacing whatever key held it, then advances the cursor.
     * Adding a key that is already listed fills a second slot, and lookups then find the lowest
     * index.
     */
    public void addBitmapToDiskCache(String key, Bitmap bitmap) {

        if(diskCache.size() <= diskCacheCursor) {
            diskCache.add(key);
        } else {
            diskCache.set(diskCacheCursor, key);
        }

        File temp = new File(diskCachePath, diskCacheCursor+".cache");
        String tempPath = temp.getPath();
        diskCacheCursor++;
        if(diskCacheCursor > diskCacheSize)
            diskCacheCursor = 0;

        try {
            FileOutputStream thumbOut = new FileOutputStream(tempPath);
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

            // Keys containing ".png" are saved as PNG, which ignores the quality value; all others
            // are JPEG at quality 70.
            if(key.contains(".png"))
                format = Bitmap.CompressFormat.PNG;

            bitmap.compress(format, 70, thumbOut);
            thumbOut.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the key isn't listed or the file can't be decoded; on OutOfMemoryError it
     * evicts the whole memory cache to free heap and also returns null.
     */
    public  Bitmap getBitmapFromDiskCache(String key){
        Bitmap bitmap = null;

        int foundAt = indexInDiskCache(key);
        if(foundAt != -1){

            File temp = new File(diskCachePath, foundAt+".cache");
            String tempPath = temp.getPath();
            try {
                bitmap = BitmapFactory.decodeFile(tempPath);

            } catch(OutOfMemoryError e){

                if(mMemoryCache != null)
                    mMemoryCache.evictAll();
            }

        }

        return bitmap;
    }

    /**
     * Compares the cache's current size in kilobytes, as counted by sizeOf, with a sixteenth of
     * the heap; for example, a 64 MB heap gives a threshold of 4096 KB.
     */
    public Boolean shouldBitmapCacheClear(){

        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/16th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 16;

        return (mMemoryCache.size() > cacheSize) ? true : false;

    }

    public void emptyCache() {

        for(int i = 0; i < markedForDelete.size(); i++){
            removeBitmapFromMemCache(markedForDelete.get(i));
            removeBitmapFromMemCache(markedForDelete.get(i)+".blur");
        }

        markedForDelete.clear();
    }

    /**
     * True only when the key is both listed in the disk cache and present in the memory cache.
     */
    public boolean hasImage(String key){
        return indexInDiskCache(key) != -1 && (getBitmapFromMemCache(key)!=null);
    }


}
