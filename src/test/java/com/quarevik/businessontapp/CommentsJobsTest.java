/*
 * Runs the comment and question flows from the feed against AppTest's backend, the way a user
 * would. startApp goes through MainActivity to the feed, and openFirstCard taps the pinned card
 * open. The comment rows, load-more row and texts are then read from the card's comments
 * container. Changes made through the card's menus are checked on the server with serverComment,
 * which inspects the post anew on each call. idle advances the main looper's fake clock for
 * delayed work that waitFor alone would never run. askQuestion steps through the question screen
 * and answers its two dialogs.
 */
package com.quarevik.businessontapp;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.FeedActivity;
import com.quarevik.businessontapp.ui.MainActivity;
import com.quarevik.businessontapp.ui.commentsquestion.QuestionsCommentsActivity;
import com.quarevik.businessontapp.ui.users.LoginActivity;
import com.quarevik.businessontapp.views.FeedView;
import com.quarevik.businessontapp.views.viewmanager.CommentsViewManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Comments on a feed card (list, like, report and undo, the own comment posted, edited and
 * deleted, load more) and the question screen (a question, or a poll when it has choices, shows in
 * the feed), as a user runs them from the feed.
 */
public class CommentsJobsTest extends AppTest {

    @Test
    public void cardCommentsShowAuthorTimeLikesAndAreLikedReportedAndRestored() throws Exception {
        logIn("ada@example.com");
        FeedView card = openFirstCard(startApp());
        final View row = commentRow(card, 0);
        assertEquals("Ben Example", text(row, R.id.list_user_comment_name));
        // The time shows as a count of days in capitals, so only its shape is checked.
        assertTrue(text(row, R.id.list_user_comment_time).matches("\\d+ DAYS AGO"));
        assertEquals("1", text(row, R.id.list_user_comment_likes));   // Ada's own like (seed)

        // The like already counted is Ada's own, so her first tap unlikes and clears the local
        // liked flag for c-1. The second tap likes again.
        row.findViewById(R.id.list_user_like_btn).performClick();
        waitFor("the unlike", () -> text(row, R.id.list_user_comment_likes).equals("0"));
        assertFalse(RobinLocalManager.hasCommentBeenLiked("c-1", app()));
        waitFor("the like button back", () -> row.findViewById(R.id.list_user_like_btn).getVisibility() == View.VISIBLE);
        row.findViewById(R.id.list_user_like_btn).performClick();
        waitFor("the like", () -> text(row, R.id.list_user_comment_likes).equals("1"));

        // Reporting swaps in the reported notice at once, before the server answers. The stored
        // flag is then awaited separately.
        row.findViewById(R.id.list_user_button).performClick();
        pickMenu(CommentsViewManager.REPORT_INAPPROPRIATE);
        assertEquals(CommentsViewManager.USER_S_COMMENT_HAS_BEEN_REPORTED, text(row, R.id.list_user_text));
        waitFor("the report", () -> serverComment("p-habits", 0).getBoolean("reported"));

        row.findViewById(R.id.list_user_button).performClick();
        // Unflagging puts the comment's own text back and clears the stored flag.
        pickMenu(CommentsViewManager.UN_FLAG_COMMENT);
        assertEquals("The quiet hour changed my week.", text(row, R.id.list_user_text));
        waitFor("the undo", () -> !serverComment("p-habits", 0).getBoolean("reported"));
    }

