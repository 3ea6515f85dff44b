/*
 * Bundles a list of result records with the latitude, longitude, count, page, industry string and
 * anywhere flag, and turns them into a JSON string and back. turnToJSON and createFromJSON use the
 * same key constants, so a string written by one reads back through the other. hasValidLocation
 * treats a zero coordinate as no location.
 */
package com.quarevik.businessontapp.model.saveStateModel;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadarSaveState implements Serializable {

    /**
     * Key names shared by turnToJSON and createFromJSON; changing one changes the stored format in
     * both directions.
     */
    public static final String RECORDS = "records";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String COUNT = "count";
    public static final String PAGE = "page";
    public static final String BUSINESS_INDUSTRY = "businessIndustry";
    public static final String ANYWHERE_SEARCH = "anywhereSearch";

    private JSONArray records;
    private double latitude;
    private double longitude;
    private int count;
    private int page;
    private String businessIndustry;
    /**
     * This true default holds only for a directly constructed object, because createFromJSON
     * overwrites it with optBoolean's false when the key is absent.
     */
    private boolean anywhereSearch = true;

    /**
     * Missing keys fall back to the org.json defaults: false for the flag, 0 for page and count,
     * an empty string for the industry, NaN for both coordinates and null for records.
     */
    public static RadarSaveState createFromJSON(JSONObject jsonObject) {
        RadarSaveState s = new RadarSaveState();

        s.setAnywhereSearch(jsonObject.optBoolean(ANYWHERE_SEARCH));
        s.setPage(jsonObject.optInt(PAGE));
        s.setBusinessIndustry(jsonObject.optString(BUSINESS_INDUSTRY));
        s.setLatitude(jsonObject.optDouble(LATITUDE));
        s.setLongitude(jsonObject.optDouble(LONGITUDE));
        s.setCount(jsonObject.optInt(COUNT));
        s.setRecords(jsonObject.optJSONArray(RECORDS));

        return s;
    }

    public String turnToJSON() {

        try {
            JSONObject object = new JSONObject();
            // JSONObject.put with a null value removes the key, so a null records array or
            // industry is left out of the output and reads back as null and "" respectively.
            object.put(RECORDS, records);
            // put(double) throws JSONException for NaN or infinite values, so a state read from
            // JSON without coordinates lands in the catch below.
            object.put(LATITUDE, latitude);
            object.put(LONGITUDE, longitude);
            object.put(COUNT, count);
            object.put(PAGE, page);
            object.put(BUSINESS_INDUSTRY, businessIndustry);
            object.put(ANYWHERE_SEARCH, anywhereSearch);

            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty string is returned only when a put has thrown.
        return "";
    }

    /**
     * Zero on either axis counts as no location, so (0, 12.5) gives false. NaN compares unequal to
     * 0, so NaN coordinates from createFromJSON give true.
     */
    public boolean hasValidLocation() {
        return latitude != 0 && longitude != 0;
    }

    @Override
    public String toString() {
        return "RadarSaveState{" +
                "anywhereSearch=" + anywhereSearch +
                ", businessIndustry='" + businessIndustry + '\'' +
                ", page=" + page +
                ", count=" + count +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", records=" + records +
                '}';
    }

    public JSONArray getRecords() {
        return records;
    }

    public void setRecords(JSONArray records) {
        this.records = records;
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

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getBusinessIndustry() {
        return businessIndustry;
    }

    public void setBusinessIndustry(String businessIndustry) {
        this.businessIndustry = businessIndustry;
    }

    public boolean isAnywhereSearch() {
        return anywhereSearch;
    }

    public void setAnywhereSearch(boolean anywhereSearch) {
        this.anywhereSearch = anywhereSearch;
    }

}
