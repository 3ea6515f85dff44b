/*
 * Keeps the signed-in user's session, profile and per-item activity on the device as static
 * helpers over key-value preferences. The activity covers likes, saves, comments, comment likes,
 * viewed posts, hidden channels, notification subscriptions, flagged comments and speed tests.
 * Each list is stored as JSON array text under one key: getters parse it back, and add or remove
 * helpers read the array, change it and write the whole text again. grabUserData fills these
 * stores from a server user payload, and setLoggedOut clears most of them and relaunches the app's
 * start activity. Some keys go through the default SharedPreferences and others through Prefs, and
 * each getter reads through the same route its setter writes with.
 */
package com.quarevik.businessontapp.model.managers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quarevik.businessontapp.model.User;
import com.quarevik.businessontapp.utils.Prefs;

import java.util.UUID;

import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only key constants and static methods, so there is no in-memory cache: every call reads or
 * writes preference storage directly.
 */
public class RobinLocalManager {
    /**
     * These strings are the stored preference keys; renaming one leaves values already saved on a
     * device under the old name unread.
     */
    private static final String LOGGED_IN = "loggedIn";
    private static final String SPEED_TESTS = "speedTests";
    private static final String MY_LIKES = "myLikes";
    private static final String MY_EXCLUDES = "myExcludes";
    private static final String MY_COMMENT_LIKES = "myCommentLikes";
    private static final String MY_COMMENT = "myComments";
    private static final String MY_SAVES = "mySaves";
    private static final String VIEWED_POSTS = "ViewedPosts";
    private static final String MY_TAGS = "myTags";
    private static final String HIDDEN_CHANNELS = "hiddenChannels";
    private static final String HELP_DISPLAYED = "helpDisplayed";
    /**
     * The selected channel id is kept under this bare key; getCurrentListMode compares it with
     * each content type's _id.
     */
    private static final String CHANNEL_ID = "id";
    private static final String CONTENT_TYPES = "contentTypes";
    /**
     * Holds the notification subscription list; grabUserData fills it from the payload's
     * noticeKeys array.
     */
    private static final String GCM_LIST = "gcm_list";
    private static final String FLAGGED_COMMENTS = "flaggedComments";
    /**
     * The alert count is stored as an int through Prefs, not as JSON text.
     */
    public static final String ALERT_COUNT = "alertCount";
    /**
     * In this class the key is only removed at logout; the payload's noticeKeys list itself is
     * kept under GCM_LIST.
     */
    public static final String NOTICE_KEYS = "noticeKeys";

    /**
     * Stores each part of a server user payload locally. Each list is only overwritten when its
     * key holds an array, so an absent key keeps the previous local list.
     */
    public static void grabUserData(Context ctx, JSONObject userData) {
        setTagsOnLocal(userData, ctx);
        setSavesOnLocal(userData, ctx);
        setLikesOnLocal(userData, ctx);
        setCommentLikesOnLocal(userData, ctx);
        setCommentsOnLocal(userData, ctx);
        // setHiddenChannels, setGCMSubscribed and setUserFlaggedComments call toString() on the
        // array they get, so they are called only when the key holds an array.
        JSONArray hidden = userData.optJSONArray("hiddenChannels");
        if (hidden != null) {
            setHiddenChannels(hidden, ctx);
        }
        JSONArray noticeKeys = userData.optJSONArray("noticeKeys");
        if (noticeKeys != null) {
            setGCMSubscribed(noticeKeys, ctx);
        }
        JSONArray flagged = userData.optJSONArray("flaggedComments");
        if (flagged != null) {
            setUserFlaggedComments(flagged, ctx);
        }
        // optInt gives 0 when alertNum is missing or not numeric, so unlike the lists the count is
        // reset rather than kept.
        setAlertCount(ctx, userData.optInt("alertNum"));

        // User
        User user = User.build(userData);
        // Profile fields from the built User are copied into separate keys, which getUserName,
        // getUserId and getUserImage read back.
        Prefs pref = new Prefs(ctx);
        pref.setString("image", user.getUserImage());
        pref.setString("NAME", user.getName());
        pref.setString("_id", user.getId());
        String email = user.getEmail();
        // The email is written only when it is non-empty, so a payload without one keeps the
        // address already stored.
        if(!TextUtils.isEmpty(email)) {
            pref.setString("emailAddress", email);
        }
        // The raw payload is saved last so getUser and getUserData can rebuild the full object
        // later.
        saveUserData(ctx, userData);
    }

