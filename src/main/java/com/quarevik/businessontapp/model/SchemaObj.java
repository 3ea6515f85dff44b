package com.quarevik.businessontapp.model;

import org.json.JSONObject;

/**
 * One entry of the user schema: an industry, theme, talent, skill, hobby or avatar. Themes carry an
 * image and a "#RRGGBB" color, avatars an image.
 */
public class SchemaObj {
    private String id;
    private String label;
    private String image;
    private String color;

    /**
     * Missing keys become empty strings.
     */
    public static SchemaObj build(JSONObject data) {
        SchemaObj obj = new SchemaObj();
        obj.setId(data.optString("_id"));
        obj.setLabel(data.optString("label"));
        obj.image = data.optString("image");
        obj.color = data.optString("color");
        return obj;
    }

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

    public String getImage() {
        return image;
    }

    public String getColor() {
        return color;
    }
}
