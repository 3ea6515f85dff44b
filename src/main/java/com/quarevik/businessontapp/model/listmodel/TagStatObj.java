package com.quarevik.businessontapp.model.listmodel;

/**
 * One of a user's tag statistics: the tag, the user's percentile in it and their score.
 */
public class TagStatObj {
    private String id;
    private String label;
    private int percentile;
    private int score;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getPercentile() {
        return percentile;
    }

    public void setPercentile(int percentile) {
        this.percentile = percentile;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
