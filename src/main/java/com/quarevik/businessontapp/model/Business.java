package com.quarevik.businessontapp.model;

import org.json.JSONObject;

/**
 * The business side of a user profile. It is read from the flat user object, under the same keys
 * that USER_SAVE writes. Missing keys become empty strings.
 */
public class Business {
    private String name;
    private String url;
    private String jobTitle;
    private String phone;
    private String email;
    private String city;
    private String state;
    private String industryGuid;

    /**
     * Takes the whole user object, not a nested field. "businessIndustry" holds the id of an
     * INDUSTRY schema entry.
     */
    public static Business build(JSONObject data) {
        Business business = new Business();
        business.name = data.optString("businessName");
        business.url = data.optString("businessUrl");
        business.jobTitle = data.optString("jobTitle");
        business.phone = data.optString("businessPhone");
        business.email = data.optString("businessEmail");
        business.city = data.optString("businessCity");
        business.state = data.optString("businessState");
        business.industryGuid = data.optString("businessIndustry");
        return business;
    }

    @Override
    public String toString() {
        return "Business{" +
                "name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", jobTitle='" + jobTitle + '\'' +
                ", phone='" + phone + '\'' +
                ", email='" + email + '\'' +
                ", city='" + city + '\'' +
                ", state='" + state + '\'' +
                ", industryGuid='" + industryGuid + '\'' +
                '}';
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getIndustryGuid() {
        return industryGuid;
    }
}
