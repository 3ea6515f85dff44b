/*
 * Collects the replies to the three sync requests, writes each reply's data into local storage
 * through RobinLocalManager and counts how many replies have been handled. Each handler ends in
 * checkFinish, which calls the ISynced callback's SyncDone once the count reaches the target given
 * to setFinishedCheck. So the callback and the target must both be set before the replies arrive.
 */
package com.quarevik.businessontapp.model.responseHandlers;

import android.content.Context;

import com.quarevik.businessontapp.model.interfaces.ISynced;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.model.managers.SchemaManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncResponses {

    /**
     * Each of these three strings spells the name of a handler method below, so keep them matched
     * when renaming a method.
     */
    public static final String SYNC_TAGS = "syncResponse";
    public static final String CONTENT_TYPES_METHOD = "syncContentTypesResponse";
    public static final String SYNC_USERS_RESPONSE = "syncUserResponse";
    private Context ctx;
    private int check;
    private int finishedCheck;
    private ISynced callback;

    public SyncResponses(Context ctx) {
        this.ctx = ctx;
    }

    public void syncContentTypesResponse(JSONObject result) {
        JSONArray contentTypes = result.optJSONArray("data");

        RobinLocalManager.setContentTypesOnLocal(contentTypes, ctx);
        checkFinish();
    }

    public void syncResponse(JSONObject lastUpdate) {
        JSONObject postInfo = lastUpdate.optJSONObject("data");

        RobinLocalManager.setTagsOnLocal(postInfo, ctx);
        RobinLocalManager.setSavesOnLocal(postInfo, ctx);
        RobinLocalManager.setLikesOnLocal(postInfo, ctx);
        RobinLocalManager.setCommentLikesOnLocal(postInfo, ctx);


        checkFinish();
    }

    /**
     * Gets the JSONObject from response, then send it to manager
     */
    public void syncUserResponse(JSONObject result) {
        // A missing or non-object data field skips all local storing, but the reply still counts
        // toward completion.
        JSONObject userData = result.optJSONObject("data");
        if (userData != null) {
            RobinLocalManager.grabUserData(ctx, userData);

            JSONObject schema = userData.optJSONObject("schema");
            if (schema != null) {
                SchemaManager schemaManager = new SchemaManager(schema, ctx);
                schemaManager.init();
            }
        }
        checkFinish();
    }

    /**
     * Fires only on the call where the count equals the target: with finishedCheck 3, the third
     * reply triggers SyncDone and any later reply does not, because the count keeps rising past 3.
     */
    public void checkFinish() {
        check++;
        if (check == finishedCheck) {
            if (callback != null) {
                callback.SyncDone();
            }
        }
    }

    public void setCallback(ISynced callback) {
        this.callback = callback;
    }

    public void setFinishedCheck(int finishedCheck) {
        this.finishedCheck = finishedCheck;
    }
}
