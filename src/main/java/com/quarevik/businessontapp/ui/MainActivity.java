package com.quarevik.businessontapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.interfaces.ISynced;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.model.responseHandlers.SyncResponses;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: registers for push, makes sure a session exists, syncs the channels (and the user
 * when logged in), then opens the feed and finishes.
 */
public class MainActivity extends Activity implements ISynced {

    public static final String PROPERTY_REG_ID = "registrationId";
    private static final String SENDER_ID = "businessontapp";

    /**
     * The push registration id kept by the launcher, or "" before the first registration.
     */
    public static String getRegistrationId(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(PROPERTY_REG_ID, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForPush(getApplicationContext());

        String sessionId = RobinLocalManager.getSessionId(this);
        boolean loggedIn = RobinLocalManager.isLoggedIn(this);

        SyncResponses sync = new SyncResponses(getApplicationContext());
        sync.setCallback(this);
        sync.setFinishedCheck(loggedIn ? 2 : 1);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("sessionId", sessionId));
        RobinClient.call(Endpoint.CONTENTTYPE_ALL, sync, SyncResponses.CONTENT_TYPES_METHOD, this, nameValuePairs);
        if (loggedIn) {
            RobinClient.call(Endpoint.USER_ANON_INSPECT, sync, SyncResponses.SYNC_USERS_RESPONSE, this,
                    new ArrayList<NameValuePair>(nameValuePairs));
        }
    }

    private static void registerForPush(final Context ctx) {
        if (!getRegistrationId(ctx).isEmpty()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String regId = GoogleCloudMessaging.getInstance(ctx).register(SENDER_ID);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                    prefs.edit().putString(PROPERTY_REG_ID, regId).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void SyncDone() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(MainActivity.this, FeedActivity.class));
                finish();
            }
        });
    }
}
