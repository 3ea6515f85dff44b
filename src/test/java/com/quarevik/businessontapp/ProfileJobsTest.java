package com.quarevik.businessontapp;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.model.responseHandlers.SyncResponses;
import com.quarevik.businessontapp.ui.FeedActivity;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profiles: the own card and another user's, the back face's tabs, contacts and sharing.
 */
public class ProfileJobsTest extends AppTest {

    /** Receives one reply of a call the test makes itself. */
    public static class Reply {
        public volatile JSONObject json;

        public void receive(JSONObject json) {
            this.json = json;
        }
    }

    /** Logs in as LoginActivity does: USER_LOGIN, the session stored, the user synced. */
    static void logIn(String email) throws Exception {
        final Reply login = new Reply();
        RobinClient.call(Endpoint.USER_LOGIN, login, "receive", app(),
                pairs("emailAddress", email, "password", "tapp1234"));
        waitFor("login", () -> login.json != null);
        JSONObject data = login.json.getJSONObject("data");
        RobinLocalManager.setLoggedIn(data.getString("token"), data.getString("sessionId"), app());
        RobinClient.call(Endpoint.USER_ANON_INSPECT, new SyncResponses(app()), "syncUserResponse", app(),
                pairs("sessionId", data.getString("sessionId")));
        waitFor("the user sync", () -> ("" + data.getInt("_id")).equals(RobinLocalManager.getUserId(app())));
    }

    static List<NameValuePair> pairs(String... namesAndValues) {
        List<NameValuePair> list = new ArrayList<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            list.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        return list;
    }

    /** Opens the feed's side menu and taps one of its links. */
    static Activity fromFeedMenu(int link) {
        FeedActivity feed = launch(FeedActivity.class, null);
        feed.findViewById(R.id.feed_nav_image).performClick();
        feed.findViewById(link).performClick();
        return followNext();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void ownCardShowsTheUserAndFlipsToItsTabs() throws Exception {
        logIn("ada@example.com");
        final UserProfileActivity profile = (UserProfileActivity) fromFeedMenu(R.id.nav_menu_profile);
        waitFor("the card", () -> profile.findViewById(R.id.user_profile_progress).getVisibility() == View.GONE);
        assertEquals("Ada Example", text(profile, R.id.user_activity_name));
        assertEquals("Founder", text(profile, R.id.user_activity_job_title));
        assertEquals("Example Consulting", text(profile, R.id.user_activity_company_name));
        assertEquals("New York, NY", text(profile, R.id.user_activity_location_text));
        assertEquals("Finance", text(profile, R.id.user_activity_category_text));
        assertEquals("PUBLIC SPEAKING. NEGOTIATION. CHESS.", text(profile, R.id.user_activity_hobby_skills_talent_text));
        assertEquals("(555) 123-4567", text(profile, R.id.user_activity_share_phone_text));
        profile.findViewById(R.id.user_profile_menu_details).performClick();
        waitFor("the back face", () -> profile.findViewById(R.id.user_profile_back).getVisibility() == View.VISIBLE);
    }
}
