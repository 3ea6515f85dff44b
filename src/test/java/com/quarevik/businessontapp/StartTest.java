/*
 * A Robolectric test of a cold start launches MainActivity and waits until it has started another
 * activity and is finishing. It then follows to the FeedActivity and waits for posts. The first
 * item's channel is checked. When the start.png system property names a file, the decor view is
 * also drawn to that file as a PNG.
 */
package com.quarevik.businessontapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.quarevik.businessontapp.ui.FeedActivity;
import com.quarevik.businessontapp.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher prepares the session and the channels and lands on the feed with the
 * first channel's posts. With -Dstart.png=FILE it also draws the screen where it lands (the
 * README's start command).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void launcherLandsOnFeedWithFirstChannelsPosts() throws Exception {
        MainActivity main = launch(MainActivity.class, null);
        waitFor("the feed to open", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertTrue(main.isFinishing());
        final FeedActivity feed = (FeedActivity) followNext();
        // More than one item is awaited, not just an adapter, so the feed has loaded before the
        // first item is read.
        waitFor("posts", () -> feed.feedList.getAdapter() != null && feed.feedList.getAdapter().getCount() > 1);

        JSONObject first = (JSONObject) feed.feedList.getAdapter().getItem(0);
        // An item without a channel field falls back to its contentType.
        assertEquals("c-business", first.optString("channel", first.optString("contentType")));

        String png = System.getProperty("start.png");
        // Without the property, the test only asserts and writes no file.
        if (png != null) {
            View root = feed.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("The app landed on " + feed.getClass().getSimpleName() + ", drawn to " + png);
        }
    }
}
