/*
 * Drives the radar, alerts and push notification screens end to end against AppTest's backend,
 * making setup calls through the app's own client and then tapping views in Robolectric-built
 * activities. Shared helpers wait while the main looper's clock runs, read the radar's user rows
 * by their JSONObject tags, draw frames until the radar pulse view is gone, and find the radar's
 * load-more row by its tag. Several tests log in and open the own profile before the radar, as
 * logging in lands there. The class-level geocoder shadow answers only the place names a test has
 * put, so each nearby search by name puts its place first.
 */
package com.quarevik.businessontapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quarevik.businessontapp.gcm.GcmBroadcastReceiver;
import com.quarevik.businessontapp.gcm.GcmIntentService;
import com.quarevik.businessontapp.model.SchemaObj;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.AlertsActivity;
import com.quarevik.businessontapp.ui.FeedActivity;
import com.quarevik.businessontapp.ui.TappRadarActivity;
import com.quarevik.businessontapp.ui.ViewPostActivity;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.quarevik.businessontapp.AccountJobsTest.storedUser;
import static com.quarevik.businessontapp.ProfileJobsTest.followNextController;
import static com.quarevik.businessontapp.ProfileJobsTest.fromFeedMenu;
import static com.quarevik.businessontapp.ProfileJobsTest.nextStarted;
import static com.quarevik.businessontapp.ProfileJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radar (nearby a typed place, anywhere by industry), the alerts list and push notifications.
 */
@Config(shadows = AppTest.PlaceGeocoder.class)
public class AlertsRadarJobsTest extends AppTest {

