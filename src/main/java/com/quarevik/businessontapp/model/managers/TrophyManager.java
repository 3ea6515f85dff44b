package com.quarevik.businessontapp.model.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quarevik.businessontapp.model.TrophyInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves the trophy groups of the TROPHY_ALL reply as TrophyInfo. Built with the reply's records,
 * init() stores them locally; built with null, init() reads the stored records.
 */
public class TrophyManager {
    private static final String TROPHIES = "trophies";

    private Context ctx;
    private JSONArray records;
    private List<TrophyInfo> list = new ArrayList<TrophyInfo>();

    public TrophyManager(Context ctx, JSONArray records) {
        this.ctx = ctx;
        this.records = records;
    }

    /**
     * True once trophy records have been stored.
     */
    public static boolean hasTrophies(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.contains(TROPHIES);
    }

    /**
     * Stores the given records, or loads the stored ones when none were given, then reads the
     * groups in server order. With nothing stored the list is empty.
     */
    public void init() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (records != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(TROPHIES, records.toString());
            editor.apply();
        } else {
            try {
                records = new JSONArray(prefs.getString(TROPHIES, "[]"));
            } catch (JSONException e) {
                e.printStackTrace();
                records = new JSONArray();
            }
        }

        list = new ArrayList<TrophyInfo>();
        for (int i = 0; i < records.length(); i++) {
            list.add(TrophyInfo.build(records.optJSONObject(i)));
        }
    }

    public List<TrophyInfo> getList() {
        return list;
    }
}
