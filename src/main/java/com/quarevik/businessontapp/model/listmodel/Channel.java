package com.quarevik.businessontapp.model.listmodel;

/**
 * A content type (channel) as a chip or a profile row shows it. color is "#RRGGBB" text for
 * Color.parseColor.
 */
public class Channel {
    private String id;
    private String label;
    private String color;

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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
