/*
 * Drives the feed screen under Robolectric through the jobs a user does there, with each test
 * opening the feed from the launcher and then acting on it with synthetic touches, clicks and back
 * presses. After each action the test advances the main looper, or waits through waitFor, until
 * the app's loads and animations have caught up. The helpers build the gestures by dispatching
 * MotionEvents at the root view, so the normal touch routing decides which view gets them. They
 * read the outcome from FeedView and adapter fields, while backend posts form requests straight to
 * the test server to seed posts or check stored state. Channel and session state set through
 * RobinLocalManager persists between steps and between feed screens in one test.
 */
package com.quarevik.businessontapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quarevik.businessontapp.model.GraphData;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.FeedActivity;
import com.quarevik.businessontapp.ui.MainActivity;
import com.quarevik.businessontapp.ui.ViewPostActivity;
import com.quarevik.businessontapp.ui.adapters.FeedArrayAdapter;
import com.quarevik.businessontapp.views.FeedView;
import com.quarevik.businessontapp.views.RobinGraph;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The feed jobs as a user runs them from the feed the launcher opens: browsing (paging, channel
 * chips and swipes, pinch between expanded and collapsed rows), opening cards, answering polls and
 * surveys, and the actions on a post.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedJobsTest extends AppTest {

    /**
     * Channel ids, compared in waitForChannel with the first post's contentType and with the
     * stored channel id.
     */
    static final String QUESTIONS = "552d183800d0efc06b3217c1";
    static final String POLLS = "57363eff6e57178adf843f43";

    @Test
    public void feedPagesInSwitchesChannelsAndKeepsPinchedRows() throws Exception {
        // Logs in at the backend directly for a token, then creates 16 posts so that the channel
        // holds more than one page; with the server's own posts the channel reaches the 18 checked
        // below.
        String token = backend(Endpoint.USER_LOGIN, "emailAddress", "ada@example.com", "password", "tapp1234")
                .getJSONObject("data").getString("token");
        for (int i = 1; i <= 16; i++) {
            backend(Endpoint.POST_CREATE, "token", token, "title", "Question " + i);
        }
        final FeedActivity feed = openFeed();
        final FeedArrayAdapter adapter = (FeedArrayAdapter) feed.feedList.getAdapter();

        chip(feed, "QUESTIONS").performClick();
        waitForChannel(feed, QUESTIONS);
        // 15 posts plus the loader row make 16.
        assertEquals("a page of 15 and the loader row", 16, adapter.getCount());
        // Scrolling to the loader row pages in the rest, leaving out the posts shown, until no more come.
        waitFor("every page", () -> {
            // Selecting the last row on every poll keeps asking for the next page; the loop ends
            // only when 18 items are loaded and the last row shows its no-more text.
            feed.feedList.setSelection(adapter.getCount() - 1);
            View last = feed.feedList.getChildAt(feed.feedList.getChildCount() - 1);
            return adapter.getCount() == 18 && last.findViewById(R.id.noMoreText) != null
                    && last.findViewById(R.id.noMoreText).getVisibility() == View.VISIBLE;
        });
        // A set of the items' ids as large as the count shows that no post came twice across
        // pages.
        Set<String> ids = new HashSet<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((JSONObject) adapter.getItem(i)).optString("_id"));
        }
        assertEquals(18, ids.size());
        assertTrue(ids.contains("p-price"));

        // A short sideways drag springs back; a long one moves to the next channel.
        swipe(feed.feedList, -40);
        settle(600);
        assertEquals(QUESTIONS, RobinLocalManager.getChannelId(app()));
        swipe(feed.feedList, -240);
        settle(600);
        waitForChannel(feed, "c-video");

        // Bringing the fingers from 320 px to 190 px apart switches the adapter to collapsed rows.
        pinch(feed.feedList, 320, 190);
        settle(300);
        assertTrue(adapter.collapseMode);
        FeedView row = (FeedView) feed.feedList.getChildAt(0);
        assertEquals(View.VISIBLE, row.aCollapsed.getVisibility());
        assertEquals(row.collapsedHeight, row.getHeight());
        // A tap on a collapsed row opens the post screen with its id, instead of flipping the card
        // in place.
        tap(row);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(ViewPostActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("p-video", opened.getStringExtra("post_id"));

        // The collapsed rows are kept for the next feed screen: collapsed pane collapseSize, front pane minHeight.
        final FeedActivity again = launch(FeedActivity.class, null);
        waitFor("posts", () -> again.feedList.getChildCount() > 1);
        FeedView kept = (FeedView) again.feedList.getChildAt(0);
        assertEquals(View.VISIBLE, kept.aCollapsed.getVisibility());
        assertEquals(View.GONE, kept.aFront.getVisibility());
        assertEquals(kept.collapsedHeight, kept.aCollapsed.getLayoutParams().height);
        assertEquals(kept.minHeight, kept.aFront.getLayoutParams().height);
        assertTrue(kept.collapsedHeight < kept.minHeight);

        // Spreading the fingers from 190 px to 320 px turns collapse mode off again.
        pinch(again.feedList, 190, 320);
        settle(300);
        assertFalse(((FeedArrayAdapter) again.feedList.getAdapter()).collapseMode);
        assertEquals(View.VISIBLE, ((FeedView) again.feedList.getChildAt(0)).aFront.getVisibility());
    }

    @Test
    public void contentCardFlipsOpenWithTextTagsAndRecommendationsAndVideoCardOpensItsLink() throws Exception {
        FeedActivity feed = openFeed();
        // A tap on a row out of focus only brings it into focus.
        FeedView second = (FeedView) feed.feedList.getChildAt(1);
        tap(second);
        settle(600);
        assertFalse(second.wasSelected);
        FeedView card = openCard(feed, "p-cashflow");
        // Long enough for the flip to end and the post's HTML to be loaded into the web view,
        // whose last loaded data is checked below.
        settle(1600);
        String html = shadowOf(card.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("cash is a fact"));
        assertTrue(html.contains("https://app.example/tag/finance/Finance\">#Finance"));
        assertEquals("How do you price a first consulting gig?", text(card.aRecommenedPostsContainer, R.id.list_recommended_posts_title));

        // Back closes the open card, and the flip back needs the 1500 ms before the faces are
        // checked.
        feed.onBackPressed();
        settle(1500);
        assertFalse(card.wasSelected);
        assertEquals(View.VISIBLE, card.aFront.getVisibility());
        assertEquals(View.GONE, card.aBack.getVisibility());

        chip(feed, "VIDEOS").performClick();
        waitForChannel(feed, "c-video");
        FeedView videoCard = (FeedView) feed.feedList.getChildAt(0);
        // A sideways drag that the system cancels leaves no decision behind: the next tap reaches the card.
        swipe(feed.feedList, -40, MotionEvent.ACTION_CANCEL);
        tap(videoCard);
        Intent video = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(Uri.parse("http://www.youtube.com/watch?v=bikeTour001"), video.getData());
        // Back from the video leaves the card closed in the feed.
        feed.onBackPressed();
        settle(1500);
        assertFalse(videoCard.wasSelected);
        assertTrue(feed.feedList.getAllowScroll());
    }

    @Test
    public void pollsTakeAnswersAndShowResultsSurveyStepsAndClosedPollShowsResults() throws Exception {
        FeedActivity feed = openFeed();
        // A chip tapped while another channel loads still loads its own posts.
        chip(feed, "QUESTIONS").performClick();
        chip(feed, "POLLS").performClick();
        waitForChannel(feed, POLLS);

        // A range poll answered with 6; the front then shows the server's average and the user's
        // own answer.
        FeedView range = openCard(feed, "p-email-hours");
        answer(range, "6");
        assertEquals(View.VISIBLE, feed.findViewById(R.id.feed_poll_alert_text).getVisibility());
        assertEquals(View.VISIBLE, range.aFrontRating.getVisibility());
        assertEquals("7.3", range.tvStarText.getText().toString());
        assertEquals("You answered: 6", range.tvFrontPollResponseText.getText().toString());

        FeedView percentage = openCard(feed, "p-referrals");
        // The dial is the container's second child, and a touch down at its right edge sets the
        // value that is submitted; the results come back as 25 with one answer.
        View dial = percentage.aPollContainer.getChildAt(1);
        long t = SystemClock.uptimeMillis();
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, dial.getWidth() - 1, dial.getHeight() / 2f, 0));
        answer(percentage, "Submit");
        assertGraph(percentage, RobinGraph.GraphType.AVERAGE, "25", 1);
        assertEquals("You said 25%", percentage.tvBackResponseText.getText().toString());
        // The count-up stops at the average; shown again, it replays in white.
        for (String shown : frames(percentage.graph, 50)) assertTrue(shown, Integer.parseInt(shown.split("%")[0]) <= 25);
        // Reloading the channel rebinds the same row to the same post, and its first frame then
        // starts from 0% in opaque white.
        chip(feed, "POLLS").performClick();
        waitForChannel(feed, POLLS);
        assertEquals("p-referrals", percentage.dataSource.optString("_id"));
        assertEquals("[0% ffffffff]", frames(percentage.graph, 1).toString());

        FeedView choice = openCard(feed, "p-channels");
        answer(choice, "Search");
        assertGraph(choice, RobinGraph.GraphType.BAR_HORIZONTAL, "Search", 1);

        FeedView yesNo = openCard(feed, "p-remote");
        answer(yesNo, "Yes");
        assertGraph(yesNo, RobinGraph.GraphType.PIE, "Yes", 1);

        FeedView survey = openCard(feed, "p-outlook");
        // press rather than answer, because the first survey step does not close the card.
        press(survey, "2 to 10");
        // Leaving a survey halfway asks first; "No" keeps it open at its step.
        feed.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(survey.wasSelected);
        assertEquals("How confident are you about next year?", ((TextView) survey.aPollContainer.getChildAt(0)).getText().toString());
        press(survey, "7");
        press(survey, "Yes");
        ((EditText) find(survey.aPollContainer, EditText.class, null)).setText("Hire two people");
        answer(survey, "Submit");
        assertEquals(View.VISIBLE, survey.graph.getVisibility());
        assertEquals(RobinGraph.GraphType.THANKS, survey.graph.type);

        // The last row on screen is the closed poll, whose results show on its front without an
        // answer.
        FeedView closed = (FeedView) feed.feedList.getChildAt(feed.feedList.getChildCount() - 1);
        assertEquals("p-office-days", closed.dataSource.optString("_id"));
        assertGraph(closed, RobinGraph.GraphType.BAR_HORIZONTAL, "Five", 2);
        assertEquals("This poll is closed", closed.tvFrontPollResponseText.getText().toString());
        // Opened, a closed poll shows no answer controls.
        openCard(feed, "p-office-days");
        assertEquals(View.GONE, closed.aPollContainer.getVisibility());
    }

    @Test
    public void postIsLikedSavedSharedAndRemovedFromTheFeed() throws Exception {
        FeedActivity feed = openFeed();
        final FeedView card = openCard(feed, "p-habits");

        // The like button stays disabled until the server answers, so its re-enabling marks the
        // request as done.
        card.bLike.performClick();
        waitFor("the like", () -> card.bLike.isEnabled());
        assertEquals("1", card.tvLikeCount.getText().toString());
        card.bBookmark.performClick();
        waitFor("the save", () -> card.bBookmark.isEnabled());
        assertEquals("Saved", card.tvToastMessage.getText().toString());
        // The saved state is read back from the server with the app's session id, not from the
        // app.
        JSONArray saved = backend(Endpoint.QUERY, "sessionId", RobinLocalManager.getSessionId(app()), "saved", "1").getJSONArray("data");
        assertEquals("p-habits", saved.getJSONObject(0).getString("_id"));

        card.bShare.performClick();
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does; it shares
        // a non-empty JPEG file and text ending with the post's link.
        Intent send = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.app.example/c-business/five-habits"));
        feed.onBackPressed();
        settle(1500);

        // A long press asks to remove the card; "dismiss" removes it, and it stays out of the feed.
        longPress(card);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button is the dismiss choice.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor("the removal", () -> !"p-habits".equals(((JSONObject) feed.feedList.getAdapter().getItem(0)).optString("_id")));
        chip(feed, "BUSINESS").performClick();
        waitForChannel(feed, "c-business");
        // Reloading the business channel leaves two items without the removed post.
        assertEquals("p-cashflow", ((JSONObject) feed.feedList.getAdapter().getItem(0)).optString("_id"));
        assertEquals(2, feed.feedList.getAdapter().getCount());
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The launcher's path to the feed, for a user who has seen the first-launch help (its window
     * snapshot would otherwise land in the middle of these jobs).
     */
    static FeedActivity openFeed() throws Exception {
        // Marking the help as already shown keeps its window snapshot out of the steps that
        // follow.
        RobinLocalManager.setHelpDisplayed(app());
        launch(MainActivity.class, null);
        // The launcher starts the feed asynchronously, so the test waits for a pending start
        // before following it.
        waitFor("the feed to open", () -> shadowOf(app()).peekNextStartedActivity() != null);
        final FeedActivity feed = (FeedActivity) followNext();
        // More than one child means the rows, and not only a loader, are on screen.
        waitFor("posts", () -> feed.feedList.getChildCount() > 1);
        return feed;
    }

    static void waitForChannel(FeedActivity feed, String channel) throws Exception {
        // The channel counts as loaded when loading has ended, more than one item is present and
        // the first item's contentType is the channel id; the settle then lets the row animations
        // end.
        waitFor(channel + " posts", () -> !feed.isLoadingPosts && feed.feedList.getAdapter().getCount() > 1
                && ((JSONObject) feed.feedList.getAdapter().getItem(0)).optString("contentType").equals(channel));
        settle(500);
    }


    /** Brings the post's card into focus as a user does (a tap on the row below the focused one scrolls to it), then taps it open. */
    static FeedView openCard(FeedActivity feed, String id) throws Exception {
        final FeedArrayAdapter adapter = (FeedArrayAdapter) feed.feedList.getAdapter();
        for (int n = 0; n < 10; n++) {
            // Taps are ignored while a page or a card's results load.
            waitFor("the rows", () -> !adapter.isLoadingMorePosts && !loadingResults(feed));
            // The focused row sits just above the last visible one; for instance, with positions 3
            // to 5 visible it is child 5 - 1 - 3 = 1, at position 4.
            final FeedView focused = (FeedView) feed.feedList.getChildAt(feed.feedList.getLastVisiblePosition() - 1 - feed.feedList.getFirstVisiblePosition());
            if (focused.dataSource.optString("_id").equals(id)) {
                tap(focused);
                settle(1500);
                waitFor("the card to open", () -> focused.wasSelected && focused.aBack.getVisibility() == View.VISIBLE);
                return focused;
            }
            // A tap on the last child scrolls the list down by one row; after ten tries without
            // the post the search fails.
            tap(feed.feedList.getChildAt(feed.feedList.getChildCount() - 1));
            settle(600);
        }
        throw new AssertionError("no card " + id);
    }

    static boolean loadingResults(FeedActivity feed) {
        // Any row whose answer progress view is visible means results are still loading.
        for (int i = 0; i < feed.feedList.getChildCount(); i++) {
            View progress = ((FeedView) feed.feedList.getChildAt(i)).progressAnswers;
            if (progress != null && progress.getVisibility() == View.VISIBLE) return true;
        }
        return false;
    }

    /** The last answer of a poll card: the card closes with the server's results on its front. */
    static void answer(final FeedView card, String button) throws Exception {
        press(card, button);
        // The last answer closes the card, so the wait ends when wasSelected clears.
        waitFor("the results", () -> !card.wasSelected);
        settle(1500);
    }

    static void press(FeedView card, String button) {
        find(card.aPollContainer, TextView.class, button).performClick();
    }

    static void assertGraph(FeedView card, RobinGraph.GraphType type, String label, int count) {
        assertEquals(View.VISIBLE, card.graph.getVisibility());
        assertEquals(type, card.graph.type);
        // The first datum with the label is the one checked; a label that is missing fails the
        // assertion.
        for (GraphData datum : card.graph.values) {
            if (datum.getLabel().equals(label)) {
                assertEquals(count, datum.getCount());
                return;
            }
        }
        throw new AssertionError("no " + label + " in the graph");
    }

    /** Draws the graph n frames, as the host would; each text drawn, with its colour. */
    static List<String> frames(RobinGraph graph, int n) {
        final List<String> drawn = new ArrayList<>();
        // A Canvas over a bitmap the size of the graph that records every drawText call as the
        // text plus its paint colour in hex, for example "0% ffffffff".
        Canvas canvas = new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text + " " + Integer.toHexString(paint.getColor()));
            }
        };
        for (int i = 0; i < n; i++) graph.draw(canvas);
        return drawn;
    }

    static View find(View in, Class<?> type, String text) {
        // Depth-first search that checks a view before its children; a null text matches any view
        // of the type, otherwise the view must be a TextView with exactly that text.
        if (type.isInstance(in) && (text == null || ((TextView) in).getText().toString().equals(text))) return in;
        for (int i = 0; in instanceof ViewGroup && i < ((ViewGroup) in).getChildCount(); i++) {
            View found = find(((ViewGroup) in).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    static void settle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View v, int action, long downTime) {
        Rect r = new Rect();
        // Aims at the centre of the view's visible rectangle in window coordinates and dispatches
        // from the root view; sharing downTime between DOWN and UP makes the two events one
        // gesture.
        v.getGlobalVisibleRect(r);
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, r.exactCenterX(), r.exactCenterY(), 0));
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t);
        touch(v, MotionEvent.ACTION_UP, t);
        settle(50);
    }

    static void longPress(View v) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t);
        // 800 ms between DOWN and UP is longer than the platform's default long-press timeout.
        settle(800);
        touch(v, MotionEvent.ACTION_UP, t);
    }

    static void swipe(View list, float dx) {
        swipe(list, dx, MotionEvent.ACTION_UP);
    }

    static void swipe(View list, float dx, int end) {
        View root = list.getRootView();
        long t = SystemClock.uptimeMillis();
        // Starts 20 px in from the edge facing away from the drag direction; for dx = -240 the
        // start is width - 20, followed by six moves of -40 px 10 ms apart and the end event at
        // width - 260 and t + 80.
        float x0 = dx < 0 ? list.getWidth() - 20 : 20, y = list.getHeight() / 2f;
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 6; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + dx * i / 6, y, 0));
        }
        // The end action is UP for a finished drag or CANCEL for one the system takes back.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, end, x0 + dx, y, 0));
    }

    /** Two fingers on a vertical line in the list's lower part, their distance going from one span to another. */
    static void pinch(View list, float fromSpan, float toSpan) {
        View root = list.getRootView();
        int[] xy = new int[2];
        list.getLocationInWindow(xy);
        // Centres the fingers horizontally and places their midpoint so that the lower finger at
        // the wider span is 30 px above the list's bottom; for 320 to 190 that is the bottom minus
        // 160 minus 30.
        float x = xy[0] + list.getWidth() / 2f, cy = xy[1] + list.getHeight() - Math.max(fromSpan, toSpan) / 2 - 30;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        long t = SystemClock.uptimeMillis();
        // Encodes pointer index 1 into the action, so that the POINTER_DOWN and POINTER_UP events
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, fingers(x, cy, fromSpan, 1), 0, 0, 1, 1, 0, 0, 0, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_POINTER_DOWN | second, 2, props, fingers(x, cy, fromSpan, 2), 0, 0, 1, 1, 0, 0, 0, 0));
        // Eight moves bring the span linearly from fromSpan to toSpan, for example 320 to 190 in
        // steps of 16.25 px.
        for (int i = 1; i <= 8; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 + i * 10, MotionEvent.ACTION_MOVE, 2, props,
                    fingers(x, cy, fromSpan + (toSpan - fromSpan) * i / 8, 2), 0, 0, 1, 1, 0, 0, 0, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_POINTER_UP | second, 2, props, fingers(x, cy, toSpan, 2), 0, 0, 1, 1, 0, 0, 0, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 1, props, fingers(x, cy, toSpan, 1), 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static MotionEvent.PointerCoords[] fingers(float x, float cy, float span, int count) {
        MotionEvent.PointerCoords[] out = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            out[i] = new MotionEvent.PointerCoords();
            out[i].x = x;
            // The first finger sits span / 2 above cy and the second span / 2 below, on the same
            // vertical line.
            out[i].y = cy + (i == 0 ? -span / 2 : span / 2);
            out[i].pressure = 1;
            out[i].size = 1;
        }
        return out;
    }

    /** A call straight to the backend, as another user or device would make it. */
    JSONObject backend(Endpoint endpoint, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        // The pairs alternate between key and value, and only the values are URL-encoded.
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + endpoint.getPath()).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // Reads the error stream for status codes of 400 and above, so error replies are also
        // returned as JSON; the "\A" delimiter makes Scanner return the whole body as one token.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
