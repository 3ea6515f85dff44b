/*
 * Inflates every XML file in the app's layout directory inside a BrowserActivity, so that its
 * theme applies. The layout id is found by reflection on R.layout using the file name, and each
 * layout inflates against a throwaway parent without being attached.
 */
package com.quarevik.businessontapp;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.quarevik.businessontapp.ui.BrowserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertNotNull;

/**
 * Every layout inflates in the app's theme, custom views included.
 */
public class LayoutsTest extends AppTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).create().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The path is relative to the test's working directory.
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            try {
                View view = inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(activity), false);
                assertNotNull(name, view);
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + name, e);
            }
        }
    }
}