    @Test
    public void showingALaterCommentReportedByOthersLeavesTheEarlierOneReported() throws Exception {
        // As Ben: a second comment on p-habits, then both comments flagged, so each shows to Ada
        // as reported by someone else.
        logIn("ben@example.com");
        call(Endpoint.COMMENT_CREATE, "token", RobinLocalManager.findAccessToken(app()), "postId", "p-habits", "content", "Tip 1");
        for (int i = 0; i < 2; i++) {
            call(Endpoint.COMMENT_FLAG, "sessionId", RobinLocalManager.getSessionId(app()), "_id", serverComment("p-habits", i).getString("_id"));
        }
        logIn("ada@example.com");
        final FeedView card = openFirstCard(startApp());
        waitFor("both comments", () -> commentRows(card).size() == 2);
        // Each row is shown through its own menu, the later one first. Each must then show its own
        // text.
        commentRow(card, 1).findViewById(R.id.list_user_button).performClick();
        pickMenu(CommentsViewManager.SHOW_COMMENT);
        assertEquals("Tip 1", text(commentRow(card, 1), R.id.list_user_text));
        commentRow(card, 0).findViewById(R.id.list_user_button).performClick();
        pickMenu(CommentsViewManager.SHOW_COMMENT);
        assertEquals("The quiet hour changed my week.", text(commentRow(card, 0), R.id.list_user_text));
    }

