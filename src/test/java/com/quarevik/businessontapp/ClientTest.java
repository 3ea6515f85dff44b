/*
 * Checks the app's client and its user sync below the screens. A login followed by the session's
 * USER_ANON_INSPECT call stores the user and the schema, and a stopped backend brings up the
 * connection dialog, whose retry goes on to the feed. Calls pass RobinClient.call a handler object
 * and the name of the method that receives the reply. AppTest's backend is stopped and restarted
 * to produce the outage.
 */
package com.quarevik.businessontapp;

import android.app.Dialog;
import android.widget.Button;

import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.model.SchemaObj;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.enums.SchemaType;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.model.managers.SchemaManager;
import com.quarevik.businessontapp.model.responseHandlers.SyncResponses;
import com.quarevik.businessontapp.ui.FeedActivity;
import com.quarevik.businessontapp.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * RobinClient's delivery and its error dialog, and the user sync that login runs through
 * SyncResponses into RobinLocalManager and SchemaManager.
 */
public class ClientTest extends AppTest {

    @Test
    public void loginReplyAndUserSyncAreStoredWithTheSchema() throws Exception {
        JSONObject data = call(Endpoint.USER_LOGIN, "emailAddress", "ada@example.com", "password", "tapp1234")
                .getJSONObject("data");
        RobinLocalManager.setLoggedIn(data.getString("token"), data.getString("sessionId"), app());

        // The callback set below flips this flag. The test waits on the flag rather than on the
        // stored user, so it knows the sync handler has run to the end.
        final boolean[] synced = {false};
        SyncResponses sync = new SyncResponses(app());
        sync.setCallback(() -> synced[0] = true);
        sync.setFinishedCheck(1);
        RobinClient.call(Endpoint.USER_ANON_INSPECT, sync, SyncResponses.SYNC_USERS_RESPONSE, app(),
                pairs("sessionId", RobinLocalManager.getSessionId(app()), "getSchema", "1"));
        waitFor("user sync", () -> synced[0]);

        assertEquals("Ada Example", RobinLocalManager.getUser(app()).getName());
        assertEquals("1", RobinLocalManager.getUserId(app()));
        // a schema manager built from nothing loads the stored schema, in the server's order
        SchemaManager schema = new SchemaManager(null, app());
        schema.init();
        List<SchemaObj> industries = schema.getList(SchemaType.INDUSTRY);
        assertEquals(Arrays.asList("ind-tech", "ind-retail", "ind-finance", "ind-health", "ind-food"),
                Arrays.asList(industries.get(0).getId(), industries.get(1).getId(), industries.get(2).getId(),
                        industries.get(3).getId(), industries.get(4).getId()));
        assertEquals("ind-retail", schema.getSchemaObj(SchemaType.INDUSTRY, "ind-retail").getId());
        // An unknown industry id gives null, not an exception.
        assertNull(schema.getSchemaObj(SchemaType.INDUSTRY, "no-such-industry"));
    }

    @Test
    public void unreachableServerShowsTheRetryDialogAndRetryGoesOn() throws Exception {
        // With the backend stopped before MainActivity launches, its first call fails. The dialog
        // appears and no next activity is started.
        server.stop();
        launch(MainActivity.class, null);
        waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNull(shadowOf(app()).peekNextStartedActivity());

        // a fire-and-forget call shows no dialog of its own
        final Reply none = new Reply();
        // The trailing false marks a fire-and-forget call. After 300 ms and an idle, the latest
        // dialog is still the first one and the handler has received nothing.
        RobinClient.call(Endpoint.INTERACT, none, "receive", app(), pairs("action", "viewedPost"), false);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertNull(none.json);

        // Retry with the backend running again carries on to the feed.
        startBackend();
        ((Button) dialog.findViewById(R.id.dialog_connection_failed_button)).performClick();
        waitFor("the feed", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(FeedActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
