/*
 * Turns a JSON slide array into an animated, paged slideshow inside a FrameLayout, one slide at a
 * time. init parses the enabled slides into SlideshowItem objects and appends a quiz-results page
 * after each quiz and one final page. Matching SlideshowView objects are inflated lazily into the
 * views array, which is indexed like items. flipForward and flipBackward move position, build the
 * target view if it is missing, and call flip. flip chooses the enter and exit animations, swaps
 * the child view when the exit animation ends, animates the progress bar and crossfades the
 * background. Quiz views report answers through quizDone into quizLists, which the results and
 * final pages read; init must run before any flip because it creates the animations, fonts and
 * lists.
 */
package com.quarevik.businessontapp.views.viewmanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.RobinApp;
import com.quarevik.businessontapp.animation.ProgressBarAnimation;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.images.ImageOptions;
import com.quarevik.businessontapp.listeners.DDDragViewListener;
import com.quarevik.businessontapp.listeners.DDOnDragListener;
import com.quarevik.businessontapp.model.RobinWebViewClient;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.enums.SlideshowType;
import com.quarevik.businessontapp.model.listmodel.SlideshowDragDrop;
import com.quarevik.businessontapp.model.listmodel.SlideshowItem;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.ViewPostActivity;
import com.quarevik.businessontapp.ui.adapters.FeedArrayAdapter;
import com.quarevik.businessontapp.ui.adapters.SlideshowMCAdapter;
import com.quarevik.businessontapp.utils.Utils;
import com.quarevik.businessontapp.views.FeedSlash;
import com.quarevik.businessontapp.views.FeedView;
import com.quarevik.businessontapp.views.SlideshowView;
import com.quarevik.businessontapp.views.StackDragDropView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the slide list, the view cache and the current position, and is the only code here that
 * changes them.
 */
public class SlideshowManager {

    /**
     * Duration in milliseconds used for the background fades and the progress-bar animation.
     */
    public static final int ANIMATION_DURATION = 500;

    /**
     * Answers of each finished quiz, keyed by the id of the quiz slide. quizDone fills it;
     * headerResult and headerLast read it, and headerLast uses "not empty" to mean at least one
     * quiz was finished.
     */
    private Map<String, List<SlideshowDragDrop>> quizLists;
    /**
     * Ordered slides, including the synthetic results page placed right after each quiz and the
     * final page, which is always last.
     */
    private List<SlideshowItem> items;
    private FeedView feedView;
    private ImageView background;
    private ProgressBar bar;

    /**
     * View cache parallel to items. Entries stay null until built, and are set back to null to
     * force a rebuild, for example for a results page after its quiz is redone.
     */
    private SlideshowView[] views;
    /**
     * Index of the current slide in both items and views.
     */
    private int position;

    /**
     * Vertical pair, used when the incoming or outgoing slide is a STORY slide.
     */
    private Animation animateUp;
    private Animation animateDown;
    private Animation fadeIn;
    private Animation fadeOut;

    /**
     * Horizontal pairs for all other slide types; the right-hand variants are used when moving
     * backward.
     */
    private Animation animateRightOut;
    private Animation animateRightIn;
    private Animation animateLeftOut;
    private Animation animateLeftIn;

    private int accentColor;
    private int backgroundColor;

    /**
     * Pending background-image load; each flip cancels it so a slow image from an earlier slide
     * cannot land on the current one.
     */
    private AsyncTask loaderTask;
    private String nextLessonId;
    private String postId;

    private Context ctx;
    private Typeface lato;
    private Typeface latoBol;

    private FeedArrayAdapter adapter;

    private FrameLayout area;

    private int viewHeight;
    private int viewWidth;

    /**
     * Set by the results page's "redo" action. The end of the next incoming animation clears the
     * cached results view so it is rebuilt with the new answers.
     */
    private boolean redoHeaderView;
    /**
     * True from the start of a flip until the incoming animation ends; flipForward and
     * flipBackward ignore calls while it is set.
     */
    private boolean isFlipping;

    private String trophyId;

    /**
     * Stores the host views and the slide area size. viewHeight and viewWidth set the proportional
     * sizes of slide regions in the builders. Nothing is shown until init is called.
     */
    public SlideshowManager(Context ctx, FrameLayout area, ProgressBar bar, ImageView background, int viewHeight,
            int viewWidth) {
        this.setCtx(ctx);
        this.setPosition(0);
        this.area = area;
        this.bar = bar;
        this.background = background;

        this.viewHeight = viewHeight;
        this.viewWidth = viewWidth;

        background.setBackgroundResource(R.color.transparent);
    }

