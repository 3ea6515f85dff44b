package com.quarevik.businessontapp.model.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quarevik.businessontapp.model.SchemaObj;
import com.quarevik.businessontapp.model.enums.SchemaType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the user schema (industries, themes, talents, skills, hobbies and avatars) as lists of
 * SchemaObj. Built with the schema a server reply carries, init() stores it locally; built with
 * null, init() reads the stored one, so every screen sees the last schema received.
 */
public class SchemaManager {
    private static final String SCHEMA = "schema";

    private JSONObject schema;
    private Context ctx;
    private Map<SchemaType, List<SchemaObj>> lists = new EnumMap<SchemaType, List<SchemaObj>>(SchemaType.class);

    public SchemaManager(JSONObject schema, Context ctx) {
        this.schema = schema;
        this.ctx = ctx;
    }

    /**
     * Stores the given schema, or loads the stored one when none was given, then reads every list.
     * With nothing stored all lists are empty.
     */
    public void init() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (schema != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(SCHEMA, schema.toString());
            editor.apply();
        } else {
            try {
                schema = new JSONObject(prefs.getString(SCHEMA, "{}"));
            } catch (JSONException e) {
                e.printStackTrace();
                schema = new JSONObject();
            }
        }

        lists.clear();
        for (SchemaType type : SchemaType.values()) {
            List<SchemaObj> list = new ArrayList<SchemaObj>();
            JSONArray array = schema.optJSONArray(getKey(type));
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    list.add(SchemaObj.build(array.optJSONObject(i)));
                }
            }
            lists.put(type, list);
        }
    }

    /**
     * The key of each list in the schema object.
     */
    private static String getKey(SchemaType type) {
        switch (type) {
            case INDUSTRY:
                return "industries";
            case THEMES:
                return "themes";
            case TALENTS:
                return "talents";
            case SKILLS:
                return "skills";
            case HOBBIES:
                return "hobbies";
            default:
                return "avatars";
        }
    }

    /**
     * Returns a new list on each call, in the schema's order, so callers may add to it and may map
     * a position of one call to the same entry of another. Empty before init().
     */
    public List<SchemaObj> getList(SchemaType type) {
        List<SchemaObj> list = lists.get(type);
        if (list == null) {
            return new ArrayList<SchemaObj>();
        }
        return new ArrayList<SchemaObj>(list);
    }

    /**
     * Returns the entry of that list with the given id, or null when there is none. An empty id
     * means nothing was chosen (the account screens save "" then) and gives an entry whose id and
     * label are empty, so the profile can show the other choices without it.
     */
    public SchemaObj getSchemaObj(SchemaType type, String id) {
        if (TextUtils.isEmpty(id)) {
            SchemaObj none = new SchemaObj();
            none.setId("");
            none.setLabel("");
            return none;
        }
        for (SchemaObj obj : getList(type)) {
            if (obj.getId().equals(id)) {
                return obj;
            }
        }
        return null;
    }
}
