package com.quarevik.businessontapp.model;

import java.io.Serializable;

/**
 * A message shown over the feed, as the INTERSTITIAL reply gives it. type is one of "none",
 * "card", "rate" or "update". It is Serializable because MessageFragment keeps it in its Bundle.
 */
public class InterstitialInfo implements Serializable {
    private String id;
    private String image;
    private String title;
    private String content;
    private String labelYes;
    private String labelNo;
    private String type;
    private String postId;
    private int androidVersion;
    private long publishDate;
    private boolean enabled;
    private boolean showCancel;

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLabelYes() {
        return labelYes;
    }

    public void setLabelYes(String labelYes) {
        this.labelYes = labelYes;
    }

    public String getLabelNo() {
        return labelNo;
    }

    public void setLabelNo(String labelNo) {
        this.labelNo = labelNo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    /**
     * The versionCode an "update" message is meant for.
     */
    public int getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(int androidVersion) {
        this.androidVersion = androidVersion;
    }

    public long getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(long publishDate) {
        this.publishDate = publishDate;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isShowCancel() {
        return showCancel;
    }

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }
}
