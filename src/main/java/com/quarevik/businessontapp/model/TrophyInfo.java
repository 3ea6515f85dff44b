package com.quarevik.businessontapp.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A trophy group from the TROPHY_ALL records: a title, a description and its trophies in server
 * order.
 */
public class TrophyInfo {
    private String title;
    private String description;
    private List<Trophy> trophies;

    /**
     * Missing strings become empty and a missing "trophies" array gives an empty list.
     */
    public static TrophyInfo build(JSONObject data) {
        TrophyInfo info = new TrophyInfo();
        info.title = data.optString("title");
        info.description = data.optString("description");
        info.trophies = new ArrayList<Trophy>();
        JSONArray array = data.optJSONArray("trophies");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                info.trophies.add(Trophy.build(array.optJSONObject(i)));
            }
        }
        return info;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<Trophy> getTrophies() {
        return trophies;
    }
}
