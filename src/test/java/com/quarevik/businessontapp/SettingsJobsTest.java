/*
 * Robolectric tests that walk the settings screen opened from the feed's menu, using the
 * navigation, login and intent helpers of AccountJobsTest. The logged-in test keeps one
 * SettingsActivity and visits its rows in turn. Each switch change on a sub-screen is checked on
 * the stored user record that hidden() and notices() read from the test server. Those changes
 * arrive after the tap, so each is awaited with waitFor rather than asserted at once. Logout comes
 * last because it clears the login that the earlier steps need.
 */
package com.quarevik.businessontapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.FeedActivity;
import com.quarevik.businessontapp.ui.FirstLaunchHelpActivity;
import com.quarevik.businessontapp.ui.MainActivity;
import com.quarevik.businessontapp.ui.SettingsActivity;
import com.quarevik.businessontapp.ui.users.LoginActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static com.quarevik.businessontapp.AccountJobsTest.follow;
import static com.quarevik.businessontapp.AccountJobsTest.login;
import static com.quarevik.businessontapp.AccountJobsTest.navTo;
import static com.quarevik.businessontapp.AccountJobsTest.nextStarted;
import static com.quarevik.businessontapp.AccountJobsTest.startApp;
import static com.quarevik.businessontapp.AccountJobsTest.storedUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen as reached from the feed's menu: logged out it offers help and login;
 * logged in, channels and notifications on/off, deactivation and logout.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest extends AppTest {

    @Test
    public void loggedOutSettingsOfferHelpAndLogin() throws Exception {
        // Logged out, the logout and channel rows are gone, so only help and login are tapped
        // below.
        SettingsActivity settings = (SettingsActivity) navTo(startApp().get(), R.id.nav_menu_settings);
        assertEquals(View.GONE, settings.findViewById(R.id.settings_logout_area).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_channels_area).getVisibility());

        settings.findViewById(R.id.settings_help_area).performClick();
        // follow() picks up the activity the tap started, so each tap's target is checked by its
        // class.
        assertTrue(follow().get() instanceof FirstLaunchHelpActivity);
        settings.findViewById(R.id.settings_login_area).performClick();
        assertTrue(follow().get() instanceof LoginActivity);
    }

    @Test
    public void loggedInSettingsSwitchChannelsAndNotificationsDeactivateAndLogOut() throws Exception {
        ActivityController<FeedActivity> feed = startApp();
        login(feed, "ben@example.com");
        SettingsActivity settings = (SettingsActivity) navTo(feed.get(), R.id.nav_menu_settings);

        // a hidden channel leaves the feed's chips
        settings.findViewById(R.id.settings_channels_area).performClick();
        // The channels screen stays open across both toggles of Learn, and the second toggle
        // undoes the first.
        Activity channels = follow().get();
        toggle(channels, "Learn");
        // Hiding Learn must leave exactly ["c-learn"] in hiddenChannels; comparing JSON text keeps
        // the order and quoting exact.
        waitFor("the hidden channel saved", () -> hidden().equals(new JSONArray().put("c-learn").toString()));
        // The feed is cycled through pause and resume before its chips are read, so the check sees
        // the feed as it is after coming back to it.
        feed.pause().resume();
        // Four chips remain, with LEARN gone.
        assertEquals("BUSINESS POLLS QUESTIONS VIDEOS", chips(feed.get()));
        toggle(channels, "Learn");
        waitFor("the channel shown again", () -> hidden().equals("[]"));

        settings.findViewById(R.id.settings_notifications_area).performClick();
        final Activity notices = follow().get();
        // toggle only searches rows already laid out, so this waits until the list holds all three
        // notification types.
        waitFor("the notification types", () -> ((ListView) notices.findViewById(android.R.id.list)).getCount() == 3);
        toggle(notices, "Comments on my posts");
        waitFor("the subscription", () -> notices().equals(new JSONArray().put("comments").toString()));
        toggle(notices, "Comments on my posts");
        waitFor("the unsubscription", () -> notices().equals("[]"));

        settings.findViewById(R.id.settings_deactivate_area).performClick();
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Deactivation opens a web address through ACTION_VIEW, ending in /deactivate, rather than
        // a screen of the app.
        assertTrue(page.getDataString().endsWith("/deactivate"));

        settings.findViewById(R.id.settings_logout_area).performClick();
        // After logout the login row shows again and the stored user id is the empty string.
        assertFalse(RobinLocalManager.isLoggedIn(app()));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_login_area).getVisibility());
        assertEquals("", RobinLocalManager.getUserId(app()));
        assertTrue(nextStarted(MainActivity.class));
        // The flags are masked so that other set bits do not matter; only FLAG_ACTIVITY_CLEAR_TOP
        // must be on.
        assertTrue((shadowOf(app()).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    private String hidden() throws Exception {
        // Reads the stored user's hiddenChannels as JSON text, for example [] when none are
        // hidden.
        return storedUser(server, 2).getJSONArray("hiddenChannels").toString();
    }

    private String notices() throws Exception {
        return storedUser(server, 2).getJSONArray("noticeKeys").toString();
    }


    /** Taps the switch of the settings row with this label, as laid out on screen. */
    private static void toggle(Activity screen, String label) {
        // Runs 100 ms of pending main-looper work first, so the screen's rows exist before they
        // are searched.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // Only rows currently attached to the ListView are its children, so a label that is not
        // laid out is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.list_settings_enable_text)).getText().toString().equals(label)) {
                row.findViewById(R.id.list_settings_enable_notifications).performClick();
                return;
            }
        }
        // Reached only when no row matched, so a missing label fails the test instead of passing
        // silently.
        fail("no settings row " + label);
    }

    /** The feed's channel chips, in order. */
    private static String chips(FeedActivity feed) {
        ViewGroup list = (ViewGroup) feed.findViewById(R.id.feed_channel_list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Chip labels are joined by single spaces with none leading, for example "BUSINESS
            // POLLS".
            out.append(i > 0 ? " " : "").append(((TextView) list.getChildAt(i).findViewById(R.id.channel_item_text)).getText());
        }
        return out.toString();
    }
}
