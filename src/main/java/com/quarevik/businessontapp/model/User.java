/*
 * Holds a user profile parsed from a server JSON object. build reads each field with the org.json
 * opt getters, so a missing key becomes an empty string, false, zero or a null array instead of
 * throwing. Business details are parsed from the same object by Business.build, and the tags array
 * is turned into TagStatObj entries. Everything else is plain getters and setters that store and
 * return the objects they are given, with no copying.
 */
package com.quarevik.businessontapp.model;

import com.quarevik.businessontapp.model.listmodel.TagStatObj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class User {
    private String id;
    private String name;
    private String email;
    /**
     * Built by Business.build from the whole user JSON object, not from a nested one.
     */
    private Business business;
    /**
     * Filled from the image key.
     */
    private String userImage;
    /**
     * Filled from the bgImage key; there is no key named theme.
     */
    private String theme;
    /**
     * Filled from businessTalent, while skill reads the skills key.
     */
    private String talent;
    private String skill;
    private String hobby;
    private String color;
    /**
     * Read from its own key and never derived from the coordinates, so it can be true while
     * latitude and longitude are still 0.0.
     */
    private boolean hasLocation;
    /**
     * Stays 0.0 when there is no location object, or when the coordinate is missing or not a
     * number.
     */
    private double latitude;
    private double longitude;
    private boolean showProfile;
    // Other properties
    private String googlePlusId;
    private String facebookId;
    private String twitterId;
    private String vanityKey;
    private String canonicalVanityKey;

    // Arrays
    private JSONArray likes;
    /**
     * Filled from commentedItems; like the other JSONArray fields, it is null when the key is
     * missing or is not an array.
     */
    private JSONArray comments;
    /**
     * Filled from flaggedComments, a different list from likedComments.
     */
    private JSONArray flags;
    private JSONArray saved;
    private JSONArray hiddenChannels;
    private JSONArray likedComments;
    private JSONArray myContacts;

    /**
     * Null when the JSON has no tags array, and an empty list when that array is empty.
     */
    private List<TagStatObj> tags;
    private JSONArray trophies;


    /**
     * Copies one user JSON object into a new User and never returns null; data itself must not be
     * null.
     */
    public static User build(JSONObject data) {
        User user = new User();
        user.setId(data.optString("_id"));
        user.setName(data.optString("name"));
        user.setEmail(data.optString("emailAddress"));
        // Business.build gets the same top-level object, so business fields sit beside the user
        // fields in one JSON.
        user.setBusiness(Business.build(data));
        user.setTalent(data.optString("businessTalent"));
        user.setSkill(data.optString("skills"));
        user.setHobby(data.optString("hobby"));
        user.setUserImage(data.optString("image"));
        user.setTheme(data.optString("bgImage"));
        user.setColor(data.optString("color"));
        user.setHasLocation(data.optBoolean("hasLocation"));

        // With no location object, latitude and longitude keep their default of 0.0.
        JSONObject location = data.optJSONObject("location");
        if (location != null) {
            JSONArray points = location.optJSONArray("coordinates");
            // Coordinates are read in [longitude, latitude] order. For example, [-73.99, 40.73]
            // gives longitude -73.99 and latitude 40.73.
            user.setLatitude(points.optDouble(1, 0));
            user.setLongitude(points.optDouble(0, 0));
        }
        user.setShowProfile(data.optBoolean("showProfile"));

        // Each array key maps to a field with a different name, for example likedItems to likes
        // and savedItems to saved; an absent key leaves the field null.
        user.setLikes(data.optJSONArray("likedItems"));
        user.setComments(data.optJSONArray("commentedItems"));
        user.setLikedComments(data.optJSONArray("likedComments"));
        user.setFlags(data.optJSONArray("flaggedComments"));
        user.setSaved(data.optJSONArray("savedItems"));
        user.setHiddenChannels(data.optJSONArray("hiddenChannels"));
        user.setMyContacts(data.optJSONArray("myContacts"));

        user.setTwitterId(data.optString("twitterId"));
        user.setGooglePlusId(data.optString("googlePlusId"));
        user.setFacebookId(data.optString("facebookId"));

        JSONArray tags = data.optJSONArray("tags");
        if (tags != null) {
            // A new list is made only when a tags array exists, so getTags returns null when there
            // is none.
            user.setTags(new ArrayList<TagStatObj>());
            for (int i = 0; i < tags.length(); i++) {
                JSONObject obj = tags.optJSONObject(i);
                TagStatObj tag = new TagStatObj();
                tag.setId(obj.optString("_id"));
                tag.setLabel(obj.optString("label"));
                // percentile and score fall back to 0 when a key is absent or not numeric.
                tag.setPercentile(obj.optInt("percentile"));
                tag.setScore(obj.optInt("score"));
                // Tags keep the order of the JSON array.
                user.getTags().add(tag);
            }
        }

        user.setTrophies(data.optJSONArray("trophies"));
        user.setVanityKey(data.optString("vanityKey"));
        user.setCanonicalVanityKey(data.optString("canonicalVanityKey"));

        return user;
    }

    @Override
    public String toString() {
        // Prints only the scalar fields and trophies; the other arrays, tags, social ids and
        // vanity keys are left out, and a null trophies array prints as empty text.
        return "User{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", business=" + business +
                ", userImage='" + userImage + '\'' +
                ", theme='" + theme + '\'' +
                ", talent='" + talent + '\'' +
                ", skill='" + skill + '\'' +
                ", hobby='" + hobby + '\'' +
                ", color='" + color + '\'' +
                ", hasLocation=" + hasLocation +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", showProfile=" + showProfile +
                ", trophies=" + (trophies != null ? trophies.toString() : "") +
                '}';
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getColor() { return color; }

    public void setColor(String color) { this.color = color; }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public boolean hasLocation() {
        return hasLocation;
    }

    public void setHasLocation(boolean hasLocation) {
        this.hasLocation = hasLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean showProfile() {
        return showProfile;
    }

    public void setShowProfile(boolean showProfile) {
        this.showProfile = showProfile;
    }

    public String getTalent() {
        return talent;
    }

    public void setTalent(String talent) {
        this.talent = talent;
    }

    public String getSkill() {
        return skill;
    }

    public void setSkill(String skill) {
        this.skill = skill;
    }

    public String getHobby() {
        return hobby;
    }

    public void setHobby(String hobby) {
        this.hobby = hobby;
    }

    /**
     * Returns the stored array itself, so changes made through it are seen by this user.
     */
    public JSONArray getLikes() {
        return likes;
    }

    public void setLikes(JSONArray likes) {
        this.likes = likes;
    }

    public JSONArray getComments() {
        return comments;
    }

    public void setComments(JSONArray comments) {
        this.comments = comments;
    }

    public JSONArray getLikedComments() {
        return likedComments;
    }

    public void setLikedComments(JSONArray likedComments) {
        this.likedComments = likedComments;
    }

    public JSONArray getFlags() {
        return flags;
    }

    public void setFlags(JSONArray flags) {
        this.flags = flags;
    }

    public JSONArray getSaved() {
        return saved;
    }

    public void setSaved(JSONArray saved) {
        this.saved = saved;
    }

    public JSONArray getHiddenChannels() {
        return hiddenChannels;
    }

    public void setHiddenChannels(JSONArray hiddenChannels) {
        this.hiddenChannels = hiddenChannels;
    }

    public JSONArray getMyContacts() {
        return myContacts;
    }

    public void setMyContacts(JSONArray myContacts) {
        this.myContacts = myContacts;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getGooglePlusId() {
        return googlePlusId;
    }

    public void setGooglePlusId(String googlePlusId) {
        this.googlePlusId = googlePlusId;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getTwitterId() {
        return twitterId;
    }

    public void setTwitterId(String twitterId) {
        this.twitterId = twitterId;
    }

    /**
     * Returns the stored list itself, so adding to it changes this user, which is how build fills
     * it.
     */
    public List<TagStatObj> getTags() {
        return tags;
    }

    public void setTags(List<TagStatObj> tags) {
        this.tags = tags;
    }

    public JSONArray getTrophies() {
        return trophies;
    }

    /**
     * Stores the given array as-is; a missing trophies key leaves null here, which toString prints
     * as empty text.
     */
    public void setTrophies(JSONArray trophies) {
        this.trophies = trophies;
    }

    public String getVanityKey() {
        return vanityKey;
    }

    public void setVanityKey(String vanityKey) {
        this.vanityKey = vanityKey;
    }

    public String getCanonicalVanityKey() {
        return canonicalVanityKey;
    }

    /**
     * Filled separately from vanityKey, so the two values can differ.
     */
    public void setCanonicalVanityKey(String canonicalVanityKey) {
        this.canonicalVanityKey = canonicalVanityKey;
    }
}