    @Test
    public void ownCommentIsPostedThenEditedAndDeletedOnTheCard() throws Exception {
        logIn("ada@example.com");
        final FeedView card = openFirstCard(startApp());
        card.bComment.performClick();
        // A rotation keeps the screen on the post.
        QuestionsCommentsActivity composer = nextComposer().recreate().get();
        // Advances 600 ms of main-looper time before the composer is used, after the rotation
        // rebuilt it.
        idle(600);
        View post = composer.findViewById(R.id.question_comment_forward_button);
        post.performClick();
        // An empty comment is refused with a toast.
        assertEquals("Text is required to comment", ShadowToast.getTextOfLatestToast());

        // The server has forgotten the login: the user logs in again and posts once more.
        stopBackend();
        startBackend();
        ((EditText) composer.findViewById(R.id.response_content)).setText("Batching email saves me an hour.");
        post.performClick();
        waitFor("the login screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        idle(100);
        // The post button stays visible, so the same composer can send again after the new login.
        assertEquals(View.VISIBLE, post.getVisibility());
        logIn("ada@example.com");
        post.performClick();
        // Two rows: the card's existing comment, plus the new one at index 1.
        waitFor("the comment on the card", () -> composer.isFinishing() && commentRows(card).size() == 2);
        final View mine = commentRow(card, 1);
        assertEquals("Ada Example", text(mine, R.id.list_user_comment_name));
        assertEquals("Batching email saves me an hour.", text(mine, R.id.list_user_text));

        mine.findViewById(R.id.list_user_button).performClick();
        pickMenu(CommentsViewManager.EDIT);
        // EDIT opens the composer again with the comment's text filled in.
        ActivityController<QuestionsCommentsActivity> editing = nextComposer();
        final QuestionsCommentsActivity editor = editing.get();
        idle(600);
        EditText field = editor.findViewById(R.id.response_content);
        assertEquals("Batching email saves me an hour.", field.getText().toString());
        field.setText("Batching email saves me two hours.");
        // The screen turns off and on again: the edit stays.
        editing.pause().resume();
        assertEquals("Batching email saves me two hours.", field.getText().toString());
        editor.findViewById(R.id.question_comment_forward_button).performClick();
        waitFor("the edit on the card", () -> editor.isFinishing() && commentRows(card).size() == 2
                && text(commentRow(card, 1), R.id.list_user_text).equals("Batching email saves me two hours."));

        final View edited = commentRow(card, 1);
        edited.findViewById(R.id.list_user_button).performClick();
        pickMenu(CommentsViewManager.DELETE);
        // Deleting swaps in the deleted notice and sets disabledByUser on the stored comment
        // rather than removing it, so index 1 still exists on the server.
        assertEquals(CommentsViewManager.THIS_COMMENT_HAS_BEEN_DELETED, text(edited, R.id.list_user_text));
        waitFor("the deletion", () -> serverComment("p-habits", 1).getBoolean("disabledByUser"));
    }

    @Test
    public void loadMoreAddsTheNextCommentsBelowTheFirstPage() throws Exception {
        logIn("ben@example.com");
        // Eleven new comments plus the one p-habits already had make 12. That gives a first page
        // of 10 with a load-more row, then the last 2.
        for (int i = 1; i <= 11; i++) {
            call(Endpoint.COMMENT_CREATE, "token", RobinLocalManager.findAccessToken(app()), "postId", "p-habits",
                    "content", "Tip " + i);
        }
        final FeedView card = openFirstCard(startApp());
        waitFor("the first page", () -> commentRows(card).size() == 10 && loadMore(card) != null);
        // The top count shows all 12 even while only 10 rows are listed.
        assertEquals("12", ((TextView) card.findViewById(R.id.list_feed_comments_top_count)).getText().toString());

        loadMore(card).performClick();
        waitFor("the rest", () -> commentRows(card).size() == 12 && loadMore(card) == null);
        // Index 11 holds Tip 11, so later comments are placed below earlier ones.
        assertEquals("Tip 11", text(commentRow(card, 11), R.id.list_user_text));
    }

    @Test
    public void questionsAskedFromTheQuestionsChannelAppearThereAsAQuestionOrAPoll() throws Exception {
        logIn("ada@example.com");
        FeedActivity feed = startApp();
        chip(feed, "QUESTIONS").performClick();
        QuestionsCommentsActivity ask = openAsk(feed);
        ask.findViewById(R.id.question_comment_next_button).performClick();
        // Tapping next with an empty title is refused with a toast.
        assertEquals("Please type your question", ShadowToast.getTextOfLatestToast());
        askQuestion(ask, "Should I hire a bookkeeper?");
        // Choices passed here fill rows of the multiple-choice area, which makes this post a poll.
        askQuestion(openAsk(feed), "Which tool do you plan your week with?", "A paper diary", "A calendar app");

        // Tapping the chip again reloads the channel. It must then hold four posts with the newest
        // first: the poll at 0 and the plain question at 1.
        chip(feed, "QUESTIONS").performClick();
        waitFor("the questions in the feed", () -> !feed.isLoadingPosts && feed.dataSource.length() == 4);
        JSONObject poll = feed.dataSource.getJSONObject(0);
        assertEquals("Which tool do you plan your week with?", poll.getString("title"));
        assertEquals("choice", poll.getString("type"));
        // The choices are stored in the order they were typed.
        assertEquals("[\"A paper diary\",\"A calendar app\"]", poll.getJSONObject("inputStructure").getJSONArray("choices").toString());
        assertEquals("Should I hire a bookkeeper?", feed.dataSource.getJSONObject(1).getString("title"));
        assertEquals("question", feed.dataSource.getJSONObject(1).getString("type"));
    }

    // ---- helpers

    /** The comment screen the app last asked for, as the host starts it. */
    static ActivityController<QuestionsCommentsActivity> nextComposer() {
        // Takes the intent the app last started off the queue, so a later check of the next
        // started activity will not see it again.
        return Robolectric.buildActivity(QuestionsCommentsActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
    }

    /** The questions channel's button: the question screen. */
    static QuestionsCommentsActivity openAsk(FeedActivity feed) {
        // feed_poll_alert_text acts as the questions channel's ask button. followNext builds
        // whichever screen its tap started.
        feed.findViewById(R.id.feed_poll_alert_text).performClick();
        QuestionsCommentsActivity ask = (QuestionsCommentsActivity) followNext();
        idle(600);
        return ask;
    }

    /** Steps through title, details and choices, then sends and closes the review notice. */
    static void askQuestion(QuestionsCommentsActivity ask, String title, String... choices) throws Exception {
        View next = ask.findViewById(R.id.question_comment_next_button);
        ((EditText) ask.findViewById(R.id.single_text)).setText(title);
        next.performClick();
        idle(600);
        ((EditText) ask.findViewById(R.id.single_text)).setText("Details are optional.");
        next.performClick();
        idle(600);
        // Each choice row is tapped, then its mc_text field filled. With no choices the loop is
        // skipped and a plain question is sent.
        LinearLayout rows = ask.findViewById(R.id.multiple_choice_area);
        for (int i = 0; i < choices.length; i++) {
            rows.getChildAt(i).performClick();
            idle(500);
            ((EditText) rows.getChildAt(i).findViewById(R.id.mc_text)).setText(choices[i]);
        }
        // Forward first asks for confirmation. Its positive button sends, and the "Great Post!"
        // notice that follows is closed with its own positive button, after which the screen must
        // be finishing.
        ask.findViewById(R.id.question_comment_forward_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the review notice", () -> dialogText().contains("Great Post!"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(ask.isFinishing());
    }

    /** The stored comment at this index of the post, as the server now gives it. */
    static JSONObject serverComment(String postId, int index) throws Exception {
        // Each call fetches the post anew through POST_INSPECT, so it reflects the latest stored
        // state. index counts the post's comments in stored order.
        return call(Endpoint.POST_INSPECT, "_id", postId).getJSONObject("data").getJSONArray("comments").getJSONObject(index);
    }

    /** The launcher, as the host starts it, up to the feed with its posts. */
    static FeedActivity startApp() throws Exception {
        return startFeed().get();
    }

    static ActivityController<FeedActivity> startFeed() throws Exception {
        // MainActivity chooses where to go. The test waits until it starts a screen, then builds
        // FeedActivity from that intent and waits for more than one item in the feed's adapter.
        launch(MainActivity.class, null);
        waitFor("the feed to open", () -> shadowOf(app()).peekNextStartedActivity() != null);
        final ActivityController<FeedActivity> feed = Robolectric.buildActivity(FeedActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup();
        waitFor("posts", () -> feed.get().feedList.getAdapter() != null && feed.get().feedList.getAdapter().getCount() > 1);
        return feed;
    }

    /** Taps the feed's first card (the pinned p-habits) open; returns it with its content and comments shown. */
    static FeedView openFirstCard(final FeedActivity feed) throws Exception {
        waitFor("posts", () -> feed.feedList.getAdapter() != null && feed.feedList.getAdapter().getCount() > 1);
        // Lets 300 ms of delayed layout run so child 0 is the pinned card before it is read.
        idle(300);
        final FeedView card = (FeedView) feed.feedList.getChildAt(0);
        assertEquals("p-habits", card.dataSource.getString("_id"));
        // A down and an up at the same point, 50 ms apart, make a tap that goes through the card's
        // touch handling, not performClick.
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Each poll advances 100 ms so the opening animation can finish. The card counts as ready
        // when it is selected, no longer animating, showing comments and its web view has been
        // loaded.
        waitFor("the comments", () -> {
            idle(100);
            return card.wasSelected && !card.animating && !commentRows(card).isEmpty()
                    && shadowOf(card.webView).getLastLoadDataWithBaseURL() != null;
        });
        return card;
    }

    /** The comment rows on the card (the load-more row aside). */
    static List<View> commentRows(FeedView card) {
        ViewGroup area = card.findViewById(R.id.list_feed_comments_container);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < area.getChildCount(); i++) {
            // The load-more row carries a String tag, so any child with another tag or none counts
            // as a comment row.
            if (!(area.getChildAt(i).getTag() instanceof String)) rows.add(area.getChildAt(i));
        }
        return rows;
    }

    static View commentRow(FeedView card, int index) {
        return commentRows(card).get(index);
    }

    static View loadMore(FeedView card) {
        // Null once every comment is listed, which the paging test waits for.
        return card.findViewById(R.id.list_feed_comments_container).findViewWithTag("loadMore");
    }


    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void idle(int ms) {
        // Unlike waitFor, this moves the fake clock forward by ms, so work posted with a delay due
        // within that time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

}
