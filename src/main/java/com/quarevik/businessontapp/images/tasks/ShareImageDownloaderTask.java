/*
 * Downloads an image from a URL, re-encodes it as a JPEG file in a fixed folder on external
 * storage and passes the file's path to a caller-chosen method. The caller sets retObj and
 * methodName before executing. doInBackground does the download, decode and write on a worker
 * thread, and onPostExecute calls the method reflectively on the UI thread.
 */
package com.quarevik.businessontapp.images.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import com.quarevik.businessontapp.model.QueryData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ShareImageDownloaderTask extends AsyncTask<QueryData, Void, String> {
    /**
     * Target object and name of a public method taking one String that receives the saved path;
     * both must be set or no callback is made.
     */
    public Object retObj;
    public String methodName;

    @Override
    protected String doInBackground(QueryData... params) {
        String uriStr = params[0].getQuery();
        // The callback still runs after a failure, and then gets "". The path is set only once the
        // file is written.
        String localPath = "";
        HttpURLConnection conn = null;
        FileOutputStream thumbOut = null;

        try {
            URL aURL = new URL(uriStr);
            conn = (HttpURLConnection) aURL.openConnection();
            InputStream is = conn.getInputStream();

            File picturesDir = Environment.getExternalStorageDirectory();
            String path = picturesDir.getAbsolutePath() + "/business_on_tapp";
            File picDirectory = new File(path);
            File picFile;
            picDirectory.mkdirs();
            // The same file name is used every time, so each download overwrites the previous
            // share image.
            picFile = new File(path,"share_image.jpg");

            BitmapFactory.Options options = new BitmapFactory.Options();
            BufferedInputStream bis = new BufferedInputStream(is);
            options.inPurgeable = true;
            // A sample size of 3 decodes at reduced resolution to cut memory use.
            options.inSampleSize = 3;

            Bitmap outBmp = BitmapFactory.decodeStream(bis, null, options);

            thumbOut = new FileOutputStream(picFile);
            // If decoding failed, outBmp is null and this throws, which the generic catch handles.
            // Quality 70 is the JPEG quality on a 0 to 100 scale.
            outBmp.compress(Bitmap.CompressFormat.JPEG, 70, thumbOut);
            thumbOut.close();
            localPath = picFile.getPath();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            // Disconnecting also closes the download's stream.
            if (conn != null) {
                conn.disconnect();
            }
            if (thumbOut != null) {
                try {
                    // A second close after the one in the try has no effect; this one matters when
                    // an exception struck between opening and closing the file.
                    thumbOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return localPath;
    }

    @Override
    protected void onPostExecute(String str) {
        if (retObj!= null && methodName != null){
            try{
                Class[] argTypes = new Class[1];
                argTypes[0] = String.class;
                Method myMethod = retObj.getClass().getMethod(methodName, argTypes);
                myMethod.invoke(retObj, str);
            }catch (IllegalArgumentException e) {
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
