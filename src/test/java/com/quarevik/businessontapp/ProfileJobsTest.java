/*
 * Tests profile cards: the own card and another user's, the tabs on the card's back face,
 * contacts, sharing and the interest leaderboard. Some tests first set up data on the server with
 * call and a session from logIn, then open a profile through the feed's menu or directly by user
 * id. Helpers start whichever activity the app queued last. They keep its ActivityController so a
 * test can drive the lifecycle, for example to make the own profile reload. Other helpers select a
 * back-face tab and wait until its fragment's list is filled, tap list rows, and read the centre
 * pixel of an image view. Native graphics mode gives the bitmaps real pixels, so colours can be
 * compared.
 */
package com.quarevik.businessontapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ImageButton;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.FeedActivity;
import com.quarevik.businessontapp.model.Trophy;
import com.quarevik.businessontapp.model.listmodel.SavedUserObj;
import com.quarevik.businessontapp.model.listmodel.TrophyListItem;
import com.quarevik.businessontapp.ui.users.LoginActivity;
import com.quarevik.businessontapp.ui.ViewPostActivity;
import com.quarevik.businessontapp.ui.users.LeaderboardActivity;
import com.quarevik.businessontapp.ui.users.profile.UserBookmarksFragment;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;
import com.quarevik.businessontapp.ui.users.profile.UserQuestionsFragment;
import com.quarevik.businessontapp.ui.users.profile.UserSavedUsersFragment;
import com.quarevik.businessontapp.ui.users.profile.UserStatsFragment;
import com.quarevik.businessontapp.ui.users.profile.UserTrophyFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profiles: the own card and another user's, the back face's tabs, contacts and sharing.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest extends AppTest {

    /**
     * The stored session id is passed as the "sessionId" parameter of the server calls made before
     * a profile is opened.
     */
    static String session() {
        return RobinLocalManager.getSessionId(app());
    }

    /** Opens the feed's side menu and taps one of its links. */
    static <T extends Activity> ActivityController<T> fromFeedMenu(int link) {
        // Each call launches a new feed and taps the menu button and the link straight away.
        // Unlike navTo in NavSearchJobsTest, it does not idle between the taps.
        FeedActivity feed = launch(FeedActivity.class, null);
        feed.findViewById(R.id.feed_nav_image).performClick();
        feed.findViewById(link).performClick();
        return followNextController();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Starts the activity the app last asked for, as the host would, keeping its controller. */
    static <T extends Activity> ActivityController<T> followNextController() {
        // nextStarted removes the intent from the queue, so a second call follows the next one.
        Intent next = nextStarted();
        try {
            // The activity class comes from the intent's component name, and the intent itself is
            // passed on so the activity sees its extras. The cast to T is unchecked, so a wrong
            // type parameter only fails where the result is used.
            return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup();
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test instead of returning null.
            throw new AssertionError(e);
        }
    }

    /** Shows the back face's tab and returns its fragment once its list is filled. */
    static <T extends Fragment> T tab(UserProfileActivity profile, int index, Class<T> type) throws Exception {
        // The default waits for list tabs to have an adapter. Use filled = false for a tab whose
        // list is expected to stay empty.
        return tab(profile, index, type, true);
    }

    static <T extends Fragment> T tab(UserProfileActivity profile, int index, Class<T> type, boolean filled) throws Exception {
        final LinearLayout tabs = profile.findViewById(R.id.user_profile_back_pager_list);
        // Waits until the tab strip has at least index + 1 children. For example, index 4 needs
        // five tabs.
        waitFor("the tabs", () -> tabs.getChildCount() > index);
        tabs.getChildAt(index).performClick();
        // A one-element array lets the lambda record the fragment it found.
        final Fragment[] found = new Fragment[1];
        waitFor("tab " + index, () -> {
            for (Fragment f : profile.getSupportFragmentManager().getFragments()) {
                // A fragment matches when it has the requested type. With filled set, a
                // ListFragment must also have a list adapter, while any other fragment matches as
                // soon as it exists. If several match, the last one in the manager's list wins.
                if (type.isInstance(f) && (!filled || !(f instanceof ListFragment) || ((ListFragment) f).getListAdapter() != null)) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** Taps row `position` of a list tab. */
    static void tapRow(ListFragment list, int position) {
        ListView view = list.getListView();
        // Builds the row's view from the adapter, not from the children on screen, so rows not yet
        // laid out can still be tapped. The position is passed as the item id too.
        view.performItemClick(list.getListAdapter().getView(position, null, view), position, position);
    }

    /** The colour at the middle of an image view's bitmap, 0 while it has none. */
    static int centre(Activity a, int id) {
        // A null drawable, or one that is not a BitmapDrawable, gives 0. Waits therefore keep
        // polling until the picture is set.
        Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
        if (!(d instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // For a 256 by 256 bitmap this reads the pixel at (128, 128).
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** Another user's card, opened as the lists that name users open it. */
    static UserProfileActivity profileOf(String userId) {
        // The name extra is "User " plus the id, so "2" gives "User 2". The screen is opened
        // without going through a list.
        return launch(UserProfileActivity.class, new Intent(app(), UserProfileActivity.class)
                .putExtra(UserProfileActivity.EXTRA_USER_ID, userId).putExtra(UserProfileActivity.EXTRA_USER_NAME, "User " + userId));
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void ownCardShowsTheUserAndFlipsToItsTabs() throws Exception {
        logIn("ada@example.com");
        // Completing a slideshow and saving a post before the profile opens gives the card one
        // trophy and the bookmarks tab one row.
        call(Endpoint.SLIDESHOW_COMPLETE, "sessionId", session(), "_id", "p-pitch-basics");
        call(Endpoint.INTERACT, "sessionId", session(), "postId", "p-cashflow", "action", "save");
        final UserProfileActivity profile = (UserProfileActivity) fromFeedMenu(R.id.nav_menu_profile).get();
        loaded(profile);
        assertEquals("Ada Example", text(profile, R.id.user_activity_name));
        assertEquals("Founder", text(profile, R.id.user_activity_job_title));
        assertEquals("Example Consulting", text(profile, R.id.user_activity_company_name));
        assertEquals("New York, NY", text(profile, R.id.user_activity_location_text));
        assertEquals("Finance", text(profile, R.id.user_activity_category_text));
        assertEquals("PUBLIC SPEAKING. NEGOTIATION. CHESS.", text(profile, R.id.user_activity_hobby_skills_talent_text));
        assertEquals("(555) 123-4567", text(profile, R.id.user_activity_share_phone_text));
        assertEquals("1", text(profile, R.id.user_profile_trophy_count));
        // Both images load separately, so the test waits until both centre pixels have their
        // expected colours.
        waitFor("the theme and the avatar", () -> centre(profile, R.id.user_profile_background) == 0xff1f6fb2
                && centre(profile, R.id.user_activity_image) == 0xff4ca5fc);
        // the own reply refreshed the stored user: the save made after logging in is known
        assertTrue(RobinLocalManager.hasBeenSaved("p-cashflow", app()));

        // The details button flips the card to its back face, which holds the tabs.
        profile.findViewById(R.id.user_profile_menu_details).performClick();
        waitFor("the back face", () -> profile.findViewById(R.id.user_profile_back).getVisibility() == View.VISIBLE);

        UserTrophyFragment awards = tab(profile, 0, UserTrophyFragment.class);
        // The first row of the trophies tab holds the trophies; the icon file name shows whether
        // each one is earned.
        List<Trophy> lessons = ((TrophyListItem) awards.getListAdapter().getItem(0)).getTrophies();
        assertTrue(lessons.get(0).getIcon().endsWith("f5a623.png"));   // earned
        assertTrue(lessons.get(1).getIcon().endsWith("9e9e9e.png"));   // not earned: locked

        UserSavedUsersFragment people = tab(profile, 1, UserSavedUsersFragment.class);
        // Tab 1 lists saved people. Its first row opens the profile of user "2".
        tapRow(people, 0);
        assertEquals("2", nextStarted().getStringExtra(UserProfileActivity.EXTRA_USER_ID));

        UserStatsFragment interests = tab(profile, 2, UserStatsFragment.class);
        ListView grid = interests.getView().findViewById(R.id.fragment_user_stats_grid);
        // The interests grid's first cell opens the leaderboard for the "marketing" stat.
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals("marketing", nextStarted().getStringExtra(LeaderboardActivity.EXTRA_STAT_ID));

        // Tabs 3 and 4 are bookmarks and own questions. Their first rows open the saved post and
        // the asked post.
        tapRow(tab(profile, 3, UserBookmarksFragment.class), 0);
        assertEquals("p-cashflow", nextStarted().getStringExtra(ViewPostActivity.EXTRA_POST_ID));
        tapRow(tab(profile, 4, UserQuestionsFragment.class), 0);
        assertEquals("p-price", nextStarted().getStringExtra(ViewPostActivity.EXTRA_POST_ID));

        // Back on the back face flips the card to its front instead of leaving the screen.
        profile.onBackPressed();
        waitFor("the front face", () -> profile.findViewById(R.id.user_profile_front).getVisibility() == View.VISIBLE);
    }

    @Test
    @Config(qualifiers = "w776dp-h1000dp")   // the avatar's place is 256 pixels wide, as its picture
    public void avatarAsWideAsItsPlaceShowsAgainFromTheCache() throws Exception {
        // The same profile is opened twice. The second screen must show the same avatar colour as
        // the first.
        for (int i = 0; i < 2; i++) {
            final UserProfileActivity ada = profileOf("1");
            waitFor("the avatar", () -> centre(ada, R.id.user_activity_image) == 0xff4ca5fc);
        }
    }

    @Test
    public void contactIsRemovedAndAddedOnTheirCardAndThePeopleTabFollows() throws Exception {
        logIn("ada@example.com");
        // The tapp row opens the own profile here. Its controller is kept so the profile can be
        // stopped and restarted later.
        ActivityController<UserProfileActivity> own = fromFeedMenu(R.id.nav_menu_tapp);
        tapRow(tab(own.get(), 1, UserSavedUsersFragment.class), 0);
        final UserProfileActivity ben = ProfileJobsTest.<UserProfileActivity>followNextController().get();
        final ImageButton bookmark = ben.findViewById(R.id.user_activity_item_bookmark_btn);
        waitFor("their card", () -> bookmark.getVisibility() == View.VISIBLE);
        assertEquals("Ben Example", text(ben, R.id.user_activity_name));
        assertEquals("Owner", text(ben, R.id.user_activity_job_title));
        assertEquals("Boston, MA", text(ben, R.id.user_activity_location_text));
        assertEquals("Retail", text(ben, R.id.user_activity_category_text));
        // The bookmark button's tag holds the contact state as a Boolean.
        assertEquals(Boolean.TRUE, bookmark.getTag());   // already a contact

        bookmark.performClick();
        // The tag turns false and the button shows again once the removal is done; a toast
        // confirms it.
        waitFor("the removal", () -> Boolean.FALSE.equals(bookmark.getTag()) && bookmark.getVisibility() == View.VISIBLE);
        assertEquals("User removed from your people", ShadowToast.getTextOfLatestToast());
        // A full stop and restart lets the own profile reload its people.
        own.pause().stop().restart().start().resume();
        // Not filled, because after the removal the people list is expected to have no adapter at
        // all.
        final UserSavedUsersFragment people = tab(own.get(), 1, UserSavedUsersFragment.class, false);
        waitFor("an empty people tab", () -> people.getListAdapter() == null);

        bookmark.performClick();
        waitFor("the addition", () -> Boolean.TRUE.equals(bookmark.getTag()) && bookmark.getVisibility() == View.VISIBLE);
        own.pause().stop().restart().start().resume();
        // The same fragment instance gets a new adapter after the second restart, with Ben as its
        // first row.
        waitFor("Ben back in the people tab", () -> people.getListAdapter() != null
                && "Ben Example".equals(((SavedUserObj) people.getListAdapter().getItem(0)).getName()));
        // The stored user's contact list ends up holding only "2".
        waitFor("the stored contacts", () -> "[\"2\"]".equals(RobinLocalManager.getUser(app()).getMyContacts().toString()));
    }

    @Test
    public void cardIsSharedAsAnImageWithItsVCard() throws Exception {
        logIn("ada@example.com");
        final UserProfileActivity ben = profileOf("2");
        waitFor("their card", () -> ben.findViewById(R.id.user_activity_item_share_btn).getVisibility() == View.VISIBLE);
        ben.findViewById(R.id.user_activity_item_share_btn).performClick();
        // The share area shows while the card image is made and hides once the choice dialog
        // appears.
        assertEquals(View.VISIBLE, ben.findViewById(R.id.user_activity_share_area).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor("the share choice", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(View.GONE, ben.findViewById(R.id.user_activity_share_area).getVisibility());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();   // Email
        shadowOf(Looper.getMainLooper()).idle();

        // The started intent wraps the real send intent in EXTRA_INTENT. That send intent carries
        // the card's link as text and two files: an image first, then a vCard.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("https://www.cards.example/business-card/2", send.getStringExtra(Intent.EXTRA_TEXT));
        List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(BitmapFactory.decodeFile(files.get(0).getPath()).getWidth() > 0);
        String vcard = new String(Files.readAllBytes(new File(files.get(1).getPath()).toPath()), "UTF-8");
        // The vCard lines are checked in order: name, company and title, then the work phone
        // written as digits only.
        assertTrue(vcard, vcard.contains("FN:Ben Example\nORG:Ben's Bikes\nTITLE:Owner\n"));
        assertTrue(vcard, vcard.contains("TEL;TYPE=WORK:5559876543"));
    }

    @Test
    public void unknownUserAndLoggedOutContactTapAreTurnedAway() throws Exception {
        // An id the server does not know closes the screen and leaves an error dialog showing.
        final UserProfileActivity gone = profileOf("99");
        waitFor("the error", () -> gone.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        final UserProfileActivity ben = profileOf("2");
        waitFor("their card", () -> ben.findViewById(R.id.user_activity_item_bookmark_btn).getVisibility() == View.VISIBLE);
        // Logged out, the contact button opens LoginActivity with a toast instead of saving.
        ben.findViewById(R.id.user_activity_item_bookmark_btn).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("To save a contact, you need log in.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardWithARetiredHobbyShowsAndAContactTapWithAnExpiredLoginSaysSo() throws Exception {
        // Logs in as Ben through the API and saves a hobby id that the schema no longer lists. His
        // card must still show his other hobbies.
        String ben = call(Endpoint.USER_LOGIN, "emailAddress", "ben@example.com", "password", "tapp1234").getJSONObject("data").getString("token");
        call(Endpoint.USER_SAVE, "token", ben, "hobby", "hob-sailing");   // no longer in the schema
        logIn("ada@example.com");
        final UserProfileActivity card = profileOf("2");
        final ImageButton bookmark = card.findViewById(R.id.user_activity_item_bookmark_btn);
        waitFor("their card", () -> bookmark.getVisibility() == View.VISIBLE);
        assertEquals("DESIGN. ACCOUNTING.", text(card, R.id.user_activity_hobby_skills_talent_text));

        server.stop();
        server.start();   // a restarted server has forgotten every login
        bookmark.performClick();
        // After the refusal the button shows again and a toast asks the user to log in again.
        waitFor("the refusal", () -> bookmark.getVisibility() == View.VISIBLE);
        assertEquals("Your login has expired, please login again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leaderboardRanksTheInterestMarksOwnShareAndOpensARow() throws Exception {
        logIn("ada@example.com");
        UserProfileActivity own = ProfileJobsTest.<UserProfileActivity>fromFeedMenu(R.id.nav_menu_tapp).get();
        ListView interests = tab(own, 2, UserStatsFragment.class).getView().findViewById(R.id.fragment_user_stats_grid);
        // The first cell of the interests grid opens the Marketing leaderboard. The own share of
        // that interest is shown as "100%".
        interests.getAdapter().getView(0, null, interests).performClick();   // Marketing
        final LeaderboardActivity board = ProfileJobsTest.<LeaderboardActivity>followNextController().get();
        waitFor("the ranking", () -> board.getListAdapter() != null);
        assertEquals("MARKETING", text(board, R.id.leaderboard_label));
        assertEquals("Your Interest In", text(board, R.id.leaderboard_circle_side_text));
        assertEquals("100%", text(board, R.id.leaderboard_circle_text));
        ListView list = board.getListView();
        // Two rows are ranked; the second one is Ben, at position "2".
        assertEquals(2, list.getAdapter().getCount());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("2", ((TextView) second.findViewById(R.id.list_leaderboard_pos_text)).getText().toString());
        assertEquals("Ben Example", ((TextView) second.findViewById(R.id.list_leaderboard_name_text)).getText().toString());

        // Tapping Ben's row opens his card. It is followed until the card shows his company name.
        list.performItemClick(second, 1, 1);
        final UserProfileActivity ben = ProfileJobsTest.<UserProfileActivity>followNextController().get();
        waitFor("their card", () -> "Ben's Bikes".equals(text(ben, R.id.user_activity_company_name)));
    }
}
