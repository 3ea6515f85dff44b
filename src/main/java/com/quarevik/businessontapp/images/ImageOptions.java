/*
 * Holds the settings of one image request, which ImageLoader reads to choose cache keys, target
 * views, placeholder and callback. The query doubles as the base cache key, to which ImageLoader
 * appends ".compress" when compressed is set and ".blur" for the blurred copy. setUpRoundedImage
 * and setUpBlur set related fields together, and hasCallback checks the callback pair before
 * ImageLoader calls retObj's method named methodName with one String argument.
 */
package com.quarevik.businessontapp.images;

import android.content.Context;
import android.widget.ImageView;

/**
 * Image context!
 */
public class ImageOptions {

    /**
     * When true, ImageLoader also needs a ".blur" disk entry before it uses cached files.
     */
    private boolean applyBlur;
    private String query;

    private Context context;
    private ImageView blurView;
    /**
     * Changes only the disk cache key, by adding the ".compress" suffix.
     */
    private boolean compressed;
    private ImageView imageView;
    private int imageQuality;
    /**
     * Callback target; it is used only when methodName is also set.
     */
    private Object retObj;
    private String methodName;
    /**
     * Resource shown in imageView while loading; the constructor comment covers the -1 default.
     */
    private int defaultImageRes;
    private boolean fadeIn;
    private boolean round;
    /**
     * Target pixel size for rounded images; prepSizeForBorders shrinks it.
     */
    private int size;
    private boolean roundedBorder;
    /**
     * When true, ImageLoader downloads even if every needed cached file exists.
     */
    private boolean refresh;

    /**
     * Defaults: quality 1, compressed off, and defaultImageRes ImageLoader.ERROR_DEFAULT_IMAGE_RES
     * (-1): no placeholder is shown, and an empty query gets the missing-image drawable.
     */
    public ImageOptions(Context context) {
        this.context = context;
        this.imageQuality = 1;
        this.defaultImageRes = ImageLoader.ERROR_DEFAULT_IMAGE_RES;
        this.compressed = false;
    }

    /**
     * Both parts are needed, because the method is looked up by methodName on retObj's class.
     */
    public boolean hasCallback(){
        return (retObj != null && methodName != null);
    }

    /**
     * Call this before prepSizeForBorders, since it overwrites size.
     */
    public void setUpRoundedImage(int size, boolean withBorder){
        round = true;
        this.size = size;
        roundedBorder = withBorder;
    }

    /**
     * Turns blur on and sets the view that gets the blurred copy; with a blur view set,
     * ImageLoader delays the main cached image by one second.
     */
    public void setUpBlur(ImageView blurView){
        this.blurView = blurView;
        applyBlur = true;
    }

    /**
     * Subtracts 6 on every call, so 100 becomes 94, and a second call gives 88.
     */
    public void prepSizeForBorders(){
        size -= 6;
    }

    @Override
    public String toString() {
        // Views and the callback object are reported only as present or absent; context and
        // compressed are left out.
        return "ImageOptions{" +
                "query='" + query + '\'' +
                ", imageView=" + (imageView != null) +
                ", blurView=" + (blurView != null) +
                ", applyBlur=" + applyBlur +
                ", imageQuality=" + imageQuality +
                ", retObj=" + (retObj != null) +
                ", methodName='" + methodName + '\'' +
                ", defaultImageRes=" + defaultImageRes +
                ", fadeIn=" + fadeIn +
                ", round=" + round +
                ", size=" + size +
                ", roundedBorder=" + roundedBorder +
                ", refresh=" + refresh +
                '}';
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public ImageView getBlurView() {
        return blurView;
    }

    public void setBlurView(ImageView blurView) {
        this.blurView = blurView;
    }

    public boolean isApplyBlur() {
        return applyBlur;
    }

    public void setApplyBlur(boolean applyBlur) {
        this.applyBlur = applyBlur;
    }

    public int getImageQuality() {
        return imageQuality;
    }

    public void setImageQuality(int imageQuality) {
        this.imageQuality = imageQuality;
    }

    public Object getRetObj() {
        return retObj;
    }

    public void setRetObj(Object retObj) {
        this.retObj = retObj;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public int getDefaultImageRes() {
        return defaultImageRes;
    }

    public void setDefaultImageRes(int defaultImageRes) {
        this.defaultImageRes = defaultImageRes;
    }

    public boolean isFadeIn() {
        return fadeIn;
    }

    public void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    public boolean isRound() {
        return round;
    }

    public void setRound(boolean round) {
        this.round = round;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean isRoundedBorder() {
        return roundedBorder;
    }

    public void setRoundedBorder(boolean roundedBorder) {
        this.roundedBorder = roundedBorder;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }
}