    /**
     * apply writes asynchronously: later reads in this process see the flag, token and session id
     * at once, while the disk write happens afterwards.
     */
    public static void setLoggedIn(String token,String sessionId, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(LOGGED_IN, true);
        editor.putString("token", token);
        editor.putString("sessionId", sessionId);
        editor.apply();
    }

    /**
     * Clears the login flag, token, session id, cached user lists and profile keys, then restarts
     * the app's launch activity with FLAG_ACTIVITY_CLEAR_TOP.
     */
    public static void setLoggedOut(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(LOGGED_IN);
        editor.remove("token");
        editor.remove("sessionId");
        // Saves, tags, flagged comments, content types, the channel id and the help flag are not
        // removed here, so they survive a logout.
        editor.remove(MY_EXCLUDES);
        editor.remove(MY_COMMENT_LIKES);
        editor.remove(MY_COMMENT);
        editor.remove(SPEED_TESTS);
        editor.remove(MY_LIKES);
        editor.remove(VIEWED_POSTS);
        editor.remove(HIDDEN_CHANNELS);
        editor.remove(GCM_LIST);
        editor.remove(NOTICE_KEYS);
        editor.remove(USER_DATA);
        editor.remove("emailAddress");
        editor.remove(NAME);
        editor.remove(ID);
        editor.remove(IMAGE);
        editor.remove(ALERT_COUNT);
        editor.apply();

        // The launch intent is looked up for this app's own package; the removals above are
        // applied before the activity is started.
        Intent i = context.getPackageManager()
                .getLaunchIntentForPackage( context.getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    /**
     * When no payload is stored or the stored text is not a JSON object, the constructor throws,
     * jsonObj stays null and null is returned.
     */
    public static User getUser(Context ctx) {
        Prefs pref = new Prefs(ctx);
        String json = pref.getString(USER_DATA, "");
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(json);
        } catch (JSONException ignore) {
            // trap
        }

        if (jsonObj != null) {
            return User.build(jsonObj);
        }

        return null;
    }

    public static final String USER_DATA = "userData";
    private static final String NAME = "NAME";
    private static final String ID = "_id";
    private static final String IMAGE = "image";

    /**
     * Stores the payload as its JSON text, which replaces any earlier payload; getUser parses it
     * back.
     */
    public static void saveUserData(Context ctx, JSONObject data) {
        Prefs pref = new Prefs(ctx);
        pref.setString(USER_DATA, data.toString());
    }

    /**
     * Returns the raw JSON text, or an empty string when nothing has been saved.
     */
    public static String getUserData(Context ctx) {
        Prefs pref = new Prefs(ctx);
        return pref.getString(USER_DATA, "");
    }

    public static String getUserId(Context ctx) {
        Prefs pref = new Prefs(ctx);
        return pref.getString(ID, "");
    }

    public static String getUserName(Context ctx) {
        Prefs pref = new Prefs(ctx);
        return pref.getString(NAME, "");
    }

    public static String getUserImage(Context ctx) {
        Prefs pref = new Prefs(ctx);
        return pref.getString(IMAGE, "");
    }

    /**
     * Removes only the image key; name, id and email stay stored.
     */
    public static void removeUserImage(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(IMAGE);
        editor.apply();
    }

    public static String getUserEmail(Context ctx) {
        Prefs pref = new Prefs(ctx);
        return pref.getString("emailAddress", "");
    }

    public static void setUserEmail(Context ctx, String email) {
        Prefs pref = new Prefs(ctx);
        pref.setString("emailAddress", email);
    }

    /**
     * Returns the stored session id, or creates a random UUID and stores it the first time none
     * exists, so repeated calls give the same value until removeSessionId or setLoggedOut clears
     * it.
     */
    public static String getSessionId(Context context) {
        // Check if we already have a sessionId
        String newID;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.contains("sessionId")) {
            newID = prefs.getString("sessionId", "");
        } else {
            // Generate a new sessionId and store it
            newID = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("sessionId", newID);
            // commit writes synchronously, so the new id is on disk before it is returned.
            editor.commit();
        }
        return newID;
    }

