package com.quarevik.businessontapp.model;

import org.json.JSONObject;

/**
 * One trophy of a trophy group. It has one icon for when the user has earned it and one for when
 * not; create() gives the copy that shows the right one.
 */
public class Trophy {
    private String id;
    private String icon;
    private String lockedIcon;

    /**
     * Missing keys become empty strings.
     */
    public static Trophy build(JSONObject data) {
        Trophy trophy = new Trophy();
        trophy.id = data.optString("_id");
        trophy.icon = data.optString("icon");
        trophy.lockedIcon = data.optString("lockedIcon");
        return trophy;
    }

    /**
     * Copies source. The copy's getIcon() is the earned icon when hasTrophy is true, otherwise the
     * locked icon. The source is left as it is.
     */
    public static Trophy create(Trophy source, boolean hasTrophy) {
        Trophy trophy = new Trophy();
        trophy.id = source.id;
        trophy.lockedIcon = source.lockedIcon;
        trophy.icon = hasTrophy ? source.icon : source.lockedIcon;
        return trophy;
    }

    public String getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }
}
