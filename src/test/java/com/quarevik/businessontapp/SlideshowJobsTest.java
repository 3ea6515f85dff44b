package com.quarevik.businessontapp;

import android.content.ClipData;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.quarevik.businessontapp.ui.FeedActivity;
import com.quarevik.businessontapp.views.FeedView;
import com.quarevik.businessontapp.views.SlideshowView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;

import java.util.Map;

import static com.quarevik.businessontapp.FeedJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lesson job: a slideshow card plays its slides, scores its quizzes, reports the lesson done
 * (SLIDESHOW_COMPLETE) and shows the server's message; a saved position is where it starts next time.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideshowJobsTest extends AppTest {

    /** The answer each drag-and-drop card of the seed lesson carries. */
    static final Map<String, String> CARRIES = Map.of("Says what you want from the listener", "Ask",
            "Shows numbers from happy customers", "Proof", "Names the problem you solve", "Hook");

    @Test
    public void lessonPlaysScoresReportsAndResumesAtSavedSlide() throws Exception {
        FeedActivity feed = openFeed();
        chip(feed, "LEARN").performClick();
        waitForChannel(feed, "c-learn");
        FeedView card = openCard(feed, "p-pitch-basics");
        assertEquals("PITCH BASICS", slide(card).getItem().getTitle());
        next(card);
        assertEquals("The hook", slide(card).getItem().getTitle());
        // Back on a slide goes to the slide before, not out of the lesson.
        feed.onBackPressed();
        settle(1500);
        assertEquals("PITCH BASICS", slide(card).getItem().getTitle());
        next(card);

        card.bSlideshowSave.performClick();
        card.bSlideshowBack.performClick();
        settle(1500);
        assertEquals(View.VISIBLE, card.aFront.getVisibility());
        card = openCard(feed, "p-pitch-basics");
        assertEquals("The hook", slide(card).getItem().getTitle());
        next(card);

        // A card let go off the parts comes back on top of the stack.
        SlideshowView quiz = slide(card);
        String question = question(top(quiz));
        dragDrop(quiz, top(quiz), null, CARRIES.get(question));
        settle(100);
        assertEquals(question, question(top(quiz)));

        // Drag and drop: the first and third cards go to the right part, the second does not.
        sort(card, "Ask", "Hook", "Hook");
        assertEquals("2/3", ((TextView) slide(card).findViewById(R.id.slideshow_header_result_text)).getText().toString());
        next(card);

        SlideshowView choice = slide(card);
        // A second tap before the next question changes nothing.
        choice.mcListView.getChildAt(1).performClick();
        choice.mcListView.getChildAt(0).performClick();
        settle(2500);
        assertEquals("0/1", ((TextView) slide(card).findViewById(R.id.slideshow_header_result_text)).getText().toString());
        next(card);

        WebView last = slide(card).getWebView();
        waitFor("the server's message", () -> html(last).contains("You answered 2 of 3 questions correctly"));
        assertTrue(html(last).contains("Pitch Basics trophy"));
    }

    @Test
    public void lessonWithTwoSortingQuizzesReportsTheCorrectAnswersOfBoth() throws Exception {
        FeedActivity feed = openFeed();
        chip(feed, "LEARN").performClick();
        waitForChannel(feed, "c-learn");
        FeedView card = openCard(feed, "p-pitch-practice");
        // Two sorting quizzes of one card each, both sorted right: the lesson reports 2 correct.
        next(card);
        sort(card, "Ask");
        next(card);
        sort(card, "Proof");
        next(card);
        slide(card).mcListView.getChildAt(0).performClick();
        settle(2500);
        next(card);
        WebView last = slide(card).getWebView();
        waitFor("the server's message", () -> html(last).contains("You answered 2 of 2 questions correctly"));
    }

    /** Drags the quiz's cards, top first, to these parts, then waits for its results page. */
    static void sort(FeedView card, String... parts) {
        SlideshowView quiz = slide(card);
        for (String part : parts) {
            View target = null;
            for (View area : new View[]{quiz.ddFirstArea, quiz.ddSecondArea, quiz.ddThirdArea}) {
                if (((TextView) ((ViewGroup) area).getChildAt(1)).getText().toString().equals(part)) target = area;
            }
            dragDrop(quiz, top(quiz), target, CARRIES.get(question(top(quiz))));
            settle(1100);
        }
        settle(1500);
    }

    /** The card on top of the quiz's stack: its last one shown. */
    static View top(SlideshowView quiz) {
        View top = null;
        for (int i = 0; i < quiz.ddStackView.getChildCount(); i++) {
            if (quiz.ddStackView.getChildAt(i).getVisibility() == View.VISIBLE) top = quiz.ddStackView.getChildAt(i);
        }
        return top;
    }

    static String question(View card) {
        return ((TextView) card.findViewById(R.id.view_drag_drop_text)).getText().toString();
    }

    static SlideshowView slide(FeedView card) {
        return (SlideshowView) card.aSlideshow.getChildAt(card.aSlideshow.getChildCount() - 1);
    }

    static String html(WebView web) {
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The slide's own next button. */
    static void next(FeedView card) {
        View button = slide(card).findViewById(R.id.slideshow_header_button_area);
        if (button == null) button = slide(card).findViewById(R.id.slideshow_content_button_area);
        if (button == null) button = slide(card).findViewById(R.id.slideshow_drag_drop_finished_next);
        button.performClick();
        settle(1500);
    }

    /** A drag as the system runs it: the card is pressed, the drag starts, ends on the target (if any), and the drag ends. */
    static void dragDrop(View root, View card, View target, String carried) {
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ClipData clip = ClipData.newPlainText("", carried);
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setClipDescription(clip.getDescription()).build());
        int[] r = new int[2], c = new int[2];
        root.getLocationInWindow(r);
        if (target != null) {
            target.getLocationInWindow(c);
            root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(c[0] - r[0] + target.getWidth() / 2f)
                    .setY(c[1] - r[1] + target.getHeight() / 2f).setClipData(clip).setClipDescription(clip.getDescription()).build());
        }
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setResult(target != null).build());
    }
}