    /** Like waitFor, but lets the main looper's clock run, for work the screens post delayed. */
    static void waitWithClock(String what, Callable<Boolean> condition) throws Exception {
        // Polls at most 150 times. Each round advances the main looper's fake clock by 100 ms,
        // about 15 s in all, so work the screens post with a delay becomes due; plain waitFor only
        // idles and never moves the clock. The 20 ms real sleep lets worker threads deliver
        // replies between rounds.
        for (int i = 0; i < 150 && !Boolean.TRUE.equals(condition.call()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Checks the condition once more after the loop, so a condition met in the last round
        // still passes; otherwise the assertion fails with the label.
        assertTrue("timed out waiting for " + what, condition.call());
    }

    /** The user rows of the radar's list (other children are dividers and "load more"). */
    static List<JSONObject> radarRows(TappRadarActivity radar) {
        LinearLayout list = radar.findViewById(R.id.tapp_radar_search_container);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children tagged with a JSONObject count as user rows, so an index into this
            // list can differ from a child index of the container.
            if (list.getChildAt(i).getTag() instanceof JSONObject) rows.add((JSONObject) list.getChildAt(i).getTag());
        }
        return rows;
    }

    /** Draws the screen a frame at a time, as the host would, until the radar pulse has ended. */
    static void drawPulse(TappRadarActivity radar) throws Exception {
        View decor = radar.getWindow().getDecorView();
        // A bitmap the size of the decor view gives draw() a real target. Each pass below draws
        // the whole window, then advances the clock by 16 ms, about one frame. At most 1000
        // frames, about 16 s of fake time, run before the assertion fails.
        Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 1000 && radar.findViewById(R.id.tapp_radar_animation).getVisibility() != View.GONE; i++) {
            decor.draw(frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(16);
        }
        assertEquals(View.GONE, radar.findViewById(R.id.tapp_radar_animation).getVisibility());
    }

    /**
     * Returns null when no child carries the LOAD_MORE tag. The paging test waits for that null to
     * know the last page is shown.
     */
    static View loadMore(TappRadarActivity radar) {
        return radar.findViewById(R.id.tapp_radar_search_container).findViewWithTag(TappRadarActivity.LOAD_MORE);
    }

    /** Where logging in lands: the own profile, which also stores the user schema. */
    static void landOnOwnProfile() throws Exception {
        // Opening the profile with the stored user id and editMode true shows it as its owner's
        // own profile. loaded() then waits for the progress view to be gone, meaning the server's
        // reply has been applied.
        final UserProfileActivity own = launch(UserProfileActivity.class, new Intent(app(), UserProfileActivity.class)
                .putExtra("UserId", RobinLocalManager.getUserId(app())).putExtra("editMode", true));
        loaded(own);
    }

    /**
     * Registers 21 users in ind-tech, so an anywhere search by that industry needs two pages: 20
     * rows with a load-more row, then the 21st alone.
     */
    @Test
    public void radarFindsUsersNearATypedPlaceAndAnywhereByIndustryWithLoadMore() throws Exception {
        for (int i = 0; i < 21; i++) {
            JSONObject made = call(Endpoint.USER_REGISTER, "emailAddress", "dev" + i + "@example.com",
                    "password", "tapp1234", "name", "Dev " + i).getJSONObject("data");
            // Each new user's token from the register reply authorises the USER_SAVE that sets
            // their business industry.
            call(Endpoint.USER_SAVE, "token", made.getString("token"), "businessIndustry", "ind-tech");
        }
        logIn("ada@example.com");
        landOnOwnProfile();
        // The place must be put before submitting, because the shadow geocoder returns an empty
        // list for any name it does not hold.
        PlaceGeocoder.put("Boston", 42.36, -71.06);
        final TappRadarActivity radar = ProfileJobsTest.<TappRadarActivity>fromFeedMenu(R.id.nav_menu_radar).get();
        Spinner industries = radar.findViewById(R.id.tapp_radar_search_spinner);

        ((EditText) radar.findViewById(R.id.tapp_radar_search_text)).setText("Boston");
        industries.setSelection(0);   // Any Industry
        radar.findViewById(R.id.tapp_radar_search_submit).performClick();
        // Rows are checked only after drawPulse returns, that is, once the pulse view is gone.
        drawPulse(radar);
        assertFalse(ShadowToast.showedToast("Search failed. Try again later."));
        // Near Boston the backend's data holds a single match, Ben Example. Tapping his row must
        // start UserProfileActivity with his id, "2", as a string extra.
        assertEquals(1, radarRows(radar).size());
        assertEquals("Ben Example", radarRows(radar).get(0).optString("name"));
        ((LinearLayout) radar.findViewById(R.id.tapp_radar_search_container)).getChildAt(0).performClick();
        assertEquals("2", nextStarted().getStringExtra(UserProfileActivity.EXTRA_USER_ID));

        radar.findViewById(R.id.tapp_radar_search_anywhere).performClick();
        // Spinner items are SchemaObj, so the loop picks ind-tech by id wherever the schema placed
        // it.
        for (int i = 0; i < industries.getCount(); i++) {
            if (((SchemaObj) industries.getItemAtPosition(i)).getId().equals("ind-tech")) industries.setSelection(i);
        }
        radar.findViewById(R.id.tapp_radar_search_submit).performClick();
        // Paging is awaited with waitWithClock instead of drawPulse. It polls until 20 rows and
        // the load-more row are both present.
        waitWithClock("the first page", () -> radarRows(radar).size() == 20 && loadMore(radar) != null);
        loadMore(radar).performClick();
        // After the second page the load-more row is gone, and row 20, the 21st, is the last
        // registered user, Dev 20.
        waitWithClock("the next page", () -> radarRows(radar).size() == 21 && loadMore(radar) == null);
        assertEquals("Dev 20", radarRows(radar).get(20).optString("name"));
    }

    @Test
    public void radarSearchesFromTheProfilesOwnPlace() throws Exception {
        // Near differs from Ada's position (-73.99, 40.73) by 0.01 and 0.02 in its two numbers,
        // and Far by 0.99 and 0.73. So Near must be the first row.
        for (String[] user : new String[][]{{"Far", "-73,40"}, {"Near", "-73.98,40.75"}}) {
            JSONObject made = call(Endpoint.USER_REGISTER, "emailAddress", user[0] + "@example.com",
                    "password", "tapp1234", "name", user[0]).getJSONObject("data");
            // hasLocation 1 goes with the location string. No place is typed in this test, so the
            // search starts from the profile's own place.
            call(Endpoint.USER_SAVE, "token", made.getString("token"), "location", user[1], "hasLocation", "1");
        }
        logIn("ada@example.com");   // at -73.99, 40.73
        landOnOwnProfile();
        final TappRadarActivity radar = ProfileJobsTest.<TappRadarActivity>fromFeedMenu(R.id.nav_menu_radar).get();
        ((Spinner) radar.findViewById(R.id.tapp_radar_search_spinner)).setSelection(0);   // Any Industry
        radar.findViewById(R.id.tapp_radar_search_submit).performClick();
        drawPulse(radar);
        assertEquals("Near", radarRows(radar).get(0).optString("name"));
    }

    @Test
    public void radarTurnsAwayMissingIndustryPlaceOrUnknownPlace() throws Exception {
        // No login and no profile here. The submit button is enabled only once the industries have
        // loaded, so the test waits on that before tapping.
        final TappRadarActivity radar = ProfileJobsTest.<TappRadarActivity>fromFeedMenu(R.id.nav_menu_radar).get();
        waitFor("the industries", () -> radar.findViewById(R.id.tapp_radar_search_submit).isEnabled());
        radar.findViewById(R.id.tapp_radar_search_anywhere).performClick();
        radar.findViewById(R.id.tapp_radar_search_submit).performClick();
        // The toast is read straight after the tap with no waiting, so this refusal happens on the
        // main thread within performClick.
        assertEquals("You must select an industry to search anywhere", ShadowToast.getTextOfLatestToast());

        radar.findViewById(R.id.tapp_radar_search_nearby).performClick();
        radar.findViewById(R.id.tapp_radar_search_submit).performClick();
        assertEquals("You must enter a location to search nearby", ShadowToast.getTextOfLatestToast());

        ((EditText) radar.findViewById(R.id.tapp_radar_search_text)).setText("Atlantis");
        radar.findViewById(R.id.tapp_radar_search_submit).performClick();
        waitFor("the place error", () -> radar.findViewById(R.id.tapp_radar_error_message).getVisibility() == View.VISIBLE);
        assertEquals("Location could not be found, please enter another", text(radar, R.id.tapp_radar_error_message));
    }

    @Test
    public void radarSaysItsIndustriesFailedAndStillSearchesNearbyFromTheKeyboard() throws Exception {
        // Starts at the feed so the radar is reached through the navigation menu, as a user would
        // reach it.
        FeedActivity feed = CommentsJobsTest.startApp();
        server.stop();   // the server answers every request with an error
        // Binds loopback on the port parsed from R.string.server_url, the same port AppTest's
        // backend used, so the app's requests now reach this server.
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Uri.parse(app().getString(R.string.server_url)).getPort()), 0);
        down.createContext("/", exchange -> {
            // Every path answers HTTP 500 with a JSON body holding code 500. The declared length
            // is the byte count, so the body is sent in full.
            byte[] reply = "{\"code\": 500, \"data\": \"Server error\"}".getBytes();
            exchange.sendResponseHeaders(500, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        down.start();
        final TappRadarActivity radar = (TappRadarActivity) NavSearchJobsTest.navTo(feed, R.id.nav_menu_radar);
        // The finally block restores the normal backend even if the toast never shows. The @After
        // method then has a running server to stop, as startBackend replaces the server field.
        try {
            waitFor("the error", () -> ShadowToast.showedToast("An error occured while grabbing industries. Try again later."));
        } finally {
            down.stop(0);
            startBackend();
        }

        PlaceGeocoder.put("Boston", 42.36, -71.06);
        EditText where = radar.findViewById(R.id.tapp_radar_search_text);
        where.setText("Boston");
        where.onEditorAction(EditorInfo.IME_ACTION_DONE);
        drawPulse(radar);
        // A successful search after the failed industries leaves the error view hidden.
        assertEquals(View.GONE, radar.findViewById(R.id.tapp_radar_error_message).getVisibility());
        assertEquals("Ben Example", radarRows(radar).get(0).optString("name"));
    }

    @Test
    public void alertsOpenTheirPostOrProfileAndStayDeletedAndCleared() throws Exception {
        // As Ben: two comments on p-price and a contact request to user 1, who is Ada, give her
        // three alerts.
        logIn("ben@example.com");
        for (String comment : new String[]{"Ask for half up front.", "Charge by the project."}) {
            call(Endpoint.COMMENT_CREATE, "token", RobinLocalManager.findAccessToken(app()), "postId", "p-price",
                    "content", comment);
        }
        call(Endpoint.USER_ADD_CONTACT, "token", RobinLocalManager.findAccessToken(app()), "contactUserId", "1");
        logIn("ada@example.com");
        ActivityController<FeedActivity> feed = Robolectric.buildActivity(FeedActivity.class).setup();
        // The feed's badge shows the count, 3, right after setup.
        assertEquals("3", text(feed.get(), R.id.feed_alert_amount));
        feed.get().findViewById(R.id.feed_nav_image).performClick();
        feed.get().findViewById(R.id.nav_menu_alerts).performClick();
        // The feed is paused and stopped as the host would do under another screen. It is resumed
        // at the end to check its badge.
        feed.pause().stop();
        ActivityController<AlertsActivity> alerts = followNextController();
        final LinearLayout rows = alerts.get().findViewById(R.id.container);
        // Rows come in the order the alerts were made: both comments, then the contact request.
        waitFor("the alerts", () -> rows.getChildCount() == 3);
        assertEquals("Ben Example commented on \"How do you price a first consulting gig?\"",
                ((TextView) rows.getChildAt(0).findViewById(R.id.list_alert_text)).getText().toString());

        // The row goes away at once, before the server has answered.
        rows.getChildAt(0).findViewById(R.id.list_alert_delete).performClick();
        assertEquals(2, rows.getChildCount());
        // The new first row's delete button gets the Integer tag 0 once the deletion's reply is
        // handled. Leaving before that point could let a reload bring the alert back.
        waitFor("the deletion's reply", () -> Integer.valueOf(0).equals(rows.getChildAt(0).findViewById(R.id.list_alert_delete).getTag()));
        // Stopping and restarting the screen keeps two rows, the first now the second comment, so
        // the deletion stuck.
        alerts.pause().stop().restart().start().resume();   // leaving and returning
        assertEquals(2, rows.getChildCount());
        assertEquals("Charge by the project.", ((TextView) rows.getChildAt(0).findViewById(R.id.list_alert_text2)).getText().toString());

        // A comment alert starts ViewPostActivity with a values extra whose JSON holds the post
        // under data.
        rows.getChildAt(0).performClick();
        waitFor("the post", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent post = nextStarted();
        assertEquals(ViewPostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("p-price", new JSONObject(post.getStringExtra("values")).getJSONObject("data").getString("_id"));
        alerts.pause().stop().restart().start().resume();

        // Row 1 is the contact alert. It opens Ben's profile, which is then launched and loaded
        // like a real start.
        rows.getChildAt(1).performClick();
        UserProfileActivity card = (UserProfileActivity) followNext();
        loaded(card);
        assertEquals("Ben Example", text(card, R.id.user_activity_name));
        alerts.pause().stop().restart().start().resume();

        alerts.get().findViewById(R.id.alerts_clear_all).performClick();
        waitFor("the clearing", () -> rows.getChildCount() == 0);
        alerts.pause().stop().restart().start().resume();
        assertEquals(0, rows.getChildCount());
        assertEquals("No notifications at this time", text(alerts.get(), R.id.alerts_error_text));
        // A new instance, not only the resumed one, also ends with the empty message visible.
        final AlertsActivity again = launch(AlertsActivity.class, null);
        waitFor("no alerts left", () -> again.findViewById(R.id.alerts_error_text).getVisibility() == View.VISIBLE);

        feed.restart().start().resume();
        // Back on the feed, the badge is hidden now that no alerts remain.
        assertEquals(View.GONE, feed.get().findViewById(R.id.feed_alert_amount).getVisibility());
    }

    @Test
    public void alertsDeletedOneRightAfterAnotherGoTheRowsTapped() throws Exception {
        logIn("ben@example.com");
        for (String comment : new String[]{"One.", "Two.", "Three."}) {
            call(Endpoint.COMMENT_CREATE, "token", RobinLocalManager.findAccessToken(app()), "postId", "p-price",
                    "content", comment);
        }
        logIn("ada@example.com");
        final LinearLayout rows = launch(AlertsActivity.class, null).findViewById(R.id.container);
        waitFor("the alerts", () -> rows.getChildCount() == 3);
        rows.getChildAt(0).findViewById(R.id.list_alert_delete).performClick();
        // The second tap lands on the new first row before the first deletion's reply. Each tap
        // must delete the alert of the row it hit, so only "Three." is left.
        rows.getChildAt(0).findViewById(R.id.list_alert_delete).performClick();   // before the first reply
        assertEquals(1, rows.getChildCount());
        assertEquals("Three.", ((TextView) rows.getChildAt(0).findViewById(R.id.list_alert_text2)).getText().toString());
        // storedUser reads user 1's record on the backend. A single remaining alert whose content
        // is "Three." shows the server deleted "One." and "Two.", not one alert twice.
        waitFor("the deletions", () -> storedUser(server, 1).getJSONArray("alerts").length() == 1);
        assertEquals("Three.", storedUser(server, 1).getJSONArray("alerts").getJSONObject(0)
                .getJSONObject("data").getJSONObject("payload").getString("content"));
    }

    @Test
    public void pushPostsTheNotificationUpdatesTheFeedBadgeAndOpensTheAlerts() throws Exception {
        logIn("ada@example.com");
        final FeedActivity feed = launch(FeedActivity.class, null);
        // The push carries postId, _id and an aps JSON. Its badge of 2 must reach both the
        // notification text and the feed's badge.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("postId", "p-price")
                .putExtra("_id", "n-1").putExtra("aps", "{\"alert\": \"Ben commented on your question\", \"badge\": 2}");
        // The receiver only starts GcmIntentService. Robolectric records that start without
        // running it, so the test builds the service from the recorded intent and runs
        // startCommand itself.
        new GcmBroadcastReceiver().onReceive(app(), push);
        Intent started = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("2 alerts available now.", shadowOf(notification).getContentText().toString());
        waitFor("the feed's badge", () -> "2".equals(text(feed, R.id.feed_alert_amount))
                && feed.findViewById(R.id.feed_alert_amount).getVisibility() == View.VISIBLE);

        // Sending the notification's content intent must start AlertsActivity.
        notification.contentIntent.send();
        assertEquals(AlertsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
