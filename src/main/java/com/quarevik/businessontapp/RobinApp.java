package com.quarevik.businessontapp;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.quarevik.businessontapp.images.ImageLoader;
import com.quarevik.businessontapp.utils.SVault;

/**
 * The application: holds the one image loader, tells whether this is a development build and
 * counts the app launches that FeedActivity reads.
 */
public class RobinApp extends Application {

    private static ImageLoader loader;
    private static boolean developement;

    @Override
    public void onCreate() {
        super.onCreate();
        developement = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        loader = new ImageLoader();
        loader.initImageCache();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putInt(SVault.PREF_LAUNCH, prefs.getInt(SVault.PREF_LAUNCH, 0) + 1).commit();
    }

    public static ImageLoader getLoader() {
        return loader;
    }

    public static boolean isDevelopement() {
        return developement;
    }

    public static void sendAdjustNotification(String eventToken) {
        Adjust.trackEvent(new AdjustEvent(eventToken));
    }
}
