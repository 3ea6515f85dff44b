/*
 * Tests how a user moves from the feed to posts, search results, profiles, the browser, the menu's
 * screens, the interstitial message and the first-launch help. Each test drives real activities
 * under Robolectric and waits on the looper while the feed, search or post screen loads. It then
 * checks either the activity that was started or the intent that was queued for the next one. The
 * static helpers below hold the shared steps: opening the side menu, typing a search, tapping a
 * card's link and reading the feed's post ids, the shown card, the message fragment and the help's
 * slides. Most tests begin from a fresh app start, and several also use the helpers of
 * CommentsJobsTest.
 */
package com.quarevik.businessontapp;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.AlertsActivity;
import com.quarevik.businessontapp.ui.BrowserActivity;
import com.quarevik.businessontapp.ui.FeedActivity;
import com.quarevik.businessontapp.ui.FirstLaunchHelpActivity;
import com.quarevik.businessontapp.ui.MessageFragment;
import com.quarevik.businessontapp.ui.SearchActivity;
import com.quarevik.businessontapp.ui.SettingsActivity;
import com.quarevik.businessontapp.ui.TappRadarActivity;
import com.quarevik.businessontapp.ui.ViewPostActivity;
import com.quarevik.businessontapp.ui.commentsquestion.QuestionsCommentsActivity;
import com.quarevik.businessontapp.ui.users.LoginActivity;
import com.quarevik.businessontapp.ui.users.account.CreateAccountActivity;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;
import com.quarevik.businessontapp.views.FeedView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.quarevik.businessontapp.CommentsJobsTest.idle;
import static com.quarevik.businessontapp.CommentsJobsTest.openFirstCard;
import static com.quarevik.businessontapp.CommentsJobsTest.startApp;
import static com.quarevik.businessontapp.CommentsJobsTest.startFeed;
import static com.quarevik.businessontapp.CommentsJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Posts opened by id and by links in their content, search, the tag filter, the interstitial
 * message, the first-launch help and the feed's menu, as a user reaches them from the feed.
 */
public class NavSearchJobsTest extends AppTest {

    @Test
    public void searchFindsPostsAndUsersAndOpensTheOneTapped() throws Exception {
        // The menu's filter row opens search. The returned activity is kept, so later searches run
        // in the same screen.
        final SearchActivity search = (SearchActivity) navTo(startApp(), R.id.nav_menu_filter);
        searchFor(search, "no such words");
        // A search with no hits shows the centred text instead of a list. The test waits for it to
        // become visible before reading its wording.
        waitFor("nothing found", () -> search.findViewById(R.id.search_centered_text).getVisibility() == View.VISIBLE);
        assertEquals("No Posts Found", text(search.getWindow().getDecorView(), R.id.search_centered_text));

        searchFor(search, "cash flow");
        // tapFirstRow needs exactly one result row, so the term "cash flow" has to match a single
        // post.
        tapFirstRow(search, "the post found");
        final ViewPostActivity post = (ViewPostActivity) followNext();
        waitFor("the post by its id", () -> shownCard(post) != null);
        assertEquals("Cash flow before profit", shownCard(post).tvBackTitle.getText().toString());

        // Switches the same search screen to users. The following search then returns people
        // instead of posts.
        search.findViewById(R.id.search_users).performClick();
        searchFor(search, "bikes");
        tapFirstRow(search, "the user found");
        // The profile is only checked as a queued intent, not started. Its user id extra must be
        // "2".
        Intent profile = shadowOf(app()).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("2", profile.getStringExtra(UserProfileActivity.EXTRA_USER_ID));
    }

    @Test
    public void tagOnAnOpenCardFiltersTheFeedAndBackLeavesTheFilter() throws Exception {
        final FeedActivity feed = startApp();
        FeedView card = openFirstCard(feed);
        // Tapping a tag link on an open card filters the feed in place. The expected result is the
        // four posts carrying that tag, compared as a sorted list.
        tapLink(card, "https://app.example/tag/leadership/Leadership");
        waitFor("the filtered feed", () -> posts(feed).equals("[p-advice, p-habits, p-outlook, p-remote]"));
        // While a filter is on, the channel list's first item reads "FILTER: " followed by the
        // tag's label in capitals.
        assertEquals("FILTER: LEADERSHIP", text(feed.findViewById(R.id.feed_channel_list), R.id.channel_item_text));

        // Back clears the filter instead of leaving the feed. The channel's own two posts come
        // back.
        feed.onBackPressed();
        waitFor("the channel again", () -> posts(feed).equals("[p-cashflow, p-habits]"));
        chip(feed, "BUSINESS");
    }