    public static void removeSessionId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // After this, the next getSessionId call creates a fresh UUID.
        prefs.edit().remove("sessionId").commit();
    }

    public static Boolean hasSessionId(Context context) {
        // Checks only that the key is present, whatever its value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.contains("sessionId");
    }

    /**
     * The JSON array getters share one pattern: null when the key is absent or the stored text
     * fails to parse, otherwise a new array parsed on each call, so callers may change it without
     * touching storage until they write it back.
     */
    public static JSONArray getContentTypes(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        JSONArray newVal = null;
        if (prefs.contains(CONTENT_TYPES)) {
            try {
                newVal = new JSONArray(prefs.getString(CONTENT_TYPES, ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newVal;
    }

    public static JSONArray getMyComments(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        JSONArray newVal = null;
        if (prefs.contains(MY_COMMENT)) {
            try {
                newVal = new JSONArray(prefs.getString(MY_COMMENT, ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newVal;
    }

    public static JSONArray getMySpeedTests(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        JSONArray newVal = null;
        if (prefs.contains(SPEED_TESTS)) {
            try {
                newVal = new JSONArray(prefs.getString(SPEED_TESTS, ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newVal;
    }

    public static JSONArray getMySaves(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        JSONArray newVal = null;
        if (prefs.contains(MY_SAVES)) {
            try {
                newVal = new JSONArray(prefs.getString(MY_SAVES, ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newVal;
    }

    public static JSONArray getMyLocalTags(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        JSONArray newVal = null;
        if (prefs.contains(MY_TAGS)) {
            try {
                newVal = new JSONArray(prefs.getString(MY_TAGS, ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newVal;
    }

    public static JSONArray getMyLikes(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        JSONArray newVal = null;
        if (prefs.contains(MY_LIKES)) {
            try {
                newVal = new JSONArray(prefs.getString(MY_LIKES, ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newVal;
    }

    public static JSONArray getMyCommentLikes(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        JSONArray newVal = null;
        if (prefs.contains(MY_COMMENT_LIKES)) {
            try {
                newVal = new JSONArray(prefs.getString(MY_COMMENT_LIKES, ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newVal;
    }

    /**
     * The payload setters write only when the named key holds an array, so a missing or non-array
     * value leaves the stored list as it was.
     */
    public static void setTagsOnLocal(JSONObject data, Context context) {
        // Retrieve and update tags
        JSONArray insData = data.optJSONArray("tags");
        if (insData != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(MY_TAGS, insData.toString());
            editor.apply();
        }
    }

    public static void setSavesOnLocal(JSONObject data, Context context) {
        // Retrieve and update saves
        JSONArray insData = data.optJSONArray("savedItems");
        if (insData != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(MY_SAVES, insData.toString());
            editor.apply();
        }
    }

    public static void setLikesOnLocal(JSONObject data, Context context) {
        // Retrieve and update likes
        JSONArray insData = data.optJSONArray("likedItems");
        if (insData != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(MY_LIKES, insData.toString());
            editor.apply();
        }
    }

    /**
     * Delegates to the array overload, which putCommentOn also uses.
     */
    public static void setCommentsOnLocal(JSONObject data, Context context) {
        // Retrieve and update comments
        JSONArray insData = data.optJSONArray("commentedItems");
        if (insData != null) {
            setCommentsOnLocal(insData, context);
        }
    }

    /**
     * Overwrites the whole stored list; a caller adding one id must read the list, append to it
     * and pass the full array.
     */
    public static void setCommentsOnLocal(JSONArray data, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MY_COMMENT, data.toString());
        editor.apply();
    }

    public static void setSpeedTestsOnLocal(JSONArray data, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SPEED_TESTS, data.toString());
        editor.apply();
    }

    public static void setLikesOnLocal(JSONArray data, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MY_LIKES, data.toString());
        editor.apply();
    }

    public static void setCommentLikesOnLocal(JSONObject data, Context context) {
        // Retrieve and update comment likes
        JSONArray insData = data.optJSONArray("likedComments");
        if (insData != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(MY_COMMENT_LIKES, insData.toString());
            editor.apply();
        }
    }

    public static void setCommentLikesOnLocal(JSONArray data, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MY_COMMENT_LIKES, data.toString());
        editor.apply();
    }

    /**
     * Appends without a duplicate check; a null from getMyExcludes, whether the key is absent or
     * unreadable, starts a new list.
     */
    public static void pushExcludeOnLocal(String excludeId, Context context) {
        JSONArray excludes = getMyExcludes(context);
        if(excludes == null) {
            excludes = new JSONArray();
        }
        excludes.put(excludeId);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MY_EXCLUDES, excludes.toString());
        editor.apply();
    }

    public static JSONArray getMyExcludes(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        JSONArray newVal = null;
        if (prefs.contains(MY_EXCLUDES)) {
            try {
                newVal = new JSONArray(prefs.getString(MY_EXCLUDES, ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newVal;
    }

    /**
     * Replaces the whole content type list that getCurrentListMode searches.
     */
    public static void setContentTypesOnLocal(JSONArray data, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CONTENT_TYPES, data.toString());
        editor.apply();
    }

    /**
     * Finds the content type whose _id equals the stored channel id and returns its digestMode;
     * for example, channel "b" with [{_id:"a"},{_id:"b",digestMode:true}] gives true. It returns
     * false when the list or channel id is missing, when nothing matches, or when the match has no
     * digestMode.
     */
    public static boolean getCurrentListMode(Context ctx) {
        boolean mode = false;
        JSONArray array = getContentTypes(ctx);
        if(array != null) {
            String channelId = getChannelId(ctx);
            if(!TextUtils.isEmpty(channelId)) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    String id = obj.optString("_id");
                    if(channelId.equals(id)) {
                        mode = obj.optBoolean("digestMode");
                        // break stops at the first match, so a later entry with the same _id is
                        // ignored.
                        break;
                    }
                }
            }
        }

        return mode;
    }

    /**
     * Defaults to false, so a fresh install or a logout, which removes the flag, reads as logged
     * out.
     */
    public static Boolean isLoggedIn(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(LOGGED_IN, false);
    }

    /**
     * Returns null, not an empty string, when no token is stored.
     */
    public static String findAccessToken(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("token", null);
    }

    public static Boolean wasHelpDisplayed(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(HELP_DISPLAYED, false);
    }

    public static void setHelpDisplayed(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(HELP_DISPLAYED, true);
        editor.apply();
    }

    /**
     * Writes false instead of removing the key; wasHelpDisplayed reads both cases as false.
     */
    public static void unsetHelpDisplayed(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(HELP_DISPLAYED, false);
        editor.apply();
    }

    /**
     * Scans the list linearly, comparing each entry as a string; a JSONException from getString
     * ends the scan and the method returns false, even if a later entry would have matched.
     */
    public static Boolean hasBeenSaved(String postId, Context context){
        JSONArray saves = getMySaves(context);
        if(saves == null) {
            return false;
        }
        try {
            for (int i = 0; i < saves.length(); i++){
                if (postId.equals(saves.getString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Boolean hasBeenLiked(String postId, Context context){
        JSONArray likes = getMyLikes(context);
        if(likes == null) {
            return false;
        }
        try {
            for (int i = 0; i < likes.length(); i++){
                if (postId.equals(likes.getString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Appends without checking, so liking twice stores the id twice; removeLike then removes one
     * copy and hasBeenLiked stays true.
     */
    public static void putLike(String postId, Context context){
        JSONArray likes = getMyLikes(context);
        if(likes == null) {
            likes = new JSONArray();
        }
        likes.put(postId);
        setLikesOnLocal(likes, context);
    }

    /**
     * Removes the first matching index only on a hit, but writes the list back in every case, so a
     * missing postId rewrites it unchanged and an absent list is stored as an empty one.
     */
    public static void removeLike(String postId, Context context){
        JSONArray likes = getMyLikes(context);
        if(likes == null) {
            likes = new JSONArray();
        }

        int i = 0;
        boolean isThere = false;
        for(; i < likes.length(); i++) {
            String id = likes.optString(i);
            if(postId.equals(id)) {
                isThere = true;
                break;
            }
        }

        if(isThere) {
            likes = removeIndex(likes, i);
        }

        setLikesOnLocal(likes, context);
    }

    public static Boolean hasBeenCommented(String postId, Context context){
        JSONArray comments = getMyComments(context);
        if(comments == null) {
            return false;
        }
        try {
            for (int i = 0; i < comments.length(); i++){
                if (postId.equals(comments.getString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same scan as hasBeenLiked, over the comment-like list.
     */
    public static Boolean hasCommentBeenLiked(String commentId, Context context){
        JSONArray likes = getMyCommentLikes(context);
        if(likes == null) {
            return false;
        }
        try {
            for (int i = 0; i < likes.length(); i++){
                if (commentId.equals(likes.getString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Matches on each stored object's url field only; optString gives an empty string when an
     * object has no url.
     */
    public static Boolean hasGoogleSpeedTest(String url, Context context){
        JSONArray speedTests = getMySpeedTests(context);
        if(speedTests == null) {
            return false;
        }

        for (int i = 0; i < speedTests.length(); i++){
            JSONObject obj = speedTests.optJSONObject(i);
            String urlSaved = obj.optString("url");
            if(url.equals(urlSaved)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the post id on every call, without a duplicate check.
     */
    public static void putCommentOn(Context ctx, String postId) {
        JSONArray array = getMyComments(ctx);
        if(array == null) {
            array = new JSONArray();
        }
        array.put(postId);
        setCommentsOnLocal(array, ctx);
    }

    /**
     * Appends without a duplicate check; removeCommentLike removes one copy per call.
     */
    public static void putCommentLike(Context ctx, String commentId) {
        JSONArray array = getMyCommentLikes(ctx);
        if(array == null) {
            array = new JSONArray();
        }
        array.put(commentId);
        setCommentLikesOnLocal(array, ctx);
    }

    public static void removeCommentLike(Context ctx, String commentId) {
        JSONArray array = getMyCommentLikes(ctx);
        // Nothing is written when no list is stored.
        if(array != null) {
            int i;
            for (i = 0; i < array.length(); i++) {
                String hid = array.optString(i);
                if (hid.equals(commentId)) {
                    break;
                }
            }

            // If commentId is missing, i equals length here and the array is saved unchanged. Only
            // the first match is removed.
            setCommentLikesOnLocal(removeIndex(array, i), ctx);
        }
    }

    /**
     * Adds one object with url, desktopL and mobileL on every call, even when the url is already
     * stored; putOpt skips a field whose value is null.
     */
    public static void putSpeedTestOn(Context ctx, String url, String mobileL, String desktopL) {
        JSONArray array = getMySpeedTests(ctx);
        if(array == null) {
            array = new JSONArray();
        }
        JSONObject obj = new JSONObject();
        try {
            obj.putOpt("url", url);
            obj.putOpt("desktopL", desktopL);
            obj.putOpt("mobileL", mobileL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        array.put(obj);
        setSpeedTestsOnLocal(array, ctx);
    }

    /**
     * A null or empty id removes the key, so getChannelId then returns null; commit writes
     * synchronously before returning.
     */
    public static void setChannelId(Context ctx, String id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        if(!TextUtils.isEmpty(id)) {
            editor.putString(CHANNEL_ID, id);
        } else {
            editor.remove(CHANNEL_ID);
        }
        editor.commit();
    }

    public static String getChannelId(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString(CHANNEL_ID,  null);
    }

    /**
     * Uses the same scan as hasBeenSaved, over the viewed-post list.
     */
    public static boolean hasSeenPost(Context context, String postId){
        JSONArray viewed = getViewedPosts(context);
        if(viewed == null) {
            return false;
        }
        try {
            for (int i = 0; i < viewed.length(); i++){
                if (postId.equals(viewed.getString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Appends on every call, so viewing a post again adds another copy; hasSeenPost needs only
     * one.
     */
    public static void putSeenPost(Context ctx, String postId) {
        JSONArray array = getViewedPosts(ctx);
        if(array == null) {
            array = new JSONArray();
        }
        array.put(postId);
        setViewedPostsOnLocal(array, ctx);
    }

    public static JSONArray getViewedPosts(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        JSONArray newVal = null;
        if (prefs.contains(VIEWED_POSTS)) {
            try {
                newVal = new JSONArray(prefs.getString(VIEWED_POSTS, ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newVal;
    }

    public static void setViewedPostsOnLocal(JSONArray data, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(VIEWED_POSTS, data.toString());
        editor.apply();
    }

    /**
     * Unlike getGCMSubscribed and getUserFlaggedComments, this returns null instead of an empty
     * array when nothing is stored or the text does not parse, so callers must check for null.
     */
    public static JSONArray getHiddenChannels(Context context) {
        Prefs prefs = new Prefs(context);
        String dataStr = prefs.getString(HIDDEN_CHANNELS, "");
        JSONArray data = null;
        try {
            data = new JSONArray(dataStr);
        } catch (JSONException ignore) {
            // trap
        }
        return data;
    }

    /**
     * Overwrites the whole list; grabUserData calls it only when the payload holds an array.
     */
    public static void setHiddenChannels(JSONArray array, Context context) {
        Prefs prefs = new Prefs(context);
        prefs.setString(HIDDEN_CHANNELS, array.toString());
    }

    /**
     * A null from getHiddenChannels starts a new list; ids are appended without a duplicate check.
     */
    public static void addHiddenChannels(String id, Context context) {
        JSONArray hidden = getHiddenChannels(context);
        if(hidden == null) {
            hidden = new JSONArray();
        }
        hidden.put(id);
        setHiddenChannels(hidden, context);
    }

    /**
     * Scans for the first matching id; when none matches, i ends equal to the length, removeIndex
     * keeps every element and the list is rewritten unchanged.
     */
    public static void removeHiddenChannels(String id, Context context) {
        JSONArray hidden = getHiddenChannels(context);
        if(hidden == null) {
            hidden = new JSONArray();
        }

        int i;
        for(i = 0; i < hidden.length(); i++) {
            String hid = hidden.optString(i);
            if(hid.equals(id)) {
                break;
            }
        }

        setHiddenChannels(removeIndex(hidden, i), context);
    }

    /**
     * Builds a new array that skips one position and keeps the order; for example, ["a","b","c"]
     * with index 1 gives ["a","c"], while index 3 or -1 matches no position and copies all three.
     * The input array is left unchanged.
     */
    public static JSONArray removeIndex(JSONArray json, int index) {
        JSONArray array = new JSONArray();
        for(int i = 0; i < json.length(); i++) {
            if(i != index) {
                array.put(json.opt(i));
            }
        }
        return array;
    }

    /**
     * Starts from an empty array that is replaced only when parsing succeeds, so this never
     * returns null.
     */
    public static JSONArray getGCMSubscribed(Context ctx) {
        Prefs prefs = new Prefs(ctx);
        String dataStr = prefs.getString(GCM_LIST, "");
        JSONArray data = new JSONArray();
        try {
            data = new JSONArray(dataStr);
        } catch (JSONException ignore) {
            // trap
        }
        return data;
    }

    public static void setGCMSubscribed(JSONArray array, Context ctx) {
        Prefs prefs = new Prefs(ctx);
        prefs.setString(GCM_LIST, array.toString());
    }

    /**
     * Appends without a duplicate check.
     */
    public static void addGCMSubscribed(Context ctx, String id) {
        JSONArray array = getGCMSubscribed(ctx);
        array.put(id);
        setGCMSubscribed(array, ctx);
    }

    /**
     * optString with no fallback never yields null, so calling equals on oid cannot throw.
     */
    public static boolean isGCMSubscribed(Context ctx, String id) {
        JSONArray array = getGCMSubscribed(ctx);
        boolean isThere = false;
        for(int i = 0; i < array.length(); i++) {
            String oid = array.optString(i);
            if(oid.equals(id)) {
                isThere = true;
                break;
            }
        }
        return isThere;
    }

    /**
     * Removes only the first match; a missing id rewrites the list unchanged, because removeIndex
     * copies everything when i equals the length.
     */
    public static void removeGCMSubscribed(String id, Context context) {
        JSONArray gcmSub = getGCMSubscribed(context);
        if(gcmSub == null) {
            gcmSub = new JSONArray();
        }

        int i;
        for(i = 0; i < gcmSub.length(); i++) {
            String hid = gcmSub.optString(i);
            if(hid.equals(id)) {
                break;
            }
        }

        setGCMSubscribed(removeIndex(gcmSub, i), context);
    }

    /**
     * Like getGCMSubscribed, this never returns null.
     */
    public static JSONArray getUserFlaggedComments(Context ctx) {
        Prefs prefs = new Prefs(ctx);
        String dataStr = prefs.getString(FLAGGED_COMMENTS, "");
        JSONArray data = new JSONArray();
        try {
            data = new JSONArray(dataStr);
        } catch (JSONException ignore) {
            // trap
        }
        return data;
    }

    public static void setUserFlaggedComments(JSONArray array, Context ctx) {
        Prefs prefs = new Prefs(ctx);
        prefs.setString(FLAGGED_COMMENTS, array.toString());
    }

    /**
     * Appends without a duplicate check.
     */
    public static void addUserFlaggedComments(Context ctx, String id) {
        JSONArray array = getUserFlaggedComments(ctx);
        array.put(id);
        setUserFlaggedComments(array, ctx);
    }

    public static boolean isUserFlaggedComments(Context ctx, String id) {
        JSONArray array = getUserFlaggedComments(ctx);
        boolean isThere = false;
        for(int i = 0; i < array.length(); i++) {
            String oid = array.optString(i);
            if(oid.equals(id)) {
                isThere = true;
                break;
            }
        }
        return isThere;
    }

    /**
     * Removes only the first match; a missing id rewrites the list unchanged.
     */
    public static void removeUserFlaggedComments(String id, Context context) {
        JSONArray flagged = getUserFlaggedComments(context);
        if(flagged == null) {
            flagged = new JSONArray();
        }

        int i;
        for(i = 0; i < flagged.length(); i++) {
            String hid = flagged.optString(i);
            if(hid.equals(id)) {
                break;
            }
        }

        setUserFlaggedComments(removeIndex(flagged, i), context);
    }

    /**
     * Overwrites the stored count; grabUserData sets it again from each payload.
     */
    public static void setAlertCount(Context ctx, int count) {
        Prefs prefs = new Prefs(ctx);
        prefs.setInt(ALERT_COUNT, count);
    }

    /**
     * Passes 0 as the default for when no count has been stored.
     */
    public static int getAlertCount(Context ctx) {
        Prefs prefs = new Prefs(ctx);
        return prefs.getInt(ALERT_COUNT, 0);
    }
}