    /**
     * Loads animations and fonts, resets the lists and, when slideshowJson is present, builds the
     * slides and shows the one at position. A null array instead closes the selected feed entry
     * through the adapter and shows a toast, so views stays null in that case.
     */
    public void init(FeedView feedView, String id, FeedArrayAdapter adapter, JSONArray slideshowJson, int accentColor,
            int backgroundColor, String nextLessonId, String trophyId, int position) {
        this.adapter = adapter;
        this.nextLessonId = nextLessonId;
        this.accentColor = accentColor;
        this.backgroundColor = backgroundColor;
        this.trophyId = trophyId;

        postId = id;

        bar.setProgress(0);

        animateUp = AnimationUtils.loadAnimation(getCtx(), R.anim.slideshow_animate_up);
        animateDown = AnimationUtils.loadAnimation(getCtx(), R.anim.slideshow_animate_down);
        animateLeftIn = AnimationUtils.loadAnimation(getCtx(), R.anim.slideshow_animate_left_in);
        animateRightOut = AnimationUtils.loadAnimation(getCtx(), R.anim.slideshow_animate_right_out);
        animateLeftOut = AnimationUtils.loadAnimation(getCtx(), R.anim.slideshow_animate_left_out);
        animateRightIn = AnimationUtils.loadAnimation(getCtx(), R.anim.slideshow_animate_right_in);

        // On API 16 and later the fade sets the ImageView's image alpha from the interpolated
        // time, leaving the view's own alpha untouched. Older versions use an AlphaAnimation on
        // the whole view instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            fadeIn = new Animation() {

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    super.applyTransformation(interpolatedTime, t);
                    background.setImageAlpha((int) Utils.interpolateValue(0, 255, interpolatedTime));

                }
            };

        }

        else {
            fadeIn = new AlphaAnimation(0f, 1f);
        }
        fadeIn.setDuration(ANIMATION_DURATION);

        // Mirror of fadeIn, with the alpha running from 255 down to 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            fadeOut = new Animation() {

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    super.applyTransformation(interpolatedTime, t);
                    background.setImageAlpha((int) Utils.interpolateValue(255, 0, interpolatedTime));

                }
            };
        }

        else {
            fadeOut = new AlphaAnimation(1f, 0f);
        }

        fadeOut.setDuration(ANIMATION_DURATION);

        // Draws the slide area through a hardware layer while its children run their enter and
        // exit animations.
        area.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Fonts are created once per init and reused by every builder below.
        lato = Typeface.createFromAsset(ctx.getAssets(), "fonts/Lato-Reg.ttf");
        latoBol = Typeface.createFromAsset(ctx.getAssets(), "fonts/Lato-Bol.ttf");

        this.feedView = feedView;

        // New containers on every init, so calling init again drops the earlier slides and any
        // recorded quiz answers.
        items = new ArrayList<SlideshowItem>();
        quizLists = new HashMap<String, List<SlideshowDragDrop>>();

        if (slideshowJson != null) {
            createSlideshowList(slideshowJson, position);
        }

        else {
            adapter.deitemize(adapter.selectedView, false);
            Toast.makeText(getCtx(), "Failed to load slides. Try again later", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds items from the JSON array, then shows the starting slide. Slides whose "enabled"
     * value is missing or false are skipped. Each kept drag-drop or multiple-choice slide is
     * followed by a results page, and a final page is always appended. Because of that, items
     * holds at least one entry even for an empty array.
     */
    private void createSlideshowList(JSONArray slideshowArray, int position) {

        for (int i = 0; i < slideshowArray.length(); i++) {
            // Each entry is used directly, so it is expected to be a JSON object.
            JSONObject obj = slideshowArray.optJSONObject(i);

            SlideshowItem item = new SlideshowItem();

            boolean enabled = obj.optBoolean("enabled");

            if (enabled) {

                // Missing string fields come back from optString as empty strings rather than
                // null.
                item.setType(SlideshowType.getType(obj.optString("type")));
                item.setBgImage(obj.optString("bgImage"));

                String content = Utils.cleanUpTextHtml(obj.optString("content"));

                item.setIcon(obj.optString("icon"));

                item.setId(obj.optString("_id"));
                item.setNextLabel(Utils.cleanUpText(obj.optString("nextLabel")));
                item.setTitle(Utils.cleanUpText(obj.optString("title")));

                // Each question becomes one SlideshowDragDrop, whose choice labels and icon
                // queries are read from its "inputStructure" object.
                JSONArray questionsArray = obj.optJSONArray("questions");

                if (questionsArray != null) {

                    item.setDragDropList(new ArrayList<SlideshowDragDrop>());

                    for (int j = 0; j < questionsArray.length(); j++) {
                        JSONObject quizObject = questionsArray.optJSONObject(j);

                        SlideshowDragDrop ddObj = new SlideshowDragDrop();

                        ddObj.setAnswer(Utils.cleanUpText(quizObject.optString("answer")));
                        ddObj.setQuestion(Utils.cleanUpText(quizObject.optString("question")));

                        JSONObject inputObject = quizObject.optJSONObject("inputStructure");

                        JSONArray choices = inputObject.optJSONArray("choices");
                        JSONArray icons = inputObject.optJSONArray("icons");

                        for (int l = 0; l < choices.length(); l++) {
                            ddObj.getChoices().add(Utils.cleanUpText(choices.optString(l)));
                        }

                        for (int h = 0; h < icons.length(); h++) {
                            ddObj.getIcons().add(icons.optString(h));
                        }

                        item.getDragDropList().add(ddObj);

                    }

                    // The question list ends up in the reverse of JSON order; for example,
                    // questions A, B, C are stored as C, B, A.
                    Collections.reverse(item.getDragDropList());

                }

                // Quiz slides render their HTML centred and in white over the accent-coloured
                // background set in changeBackgroundImage.
                if (item.getType() == SlideshowType.DRAG_DROP || item.getType() == SlideshowType.MULTI_CHOICE) {
                    content = "<style>" + "p {text-align:center; color: #ffffff;}</style>" + content;
                }

                item.setContent(content);
                items.add(item);

                // The results page goes directly after its quiz, so a quiz at index i has its
                // results at i + 1. The redo handlers in buildDragAndDrop, buildMultipleChoice,
                // headerResult and flip all index views by that offset. The results page id is the
                // quiz id with "results" appended, and quizId links it back to the quiz.
                if (item.getType() == SlideshowType.DRAG_DROP || item.getType() == SlideshowType.MULTI_CHOICE) {

                    SlideshowItem quizResultsPage = new SlideshowItem();
                    quizResultsPage.setId(item.getId() + "results");
                    quizResultsPage.setType(SlideshowType.HEADING);
                    quizResultsPage.setNextLabel("NEXT");
                    quizResultsPage.setTitle("QUIZ RESULTS");
                    quizResultsPage.setQuizId(item.getId());
                    quizResultsPage.setIsResults(true);
                    quizResultsPage.setUnderText("REDO QUIZ?");

                    items.add(quizResultsPage);
                }

            }
        }

        // Final page, shown as a heading with the "last" flag; headerLast reports completion and
        // wires its buttons.
        SlideshowItem lastItem = new SlideshowItem();
        lastItem.setId("last");
        lastItem.setType(SlideshowType.HEADING);
        lastItem.setNextLabel("NEXT LESSON");
        lastItem.setTitle("ACHIEVEMENT AWARDED");
        lastItem.setIsLast(true);
        lastItem.setIcon("default");
        lastItem.setUnderText("I'M DONE FOR NOW");

        items.add(lastItem);

        // All entries start as null; only the starting view is built here, and the rest are built
        // on demand.
        views = new SlideshowView[items.size()];

        // A negative saved position becomes 0. Larger values are kept as given, so the caller must
        // pass a value below items.size().
        position = position < 0 ? 0 : position;

        this.position = position;

        views[this.position] = build(this.position);

        // Starts caching images for the two slides that follow before the first one appears.
        preloadImages(this.position);

        // A prev of -1 marks first display. flip then clears the area and animates a blank view
        // out instead of an earlier slide.
        flip(this.position, -1);

    }

    /**
     * Chooses a builder by slide type. It returns null when the item is null or its type is not
     * one of the four handled here.
     */
    public SlideshowView build(int pos) {

        SlideshowItem item = items.get(pos);
        SlideshowView newView = null;

        if (item != null) {

            SlideshowType type = item.getType();

            if (type == SlideshowType.STORY) {
                newView = buildContent(item);
            }

            else if (type == SlideshowType.HEADING) {
                newView = buildHeader(item);
            }

            else if (type == SlideshowType.DRAG_DROP) {
                newView = buildDragAndDrop(item);
            }

            else if (type == SlideshowType.MULTI_CHOICE) {
                newView = buildMultipleChoice(item);
            }

        }

        return newView;
    }

    /**
     * Builds HEADING slides, covering normal headings, the synthetic results pages and the final
     * page. The bottom area gets a quarter of the height, and the WebView 40% of the height and
     * 75% of the width. For example, a 1000x800 area gives a 250 px bottom and a 400x600 WebView.
     */
    public SlideshowView buildHeader(SlideshowItem item) {

        SlideshowView newView = (SlideshowView) LayoutInflater.from(getCtx()).inflate(R.layout.list_feed_slideshow_header, null,
                false);

        newView.icon = (ImageView) newView.findViewById(R.id.slideshow_header_icon);

        TextView topText = (TextView) newView.findViewById(R.id.slideshow_header_text_top);

        View buttonArea = newView.findViewById(R.id.slideshow_header_button_area);
        TextView buttonText = (TextView) newView.findViewById(R.id.slideshow_header_button_text);

        TextView underText = (TextView) newView.findViewById(R.id.slideshow_header_under_text);

        View resultView = newView.findViewById(R.id.slideshow_header_result_area);

        View bottomArea = newView.findViewById(R.id.slideshow_header_bottom_area);
        bottomArea.getLayoutParams().height = viewHeight / 4;

        TextView resultsTopGeneric = (TextView) newView.findViewById(R.id.slideshow_header_result_top_text);
        TextView resultText = (TextView) newView.findViewById(R.id.slideshow_header_result_text);
        TextView resultBottomGeneric = (TextView) newView.findViewById(R.id.slideshow_header_result_bottom_text);
        View lastView = newView.findViewById(R.id.slideshow_header_last_area);
        newView.lastProgress = newView.findViewById(R.id.slideshow_header_last_progress);
        newView.celebrationImage = newView.findViewById(R.id.slideshow_header_celebration);

        // The WebView client gets the adapter and feed view, so link handling inside slide HTML
        // can reach the feed.
        newView.setWebView((WebView) newView.findViewById(R.id.slideshow_header_webview));
        RobinWebViewClient rwwc = new RobinWebViewClient();
        rwwc.setAdapter(adapter);
        rwwc.setRetObj(feedView);

        newView.getWebView().setWebViewClient(rwwc);

        LinearLayout.LayoutParams frlp = (LinearLayout.LayoutParams) newView.getWebView().getLayoutParams();
        frlp.height = (int) (0.4 * viewHeight);
        frlp.width = (int) (0.75 * viewWidth);
        newView.getWebView().setLayoutParams(frlp);

        buttonText.setTypeface(lato);
        underText.setTypeface(latoBol);

        buttonArea.setBackgroundColor(accentColor);
        newView.celebrationImage.setBackgroundColor(accentColor);

        topText.setText(item.getTitle());
        buttonText.setText(item.getNextLabel());

        newView.setItem(item);

        // Exactly one of three layouts is applied: results score, final page, or plain heading
        // with icon.
        if (item.isLast() || item.isResults()) {

            if (item.isResults()) {

                headerResult(item, newView, underText, resultView, resultsTopGeneric, resultText, resultBottomGeneric, lastView);

            }

            else if (item.isLast()) {
                headerLast(item, newView, topText, buttonArea, buttonText, underText, resultView, lastView);

            }
        }

        else {
            headerImage(item, newView, buttonArea, underText, resultView, lastView);

        }

        // The final page gets its button handlers in headerLast instead.
        if (!item.isLast()) {
            buttonArea.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    flipForward();
                }
            });
        }

        return newView;
    }

    /**
     * Sets up the final page. The title reads "GREAT JOB" when there is no trophy id. Completion
     * is reported to the backend, and the buttons are then set up. With a next lesson, the button
     * opens it and the under-text closes the slideshow; without one, the button itself closes it.
     * Every exit path also clears the saved slideshow position for this post.
     */
    private void headerLast(SlideshowItem item, SlideshowView newView, TextView topText, View buttonArea, TextView buttonText,
            TextView underText, View resultView, View lastView) {
        if (TextUtils.isEmpty(trophyId)) {
            topText.setText("GREAT JOB");
        }

        lastView.setVisibility(View.GONE);
        newView.getWebView().setVisibility(View.VISIBLE);
        resultView.setVisibility(View.GONE);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getCtx())));
        nvps.add(new BasicNameValuePair("_id", postId));

        // The "correct" count is sent only if some quiz was finished. It counts the correct
        // answers of every drag-and-drop slide. Multiple-choice answers are never counted.
        if (quizLists.size() > 0) {

            int count = 0;

            for (SlideshowItem si : items) {

                if (si.getType() == SlideshowType.DRAG_DROP) {
                    List<SlideshowDragDrop> localList = si.getDragDropList();

                    for (SlideshowDragDrop sdd : localList) {

                        if (sdd.isCorrect()) {
                            count++;
                        }
                    }
                }
            }

            nvps.add(new BasicNameValuePair("correct", "" + count));

        }

        newView.icon.setImageResource(R.drawable.ic_univ_default_slide_icon);

        // Sends the completion request. The view and the method name "onReceive" are passed as the
        // target for the response.
        RobinClient.call(Endpoint.SLIDESHOW_COMPLETE, newView, "onReceive", getCtx(), nvps);

        if (!TextUtils.isEmpty(nextLessonId)) {

            underText.setVisibility(View.VISIBLE);
            underText.setText(item.getUnderText());

            underText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    adapter.deitemize(adapter.selectedView, false);
                    Utils.removeSlideshowSavedPosition(v.getContext(), postId);
                }
            });

            buttonArea.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent i = new Intent(getCtx(), ViewPostActivity.class);
                    i.putExtra("post_id", nextLessonId);
                    i.putExtra("homeBackButton", true);
                    // This flag lets startActivity work even when ctx is not an Activity context.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getCtx().startActivity(i);

                    Utils.removeSlideshowSavedPosition(v.getContext(), postId);

                }
            });
        }

        else {
            underText.setVisibility(View.GONE);
            buttonText.setText(item.getUnderText());

            buttonArea.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    adapter.deitemize(adapter.selectedView, false);
                    Utils.removeSlideshowSavedPosition(v.getContext(), postId);
                }
            });
        }

    }

    /**
     * Shows a quiz score as correct/total from the answers stored for the page's quizId; for
     * example, 3 of 4 correct shows "3/4" with perfectScore false. Without stored answers the page
     * reads "No Results". The under-text resets the quiz and flips back to it.
     */
    private void headerResult(SlideshowItem item, SlideshowView newView, TextView underText, View resultView,
            TextView resultsTopGeneric, TextView resultText, TextView resultBottomGeneric, View lastView) {

        newView.getWebView().setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);

        lastView.setVisibility(View.GONE);

        newView.icon.setImageResource(R.drawable.ic_univ_lightning_icon);

        resultsTopGeneric.setTypeface(lato);
        resultBottomGeneric.setTypeface(lato);
        resultText.setTypeface(latoBol);

        List<SlideshowDragDrop> list = quizLists.get(item.getQuizId());

        if (list != null) {
            int sum = list.size();
            int correct = 0;

            for (SlideshowDragDrop sdd : list) {
                if (sdd.isCorrect()) {
                    correct++;
                }
            }

            // An empty answer list gives 0 == 0, so it shows "0/0" with perfectScore true.
            newView.perfectScore = (correct == sum);
            resultText.setText(correct + "/" + sum);
        }

        else {
            resultsTopGeneric.setText("No Results");
            resultText.setVisibility(View.GONE);
            resultBottomGeneric.setVisibility(View.GONE);
        }

        underText.setText(item.getUnderText());
        underText.setVisibility(View.VISIBLE);

        underText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The results page always follows its quiz, so the previous view is the quiz; a
                // non-null ddStackView marks drag-drop, anything else is treated as multiple
                // choice.
                SlideshowView view = views[getPosition() - 1];

                if (view.ddStackView != null) {

                    view.ddStackView.redoQuiz();

                    view.ddContainer.setVisibility(View.GONE);

                    view.ddDoneView.setVisibility(View.GONE);

                    view.ddStackView.setVisibility(View.VISIBLE);

                    view.ddFirstArea.setVisibility(View.VISIBLE);
                    view.ddSecondArea.setVisibility(View.VISIBLE);
                    view.ddThirdArea.setVisibility(View.VISIBLE);

                    view.ddStackView.updateView();
                }

                else {

                    view.ddDoneView.setVisibility(View.GONE);
                    view.mcListView.setVisibility(View.VISIBLE);

                    if (view.mcListView.getAdapter() != null) {
                        SlideshowMCAdapter adapter = (SlideshowMCAdapter) view.mcListView.getAdapter();
                        adapter.redoQuiz();
                    }
                }

                // Read when the backward flip's incoming animation ends; that is where views[pos +
                // 1] for this results page is cleared.
                redoHeaderView = true;
                flipBackward();

            }
        });

    }

    /**
     * Plain heading layout: HTML and button shown, and the icon is loaded asynchronously when the
     * item names one, otherwise hidden.
     */
    private void headerImage(SlideshowItem item, SlideshowView newView, View buttonArea, TextView underText, View resultView,
            View lastView) {
        newView.getWebView().setVisibility(View.VISIBLE);
        resultView.setVisibility(View.GONE);

        lastView.setVisibility(View.GONE);

        buttonArea.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(item.getIcon())) {
            ImageOptions io = new ImageOptions(getCtx());
            io.setImageView(newView.icon);

            io.setQuery(item.getIcon());
            RobinApp.getLoader().loadImage(io);

            newView.icon.setVisibility(View.VISIBLE);
        }

        else {
            newView.icon.setVisibility(View.GONE);
        }

        underText.setVisibility(View.GONE);

    }

    /**
     * Builds a STORY slide. The top region takes a third of the height and the bottom a fifth; for
     * example, viewHeight 900 gives 300 and 180 px. The next button is tinted with the accent
     * colour and always flips forward.
     */
    public SlideshowView buildContent(SlideshowItem item) {
        SlideshowView newView = (SlideshowView) LayoutInflater.from(getCtx()).inflate(R.layout.list_feed_slideshow_content, null,
                false);

        View buttonArea = newView.findViewById(R.id.slideshow_content_button_area);
        TextView buttonText = (TextView) newView.findViewById(R.id.slideshow_content_button_text);
        ImageView buttonImage = (ImageView) newView.findViewById(R.id.slideshow_content_button_image);

        View topArea = newView.findViewById(R.id.slideshow_content_top);
        topArea.getLayoutParams().height = viewHeight / 3;

        View bottomArea = newView.findViewById(R.id.slideshow_content_bottom);
        bottomArea.getLayoutParams().height = viewHeight / 5;

        newView.contentMainArea = newView.findViewById(R.id.slideshow_content_main_area);
        buttonText.setText(item.getNextLabel());
        buttonText.setTypeface(lato);

        buttonText.setTextColor(accentColor);
        buttonImage.setColorFilter(accentColor);

        buttonArea.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                flipForward();
            }
        });

        // FeedSlash needs its colour set before init.
        FeedSlash feedSlash = (FeedSlash) newView.findViewById(R.id.slideshow_content_slash);
        feedSlash.setSlashColor(getCtx().getResources().getColor(R.color.white));
        feedSlash.init();

        newView.setWebView((WebView) newView.findViewById(R.id.slideshow_content_webview));
        RobinWebViewClient rwwc = new RobinWebViewClient();
        rwwc.setAdapter(adapter);
        rwwc.setRetObj(feedView);
        newView.getWebView().setWebViewClient(rwwc);

        newView.setItem(item);

        return newView;
    }

    /**
     * Builds a drag-drop quiz. A StackDragDropView is given the questions, this manager, the area
     * size and three drop areas with their labels. Each drop area and the stack itself get drag
     * listeners tied to the stack. A "done" panel offers redo and next buttons.
     */
    public SlideshowView buildDragAndDrop(SlideshowItem item) {

        SlideshowView newView = (SlideshowView) LayoutInflater.from(getCtx())
                .inflate(R.layout.list_feed_slideshow_dragdrop, null, false);

        newView.setItem(item);

        newView.setWebView((WebView) newView.findViewById(R.id.slideshow_drag_drop_title));

        RobinWebViewClient rwwc = new RobinWebViewClient();
        rwwc.setRetObj(feedView);
        rwwc.setAdapter(adapter);

        newView.getWebView().setWebViewClient(rwwc);
        // A transparent WebView background lets the accent-coloured slide background show behind
        // the title.
        newView.getWebView().setBackgroundColor(0x00000000);
        newView.getWebView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        newView.ddFirstArea = newView.findViewById(R.id.slideshow_drag_drop_first_area);
        newView.ddSecondArea = newView.findViewById(R.id.slideshow_drag_drop_second_area);
        newView.ddThirdArea = newView.findViewById(R.id.slideshow_drag_drop_third_area);

        TextView tvChoiceOne = (TextView) newView.findViewById(R.id.slideshow_drag_drop_first_option);
        TextView tvChoiceTwo = (TextView) newView.findViewById(R.id.slideshow_drag_drop_second_option);
        TextView tvChoiceThree = (TextView) newView.findViewById(R.id.slideshow_drag_drop_third_option);

        newView.ddContainer = (RelativeLayout) newView.findViewById(R.id.slideshow_drag_drop_stack_container);
        newView.ddStackView = (StackDragDropView) newView.findViewById(R.id.slideshow_drag_drop_stack_area);

        newView.ddStackView.setSlideshowDragDropList(item.getDragDropList());
        newView.ddStackView.setManager(this);
        newView.ddStackView.setBoxHeight(viewHeight);
        newView.ddStackView.setBoxWidth(viewWidth);
        newView.ddStackView.setOnDragListener(new DDDragViewListener(newView.ddStackView));
        newView.ddStackView.setChoiceOne(newView.ddFirstArea);
        newView.ddStackView.setChoiceTwo(newView.ddSecondArea);
        newView.ddStackView.setChoiceThree(newView.ddThirdArea);
        newView.ddStackView.setTvChoiceOne(tvChoiceOne);
        newView.ddStackView.setTvChoiceTwo(tvChoiceTwo);
        newView.ddStackView.setTvChoiceThree(tvChoiceThree);
        newView.ddStackView.updateView();

        newView.ddDoneView = newView.findViewById(R.id.slideshow_drag_drop_finished_area);
        Button redoQuiz = (Button) newView.findViewById(R.id.slideshow_drag_drop_redo_quiz);
        Button nextQuiz = (Button) newView.findViewById(R.id.slideshow_drag_drop_finished_next);

        redoQuiz.setTypeface(lato);
        nextQuiz.setTypeface(lato);

        redoQuiz.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resets the quiz in place and clears the cached results page at position + 1, so
                // it is rebuilt from the new answers on the next forward flip.
                SlideshowView view = views[getPosition()];

                // This relies on the results page at position + 1 that createSlideshowList always
                // adds after a quiz.
                views[getPosition() + 1] = null;

                view.ddStackView.redoQuiz();

                view.ddContainer.setVisibility(View.GONE);

                view.ddDoneView.setVisibility(View.GONE);

                view.ddStackView.setVisibility(View.VISIBLE);

                view.ddFirstArea.setVisibility(View.VISIBLE);
                view.ddSecondArea.setVisibility(View.VISIBLE);
                view.ddThirdArea.setVisibility(View.VISIBLE);

                view.ddStackView.updateView();
            }
        });

        nextQuiz.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                flipForward();
            }
        });

        tvChoiceOne.setTypeface(lato);
        tvChoiceTwo.setTypeface(lato);
        tvChoiceThree.setTypeface(lato);

        TextView containerText = (TextView) newView.findViewById(R.id.slideshow_drag_drop_container_text);
        containerText.setTypeface(lato);

        ImageView firstImage = (ImageView) newView.findViewById(R.id.slideshow_drag_drop_first_image);
        ImageView secondImage = (ImageView) newView.findViewById(R.id.slideshow_drag_drop_second_image);
        ImageView thirdImage = (ImageView) newView.findViewById(R.id.slideshow_drag_drop_third_image);

        newView.ddFirstArea.setOnDragListener(new DDOnDragListener(newView.ddStackView));
        newView.ddSecondArea.setOnDragListener(new DDOnDragListener(newView.ddStackView));
        newView.ddThirdArea.setOnDragListener(new DDOnDragListener(newView.ddStackView));

        // The three drop-area icons all come from the first stored question, which after the
        // reversal is the last question in JSON order.
        if (item.getDragDropList() != null && item.getDragDropList().size() > 0) {

            SlideshowDragDrop dd = item.getDragDropList().get(0);

            // Each icon load has its own try block, so a question with fewer than three icons
            // skips only the missing ones. A missing index throws IndexOutOfBoundsException, which
            // is caught here.
            try {
                ImageOptions firstImg = new ImageOptions(getCtx());
                firstImg.setImageView(firstImage);
                firstImg.setDefaultImageRes(R.color.transparent);

                firstImg.setQuery(dd.getIcons().get(0));
                RobinApp.getLoader().loadImage(firstImg);
            }

            catch (Exception e) {

            }

            try {
                ImageOptions secondImg = new ImageOptions(getCtx());
                secondImg.setImageView(secondImage);
                secondImg.setDefaultImageRes(R.color.transparent);

                secondImg.setQuery(dd.getIcons().get(1));
                RobinApp.getLoader().loadImage(secondImg);
            }

            catch (Exception e) {

            }

            try {
                ImageOptions thirdImg = new ImageOptions(getCtx());
                thirdImg.setImageView(thirdImage);
                thirdImg.setDefaultImageRes(R.color.transparent);

                thirdImg.setQuery(dd.getIcons().get(2));
                RobinApp.getLoader().loadImage(thirdImg);
            }

            catch (Exception e) {

            }

        }

        return newView;
    }

    /**
     * Builds a multiple-choice quiz as a ListView backed by SlideshowMCAdapter over the item's
     * question list. The question text starts at the first entry, and the adapter receives the
     * question TextView and this manager. The item must carry a question list, since size() is
     * called on it directly.
     */
    public SlideshowView buildMultipleChoice(SlideshowItem item) {
        SlideshowView newView = (SlideshowView) LayoutInflater.from(getCtx()).inflate(
                R.layout.list_feed_slideshow_multiple_choice, null, false);

        newView.setItem(item);

        newView.setWebView((WebView) newView.findViewById(R.id.slideshow_mc_title));

        RobinWebViewClient rwwc = new RobinWebViewClient();
        rwwc.setRetObj(feedView);
        rwwc.setAdapter(adapter);

        newView.getWebView().setWebViewClient(rwwc);
        newView.getWebView().setBackgroundColor(0x00000000);
        newView.getWebView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        ListView container = (ListView) newView.findViewById(R.id.slideshow_mc_container);
        TextView questionView = (TextView) newView.findViewById(R.id.slideshow_mc_question);

        SlideshowMCAdapter mca = new SlideshowMCAdapter(getCtx(), 0, item.getDragDropList());
        mca.setManager(this);
        mca.setTvQuestion(questionView);
        container.setAdapter(mca);

        // Stored on the view so the redo handlers, including the one on the results page, can
        // reach the adapter.
        newView.mcListView = container;

        newView.ddDoneView = newView.findViewById(R.id.slideshow_multiple_finished_area);

        Button redoQuiz = (Button) newView.findViewById(R.id.slideshow_multiple_redo_quiz);
        Button nextQuiz = (Button) newView.findViewById(R.id.slideshow_multiple_finished_next);

        if (item.getDragDropList().size() > 0) {
            questionView.setText(item.getDragDropList().get(0).getQuestion());
        }

        redoQuiz.setTypeface(lato);
        nextQuiz.setTypeface(lato);
        questionView.setTypeface(lato);

        redoQuiz.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same reset as the drag-drop redo: the cached results page at position + 1 is
                // dropped and the adapter restarts the quiz.
                SlideshowView view = views[getPosition()];

                views[getPosition() + 1] = null;

                view.ddDoneView.setVisibility(View.GONE);

                view.mcListView.setVisibility(View.VISIBLE);

                if (view.mcListView.getAdapter() != null) {
                    SlideshowMCAdapter adapter = (SlideshowMCAdapter) view.mcListView.getAdapter();
                    adapter.redoQuiz();
                }
            }
        });

        nextQuiz.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                flipForward();
            }
        });

        return newView;
    }

    /**
     * Crossfades the background for the new slide. For a STORY slide whose image is not cached,
     * loading starts at once, in parallel with the fade-out. When the fade-out ends, a cached
     * STORY image is loaded into the background, quiz slides get the accent colour and every other
     * slide gets the background colour. The colour cases fade in at once, while image cases fade
     * in from imageLoaded. The fade-out listener is replaced on each call, so only the newest
     * slide's choice runs.
     */
    private void changeBackgroundImage(SlideshowItem item) {
        final String url = item.getBgImage();

        final SlideshowType type = item.getType();

        // Skipped for cached images, which are loaded after the fade-out so they don't appear
        // before the old one has faded.
        if (type == SlideshowType.STORY && !RobinApp.getLoader().hasImage(url)) {
            ImageOptions io = new ImageOptions(getCtx());
            io.setImageView(background);
            io.setQuery(url);
            io.setRetObj(this);
            io.setMethodName("imageLoaded");
            io.setDefaultImageRes(R.color.transparent);

            loaderTask = RobinApp.getLoader().loadImage(io);
        }

        fadeOut.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                ImageOptions io;

                if (type == SlideshowType.STORY && RobinApp.getLoader().hasImage(url)) {

                    io = new ImageOptions(getCtx());
                    io.setImageView(background);
                    io.setQuery(url);
                    io.setRetObj(SlideshowManager.this);
                    io.setMethodName("imageLoaded");
                    io.setDefaultImageRes(R.color.transparent);

                    // The imageLoaded callback registered here starts the fade-in once the bitmap
                    // is set.
                    background.setBackgroundResource(R.color.transparent);
                    loaderTask = RobinApp.getLoader().loadImage(io);

                } else if (type == SlideshowType.DRAG_DROP || type == SlideshowType.MULTI_CHOICE) {

                    ColorDrawable colorD = new ColorDrawable(accentColor);

                    background.setImageDrawable(colorD);

                    background.setBackgroundResource(R.color.transparent);
                    background.startAnimation(fadeIn);
                }

                else {

                    ColorDrawable colorD = new ColorDrawable(backgroundColor);

                    background.setImageDrawable(colorD);
                    background.startAnimation(fadeIn);
                }

            }
        });

        background.startAnimation(fadeOut);
    }

    /**
     * Callback named in ImageOptions for background loads. It fades the background in only if the
     * current slide is a built STORY slide, so a load finishing after the user moved on is
     * ignored.
     */
    public void imageLoaded(String image) {
        if (views[position] != null && views[position].getItem().getType() == SlideshowType.STORY) {

            if (background != null) {
                // post queues the animation start on the background view's UI thread message
                // queue.
                background.post(new Runnable() {

                    @Override
                    public void run() {
                        background.startAnimation(fadeIn);
                    }
                });
            }

            loaderTask = null;
        }
    }

    /**
     * Warms the image cache for the next two slides. Indices past the end throw and are ignored;
     * for example, on the final slide both lookups are skipped.
     */
    private void preloadImages(int pos) {
        SlideshowItem preLoadItem = null;
        try {
            preLoadItem = items.get(pos + 1);
            preloadSlideshowImages(preLoadItem);
        } catch (Exception e) {

        }

        try {
            preLoadItem = items.get(pos + 2);
            preloadSlideshowImages(preLoadItem);
        } catch (Exception e) {

        }

    }

    /**
     * Loads with no target view, so the images only go into the loader's cache; empty or already
     * cached queries are skipped.
     */
    private void preloadSlideshowImages(SlideshowItem slideshowItem) {
        if (!TextUtils.isEmpty(slideshowItem.getBgImage()) && !RobinApp.getLoader().hasImage(slideshowItem.getBgImage())) {
            ImageOptions io = new ImageOptions(getCtx());
            io.setQuery(slideshowItem.getBgImage());
            RobinApp.getLoader().loadImage(io);
        }

        if (!TextUtils.isEmpty(slideshowItem.getIcon()) && !RobinApp.getLoader().hasImage(slideshowItem.getIcon())) {
            ImageOptions io = new ImageOptions(getCtx());
            io.setQuery(slideshowItem.getIcon());
            RobinApp.getLoader().loadImage(io);
        }
    }

    /**
     * Animates from slide prev to slide pos. STORY slides move vertically; other types slide
     * sideways, entering and leaving toward the right when pos is below prev. The view swap waits
     * for the outgoing animation to end. At that point the old view is removed, the new one added,
     * the progress bar advanced and the incoming animation and onEnter started. When either
     * animation cannot be chosen, no swap happens.
     */
    private void flip(final int pos, int prev) {
        isFlipping = true;

        // Stops a pending background load so its callback does not apply an image to the new
        // slide.
        if (loaderTask != null) {
            loaderTask.cancel(true);
        }

        SlideshowItem item = null, prevItem = null;

        // An index outside items, such as -1 on first display, leaves the item null rather than
        // failing.
        try {
            item = items.get(pos);
        } catch (Exception e) {

        }

        try {
            prevItem = items.get(prev);
        } catch (Exception e) {

        }

        Animation newAnim, prevAnim;
        final int finalPrev = prev;
        final SlideshowItem finalSlideItem = item;

        newAnim = null;
        prevAnim = null;

        boolean isBackPressed = false;

        // Direction comes only from the index order; for example, flipping from 5 to 4 gives -1,
        // so the right-hand animations are used.
        if ((pos - prev) < 0) {
            isBackPressed = true;
        }

        if (item != null) {
            if (item.getType() == SlideshowType.STORY) {
                newAnim = animateUp;
            }

            else {
                newAnim = animateLeftIn;

                if (isBackPressed) {
                    newAnim = animateRightIn;
                }
            }
        }

        // The first slide has no predecessor, so animate out a placeholder heading
        if (prev == -1) {
            prevItem = new SlideshowItem();
            prevItem.setType(SlideshowType.HEADING);
        }

        if (prevItem != null) {
            if (prevItem.getType() == SlideshowType.STORY) {
                prevAnim = animateDown;
            }

            else {

                prevAnim = animateLeftOut;

                if (isBackPressed) {
                    prevAnim = animateRightOut;
                }
            }
        }

        // The animation objects are shared between flips, so each flip installs a fresh listener
        // capturing its own pos.
        if (newAnim != null) {
            newAnim.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    isFlipping = false;

                    // pos + 1 holds a results view only when the backward flip that set this flag
                    // came from a results page.
                    if (redoHeaderView) {
                        // pos is the quiz just returned to, so pos + 1 is its results page.
                        views[pos + 1] = null;

                        redoHeaderView = false;
                    }
                }

            });
        }

        if (prevAnim != null && newAnim != null) {

            final Animation fInAnim = newAnim;

            prevAnim.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // On first display the area is emptied completely, which also removes the
                    // blank view animated out below.
                    if (finalPrev >= 0) {
                        area.removeView(views[finalPrev]);
                    }

                    else {
                        area.removeAllViews();
                    }

                    area.addView(views[pos]);

                    bar.post(new Runnable() {

                        @Override
                        public void run() {

                            // Progress is (position + 1) / items.size(); for example, position 2
                            // of 8 items animates the bar to 37.5. It uses the position field,
                            // which flipForward or flipBackward has already updated.
                            float value = (float) (position + 1) / items.size();

                            ProgressBarAnimation animate = new ProgressBarAnimation(bar, bar.getProgress(), value * 100);
                            animate.setDuration(ANIMATION_DURATION);
                            bar.startAnimation(animate);
                        }
                    });

                    views[pos].startAnimation(fInAnim);

                    // The incoming view is told it entered only once it is attached and starting
                    // its animation.
                    views[pos].onEnter();

                }
            });

            // The background crossfade runs alongside the outgoing slide animation.
            changeBackgroundImage(finalSlideItem);

            if (prev >= 0) {

                if (views[prev] != null) {
                    // The outgoing view is told it is leaving before its exit animation starts.
                    views[prev].onExit();
                }

                views[prev].startAnimation(prevAnim);
            }

            else {
                // With no earlier slide, a blank View is added and animated out, so the exit
                // listener still runs and attaches the first slide.
                View empty = new View(getCtx());
                area.addView(empty);
                empty.startAnimation(prevAnim);
            }
        }
    }

    /**
     * Records a finished quiz under the id of the current slide, replacing answers from an earlier
     * attempt, then moves to the results page that follows it.
     */
    public void quizDone(List<SlideshowDragDrop> choices) {
        SlideshowItem mItem = items.get(getPosition());
        String id = mItem.getId();
        quizLists.put(id, choices);

        flipForward();
    }

    /**
     * Moves one slide ahead unless a flip is running. It builds the target view when it is missing
     * or was cleared by a redo, preloads the next two slides' images and animates from the
     * previous index.
     */
    public void flipForward() {

        if (canFlipForward() && !isFlipping) {
            // Set here as well as in flip so a second tap arriving before flip runs is rejected.
            isFlipping = true;
            setPosition(getPosition() + 1);

            if (views[getPosition()] == null) {
                views[getPosition()] = build(getPosition());
            }

            preloadImages(getPosition());

            flip(getPosition(), getPosition() - 1);
        }
    }

    /**
     * Moves one slide back unless a flip is running or the first slide is showing, rebuilding the
     * target view if its cache entry is empty. No images are preloaded in this direction.
     */
    public void flipBackward() {

        if (canFlipBackward() && !isFlipping) {
            isFlipping = true;
            setPosition(getPosition() - 1);

            if (views[getPosition()] == null) {
                views[getPosition()] = build(getPosition());
            }

            flip(getPosition(), getPosition() + 1);
        }
    }

    /**
     * True on every slide except the first.
     */
    public boolean canFlipBackward() {
        return getPosition() > 0;
    }

    /**
     * Compares the current index with the item count, allowing a forward flip while position is
     * below items.size().
     */
    public boolean canFlipForward() {
        return getPosition() < items.size();
    }

    public Context getCtx() {
        return ctx;
    }

    public void setCtx(Context ctx) {
        this.ctx = ctx;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