    @Test
    public void linksInAPostOpenTheProfileThePostTheBrowserOrFilterTheFeed() throws Exception {
        // The controller is kept so the feed can be paused and resumed later, as if the user
        // returned to it from the post.
        ActivityController<FeedActivity> feed = startFeed();
        FeedView card = openFirstCard(feed.get());
        // A profile link opens UserProfileActivity with the id taken from the path, here "2".
        tapLink(card, "https://app.example/profile/2");
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra(UserProfileActivity.EXTRA_USER_ID));

        // An outside link goes to BrowserActivity, with the whole URL in the "url" extra.
        tapLink(card, "https://www.example.org/guide");
        next = shadowOf(app()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://www.example.org/guide", next.getStringExtra("url"));

        // A link of the form host/id/slug opens that post. The start happens after a delay, so the
        // test waits for an intent to be queued before following it.
        tapLink(card, "https://www.app.example/552d183800d0efc06b3217c1/first-gig-price");
        waitFor("the shared post", () -> shadowOf(app()).peekNextStartedActivity() != null);
        final ViewPostActivity post = (ViewPostActivity) followNext();
        waitFor("the post", () -> shownCard(post) != null);
        assertEquals("How do you price a first consulting gig?", shownCard(post).tvBackTitle.getText().toString());

        // A tag link inside a post's own card starts FeedActivity. The already-running feed picks
        // up the filter only once it is resumed.
        tapLink(shownCard(post), "https://app.example/tag/sales/Sales");
        assertEquals(FeedActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        feed.pause().resume();
        waitFor("the filtered feed", () -> posts(feed.get()).equals("[p-pitch-basics, p-pitch-practice, p-price, p-referrals]"));
        assertEquals("FILTER: SALES", text(feed.get().findViewById(R.id.feed_channel_list), R.id.channel_item_text));
    }

    @Test
    public void channelLabelOfAPostSwitchesTheFeedOnceOnly() throws Exception {
        final ActivityController<FeedActivity> feed = startFeed();
        // Opens the post directly by id, as a share or notification would, while the feed stays
        // behind it.
        final ViewPostActivity post = launch(ViewPostActivity.class,
                new Intent(app(), ViewPostActivity.class).putExtra(ViewPostActivity.EXTRA_POST_ID, "p-price"));
        waitFor("the post", () -> shownCard(post) != null);
        // Tapping the card's channel label closes the post. The feed switches to that channel when
        // it resumes and then shows only "p-price".
        shownCard(post).tvBackSlashLabel.performClick();
        assertTrue(post.isFinishing());

        feed.pause().resume();
        waitFor("the post's channel", () -> posts(feed.get()).equals("[p-price]"));

        // Choosing LEARN and resuming again must leave the stored channel "c-learn". This proves
        // the post's channel was applied only once and not again on the later resume.
        chip(feed.get(), "LEARN").performClick();
        waitFor("the other channel", () -> !feed.get().isLoadingPosts);
        feed.pause().resume();
        idle(100);
        assertEquals("c-learn", RobinLocalManager.getChannelId(app()));
    }

    @Test
    public void postOpenedByIdComesBackAfterRecreationAndOneBackLeavesIt() throws Exception {
        final ActivityController<ViewPostActivity> post = Robolectric.buildActivity(ViewPostActivity.class,
                new Intent(app(), ViewPostActivity.class).putExtra(ViewPostActivity.EXTRA_POST_ID, "p-price")).setup();
        waitFor("the post", () -> shownCard(post.get()) != null);
        post.recreate();   // e.g. the screen turned
        // Read straight after recreation, with no wait: the recreated screen has to show the same
        // post at once.
        assertEquals("How do you price a first consulting gig?", shownCard(post.get()).tvBackTitle.getText().toString());
        post.get().onBackPressed();
        assertTrue(post.get().isFinishing());
    }

    @Test
    public void interstitialShowsOverTheFeedOnceFromTheSecondStartAndYesOpensItsPost() throws Exception {
        // Marks the help as already shown, so the help screen is not part of this test.
        RobinLocalManager.setHelpDisplayed(app());
        FeedActivity first = startApp();
        // A real sleep as well as looper idling gives any delayed work from the first start time
        // to run. Even then no message may appear on the first start.
        Thread.sleep(500);
        idle(500);
        assertNull(message(first));

        app().onCreate();   // the app started a second time
        final ActivityController<FeedActivity> feed = startFeed();
        waitFor("the message", () -> message(feed.get()) != null && message(feed.get()).isResumed());
        View shown = message(feed.get()).getView();
        assertEquals("Learn to pitch", text(shown, R.id.fragment_message_title));
        assertEquals("Start now", text(shown, R.id.fragment_message_yes_button));
        assertEquals("Later", text(shown, R.id.fragment_message_no_button));

        // "Start now" removes the fragment and opens the post the message names, "p-pitch-basics".
        shown.findViewById(R.id.fragment_message_yes_button).performClick();
        idle(500);
        assertNull(message(feed.get()));
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(ViewPostActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("p-pitch-basics", next.getStringExtra(ViewPostActivity.EXTRA_POST_ID));

        // Resuming the feed again must not bring the message back: it shows once per start.
        feed.pause().resume();
        idle(1000);
        assertNull(message(feed.get()));
    }

    @Test
    public void helpShowsOnceAfterTheFirstPostsAndItsLastSlideLeadsOn() throws Exception {
        FeedActivity feed = startApp();
        // The help opens by itself after the first posts, once the looper has idled this long.
        idle(3100);
        FirstLaunchHelpActivity help = (FirstLaunchHelpActivity) followNext();
        View last = lastSlide(help);
        // Logged out, the last slide's button offers "Sign In". It finishes the help and opens
        // LoginActivity.
        assertEquals("Sign In", text(last, R.id.list_slide_toggle));
        last.findViewById(R.id.list_slide_toggle).performClick();
        assertTrue(help.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // Loading another channel and idling just as long starts nothing, so the help does not
        // show a second time.
        chip(feed, "LEARN").performClick();
        waitFor("the other channel", () -> !feed.isLoadingPosts);
        idle(3100);
        assertNull(shadowOf(app()).peekNextStartedActivity());

        SettingsActivity settings = (SettingsActivity) navTo(feed, R.id.nav_menu_settings);
        settings.findViewById(R.id.settings_help_area).performClick();
        // Opened again from settings, the last slide's close control leads to
        // CreateAccountActivity while the user is logged out.
        lastSlide((FirstLaunchHelpActivity) followNext()).findViewById(R.id.list_slide_close).performClick();
        assertEquals(CreateAccountActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // After logging in, the same slide's button reads "Update your Profile". It opens the own
        // profile, user "1".
        logIn("ada@example.com");
        settings.findViewById(R.id.settings_help_area).performClick();
        last = lastSlide((FirstLaunchHelpActivity) followNext());
        assertEquals("Update your Profile", text(last, R.id.list_slide_toggle));
        last.findViewById(R.id.list_slide_toggle).performClick();
        Intent profile = shadowOf(app()).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("1", profile.getStringExtra(UserProfileActivity.EXTRA_USER_ID));
    }

    @Test
    public void navMenuOpensItsScreensAndLockedOnesLeadToLoginWhenLoggedOut() throws Exception {
        final FeedActivity feed = startApp();
        // Menu rows and the screens they open, matched by index. Logged out, ask, profile and tapp
        // all lead to LoginActivity.
        int[] rows = {R.id.nav_menu_filter, R.id.nav_menu_ask, R.id.nav_menu_profile, R.id.nav_menu_tapp,
                R.id.nav_menu_radar, R.id.nav_menu_alerts, R.id.nav_menu_settings};
        Class<?>[] screens = {SearchActivity.class, LoginActivity.class, LoginActivity.class, LoginActivity.class,
                TappRadarActivity.class, AlertsActivity.class, SettingsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(screens[i].getName(), navTo(feed, rows[i]).getClass().getName());
        }

        chip(feed, "LEARN").performClick();
        waitFor("the other channel", () -> !feed.isLoadingPosts);
        openNav(feed);
        // The home row brings the feed back to its first channel and stores "c-business" as the
        // current channel.
        feed.findViewById(R.id.nav_menu_home).performClick();
        idle(400);
        waitFor("the first channel", () -> posts(feed).equals("[p-cashflow, p-habits]"));
        assertEquals("c-business", RobinLocalManager.getChannelId(app()));
    }

    @Test
    public void navMenuAndChannelButtonsOfALoggedInUserOpenTheirScreens() throws Exception {
        logIn("ada@example.com");
        FeedActivity feed = startApp();
        assertEquals(QuestionsCommentsActivity.class, navTo(feed, R.id.nav_menu_ask).getClass());
        UserProfileActivity own = (UserProfileActivity) navTo(feed, R.id.nav_menu_profile);
        assertEquals("1", own.getIntent().getStringExtra(UserProfileActivity.EXTRA_USER_ID));
        // The tapp row's screen is started with "gotoback" set to true.
        assertTrue(navTo(feed, R.id.nav_menu_tapp).getIntent().getBooleanExtra("gotoback", false));

        // On the QUESTIONS channel the alert text opens QuestionsCommentsActivity. On POLLS, the
        // same view opens an outside ACTION_VIEW link.
        chip(feed, "QUESTIONS").performClick();
        feed.findViewById(R.id.feed_poll_alert_text).performClick();
        assertEquals(QuestionsCommentsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        chip(feed, "POLLS").performClick();
        feed.findViewById(R.id.feed_poll_alert_text).performClick();
        waitFor("the browser", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The polls link carries a temporary access token as a query parameter. Only its presence
        // is checked: it must not be empty.
        String token = browser.getData().getQueryParameter("temporaryAccessToken");
        assertEquals("www.polls.example", browser.getData().getHost());
        assertFalse(token.isEmpty());
    }

    // ---- helpers

    /** The ids of the posts the feed shows, sorted, once it is not loading. */
    static String posts(FeedActivity feed) {
        // Example: with a data source of p-habits, "xxxxx", p-cashflow, the result is
        // "[p-cashflow, p-habits]". While a load is running, or before any data exists, it is
        // "[]".
        List<String> ids = new ArrayList<>();
        for (int i = 0; !feed.isLoadingPosts && feed.dataSource != null && i < feed.dataSource.length(); i++) {
            String id = feed.dataSource.optJSONObject(i).optString("_id");
            // Rows whose id is "xxxxx" are left out, so they never appear in the compared lists.
            if (!id.equals("xxxxx")) ids.add(id);
        }
        // Sorting makes the comparison independent of the order the feed shows.
        Collections.sort(ids);
        return ids.toString();
    }

    /**
     * Taps the feed's menu button and idles so the side menu is open before a row is tapped.
     */
    static void openNav(FeedActivity feed) {
        feed.findViewById(R.id.feed_nav_image).performClick();
        idle(700);
    }

    /** Opens the feed's menu and taps one of its rows; returns the screen it opens. */
    static Activity navTo(FeedActivity feed, int row) {
        openNav(feed);
        feed.findViewById(row).performClick();
        idle(400);
        // followNext turns the queued intent into a running activity, so the caller can cast it to
        // the screen it expects.
        return followNext();
    }

    static void searchFor(SearchActivity search, String term) {
        ((EditText) search.findViewById(R.id.search_field)).setText(term);
        search.findViewById(R.id.search_button).performClick();
    }

    static void tapFirstRow(final SearchActivity search, String what) throws Exception {
        // Waits for an adapter with exactly one row; a search with more or fewer hits makes this
        // wait fail.
        waitFor(what, () -> search.getListView().getAdapter() != null && search.getListView().getAdapter().getCount() == 1);
        idle(100);
        ListView list = search.getListView();
        View row = list.getChildAt(0);
        // If the row view itself does not handle the click, the list's item click runs instead
        // with position 0 and the adapter's id for it.
        if (!row.performClick()) list.performItemClick(row, 0, list.getItemIdAtPosition(0));
    }

    /** The card a post screen shows, once loaded. */
    static FeedView shownCard(ViewPostActivity post) {
        // Idles first, so repeated calls inside waitFor let the load go on. Returns null until the
        // list has an adapter.
        idle(100);
        return post.feedList.getAdapter() == null ? null : (FeedView) post.feedList.getChildAt(0);
    }

    /** Taps a link that the card's web view shows. */
    static void tapLink(FeedView card, String url) {
        // Calls the card web view's client directly with the URL, as a tap on that link would.
        // What that client returns is ignored.
        shadowOf(card.webView).getWebViewClient().shouldOverrideUrlLoading(card.webView, url);
    }

    static MessageFragment message(FeedActivity feed) {
        // The message is looked up as whatever fragment fills feed_relLayout. Any other fragment
        // there, or none, gives null.
        Fragment shown = feed.getSupportFragmentManager().findFragmentById(R.id.feed_relLayout);
        return shown instanceof MessageFragment ? (MessageFragment) shown : null;
    }

    /** The help's last slide, scrolled to. */
    static View lastSlide(FirstLaunchHelpActivity help) {
        ListView slides = help.findViewById(R.id.intro_slides_listview);
        // Scrolls so position 2 is the first visible child. That child is then returned as the
        // last slide.
        slides.setSelection(2);
        idle(100);
        return slides.getChildAt(0);
    }
}
