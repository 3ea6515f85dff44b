/*
 * Bundles two bitmaps, one named clean and one named blur, with a URI string so they travel as one
 * object; every field starts null and nothing is checked.
 */
package com.quarevik.businessontapp.model;

import android.graphics.Bitmap;

public class BitmapResults {
    private Bitmap cleanBitmap;
    private Bitmap blurBitmap;
    private String uriStr;

    public Bitmap getCleanBitmap() {
        return cleanBitmap;
    }

    public void setCleanBitmap(Bitmap cleanBitmap) {
        this.cleanBitmap = cleanBitmap;
    }

    public Bitmap getBlurBitmap() {
        return blurBitmap;
    }

    public void setBlurBitmap(Bitmap blurBitmap) {
        this.blurBitmap = blurBitmap;
    }

    public String getUriStr() {
        return uriStr;
    }

    public void setUriStr(String uriStr) {
        this.uriStr = uriStr;
    }
}
