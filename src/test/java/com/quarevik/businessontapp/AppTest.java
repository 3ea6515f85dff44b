package com.quarevik.businessontapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.model.responseHandlers.SyncResponses;
import com.quarevik.businessontapp.ui.FeedActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import robinserver.RobinServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the backend replacement runs on the address the app is set to, with a
 * fresh store for each test, and replies reach the screens through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected RobinServer server;

    /** Starts a fresh backend on the port of the app's server address setting. */
    @Before
    public void startBackend() {
        server = new RobinServer(Uri.parse(app().getString(R.string.server_url)).getPort());
        server.start();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as replies come from worker threads. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the profile shows what the server sent. */
    static void loaded(final Activity profile) throws Exception {
        waitFor("the profile", () -> profile.findViewById(R.id.user_profile_progress).getVisibility() == View.GONE);
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Starts the activity that the app last asked for, as the host would. */
    public static Activity followNext() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null) fail("no activity was started");
        try {
            return launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Receives one reply of a call the test makes itself. */
    public static class Reply {
        public volatile JSONObject json;

        public void receive(JSONObject json) {
            this.json = json;
        }
    }


    static List<NameValuePair> pairs(String... namesAndValues) {
        List<NameValuePair> list = new ArrayList<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            list.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        return list;
    }


    /** A call the test makes itself through the app's client; its reply. */
    static JSONObject call(Endpoint endpoint, String... namesAndValues) throws Exception {
        final Reply reply = new Reply();
        RobinClient.call(endpoint, reply, "receive", app(), pairs(namesAndValues));
        waitFor(endpoint + " reply", () -> reply.json != null);
        return reply.json;
    }


    /** Logs in as LoginActivity does: USER_LOGIN, the session stored, the user synced. */
    static void logIn(String email) throws Exception {
        JSONObject data = call(Endpoint.USER_LOGIN, "emailAddress", email, "password", "tapp1234").getJSONObject("data");
        RobinLocalManager.setLoggedIn(data.getString("token"), data.getString("sessionId"), app());
        RobinClient.call(Endpoint.USER_ANON_INSPECT, new SyncResponses(app()), "syncUserResponse", app(),
                pairs("sessionId", data.getString("sessionId")));
        waitFor("the user sync", () -> ("" + data.getInt("_id")).equals(RobinLocalManager.getUserId(app())));
    }


    /** Every text shown in the latest dialog, title and message. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Picks the row of the popup menu last shown that has this title. */
    static void pickMenu(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        fail("no menu row " + title);
    }

    /** The channel chip with this label. */
    static View chip(FeedActivity feed, String label) {
        ViewGroup chips = feed.findViewById(R.id.feed_channel_list);
        for (int i = 0; i < chips.getChildCount(); i++) {
            TextView text = chips.getChildAt(i).findViewById(R.id.channel_item_text);
            if (text.getText().toString().equals(label)) return chips.getChildAt(i);
        }
        fail("no chip " + label);
        return null;
    }

    /**
     * The platform geocoder as the app calls it (getFromLocationName(name, max)): the places a
     * test has named, nothing for any other name.
     */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        static final Map<String, Address> PLACES = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            if (PLACES.containsKey(name)) found.add(PLACES.get(name));
            return found;
        }

        static void put(String name, double lat, double lng) {
            Address address = new Address(Locale.US);
            address.setLatitude(lat);
            address.setLongitude(lng);
            PLACES.put(name, address);
        }
    }
}
