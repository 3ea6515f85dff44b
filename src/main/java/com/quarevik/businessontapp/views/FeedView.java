package com.quarevik.businessontapp.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.RobinApp;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.images.ImageLoader;
import com.quarevik.businessontapp.images.ImageOptions;
import com.quarevik.businessontapp.images.tasks.BitmapBlurrerTask;
import com.quarevik.businessontapp.model.GraphData;
import com.quarevik.businessontapp.model.QueryData;
import com.quarevik.businessontapp.model.RobinWebViewClient;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.listmodel.Comment;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.ViewPostActivity;
import com.quarevik.businessontapp.ui.adapters.FeedArrayAdapter;
import com.quarevik.businessontapp.ui.commentsquestion.QuestionsCommentsActivity;
import com.quarevik.businessontapp.ui.users.LoginActivity;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;
import com.quarevik.businessontapp.utils.Utils;
import com.quarevik.businessontapp.views.viewmanager.CommentsViewManager;
import com.quarevik.businessontapp.views.viewmanager.SlideshowManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One card of the feed: the root of the list_feed_* row layouts. FeedArrayAdapter binds a post to
 * it and opens and closes it; the card keeps the post's state, binds its child views, fetches the
 * post's slides, tags, recommended posts, poll results and comments, renders the poll input and
 * runs the like, save, comment and share buttons. Server replies arrive on a worker thread, so each
 * callback posts its UI work to the main thread, and drops it when the card shows another post by then.
 */
public class FeedView extends RelativeLayout {

    /**
     * Comments fetched per "load more" tap.
     */
    private static final int COMMENT_PAGE = 10;

    /**
     * A pinch below this factor collapses the list, above EXPAND_SCALE it expands it again. The
     * factor restarts at 1 after each mode change.
     */
    private static final float COLLAPSE_SCALE = 0.75f;
    private static final float EXPAND_SCALE = 1.25f;

    private static final int TOAST_DURATION = 1500;

    private static final String LOADER_ID = "xxxxx";
    private static final String SHARE_HOST = "https://www.app.example/";
    private static final String TAG_LINK = "https://app.example/tag/";

    // ****************************** Post state ****************************** //

    /**
     * The post this card shows, one item of the adapter's list.
     */
    public JSONObject dataSource;
    public String postType;
    public int positionInAdapter;
    public int myPosition;
    public int layoutID;
    public boolean attached;
    public FeedArrayAdapter parentAdapter;
    public boolean refresh;
    public boolean upcoming;
    public String webContent;
    public JSONArray comments;
    /**
     * Fetched by getTagsAndPosts: the post's tags ({_id, label}) and the posts recommended with it.
     * Null until the reply arrives; the adapter nulls them on reuse.
     */
    public JSONArray tags;
    public JSONArray recommendPosts;
    /**
     * Fetched by getSlides, handed to SlideshowManager.init when the card opens.
     */
    public JSONArray slides;
    public SlideshowManager slideshowManager;
    /**
     * Number of answers to a poll, null until getNumAnswers has its reply.
     */
    public Integer numAnswers;
    public CommentsViewManager commsHandler;
    public List<Comment> commentsList;
    public AsyncTask imageLoadTask;

    public int typeColor;
    public int accentColor;
    public int backgroundColor;

    /**
     * Row heights in px, set by the adapter on each bind. The loader row is never sized, so it keeps
     * WRAP_CONTENT and a pinch that re-applies minHeight leaves it wrapping its spinner.
     */
    public int fullHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    public int minHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    public int collapsedHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    public boolean isScrolling;

    /**
     * Current step of an open survey, from 0.
     */
    public int surveyPos;
    public boolean pollClosed;
    public boolean hasAnswered;
    public boolean hasComments;

    public boolean animating;
    public boolean wasSelected;
    /**
     * A tap on the focused row opens it while this holds; a row starts selectable.
     */
    public boolean canBeSelected = true;
    /**
     * Set by a long press that asks to remove the card; the release of that press is then not a tap.
     */
    public boolean checkForDelete;
    public boolean allowRemovePrompt;

    // ****************************** Child views ****************************** //

    public View aFront;
    public View aBack;
    public View aCollapsed;
    public View aCollapsedViewed;
    public View aViewed;
    public View aButton;
    public View aFrontTextHolder;
    public View aContentWhiteBack;
    public View aComments;
    public View aLikesComments;
    public View aRecommendedPostsArea;
    public ViewGroup aRecommenedPostsContainer;
    public View aPollTapToAnswer;
    public View aFrontRating;
    public View aBackResponse;
    public View aFrontPollResponseArea;
    public View aPollComments;
    public View aPollQuestion;
    public ViewGroup aPollContainer;
    public View aSurveyProgress;
    public FrameLayout aSlideshow;
    public ProgressBar slideshowProgress;
    public View digestArea;

    public View questionArea;
    public TextView questionText;
    public ImageView questionImage;

    public RobinGraph graph;
    public ScrollView scrollView;
    public WebView webView;
    public View progress;
    public View progressAnswers;

    public ImageView ivBackground;
    public ImageView ivBackgroundBlur;
    public ImageView ivCollapsedImage;
    public ImageView ivCollapsedViewedBg;
    public ImageView ivViewed;
    public View ivContentBackBackground;
    public ImageView ivTapToAnswer;
    public ImageView ivSlideshowBackground;

    public ImageView bBookmark;
    public ImageView bLike;
    public ImageView bComment;
    public ImageView bSlideshowSave;
    public View bSlideshowBack;
    public View bShare;
    public TextView bPollCreatePoll;
    public TextView bPollViewComments;
    public View backPollLowerDivider;
    public View backPollUpperDivider;

    public TextView tvFrontTitle;
    public TextView tvBackTitle;
    public TextView tvCollapsedTitle;
    public TextView tvTagline;
    public TextView tvCollapsedTagline;
    public TextView tvCommentCount;
    public TextView tvFrontCommentsCount;
    public TextView tvCollapsedCommentCount;
    public TextView tvLikeCount;
    public TextView tvFrontLikesCount;
    public TextView tvCollapsedLikeCount;
    public TextView tvRecommendedPostsTopText;
    public TextView tvSlideShowTimeLength;
    public TextView tvStarText;
    public TextView tvTapToAnswerText;
    public TextView tvBackResponseText;
    public TextView tvFrontPollResponseText;
    public TextView tvFrontNumbResponses;
    public TextView tvFrontSlashLabel;
    public TextView tvBackSlashLabel;
    public TextView tvToastMessage;

    private View aFrontComments;
    private FeedSlash slashFront;
    private FeedSlash slashBack;

    // ****************************** Poll input ****************************** //

    /**
     * This session's answer as the server reports it ("" when none).
     */
    private String myAnswer = "";
    /**
     * Answers given to the steps of an open survey, sent together after the last step.
     */
    private List<String> surveyAnswers = new ArrayList<String>();
    private PercentageInput percentageInput;
    private TextView percentageValueText;
    private int percentageValue;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FeedView(Context context) {
        super(context);
    }

    public FeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Binds the child views of the row layout this card was inflated from. A layout holds only the
     * views its post type needs, so the others stay null.
     */
    public void initView() {
        aFront = findViewById(R.id.list_feed_front);
        aBack = findViewById(R.id.list_feed_back);
        aCollapsed = findViewById(R.id.list_feed_collapsed);
        aCollapsedViewed = findViewById(R.id.list_feed_collapsed_viewed);
        aViewed = findViewById(R.id.list_feed_viewed);
        aButton = findViewById(R.id.list_feed_button);
        aFrontTextHolder = findViewById(R.id.list_feed_front_text_holder);
        aContentWhiteBack = findViewById(R.id.list_feed_content_white_back);
        aComments = findViewById(R.id.list_feed_comments);
        aLikesComments = findViewById(R.id.list_feed_likes_comments);
        aFrontComments = findViewById(R.id.list_feed_front_comments);
        aRecommendedPostsArea = findViewById(R.id.list_feed_recommended_area);
        aRecommenedPostsContainer = (ViewGroup) findViewById(R.id.list_feed_recommended_container);
        aPollTapToAnswer = findViewById(R.id.list_feed_poll_tap_to_answer);
        aFrontRating = findViewById(R.id.list_feed_poll_front_rating);
        aBackResponse = findViewById(R.id.list_feed_poll_back_response);
        aFrontPollResponseArea = findViewById(R.id.list_feed_poll_front_response_area);
        aPollComments = findViewById(R.id.list_feed_poll_comments);
        aPollQuestion = findViewById(R.id.list_feed_poll_question);
        aPollContainer = (ViewGroup) findViewById(R.id.list_feed_poll_container);
        aSurveyProgress = findViewById(R.id.list_feed_survey_progress);
        aSlideshow = (FrameLayout) findViewById(R.id.list_feed_slideshow_area);
        slideshowProgress = (ProgressBar) findViewById(R.id.list_feed_slideshow_progress);
        digestArea = findViewById(R.id.list_feed_digest_area);

        questionArea = findViewById(R.id.list_feed_question_area);
        questionText = (TextView) findViewById(R.id.list_feed_question_text);
        questionImage = (ImageView) findViewById(R.id.list_feed_question_image);

        graph = (RobinGraph) findViewById(R.id.list_feed_poll_graph);
        scrollView = (ScrollView) findViewById(R.id.list_feed_scroll);
        webView = (WebView) findViewById(R.id.list_feed_webview);
        progress = findViewById(R.id.list_feed_poll_progress);
        progressAnswers = findViewById(R.id.list_feed_poll_progress_answers);

        ivBackground = (ImageView) findViewById(R.id.list_feed_background);
        ivBackgroundBlur = (ImageView) findViewById(R.id.list_feed_background_blur);
        ivCollapsedImage = (ImageView) findViewById(R.id.list_feed_collapsed_image);
        ivCollapsedViewedBg = (ImageView) findViewById(R.id.list_feed_collapsed_viewed_bg);
        ivViewed = (ImageView) findViewById(R.id.list_feed_viewed_image);
        ivContentBackBackground = findViewById(R.id.list_feed_content_back_background);
        ivTapToAnswer = (ImageView) findViewById(R.id.list_feed_tap_to_answer_image);
        ivSlideshowBackground = (ImageView) findViewById(R.id.list_feed_slideshow_background);

        bBookmark = (ImageView) findViewById(R.id.list_feed_bookmark);
        bLike = (ImageView) findViewById(R.id.list_feed_like);
        bComment = (ImageView) findViewById(R.id.list_feed_comment);
        bSlideshowSave = (ImageView) findViewById(R.id.list_feed_slideshow_save);
        bSlideshowBack = findViewById(R.id.list_feed_slideshow_back);
        bShare = findViewById(R.id.list_feed_share);
        bPollCreatePoll = (TextView) findViewById(R.id.list_feed_poll_create_poll);
        bPollViewComments = (TextView) findViewById(R.id.list_feed_poll_view_comments);
        backPollLowerDivider = findViewById(R.id.list_feed_poll_lower_divider);
        backPollUpperDivider = findViewById(R.id.list_feed_poll_upper_divider);

        tvFrontTitle = (TextView) findViewById(R.id.list_feed_front_title);
        tvBackTitle = (TextView) findViewById(R.id.list_feed_back_title);
        tvCollapsedTitle = (TextView) findViewById(R.id.list_feed_collapsed_title);
        tvTagline = (TextView) findViewById(R.id.list_feed_tagline);
        tvCollapsedTagline = (TextView) findViewById(R.id.list_feed_collapsed_tagline);
        tvCommentCount = (TextView) findViewById(R.id.list_feed_comment_count);
        tvFrontCommentsCount = (TextView) findViewById(R.id.list_feed_front_comment_count);
        tvCollapsedCommentCount = (TextView) findViewById(R.id.list_feed_collapsed_comment_count);
        tvLikeCount = (TextView) findViewById(R.id.list_feed_like_count);
        tvFrontLikesCount = (TextView) findViewById(R.id.list_feed_front_like_count);
        tvCollapsedLikeCount = (TextView) findViewById(R.id.list_feed_collapsed_like_count);
        tvRecommendedPostsTopText = (TextView) findViewById(R.id.list_feed_recommended_top_text);
        tvSlideShowTimeLength = (TextView) findViewById(R.id.list_feed_slideshow_time);
        tvStarText = (TextView) findViewById(R.id.list_feed_poll_star_text);
        tvTapToAnswerText = (TextView) findViewById(R.id.list_feed_tap_to_answer_text);
        tvBackResponseText = (TextView) findViewById(R.id.list_feed_poll_back_response_text);
        tvFrontPollResponseText = (TextView) findViewById(R.id.list_feed_poll_front_response_text);
        tvFrontNumbResponses = (TextView) findViewById(R.id.list_feed_poll_front_num_responses);
        tvFrontSlashLabel = (TextView) findViewById(R.id.list_feed_front_slash_label);
        tvBackSlashLabel = (TextView) findViewById(R.id.list_feed_back_slash_label);
        tvToastMessage = (TextView) findViewById(R.id.list_feed_toast_message);

        slashFront = (FeedSlash) findViewById(R.id.list_feed_front_slash);
        slashBack = (FeedSlash) findViewById(R.id.list_feed_back_slash);

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return promptRemove();
            }
        });
    }

    /**
     * Releases a row before the list reuses it for another post: pending image loads stop, the
     * back pane content is cleared and the per-post state starts over.
     */
    public void detachView() {
        attached = false;

        if (imageLoadTask != null) {
            imageLoadTask.cancel(true);
            imageLoadTask = null;
        }
        if (commsHandler != null) {
            commsHandler.clearComments();
            commsHandler = null;
        }
        commentsList = null;

        if (webView != null) {
            webView.loadUrl("about:blank");
        }
        if (aRecommenedPostsContainer != null) {
            aRecommenedPostsContainer.removeAllViews();
        }
        removeInput();

        if (ivBackground != null) {
            ivBackground.setImageDrawable(null);
        }
        if (ivBackgroundBlur != null) {
            ivBackgroundBlur.setImageDrawable(null);
            ivBackgroundBlur.setImageAlpha(255);
        }
        if (ivCollapsedImage != null) {
            ivCollapsedImage.setImageDrawable(null);
        }
        if (tvToastMessage != null) {
            tvToastMessage.setVisibility(GONE);
        }

        wasSelected = false;
        animating = false;
        canBeSelected = true;
        checkForDelete = false;
        allowRemovePrompt = false;
        isScrolling = false;
        hasAnswered = false;
        numAnswers = null;
        myAnswer = "";
        surveyPos = 0;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A new press after a removal prompt makes the card tappable again.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && allowRemovePrompt) {
            allowRemovePrompt = false;
            checkForDelete = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A long press on a closed card in the feed asks whether to remove it; the adapter's dialog
     * then removes it through removeItemFromFeed.
     */
    private boolean promptRemove() {
        if (parentAdapter == null || parentAdapter.skipAnimation || parentAdapter.selectedView != null || dataSource == null) {
            return false;
        }
        if (wasSelected || animating || LOADER_ID.equals(dataSource.optString("_id"))) {
            return false;
        }
        checkForDelete = true;
        allowRemovePrompt = true;
        parentAdapter.removeRow = this;
        parentAdapter.removeItemPosition = myPosition;
        parentAdapter.doRemovePrompt();
        return true;
    }

    /**
     * Runs a reply's UI work on the main thread, also while the row is off screen (a View's own
     * post would wait until it is attached again).
     */
    private void runOnMain(Runnable work) {
        mainHandler.post(work);
    }

    private String getPostId() {
        return dataSource == null ? "" : dataSource.optString("_id");
    }

    /**
     * True when a reply about postId still belongs to this card, which may show another post now.
     */
    private boolean isShowing(String postId) {
        return dataSource != null && !TextUtils.isEmpty(postId) && postId.equals(dataSource.optString("_id"));
    }

    /**
     * The data of a successful reply, or null.
     */
    private static JSONObject okData(JSONObject json) {
        return json.optInt("code") == 200 ? json.optJSONObject("data") : null;
    }

    private List<NameValuePair> inspectPairs(String postId) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("_id", postId));
        pairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getContext())));
        return pairs;
    }

    private List<NameValuePair> interactPairs(String action) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getContext())));
        pairs.add(new BasicNameValuePair("postId", getPostId()));
        pairs.add(new BasicNameValuePair("action", action));
        return pairs;
    }

    // ****************************** Fetches ****************************** //

    /**
     * Fetches the slides of a slideshow post into slides.
     */
    public void getSlides(String postId) {
        RobinClient.call(Endpoint.POST_INSPECT, this, "receiveSlides", getContext(), inspectPairs(postId));
    }

    public void receiveSlides(JSONObject json) {
        final JSONObject data = okData(json);
        if (data == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (isShowing(data.optString("_id"))) {
                    slides = data.optJSONArray("slides");
                }
            }
        });
    }

    /**
     * Fetches the post's tags and the posts recommended with it. An open card shows them as soon as
     * they arrive.
     */
    public void getTagsAndPosts(String postId) {
        RobinClient.call(Endpoint.POST_INSPECT, this, "receiveTagsAndPosts", getContext(), inspectPairs(postId));
    }

    public void receiveTagsAndPosts(JSONObject json) {
        final JSONObject data = okData(json);
        if (data == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!isShowing(data.optString("_id"))) {
                    return;
                }
                JSONArray newTags = data.optJSONArray("tags");
                JSONArray newPosts = data.optJSONArray("recommendedPosts");
                tags = newTags != null ? newTags : new JSONArray();
                recommendPosts = newPosts != null ? newPosts : new JSONArray();
                if (wasSelected && !animating && aBack != null && aBack.getVisibility() == VISIBLE) {
                    loadWebContent("");
                    createRecommendedPosts();
                }
            }
        });
    }

    /**
     * Fetches a poll's results and whether this session has answered, then shows them on the front.
     * Video cards take no answers.
     */
    public void getNumAnswers() {
        hasAnswered = false;
        myAnswer = "";
        if ("video".equals(postType) || dataSource == null) {
            return;
        }
        if (progressAnswers != null) {
            progressAnswers.setVisibility(VISIBLE);
        }
        RobinClient.call(Endpoint.POST_INSPECT, this, "receiveNumAnswers", getContext(), inspectPairs(getPostId()));
    }

    public void receiveNumAnswers(final JSONObject json) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                JSONObject data = okData(json);
                if (data == null) {
                    // No results to show; the card can still be opened and answered.
                    if (progressAnswers != null) {
                        progressAnswers.setVisibility(GONE);
                    }
                    return;
                }
                if (!isShowing(data.optString("_id"))) {
                    return;
                }
                if (progressAnswers != null) {
                    progressAnswers.setVisibility(GONE);
                }
                applyResults(data);
                if (!wasSelected) {
                    showFrontResults();
                }
            }
        });
    }

    /**
     * Reads the poll part of a post reply: results, numAnswers, answered and myAnswer.
     */
    private void applyResults(JSONObject data) {
        numAnswers = data.optInt("numAnswers");
        hasAnswered = data.optBoolean("answered");
        myAnswer = data.optString("myAnswer");

        List<GraphData> values = new ArrayList<GraphData>();
        JSONArray results = data.optJSONArray("results");
        float total = 0;
        float weighted = 0;
        if (results != null) {
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.optJSONObject(i);
                if (result == null) {
                    continue;
                }
                GraphData datum = new GraphData();
                datum.setLabel(result.optString("label"));
                datum.setCount(result.optInt("count"));
                datum.setNumValue((float) result.optDouble("value", 0));
                values.add(datum);
                total += datum.getCount();
                weighted += datum.getCount() * datum.getNumValue();
            }
        }

        if (graph != null) {
            graph.values = values;
            graph.type = graphTypeFor(postType);
            graph.setTypeColor(typeColor);
        }

        if (tvStarText != null) {
            float average = total > 0 ? weighted / total : 0;
            tvStarText.setText(String.format(Locale.US, "%.1f", average));
        }

        if (tvFrontNumbResponses != null) {
            tvFrontNumbResponses.setText(numAnswers + (numAnswers == 1 ? " response" : " responses"));
        }

        if (tvFrontPollResponseText != null) {
            if (hasAnswered && !TextUtils.isEmpty(myAnswer)) {
                tvFrontPollResponseText.setText("You answered: " + Utils.cleanUpText(myAnswer) + ("percentage".equals(postType) ? "%" : ""));
            } else if (pollClosed) {
                tvFrontPollResponseText.setText("This poll is closed");
            } else {
                tvFrontPollResponseText.setText("");
            }
        }

        if (tvBackResponseText != null) {
            if ("percentage".equals(postType) && hasAnswered) {
                tvBackResponseText.setText("You said " + myAnswer + "%");
                tvBackResponseText.setVisibility(VISIBLE);
            } else {
                tvBackResponseText.setVisibility(GONE);
            }
        }
    }

    private static RobinGraph.GraphType graphTypeFor(String type) {
        if ("boolean".equals(type)) {
            return RobinGraph.GraphType.PIE;
        } else if ("percentage".equals(type) || "range".equals(type)) {
            return RobinGraph.GraphType.AVERAGE;
        } else if ("survey".equals(type)) {
            return RobinGraph.GraphType.THANKS;
        }
        return RobinGraph.GraphType.BAR_HORIZONTAL;
    }

    /**
     * Answered or closed polls show their results on the front, the others invite an answer (the
     * same states the adapter restores when a card closes).
     */
    private void showFrontResults() {
        if (graph == null) {
            return;
        }
        if (hasAnswered || pollClosed) {
            if ("percentage".equals(postType) && aBackResponse != null) {
                aBackResponse.setVisibility(VISIBLE);
            }
            if (!"range".equals(postType)) {
                graph.setVisibility(VISIBLE);
                graph.refreshGraph();
                aFrontRating.setVisibility(GONE);
            } else {
                graph.setVisibility(GONE);
                aFrontRating.setVisibility(VISIBLE);
            }
            aPollTapToAnswer.setVisibility(GONE);
            aFrontPollResponseArea.setVisibility("survey".equals(postType) ? GONE : VISIBLE);
        } else {
            aPollTapToAnswer.setVisibility(VISIBLE);
            aFrontPollResponseArea.setVisibility(GONE);
            graph.setVisibility(GONE);
            aFrontRating.setVisibility(GONE);
        }
    }

    // ****************************** Images ****************************** //

    /**
     * ImageLoader callback once the background picture is shown (uri is "" when there is none):
     * the blurred copy is made from it.
     */
    public void imageLoaded(String uri) {
        if (TextUtils.isEmpty(uri) || ivBackground == null || ivBackgroundBlur == null) {
            return;
        }
        if (parentAdapter != null && parentAdapter.collapseMode) {
            // Only the collapsed thumbnail loads in collapse mode.
            return;
        }
        Drawable drawable = ivBackground.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 4 || bitmap.getHeight() < 4) {
            return;
        }
        BitmapBlurrerTask task = new BitmapBlurrerTask(ivBackgroundBlur, getContext(), bitmap, false);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new QueryData(uri, false));
    }

    /**
     * Gives the picture and its blurred copy the height of the open card, so the picture keeps its
     * scale while the card grows and shrinks.
     */
    public void fixImageHeight() {
        if (fullHeight <= 0) {
            return;
        }
        if (ivBackground != null) {
            ViewGroup.LayoutParams params = ivBackground.getLayoutParams();
            params.height = fullHeight;
            ivBackground.setLayoutParams(params);
        }
        if (ivBackgroundBlur != null) {
            ViewGroup.LayoutParams params = ivBackgroundBlur.getLayoutParams();
            params.height = fullHeight;
            ivBackgroundBlur.setLayoutParams(params);
        }
    }

    /**
     * Colours the diagonal slashes of the card.
     */
    public void setUpSlashs(int color) {
        if (slashFront != null) {
            slashFront.setSlashColor(color);
            slashFront.init();
        }
        if (slashBack != null) {
            slashBack.setSlashColor(color);
            slashBack.init();
        }
    }

    /**
     * Shows the comment count on the front only when the post has comments.
     */
    public void applyCommentToFront(boolean hasComments) {
        if (aFrontComments != null) {
            aFrontComments.setVisibility(hasComments ? VISIBLE : GONE);
        }
    }

    // ****************************** List effects ****************************** //

    /**
     * The top row of the list has scrolled scrolly px up: its picture blurs as it leaves.
     */
    public void scrollView(int scrolly) {
        if (ivBackgroundBlur == null || wasSelected) {
            return;
        }
        ivBackgroundBlur.setImageAlpha((int) (255 * scrollRatio(scrolly)));
    }

    /**
     * The row above has scrolled scrolly px up: this row's picture clears as it comes into focus.
     * 0 leaves it fully blurred.
     */
    public void scrollUnderView(float scrolly) {
        if (ivBackgroundBlur == null || wasSelected) {
            return;
        }
        ivBackgroundBlur.setImageAlpha((int) (255 * (1 - scrollRatio(scrolly))));
    }

    private float scrollRatio(float scrolly) {
        int height = getHeight() > 0 ? getHeight() : minHeight;
        if (height <= 0) {
            return 0;
        }
        float ratio = scrolly / height;
        return Math.max(0, Math.min(1, ratio));
    }

    /**
     * Tells the adapter which list mode a pinch with this accumulated factor asks for: true for
     * collapsed rows.
     */
    public boolean onScaleChanged(float scaleFactor) {
        boolean collapsed = parentAdapter != null && parentAdapter.collapseMode;
        if (!collapsed && scaleFactor < COLLAPSE_SCALE) {
            collapsed = true;
        } else if (collapsed && scaleFactor > EXPAND_SCALE) {
            collapsed = false;
        }
        return collapsed;
    }

    // ****************************** Item buttons ****************************** //

    /**
     * Like, save, comment, share and (slideshows) save-progress buttons, with their look taken from
     * the local lists.
     */
    public void initItemBtns() {
        final String postId = getPostId();
        Context ctx = getContext();

        if (bLike != null) {
            bLike.setEnabled(true);
            bLike.setImageResource(RobinLocalManager.hasBeenLiked(postId, ctx) ? R.drawable.ic_like_filled : R.drawable.ic_like);
            bLike.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleLike();
                }
            });
        }

        if (bBookmark != null) {
            bBookmark.setEnabled(true);
            bBookmark.setImageResource(RobinLocalManager.hasBeenSaved(postId, ctx) ? R.drawable.ic_bookmark_filled : R.drawable.ic_save);
            bBookmark.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSave();
                }
            });
        }

        if (bComment != null) {
            bComment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openComposer(false);
                }
            });
        }

        if (bShare != null) {
            bShare.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    share();
                }
            });
        }

        if (bSlideshowSave != null) {
            bSlideshowSave.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveSlideshowPosition();
                }
            });
        }
    }

    /**
     * Question posts: the comment button answers the question.
     */
    public void setUpButtons() {
        if (bComment != null) {
            bComment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openComposer(true);
                }
            });
        }
    }

    private void toggleLike() {
        boolean liked = RobinLocalManager.hasBeenLiked(getPostId(), getContext());
        bLike.setEnabled(false);
        bLike.setImageResource(liked ? R.drawable.ic_like : R.drawable.ic_like_filled);
        RobinClient.call(Endpoint.INTERACT, this, "readLikeResult", getContext(), interactPairs(liked ? "unlike" : "like"));
    }

    /**
     * Takes the dislike of a card removed from the feed to the server.
     */
    public void disLikePost() {
        RobinClient.call(Endpoint.INTERACT, this, "readLikeResult", getContext(), interactPairs("dislike"));
    }

    /**
     * Reply to like, unlike and dislike: the session's liked posts and the post's like count.
     */
    public void readLikeResult(final JSONObject json) {
        final JSONObject data = okData(json);
        if (data != null) {
            RobinLocalManager.setLikesOnLocal(data, getContext());
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (bLike != null) {
                    bLike.setEnabled(true);
                    bLike.setImageResource(RobinLocalManager.hasBeenLiked(getPostId(), getContext()) ? R.drawable.ic_like_filled
                            : R.drawable.ic_like);
                }
                if (data == null || !isShowing(data.optString("_id")) || !data.has("likeCount")) {
                    return;
                }
                int likeCount = data.optInt("likeCount");
                try {
                    dataSource.put("likeCount", likeCount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (tvLikeCount != null) {
                    tvLikeCount.setText("" + likeCount);
                }
                if (tvFrontLikesCount != null) {
                    tvFrontLikesCount.setText("" + likeCount);
                }
                if (tvCollapsedLikeCount != null) {
                    tvCollapsedLikeCount.setText("" + likeCount);
                }
            }
        });
    }

    private void toggleSave() {
        boolean saved = RobinLocalManager.hasBeenSaved(getPostId(), getContext());
        bBookmark.setEnabled(false);
        bBookmark.setImageResource(saved ? R.drawable.ic_save : R.drawable.ic_bookmark_filled);
        RobinClient.call(Endpoint.INTERACT, this, "readSaveResult", getContext(), interactPairs(saved ? "unsave" : "save"));
    }

    /**
     * Reply to save and unsave: the session's saved posts.
     */
    public void readSaveResult(final JSONObject json) {
        final JSONObject data = okData(json);
        if (data != null) {
            RobinLocalManager.setSavesOnLocal(data, getContext());
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (bBookmark == null) {
                    return;
                }
                bBookmark.setEnabled(true);
                boolean saved = RobinLocalManager.hasBeenSaved(getPostId(), getContext());
                bBookmark.setImageResource(saved ? R.drawable.ic_bookmark_filled : R.drawable.ic_save);
                if (data != null && isShowing(data.optString("_id"))) {
                    showToastMessage(saved ? "Saved" : "Removed from saved");
                }
            }
        });
    }

    /**
     * Opens the composer for a comment on this post, or for an answer to a question post. Logged
     * out users sign in first.
     */
    private void openComposer(boolean answer) {
        Context ctx = getContext();
        if (!RobinLocalManager.isLoggedIn(ctx)) {
            Intent login = new Intent(ctx, LoginActivity.class);
            login.putExtra(LoginActivity.EXTRA_JUST_FINISH, true);
            ctx.startActivity(login);
            return;
        }
        Intent i = new Intent(ctx, QuestionsCommentsActivity.class);
        i.putExtra(QuestionsCommentsActivity.EXTRA_QUESTION, answer);
        i.putExtra(QuestionsCommentsActivity.EXTRA_EDIT_OR_ANSWER, answer);
        i.putExtra(QuestionsCommentsActivity.EXTRA_POST_ID, getPostId());
        i.putExtra(QuestionsCommentsActivity.EXTRA_POST_TITLE, Utils.cleanUpText(dataSource.optString("title")));
        if (ivBackgroundBlur != null) {
            Utils.setBackgroundForIntent(ivBackgroundBlur, i);
        }
        QuestionsCommentsActivity.CALLBACK = this;
        ctx.startActivity(i);
    }

    /**
     * Shares a picture of the card with the post's title and link. Poll cards already wrote their
     * picture when they opened.
     */
    private void share() {
        String type = postType == null ? "" : postType;
        boolean pictureWritten = !type.equals("content") && !type.equals("question") && !type.equals("google_speed_test")
                && !type.equals("slideshow");
        if (pictureWritten) {
            shareImageReady(ImageLoader.getGeneratedShareImage());
        } else {
            try {
                ImageLoader.generateShareImage(this, this, "shareImageReady", getContext());
            } catch (Exception e) {
                e.printStackTrace();
                shareImageReady(null);
            }
        }
    }

    /**
     * ImageLoader callback with the path of the written picture.
     */
    public void shareImageReady(String path) {
        String title = Utils.cleanUpText(dataSource.optString("title"));
        String shareKey = dataSource.optString("shareKey");
        if (TextUtils.isEmpty(shareKey)) {
            shareKey = getPostId();
        }
        String link = SHARE_HOST + dataSource.optString("contentType") + "/" + shareKey;

        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, title + " " + link);
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            send.setType("image/jpeg");
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        } else {
            send.setType("text/plain");
        }
        Intent chooser = Intent.createChooser(send, "Share via");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(chooser);
    }

    /**
     * Keeps the slide the open slideshow is on, so it starts there next time.
     */
    private void saveSlideshowPosition() {
        if (slideshowManager == null) {
            return;
        }
        Utils.setSlideshowSavedPosition(getContext(), getPostId(), slideshowManager.getPosition());
        bSlideshowSave.setImageResource(R.drawable.ic_save_filled);
        showToastMessage("Progress saved");
    }

    private void showToastMessage(String message) {
        if (tvToastMessage == null) {
            return;
        }
        tvToastMessage.setText(message);
        tvToastMessage.setVisibility(VISIBLE);
        tvToastMessage.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvToastMessage.setVisibility(GONE);
            }
        }, TOAST_DURATION);
    }

    /**
     * RobinClient callback for a shared-post link tapped inside the card.
     */
    public void sendToViewPost(JSONObject result) {
        if (okData(result) != null) {
            Intent i = new Intent(getContext().getApplicationContext(), ViewPostActivity.class);
            i.putExtra(ViewPostActivity.EXTRA_VALUES, result.toString());
            i.putExtra("homeBackButton", true);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().getApplicationContext().startActivity(i);
        } else {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), "Sorry, this post could not be found.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // ****************************** Back pane content ****************************** //

    private void setUpWebView() {
        RobinWebViewClient client = new RobinWebViewClient();
        client.setAdapter(parentAdapter);
        client.setRetObj(this);
        webView.setWebViewClient(client);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    private void loadHtml(String body) {
        String html = "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"./css/content.css\"/>"
                + "<meta name='viewport' content='initial-scale=1.0, maximum-scale=1.0, user-scalable=no'/>"
                + "</head><body>" + body + "</body></html>";
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html; charset=UTF-8", "utf-8", null);
    }

    /**
     * Loads a content or question post into the web view, followed by its tags as links (a tapped
     * tag filters the feed) and by extraHtml.
     */
    public void loadWebContent(String extraHtml) {
        if (webView == null) {
            return;
        }
        setUpWebView();
        StringBuilder body = new StringBuilder(webContent == null ? "" : webContent);
        if (tags != null && tags.length() > 0) {
            body.append("<p class=\"tags\">");
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.optJSONObject(i);
                if (tag == null) {
                    continue;
                }
                String label = tag.optString("label");
                String encoded;
                try {
                    encoded = URLEncoder.encode(label, "UTF-8").replace("+", "%20");
                } catch (UnsupportedEncodingException e) {
                    encoded = label;
                }
                body.append("<a href=\"").append(TAG_LINK).append(tag.optString("_id")).append("/").append(encoded).append("\">#")
                        .append(TextUtils.htmlEncode(label)).append("</a> ");
            }
            body.append("</p>");
        }
        if (extraHtml != null) {
            body.append(extraHtml);
        }
        loadHtml(body.toString());
    }

    /**
     * Loads the poll's text into the web view above its input.
     */
    public void loadPollWebContent() {
        if (webView == null) {
            return;
        }
        setUpWebView();
        loadHtml(webContent == null ? "" : webContent);
    }

    /**
     * Fills the recommended area with one row per recommended post; a row opens its post.
     */
    public void createRecommendedPosts() {
        if (aRecommenedPostsContainer == null) {
            return;
        }
        aRecommenedPostsContainer.removeAllViews();
        if (recommendPosts == null || recommendPosts.length() == 0) {
            if (aRecommendedPostsArea != null) {
                aRecommendedPostsArea.setVisibility(GONE);
            }
            return;
        }
        if (aRecommendedPostsArea != null) {
            aRecommendedPostsArea.setVisibility(VISIBLE);
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < recommendPosts.length(); i++) {
            JSONObject post = recommendPosts.optJSONObject(i);
            if (post == null) {
                continue;
            }
            View row = inflater.inflate(R.layout.list_recommended_posts, aRecommenedPostsContainer, false);
            ImageView image = (ImageView) row.findViewById(R.id.list_recommended_posts_image);
            TextView title = (TextView) row.findViewById(R.id.list_recommended_posts_title);
            TextView tagline = (TextView) row.findViewById(R.id.list_recommended_posts_tagline);

            title.setText(Utils.cleanUpText(post.optString("title")));
            tagline.setText(Utils.cleanUpText(post.optString("tagline")));

            ImageOptions options = new ImageOptions(getContext());
            options.setQuery(post.optString("image"));
            options.setImageView(image);
            options.setImageQuality(FeedArrayAdapter.COLLAPSED_MODE_IMAGE_QUALITY);
            options.setDefaultImageRes(ImageLoader.ERROR_DEFAULT_IMAGE_RES);
            RobinApp.getLoader().loadImage(options);

            row.setBackgroundColor(i % 2 == 0 ? 0x33000000 : 0x66000000);
            row.setTag(post.optString("_id"));
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ViewPostActivity.class);
                    intent.putExtra(ViewPostActivity.EXTRA_POST_ID, (String) v.getTag());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            });
            aRecommenedPostsContainer.addView(row);
        }
    }

    /**
     * The question area shows the author's picture; it opens the author's profile when the post
     * names its author.
     */
    public void initQuestionArea() {
        if (questionImage == null || dataSource == null) {
            return;
        }
        final String authorId = dataSource.optString("authorId");
        final String authorName = dataSource.optString("authorName");
        if (TextUtils.isEmpty(authorId)) {
            questionImage.setOnClickListener(null);
            questionImage.setClickable(false);
            return;
        }
        questionImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), UserProfileActivity.class);
                i.putExtra("UserId", authorId);
                i.putExtra("username", authorName);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            }
        });
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View focus = null;
        if (parentAdapter != null && parentAdapter.callback != null) {
            focus = parentAdapter.callback.getFocus();
        }
        imm.hideSoftInputFromWindow(focus != null ? focus.getWindowToken() : getWindowToken(), 0);
    }

    // ****************************** Comments ****************************** //

    /**
     * Shows the comments. The first call on an opened card shows those the post came with; once
     * shown, a call (the "load more" row) fetches the next page. reload fetches them all again, as
     * after the user posted one.
     */
    public void buildCommentsView(boolean reload) {
        if (dataSource == null) {
            return;
        }
        if (reload || commsHandler != null) {
            List<NameValuePair> pairs = inspectPairs(getPostId());
            String method = "receiveComments";
            if (!reload) {
                int held = commentsList != null ? commentsList.size() : 0;
                pairs.add(new BasicNameValuePair("commentSkip", "" + held));
                pairs.add(new BasicNameValuePair("commentLimit", "" + COMMENT_PAGE));
                method = "receiveMoreComments";
            }
            RobinClient.call(Endpoint.POST_INSPECT, this, method, getContext(), pairs);
            return;
        }
        showComments();
    }

    private int commentCount() {
        int held = comments != null ? comments.length() : 0;
        return dataSource.optInt("commentCount", held);
    }

    private void showComments() {
        View holder = aComments != null ? aComments : aPollComments;
        if (holder == null) {
            return;
        }
        commentsList = new ArrayList<Comment>();
        if (comments != null) {
            for (int i = 0; i < comments.length(); i++) {
                JSONObject obj = comments.optJSONObject(i);
                if (obj != null) {
                    commentsList.add(toComment(obj));
                }
            }
        }
        commsHandler = new CommentsViewManager();
        commsHandler.setFeedView(this);
        commsHandler.setComments(commentsList);
        commsHandler.setCount(commentCount());
        commsHandler.bindView(holder);
        commsHandler.initView();
        commsHandler.buildComments(false);
    }

    private Comment toComment(JSONObject obj) {
        Comment c = new Comment();
        c.setCommentId(obj.optString("_id"));
        c.setId(obj.optString("userId"));
        c.setAuthorName(obj.optString("authorName"));
        c.setImage(obj.optString("authorImage"));
        c.setContent(obj.optString("content"));
        c.setLikes(obj.optInt("score"));
        c.setPublishDate(obj.optLong("publishDate"));
        c.setDisabled(obj.optBoolean("disabledByUser"));
        c.setReported(obj.optBoolean("reported"));
        c.setPostId(getPostId());
        c.setPostTitle(dataSource.optString("title"));
        return c;
    }

    /**
     * Reply with all the post's comments: they replace the held ones and are shown again.
     */
    public void receiveComments(final JSONObject json) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                JSONObject data = okData(json);
                if (data == null || !isShowing(data.optString("_id"))) {
                    return;
                }
                JSONArray newComments = data.optJSONArray("comments");
                comments = newComments != null ? newComments : new JSONArray();
                try {
                    dataSource.put("comments", comments);
                    dataSource.put("commentCount", data.optInt("commentCount", comments.length()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                hasComments = comments.length() > 0;
                String count = "" + comments.length();
                if (tvCommentCount != null) {
                    tvCommentCount.setText(count);
                }
                if (tvFrontCommentsCount != null) {
                    tvFrontCommentsCount.setText(count);
                }
                if (tvCollapsedCommentCount != null) {
                    tvCollapsedCommentCount.setText(count);
                }
                if (commsHandler != null) {
                    commsHandler.clearComments();
                }
                commsHandler = null;
                commentsList = null;
                if (wasSelected) {
                    showComments();
                }
            }
        });
    }

    /**
     * Reply with the next page of comments: they are added below those shown.
     */
    public void receiveMoreComments(final JSONObject json) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (commsHandler == null || commentsList == null) {
                    return;
                }
                JSONObject data = okData(json);
                if (data != null && isShowing(data.optString("_id"))) {
                    JSONArray more = data.optJSONArray("comments");
                    if (more != null) {
                        if (comments == null) {
                            comments = new JSONArray();
                        }
                        for (int i = 0; i < more.length(); i++) {
                            JSONObject obj = more.optJSONObject(i);
                            if (obj != null) {
                                comments.put(obj);
                                commentsList.add(toComment(obj));
                            }
                        }
                    }
                    commsHandler.setCount(data.optInt("commentCount", commsHandler.getCount()));
                }
                commsHandler.buildComments(true);
            }
        });
    }

    /**
     * Called by the composer, off the main thread, once the user's comment or answer is posted.
     */
    public void updateComments() {
        if (dataSource == null) {
            return;
        }
        String postId = getPostId();
        if (!RobinLocalManager.hasBeenCommented(postId, getContext())) {
            RobinLocalManager.putCommentOn(getContext(), postId);
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (bComment != null) {
                    bComment.setImageResource(R.drawable.ic_comment_filled);
                }
                buildCommentsView(true);
            }
        });
    }

    // ****************************** Poll buttons and input ****************************** //

    /**
     * "Create a poll" opens the question composer (sign-in first when logged out); "View comments"
     * shows the comments of an open poll not yet answered.
     */
    public void setUpPollButtons() {
        if (bPollCreatePoll != null) {
            bPollCreatePoll.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (RobinLocalManager.isLoggedIn(getContext())) {
                        if (parentAdapter != null && parentAdapter.callback != null) {
                            parentAdapter.callback.askAQuestion();
                        }
                    } else {
                        Intent login = new Intent(getContext(), LoginActivity.class);
                        login.putExtra(LoginActivity.EXTRA_QUESTION, true);
                        getContext().startActivity(login);
                    }
                }
            });
        }

        if (bPollViewComments != null) {
            boolean canView = !hasAnswered && !pollClosed && comments != null && comments.length() > 0;
            bPollViewComments.setVisibility(canView ? VISIBLE : GONE);
            if (canView) {
                bPollViewComments.setText("View comments (" + commentCount() + ")");
            }
            bPollViewComments.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(GONE);
                    if (aPollComments != null) {
                        aPollComments.setVisibility(VISIBLE);
                    }
                    if (commsHandler != null) {
                        commsHandler.clearComments();
                    }
                    commsHandler = null;
                    commentsList = null;
                    buildCommentsView(false);
                }
            });
        }
    }

    /**
     * Builds the answer input of the poll, or of the current survey step, in the poll container.
     * Answered and closed polls take no input.
     */
    public void renderInput() {
        if (aPollContainer == null || dataSource == null) {
            return;
        }
        aPollContainer.removeAllViews();
        percentageInput = null;
        percentageValueText = null;

        JSONArray steps = dataSource.optJSONArray("inputStructure");
        boolean survey = "survey".equals(postType) && steps != null && steps.length() > 0;

        if (hasAnswered || pollClosed) {
            aPollContainer.setVisibility(GONE);
            if (survey) {
                // Nothing is left to lose when the card closes.
                surveyPos = steps.length() - 1;
            }
            return;
        }
        aPollContainer.setVisibility(VISIBLE);

        String type = postType;
        JSONObject structure = dataSource.optJSONObject("inputStructure");
        if (survey) {
            if (surveyPos == 0) {
                surveyAnswers = new ArrayList<String>();
            }
            JSONObject step = steps.optJSONObject(surveyPos);
            if (step == null) {
                step = new JSONObject();
            }
            type = step.optString("type");
            structure = step.optJSONObject("inputStructure");
            showSurveyProgress(steps.length());

            TextView stepTitle = new TextView(getContext());
            stepTitle.setText(Utils.cleanUpText(step.optString("title")));
            stepTitle.setTextColor(typeColor);
            stepTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            stepTitle.setPadding(0, px(8), 0, px(8));
            aPollContainer.addView(stepTitle);
        }
        if (structure == null) {
            structure = new JSONObject();
        }

        if ("choice".equals(type) || "boolean".equals(type)) {
            JSONArray choices = structure.optJSONArray("choices");
            if (choices == null || choices.length() == 0) {
                choices = new JSONArray();
                choices.put("Yes");
                choices.put("No");
            }
            for (int i = 0; i < choices.length(); i++) {
                aPollContainer.addView(answerButton(Utils.cleanUpText(choices.optString(i)), choices.optString(i)));
            }
        } else if ("range".equals(type)) {
            int min = structure.optInt("minValue", 1);
            int max = structure.optInt("maxValue", 5);
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int value = min; value <= max; value++) {
                Button b = answerButton("" + value, "" + value);
                b.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(b);
            }
            aPollContainer.addView(row);
        } else if ("percentage".equals(type)) {
            renderPercentageInput();
        } else {
            // "open", "google_speed_test" and any other type take typed text.
            renderTextInput("google_speed_test".equals(type) ? "Your website address" : "Type your answer",
                    "google_speed_test".equals(type));
        }
    }

    private int px(int points) {
        return Utils.pointsToPixels(points, getContext());
    }

    private Button answerButton(String text, final String answer) {
        Button b = new Button(getContext());
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(typeColor);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(px(4), px(4), px(4), px(4));
        b.setLayoutParams(params);
        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                answerGiven(answer);
            }
        });
        return b;
    }

    private Button submitButton(OnClickListener listener) {
        Button submit = new Button(getContext());
        submit.setText("Submit");
        submit.setTextColor(Color.WHITE);
        submit.setBackgroundResource(R.color.leprechaun);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(px(4), px(8), px(4), px(4));
        submit.setLayoutParams(params);
        submit.setOnClickListener(listener);
        return submit;
    }

    private void renderPercentageInput() {
        percentageValue = 0;
        percentageValueText = new TextView(getContext());
        percentageValueText.setText("0%");
        percentageValueText.setTextColor(typeColor);
        percentageValueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        percentageValueText.setGravity(Gravity.CENTER);
        aPollContainer.addView(percentageValueText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        percentageInput = new PercentageInput(getContext());
        percentageInput.setParentItem(this);
        int size = px(200);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        aPollContainer.addView(percentageInput, params);

        aPollContainer.addView(submitButton(new OnClickListener() {
            @Override
            public void onClick(View v) {
                answerGiven("" + percentageValue);
            }
        }));
    }

    /**
     * PercentageInput reports the angle of the touch, 0 to 360 degrees clockwise from the top; it
     * stands for 0 to 100 percent.
     */
    public void applyPercentageValue(float angle) {
        percentageValue = Math.max(0, Math.min(100, Math.round(angle * 100 / 360)));
        if (percentageValueText != null) {
            percentageValueText.setText(percentageValue + "%");
        }
        if (percentageInput != null) {
            // Keeps the scrolling back pane from taking the drag away from the dial.
            if (percentageInput.getParent() != null) {
                percentageInput.getParent().requestDisallowInterceptTouchEvent(true);
            }
            percentageInput.invalidate();
        }
    }

    private void renderTextInput(String hint, boolean url) {
        final EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setTextColor(Color.BLACK);
        field.setSingleLine(url);
        field.setInputType(url ? EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI
                : EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
        aPollContainer.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        aPollContainer.addView(submitButton(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = field.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    Toast.makeText(getContext(), "Please type an answer", Toast.LENGTH_SHORT).show();
                    return;
                }
                answerGiven(text);
            }
        }));
    }

    private void showSurveyProgress(int stepCount) {
        if (aSurveyProgress == null) {
            return;
        }
        aSurveyProgress.setVisibility(VISIBLE);
        if (aSurveyProgress instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) aSurveyProgress;
            bar.setMax(stepCount);
            bar.setProgress(surveyPos + 1);
        }
    }

    /**
     * A survey step's answer moves to the next step; the last step, or a poll's only answer, goes
     * to the server.
     */
    private void answerGiven(String answer) {
        JSONArray steps = dataSource.optJSONArray("inputStructure");
        if ("survey".equals(postType) && steps != null) {
            surveyAnswers.add(answer);
            if (surveyPos < steps.length() - 1) {
                surveyPos++;
                hideKeyboard();
                renderInput();
                return;
            }
            sendAnswers(surveyAnswers);
        } else {
            List<String> answers = new ArrayList<String>();
            answers.add(answer);
            sendAnswers(answers);
        }
    }

    private void sendAnswers(List<String> answers) {
        hideKeyboard();
        aPollContainer.setVisibility(GONE);
        if (progress != null) {
            progress.setVisibility(VISIBLE);
        }
        List<NameValuePair> pairs = interactPairs("answer");
        if ("survey".equals(postType)) {
            for (int i = 0; i < answers.size(); i++) {
                pairs.add(new BasicNameValuePair("answer[" + i + "]", answers.get(i)));
            }
        } else {
            pairs.add(new BasicNameValuePair("answer", answers.get(0)));
        }
        RobinClient.call(Endpoint.INTERACT, this, "receiveAnswer", getContext(), pairs);
    }

    /**
     * Reply to an answer, with the poll's new results. The card then closes to show them on its
     * front.
     */
    public void receiveAnswer(final JSONObject json) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (progress != null) {
                    progress.setVisibility(GONE);
                }
                JSONObject data = okData(json);
                if (data == null) {
                    if ("survey".equals(postType) && !surveyAnswers.isEmpty()) {
                        // The last step is shown again; its answer is given anew.
                        surveyAnswers.remove(surveyAnswers.size() - 1);
                    }
                    if (aPollContainer != null && wasSelected) {
                        aPollContainer.setVisibility(VISIBLE);
                    }
                    Toast.makeText(getContext(), "Your answer could not be sent. Please try again.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!isShowing(data.optString("_id"))) {
                    return;
                }
                applyResults(data);
                hasAnswered = true;
                if ("google_speed_test".equals(postType)) {
                    RobinLocalManager.putSpeedTestOn(getContext(), myAnswer, data.optString("mobileL", null),
                            data.optString("desktopL", null));
                }
                if (wasSelected && !animating && parentAdapter != null) {
                    parentAdapter.deitemize(FeedView.this, false);
                } else {
                    showFrontResults();
                }
            }
        });
    }

    /**
     * Clears the answer input when the card closes.
     */
    public void removeInput() {
        if (aPollContainer != null) {
            aPollContainer.removeAllViews();
        }
        percentageInput = null;
        percentageValueText = null;
        if (aSurveyProgress != null) {
            aSurveyProgress.setVisibility(GONE);
        }
    }
}
