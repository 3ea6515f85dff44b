/*
 * Binds a list of JSON post objects to FeedView rows in a ListView, and drives each row's
 * expansion and flip between its front card and its detailed back side. getView picks one of five
 * layouts from the post's type and id, then recycles or inflates a FeedView. It then runs setup
 * helpers in a fixed order to fill in titles, counts, colors, images and touch handling. A tap
 * with little dragging reaches flipCard, which either scrolls the row into place or calls itemize.
 * itemize and deitemize chain a height animation with the two halves of a flip, swapping the row's
 * front, back and collapsed panels in between. The row being animated and its layout params sit in
 * shared fields that the animation callbacks read and then null out, so a second itemize or
 * deitemize started mid-chain overwrites them.
 */
package com.quarevik.businessontapp.ui.adapters;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.RobinApp;
import com.quarevik.businessontapp.animation.AnimationFactory;
import com.quarevik.businessontapp.animation.AnimationFactory.FlipDirection;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.images.ImageLoader;
import com.quarevik.businessontapp.images.ImageOptions;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.interfaces.ISearch;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.ViewPostActivity;
import com.quarevik.businessontapp.utils.Utils;
import com.quarevik.businessontapp.views.FeedList;
import com.quarevik.businessontapp.views.FeedView;
import com.quarevik.businessontapp.views.viewmanager.SlideshowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides binding rows, the adapter holds the list-wide UI state that rows and the hosting
 * activity read and write directly: the currently selected (expanded) row, the row pending
 * removal, and whether the feed is in collapse mode.
 */
public class FeedArrayAdapter extends BaseAdapter {

    private static final Logger logger = Logger.getLogger(FeedArrayAdapter.class.getName());

    /**
     * Duration in milliseconds handed to AnimationFactory.flipAnimation for every flip in both
     * directions.
     */
    private static final int ANIMATION_DURATION = 250;
    /**
     * Duration in milliseconds of the custom height animation (anim3) that grows a row before a
     * flip or shrinks it after one.
     */
    private static final int EXPAND_DURATION = 200;

    /**
     * Quality levels passed to ImageOptions.setImageQuality: normal for full card backgrounds,
     * question for the round author image, and collapsed for the small thumbnail in collapse mode.
     */
    public static final int NORMAL_MODE_IMAGE_QUALITY = 1;
    public static final int QUESTION_MODE_IMAGE_QUALITY = 3;
    public static final int COLLAPSED_MODE_IMAGE_QUALITY = 4;

    /**
     * Fraction of fullHeight given to the white panel behind the comments of an expanded content
     * or question card. For example, a fullHeight of 1600 gives (int)(1600 * 0.66) = 1056 pixels.
     */
    public static final double HEIGHT_OF_WHITE_BACKGROUND = 0.66;

    private Context context;
    private FeedList mParentListView;

    /**
     * When true, rows skip the flip animations. Content and question rows are then itemized
     * straight away in getView, and several click paths take their non-animated branch.
     */
    public boolean skipAnimation;

    /**
     * Counts the FeedViews inflated by getView; it is never incremented for recycled views.
     */
    private int mFeedViewCnt;

    /**
     * The row that the current itemize or deitemize chain is working on. Animation callbacks and
     * delayed runnables read it when they fire rather than when they are created, and several of
     * them set it to null.
     */
    private FeedView itemizedFeedView;
    private List<JSONObject> values;
    private Activity act;

    /**
     * The hosting activity, cast to ISearch in the constructor. It receives list-level requests
     * such as scrolling, channel changes, loading more posts, removing items and view mode
     * changes.
     */
    public ISearch callback;

    /**
     * Layout params captured when an itemize or deitemize begins, so the anonymous animations can
     * resize the row, its faces, background images, scroll area and white panel on every frame.
     * They are nulled once a chain completes.
     */
    private LayoutParams params;
    private LayoutParams scrollParams;
    private LayoutParams _imageParams;
    private LayoutParams _blurParams;
    private RelativeLayout.LayoutParams backParams;
    private RelativeLayout.LayoutParams frontParams;
    private RelativeLayout.LayoutParams whiteBackParams;

    private Typeface titleType;
    private Typeface taglineType;
    private Typeface tapToAnswerType;
    private Typeface roboto;
    private Drawable likeBlue;
    private Drawable saveBlue;

    private Animation animProgress;

    /**
     * Set from outside while a page of posts is loading. The touch listener ignores clicks while
     * it is true, so no card starts flipping during a reload.
     */
    public boolean isLoadingMorePosts = false;

    private LayoutInflater inflater;

    // Flag item that has been selected and it's position

    public FeedView selectedView = null;

    /**
     * Index into values of the row awaiting removal, or -1 when none is pending.
     * removeItemFromFeed does nothing while it is -1.
     */
    public int removeItemPosition = -1;
    public FeedView removeRow = null;
    /**
     * When true, rows use the collapsed panel at collapseSize height instead of the full front
     * card. scaleViews recomputes it, and most setup and deitemize steps branch on it.
     */
    public boolean collapseMode = false;
    /**
     * Sizes fixed at construction. viewHeight is a row's resting height, fullHeight its expanded
     * height, viewWidth the row width, and collapseSize a quarter of fullHeight.
     */
    private final int viewHeight;
    private final int viewWidth;
    private final int fullHeight;
    private final int collapseSize;

    private float initialTitleHolderHeight = 0;

    /**
     * Mirrors RobinLocalManager.getCurrentListMode. When true, the trailing loader row shows the
     * digest area instead of requesting more posts.
     */
    private boolean digestMode = false;

    /**
     * The int values are what getItemViewType returns to the ListView for recycling. COUNT is not
     * a row type; its value, 5, is the number of real types (0 to 4) reported by getViewTypeCount.
     */
    public enum ViewType {
        CONTENT(0), POLL(1), SLIDESHOW(2), VIDEO(3), LOADER(4), COUNT(5);
        public final int value;

        ViewType(int value) {
            this.value = value;
        }
    }

    public static final String AD = "ad";

    /**
     * The activity must implement ISearch, because the cast to ISearch throws ClassCastException
     * otherwise. ctx supplies assets, resources and the inflater, while the activity is kept
     * separately.
     */
    public FeedArrayAdapter(Activity context, Context ctx, List<JSONObject> values, int viewWidth, int viewHeight, int fullHeight, boolean skipAnimation,
                            FeedList parentListView) {

        super();
        setupLogger();

        mParentListView = parentListView;

        this.callback = (ISearch) context;
        this.act = context;
        this.context = ctx;
        this.values = values;
        this.viewHeight = viewHeight;
        this.viewWidth = viewWidth;
        this.fullHeight = fullHeight;

        // Integer division gives the collapsed row height. For example, a fullHeight of 1601 gives
        // 400.
        this.collapseSize = fullHeight / 4;

        this.skipAnimation = skipAnimation;
        this.mFeedViewCnt = 0;

        // The fonts and filled icons are loaded once per adapter and shared by every row that
        // getView binds, instead of being loaded again on each bind.
        this.titleType = Typeface.createFromAsset(ctx.getAssets(), "fonts/Lato-Bol.ttf");
        this.taglineType = Typeface.createFromAsset(ctx.getAssets(), "fonts/Lato-Reg.ttf");
        this.tapToAnswerType = Typeface.createFromAsset(ctx.getAssets(), "fonts/Montserrat-Regular.ttf");
        this.roboto = Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-Thin.ttf");

        this.likeBlue = ctx.getResources().getDrawable(R.drawable.ic_like_filled);
        this.saveBlue = ctx.getResources().getDrawable(R.drawable.ic_bookmark_filled);

        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reads the digest flag once here; resetDataSourceTo reads it again when the data changes.
        this.digestMode = RobinLocalManager.getCurrentListMode(ctx);

    }

    public Context getContext() {
        return context;
    }

    private void setupLogger() {
        // The logger is static, so it takes its handler once.
        if (logger.getHandlers().length > 0) {
            return;
        }
        ConsoleHandler handler = new ConsoleHandler();
        //SimpleFormatter to keep output readable
        handler.setFormatter(new SimpleFormatter());
        // Both the handler and the logger are set to Level.ALL, so no record is filtered out
        // before it reaches the console.
        handler.setLevel(Level.ALL);
        logger.addHandler(handler);
        logger.setLevel(Level.ALL);
    }

    /**
     * Replaces the whole data set with the given list and picks up a fresh inflater and digest
     * mode from ctx. It then redraws and jumps the list back to its first row, unlike
     * updateListings, which keeps the scroll position.
     */
    public void resetDataSourceTo(List<JSONObject> newDS, Context ctx) {
        this.values = null;
        this.values = newDS;
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.digestMode = RobinLocalManager.getCurrentListMode(ctx);
        notifyDataSetChanged();
        mParentListView.setSelection(0);
    }


    @SuppressWarnings("unused")
    private void callToLoadAds() {
    }

    @Override
    public int getCount() {
        // A null data list counts as zero rows, so the ListView can be bound before any posts
        // arrive.
        int nCount = 0;
        if (values != null)
            nCount = values.size();
        return nCount;
    }

    @Override
    public Object getItem(int position) {
        return values.get(position);
    }

    /**
     * Ids are just positions, and hasStableIds returns false, so an id shifts when earlier items
     * are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The checks run in order and later matches override earlier ones. Type "poll" or an empty
     * type gives POLL, "question" goes back to CONTENT, "slideshow" and "video" get their own
     * types, and a post whose _id is the literal "xxxxx" becomes LOADER whatever its type.
     */
    @Override
    public int getItemViewType(int position) {
        JSONObject value = values.get(position);

        String postType = value.optString("type");
        String postId = value.optString("_id");

        int returnVal = ViewType.CONTENT.value;

        // Any type other than "content" starts out as POLL; the checks below only narrow it for
        // question, slideshow and video.
        if (!postType.equals("content")) {
            returnVal = ViewType.POLL.value;
        }

        if (postType.equals("question")) {
            returnVal = ViewType.CONTENT.value;
        }

        if (postType.equals("slideshow")) {
            returnVal = ViewType.SLIDESHOW.value;
        }

        if (postType.equals("video")) {
            returnVal = ViewType.VIDEO.value;
        }

        // The sentinel id marks the trailing loading or end-of-list row, so this check has to stay
        // last to win over the type.
        if (postId.equals("xxxxx")) {
            returnVal = ViewType.LOADER.value;
        }

        return returnVal;
    }

    /**
     * Builds or rebinds one row. It chooses the layout for the row's view type, resets a recycled
     * FeedView, stamps position and data on it, and then either sets up the loader row or runs the
     * card setup helpers. The helpers run in a fixed order that later steps depend on.
     */
    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeedView view = (FeedView) convertView;
        boolean isReused = false;
        int viewType = getItemViewType(position);
        int layoutId;

        JSONObject value = (JSONObject) getItem(position);
        String postId = value.optString("_id");
        String postType = value.optString("type");


        // The layout must agree with getItemViewType. The ListView only hands back a convertView
        // inflated for the same view type, which keeps the FeedView cast and the field reuse below
        // consistent.
        if (viewType == ViewType.CONTENT.value) {
            layoutId = R.layout.list_feed_content;
        } else if (viewType == ViewType.POLL.value) {
            layoutId = R.layout.list_feed_poll;
        } else if (viewType == ViewType.SLIDESHOW.value) {
            layoutId = R.layout.list_feed_slideshow;
        } else if (viewType == ViewType.VIDEO.value) {
            layoutId = R.layout.list_feed_video;
        } else if (viewType == ViewType.LOADER.value) {
            layoutId = R.layout.list_feed_loader;
        } else {
            assert (false) : "unknown layoutId";
            layoutId = R.layout.list_feed_content;
        }


        if (view == null)

        {
            // attachToRoot is false, so the parent only supplies layout params and the ListView
            // adds the row itself.
            view = (FeedView) inflater.inflate(layoutId, parent, false);
            this.mFeedViewCnt++;
        } else

        {
            // A recycled row is detached first. Then its cached recommendations, tags, slideshow
            // manager and slides are cleared, so the setup helpers see null and fetch them again
            // for the new post through getTagsAndPosts or getSlides.
            isReused = true;

            view.detachView();

            view.recommendPosts = null;
            view.tags = null;
            view.slideshowManager = null;
            view.slides = null;
        }

        view.positionInAdapter = position;
        view.layoutID = layoutId;
        view.attached = true;
        view.postType = postType;

        // initView and setUpGraph run before dataSource is replaced, and setUpGraph takes the post
        // JSON directly instead of reading the view's dataSource.
        view.initView();
        setUpGraph(view, value);

        view.parentAdapter = this;

        view.myPosition = position;
        Log.v("datasource", "before scaleView.dataSource=" + view.dataSource);
        view.dataSource = value;
        Log.v("datasource", "after scaleView.dataSource=" + view.dataSource);        // Handle the case of a loading or end-of-list position

        // Loader rows get only the loading or end setup. None of the card setup below, the touch
        // listener or runScrolls applies to them.
        if (postId.equals("xxxxx")) {

            view = (FeedView) setUpLoadingOrEndView(view, value, isReused);

        } else {

            String myTitleStr = value.optString("title");

            String myBusinessNameStr = value.optString("businessName");
            String myTitlePlusBusinessStr;
            // A non-empty business name goes on its own line under the title. For example, title
            // "Sale" and business "Shop" become "Sale", a platform line separator, and "Shop".
            if (!myBusinessNameStr.equals("")) {
                myTitlePlusBusinessStr = String.format("%s%n%s", myTitleStr, myBusinessNameStr);
            } else {
                myTitlePlusBusinessStr = myTitleStr;
            }

            String myTaglineStr = value.optString("tagline");
            String myWebContent = Utils.cleanUpTextHtml(value.optString("content"));

            myTaglineStr = Utils.cleanUpText(myTaglineStr);
            myTitleStr = Utils.cleanUpText(myTitleStr);
            myTitlePlusBusinessStr = Utils.cleanUpText(myTitlePlusBusinessStr);

            // This has to come before setUpCommentsSection, because it stores the post's comments
            // array on the view and the comment counts are read from there.
            setUpTitlesContentAndSizing(view, value, postId, myTitlePlusBusinessStr, myTaglineStr, myWebContent, isReused);

            setUpCommentsSection(view, value, postType);

            if (view.questionArea != null) {
                view.questionText.setTypeface(roboto);
            }

            /* sets up touch handling so the card can be flipped */
            setupOnClick(view, position, position);

            // Cards other than content and question are routed by type: slideshows get slideshow
            // setup, and every remaining type, such as polls, gets poll setup.
            if (!postType.equals("content") && !postType.equals("question")) {
                if (!postType.equals("slideshow")) {
                    setUpPollCards(view, value, isReused);
                } else if (postType.equals("slideshow")) {
                    setUpSlideshowCards(position, view, value, postId);
                }
            } else {
                setUpContentQuestionCards(position, view, value, postId, myTitleStr);
            }

            setupBackgroundImage(view);

            // With no branding image, the tap-to-answer icon falls back to the bundled drawable,
            // decoded synchronously on this thread.
            if (view.ivTapToAnswer != null) {
                String imageUri = view.dataSource.optString("brandingImage");

                if (!imageUri.equals("")) {
                    ImageOptions options = new ImageOptions(context);
                    options.setQuery(imageUri);
                    options.setImageView(view.ivTapToAnswer);
                    options.setImageQuality(NORMAL_MODE_IMAGE_QUALITY);

                    // The returned task is kept on the view, so the row can refer to its pending
                    // image load.
                    view.imageLoadTask = RobinApp.getLoader().loadImage(options);
                } else {
                    Bitmap bm = BitmapFactory.decodeResource(((Activity) getContext()).getResources(), R.drawable.ic_tap_to_answer);
                    view.ivTapToAnswer.setImageBitmap(bm);
                }
            }

            // Buttons are initialised after the card setup, so they see the data and colors that
            // setup has already applied.
            view.initItemBtns();

            if (postType.equals("question")) {
                view.setUpButtons();
            }

            // With animations off, content and question cards open expanded as soon as they are
            // bound.
            if (skipAnimation && (postType.equals("content") || postType.equals("question"))) {
                itemize(view, true);
            }

            // Collapse layout is applied last, so it overrides the heights and visibilities set by
            // the helpers above.
            setUpCollapseView(view);

            view.refresh = false;

            // Tells the host that a card row was bound; the loader row never triggers this call.
            callback.runScrolls(true);
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.COUNT.value;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Unlike getCount, this reads values.size() directly, so it expects the list to be non-null.
     */
    @Override
    public boolean isEmpty() {
        return (values.size() == 0);
    }

    /**
     * Writes the comment and like counts into whichever front, back and collapsed counters the
     * layout has. It also tells the row whether to show a comment hint on its front. Only content
     * and question cards with at least one comment count as having comments.
     */
    private void setUpCommentsSection(FeedView view, JSONObject value, String postType) {

        Boolean hasComments = false;
        int numComments = 0;
        if (view.comments != null) {
            // A missing comments array counts as zero. view.comments was filled from the post by
            // setUpTitlesContentAndSizing earlier in getView.
            numComments = view.comments.length();
        }
        // Counts are left untouched for google_speed_test posts.
        if (!postType.equals("google_speed_test")) {
            if (view.tvCommentCount != null) {
                view.tvCommentCount.setText("" + numComments);
            }

            if (view.tvFrontCommentsCount != null) {
                view.tvFrontCommentsCount.setText("" + numComments);
            }
            if (view.tvCollapsedCommentCount != null) {
                view.tvCollapsedCommentCount.setText("" + numComments);
            }

            // optInt yields 0 when likeCount is missing or not numeric, so the counters show 0
            // instead of failing.
            Integer numLikes = value.optInt("likeCount");

            if (view.tvLikeCount != null) {
                view.tvLikeCount.setText(numLikes.toString());
            }

            if (view.tvFrontLikesCount != null) {
                view.tvFrontLikesCount.setText("" + numLikes);
            }

            if (view.tvCollapsedLikeCount != null) {
                view.tvCollapsedLikeCount.setText("" + numLikes);
            }
        }

        if (view.comments != null && view.comments.length() > 0) {
            hasComments = true;
        }
        if (!postType.equals("content") && !postType.equals("question")) {
            hasComments = false;
        }

        // With animations off the front hint is not updated, since content and question cards are
        // itemized right away.
        if (!skipAnimation) {
            view.applyCommentToFront(hasComments);
        }
    }

    /**
     * Both branches fix the collapsed panel at collapseSize and the front face at minHeight; only
     * the row height and the visible panel differ. For example, with fullHeight 1600 and minHeight
     * 900, a collapsed row is 400 tall showing aCollapsed, and a normal row is 900 tall showing
     * aFront. It expects aCollapsed and aFront to exist in every layout it is called on.
     */
    private void setUpCollapseView(FeedView currRow) {

        if (collapseMode) {
            currRow.aCollapsed.setVisibility(View.VISIBLE);
            currRow.aFront.setVisibility(View.GONE);
            // These layout params are changed in place; no setLayoutParams call follows, so the
            // new heights show up on the row's next layout pass.
            LayoutParams params = currRow.getLayoutParams();
            params.height = collapseSize;
            RelativeLayout.LayoutParams colParams = (RelativeLayout.LayoutParams) currRow.aCollapsed.getLayoutParams();
            RelativeLayout.LayoutParams frontParams = (RelativeLayout.LayoutParams) currRow.aFront.getLayoutParams();

            colParams.height = collapseSize;
            frontParams.height = currRow.minHeight;
        } else {
            currRow.aCollapsed.setVisibility(View.GONE);
            currRow.aFront.setVisibility(View.VISIBLE);
            LayoutParams params = currRow.getLayoutParams();
            params.height = currRow.minHeight;
            RelativeLayout.LayoutParams colParams = (RelativeLayout.LayoutParams) currRow.aCollapsed.getLayoutParams();
            RelativeLayout.LayoutParams frontParams = (RelativeLayout.LayoutParams) currRow.aFront.getLayoutParams();
            colParams.height = collapseSize;
            frontParams.height = currRow.minHeight;

        }
    }

    /**
     * Loads the thumbnail only in collapse mode, because the normal backgrounds are loaded by the
     * card setup methods. The background and blur images are pinned to the row size. Their height
     * is minHeight when collapsed and the row's fullHeight otherwise.
     */
    private void setupBackgroundImage(FeedView view) {
        if (view.ivCollapsedImage != null && collapseMode) {

            String imageUri = view.dataSource.optString("image");

            ImageOptions options = new ImageOptions(context);
            options.setQuery(imageUri);
            options.setImageView(view.ivCollapsedImage);
            options.setImageQuality(COLLAPSED_MODE_IMAGE_QUALITY);
            options.setCompressed(true);
            // The loader gets this view and the method name "imageLoaded" as its return object and
            // callback name, the same pairing used for the full background images.
            options.setRetObj(view);
            options.setMethodName("imageLoaded");
            options.setDefaultImageRes(ImageLoader.ERROR_DEFAULT_IMAGE_RES);
            // The view's refresh flag is forwarded to the loader. getView sets that flag back to
            // false after binding.
            options.setRefresh(view.refresh);

            view.imageLoadTask = RobinApp.getLoader().loadImage(options);

        }

        if (view.ivBackground != null) {

            view.ivBackground.setMaxHeight(viewHeight);
            view.ivBackground.setMaxWidth(viewWidth);
            view.ivBackground.setMinimumWidth(viewWidth);
            view.ivBackground.setMinimumHeight(viewHeight);

            LayoutParams imageParams = view.ivBackground.getLayoutParams();
            if (collapseMode) {
                imageParams.height = view.minHeight;
            } else {
                imageParams.height = view.fullHeight;
            }
        }


        if (view.ivBackgroundBlur != null) {

            view.ivBackgroundBlur.setMaxHeight(viewHeight);
            view.ivBackgroundBlur.setMaxWidth(viewWidth);
            view.ivBackgroundBlur.setMinimumWidth(viewWidth);
            view.ivBackgroundBlur.setMinimumHeight(viewHeight);

            LayoutParams imageParams = view.ivBackgroundBlur.getLayoutParams();
            if (collapseMode) {
                imageParams.height = view.minHeight;
            } else {
                imageParams.height = view.fullHeight;
            }
        }
    }

    /**
     * Loads the full background only outside collapse mode, then derives three shades of the post
     * color and applies them to slashes, toast, button, text holder, viewed badges and progress
     * bar. It also sets the saved-state icon from the stored slideshow position and fetches the
     * slides only if the view has none.
     */
    private void setUpSlideshowCards(int position, FeedView view, JSONObject value, String postId) {
        String imageUri;
        ImageOptions options;
        if (!collapseMode) {
            options = new ImageOptions(context);
            imageUri = value.optString("image");
            options.setQuery(imageUri);
            options.setImageView(view.ivBackground);
            options.setImageQuality(NORMAL_MODE_IMAGE_QUALITY);
            options.setRetObj(view);
            options.setMethodName("imageLoaded");
            options.setDefaultImageRes(ImageLoader.ERROR_DEFAULT_IMAGE_RES);
            options.setFadeIn(true);
            options.setRefresh(view.refresh);

            RobinApp.getLoader().loadImage(options);
        }

        String tintColorStr = value.optString("color");
        String accentColorStr = value.optString("accentColor");

        // The color is normalised to six hex digits by stripping "#" and right-padding with zeros.
        // For example, "#abc" becomes "abc000".
        tintColorStr = tintColorStr.replaceAll("#", "");
        while (tintColorStr.length() < 6) {
            tintColorStr = tintColorStr.concat("0");
        }

        // Each shade prefixes an alpha byte to the same six digits, so "1a2b3c" gives "#cc1a2b3c",
        // "#881a2b3c" and "#ff1a2b3c". The fully opaque one is used to tint the viewed badges.
        int colorInt = Color.parseColor("#cc" + tintColorStr);
        int backgroundInt = Color.parseColor("#88" + tintColorStr);
        int ffColorInt = Color.parseColor("#ff" + tintColorStr);
        // Unlike the tint, the accent color is parsed exactly as it arrives in the post data.
        int accentColor = Color.parseColor(accentColorStr);

        view.typeColor = colorInt;
        view.accentColor = accentColor;
        view.backgroundColor = backgroundInt;

        view.setUpSlashs(colorInt);

        view.tvToastMessage.setBackgroundColor(colorInt);

        view.aButton.setBackgroundColor(colorInt);
        view.aFrontTextHolder.setBackgroundColor(colorInt);

        if (view.ivViewed != null) {
            view.ivViewed.setColorFilter(ffColorInt, PorterDuff.Mode.MULTIPLY);
        }

        view.ivCollapsedViewedBg.setColorFilter(ffColorInt, PorterDuff.Mode.MULTIPLY);

        // The collapsed panel alternates between two background values by row parity, so
        // neighbouring collapsed rows can be told apart.
        if (view.myPosition % 2 == 0) {
            view.aCollapsed.setBackgroundColor(0x33000000);
        } else {
            view.aCollapsed.setBackgroundColor(0x66000000);
        }

        view.slideshowProgress.setBackgroundColor(colorInt);

        view.bSlideshowBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.backPressed();
            }
        });

        boolean hasSeen = RobinLocalManager.hasSeenPost(context, postId);
        if (view.aCollapsedViewed != null) {
            if (hasSeen) {
                view.aCollapsedViewed.setVisibility(View.VISIBLE);
            } else {
                view.aCollapsedViewed.setVisibility(View.INVISIBLE);
            }
        }

        // A saved position above zero marks the slideshow as bookmarked, so the filled save icon
        // is shown.
        int savedPosition = Utils.getSlideshowSavedPosition(getContext(), postId);
        if (savedPosition > 0) {
            view.bSlideshowSave.setImageResource(R.drawable.ic_save_filled);
        } else {
            view.bSlideshowSave.setImageResource(R.drawable.ic_save);
        }

        // slides is null after recycling, because getView clears it, so each new post fetches its
        // own slides once.
        if (view.slides == null) {
            view.getSlides(postId);
        }

        // The first row of the list has its blur layer made fully transparent.
        if (position == 0) {
            view.ivBackgroundBlur.setAlpha(0);
        }

        view.fixImageHeight();
    }

    /**
     * Prepares poll-style cards. It adds top padding to both titles, colors the card and its
     * controls with the post color, and applies fonts. In layouts that have a graph it sizes the
     * graph and leaves it invisible. It then clears and requests the answer counts again.
     */
    private void setUpPollCards(FeedView view, JSONObject value, boolean isReused) {
        if (view.graph != null) {
            // The padding is given in points and converted to pixels by Utils.pointsToPixels.
            int topHeight = 60;
            view.tvFrontTitle.setPadding(view.tvFrontTitle.getPaddingLeft(), Utils.pointsToPixels(topHeight, getContext()),
                    view.tvFrontTitle.getPaddingRight(), view.tvFrontTitle.getPaddingBottom());

            view.tvBackTitle.setPadding(view.tvBackTitle.getPaddingLeft(), Utils.pointsToPixels(topHeight, getContext()),
                    view.tvBackTitle.getPaddingRight(), view.tvBackTitle.getPaddingBottom());

            view.graph.setVisibility(View.GONE);
            view.aFrontRating.setVisibility(View.GONE);
            view.aBackResponse.setVisibility(View.GONE);
        }

        String tintColorStr = value.optString("color");

        // Here the color is parsed as stored, including its "#", while the content and slideshow
        // paths strip it and add an alpha prefix.
        view.typeColor = Color.parseColor(tintColorStr);
        Log.v("set color", tintColorStr);
        // Outside collapse mode the whole row takes the post color. In collapse mode it uses the
        // same parity-based pair of backgrounds as the collapsed panels.
        if (!collapseMode) {
            view.setBackgroundColor(view.typeColor);
        } else if (view.myPosition % 2 == 0) {
            view.setBackgroundColor(0x33000000);
        } else {
            view.setBackgroundColor(0x66000000);
        }

        view.aButton.setBackgroundColor(view.typeColor);
        view.bPollCreatePoll.setTextColor(view.typeColor);
        view.bPollViewComments.setTextColor(view.typeColor);
        view.tvBackResponseText.setTextColor(view.typeColor);

        view.backPollLowerDivider.setBackgroundColor(view.typeColor);
        view.backPollUpperDivider.setBackgroundColor(view.typeColor);

        view.tvFrontPollResponseText.setTypeface(this.taglineType);
        view.bPollCreatePoll.setTypeface(this.taglineType);
        view.bPollViewComments.setTypeface(this.taglineType);
        view.tvBackResponseText.setTypeface(this.taglineType);
        view.tvFrontNumbResponses.setTypeface(this.taglineType);

        view.tvCollapsedLikeCount.setTypeface(this.taglineType);
        view.tvCollapsedTitle.setTypeface(this.titleType);
        view.tvCollapsedCommentCount.setTypeface(this.taglineType);
        view.tvCollapsedTagline.setTypeface(this.taglineType);

        view.aCollapsedViewed.setVisibility(View.GONE);


        if (view.graph != null) {

            // The graph height is a fraction of the resting row height, and it grows on tablets.
            // For example, with minHeight 1000 it is 400 by default, 500 with the large_tablet
            // flag and 550 with xlarge_tablet; large_tablet is checked first.
            int graphSize = (int) (view.minHeight * 0.4);

            if (getContext().getResources().getBoolean(R.bool.large_tablet)) {
                graphSize = (int) (view.minHeight * 0.5);
            } else if (getContext().getResources().getBoolean(R.bool.xlarge_tablet)) {
                graphSize = (int) (view.minHeight * 0.55);
            }

            // Graph height is written only on fresh inflations; a recycled view keeps the height
            // it already has.
            if (!isReused) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.graph.getLayoutParams();
                params.height = graphSize;
                view.graph.setLayoutParams(params);
            }

            // INVISIBLE rather than GONE keeps the graph and rating areas taking up layout space
            // while they are not drawn.
            view.graph.setVisibility(View.INVISIBLE);

            view.aFrontRating.setVisibility(View.INVISIBLE);
        } else {
            // Layouts without a graph instead expose their scroll view's params through the shared
            // scrollParams field.
            scrollParams = view.scrollView.getLayoutParams();
        }

        if (view.postType.equals("content") || view.postType.equals("question")) {

        } else {
            // numAnswers is cleared before getNumAnswers, so the row does not show a previous
            // post's count while the new one loads.
            view.numAnswers = null;
            view.getNumAnswers();
        }
    }

    /**
     * Prepares content and question cards. It loads the background outside collapse mode, sizes
     * the back title, and applies three shades of the post color. It then sets the type label from
     * the host's content types, shows the seen badge or the label, and fetches tags and
     * recommendations when either is missing.
     */
    private void setUpContentQuestionCards(int position, FeedView view, JSONObject value, String postId, String myTitleStr) {


        String imageUri = value.optString("image");

        ImageOptions options;

        if (!collapseMode) {
            options = new ImageOptions(context);
            options.setQuery(imageUri);
            options.setImageView(view.ivBackground);
            options.setImageQuality(NORMAL_MODE_IMAGE_QUALITY);
            options.setRetObj(view);
            options.setMethodName("imageLoaded");
            options.setDefaultImageRes(ImageLoader.ERROR_DEFAULT_IMAGE_RES);
            options.setFadeIn(true);
            options.setRefresh(view.refresh);

            view.imageLoadTask = RobinApp.getLoader().loadImage(options);
        }

        if (view != null && view.ivBackground == null) {
        }

        view.ivBackground.setClickable(false);
        view.ivBackgroundBlur.setClickable(false);

        // The back title takes a fixed share of the row height. For example, a viewHeight of 1400
        // gives a 400 pixel title.
        int titleHeight = (int) (viewHeight / 3.5);

        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) view.tvBackTitle.getLayoutParams();
        titleParams.height = titleHeight;

        String s = value.optString("color");

        // If the color cannot be parsed, Color.parseColor throws. The catch then gives the slashes
        // the transblack resource color, and the remaining coloring in the block is skipped.
        try {
            String tintColorStr = s.replaceAll("#", "");
            int backColorInt = Color.parseColor("#aa" + tintColorStr);
            int colorInt = Color.parseColor("#cc" + tintColorStr);
            int ffColorInt = Color.parseColor("#ff" + tintColorStr);

            view.aFrontTextHolder.setBackgroundColor(colorInt);
            view.setUpSlashs(colorInt);

            if (view.ivContentBackBackground != null) {
                view.ivContentBackBackground.setBackgroundColor(backColorInt);
            }

            if (view.myPosition % 2 == 0) {
                view.setBackgroundColor(0x33000000);
            } else {
                view.setBackgroundColor(0x66000000);
            }

            view.aButton.setBackgroundColor(colorInt);
            view.ivViewed.setColorFilter(ffColorInt, PorterDuff.Mode.MULTIPLY);
            view.ivCollapsedViewedBg.setColorFilter(ffColorInt, PorterDuff.Mode.MULTIPLY);
            view.tvToastMessage.setBackgroundColor(colorInt);
        } catch (Exception e) {
            view.setUpSlashs(getContext().getResources().getColor(R.color.transblack));
            e.printStackTrace();
        }

        // Looks up the post's contentType id among the host's content types. When it is not found,
        // or the list is unavailable, both slash labels keep their old text and listeners.
        JSONObject contentType = findContentTypeForId(value.optString("contentType"));
        if (contentType != null) {
            String typeLabelStr = contentType.optString("label");

            setUpSlashLabel(view.tvFrontSlashLabel, position, typeLabelStr);
            setUpSlashLabel(view.tvBackSlashLabel, position, typeLabelStr);
        }

        view.fixImageHeight();

        // The seen badge and the front type label are shown one at a time: a post already marked
        // seen shows the badge and hides the label.
        boolean hasSeen = RobinLocalManager.hasSeenPost(context, postId);
        if (view.aViewed != null) {
            if (hasSeen) {
                view.aViewed.setVisibility(View.VISIBLE);
                view.tvFrontSlashLabel.setVisibility(View.INVISIBLE);
            } else {
                view.aViewed.setVisibility(View.INVISIBLE);
                view.tvFrontSlashLabel.setVisibility(View.VISIBLE);
            }
        }

        if (view.aCollapsedViewed != null) {
            if (hasSeen) {
                view.aCollapsedViewed.setVisibility(View.VISIBLE);
            } else {
                view.aCollapsedViewed.setVisibility(View.INVISIBLE);
            }
        }

        // Either cache missing triggers a fetch of both, which covers the fields cleared when
        // getView recycles a row.
        if (view.tags == null || view.recommendPosts == null) {
            view.getTagsAndPosts(postId);
        }
    }

    /**
     * Called on a detected tap. A row that is pending deletion, already selected or animating is
     * ignored. In collapse mode the tap opens the post in ViewPostActivity. Otherwise only the row
     * at the focus slot, one above the last visible one, can be itemized. Any other tap scrolls
     * that row into place and arms it, so the next tap expands it.
     */
    private void flipCard(FeedView view, int currPos, int usePos) {
        Log.v("ClickDebug FeedArrayAdapter", "Flipcard!");

        // Sanity Checks

        JSONObject value = values.get(usePos);
        // postType and postId are read here but are not used by any branch below.
        String postType = value.optString("type");
        String postId = value.optString("_id");

        if (view.checkForDelete) {
            Log.v("ClickDebug FeedArrayAdapter", "Flipcard CheckForDelete");
        } else if (view.wasSelected) {
            Log.v("ClickDebug FeedArrayAdapter", "Flipcard wasSelected");
        } else if (view.animating) {
            Log.v("ClickDebug FeedArrayAdapter", "Flipcard animating");
        } else if (!skipAnimation) {
            Log.v("ClickDebug FeedArrayAdapter", "!skipAnimation");
            try {
                if (!collapseMode) {

                    // The focus slot is taken as the last visible position minus one, clamped at
                    // 0. For example, with rows 3 to 6 visible the slot is 5, so only a tap on row
                    // 5 expands. With a single visible row at 0 the slot stays 0.
                    int lastVisiblePosition = callback.getFeedList().getLastVisiblePosition() - 1;
                    if (lastVisiblePosition < 0) {
                        lastVisiblePosition = 0;
                    }

                    if (lastVisiblePosition == currPos) {

                        if (view.canBeSelected) {

                            if (callback != null) {
                                // The host is asked to adjust the list for the selected row and
                                // scroll to it before the row itself starts to expand.
                                callback.itemizeList(currPos);
                            }

                            callback.scrollToSelection(currPos);

                            itemize(view, false);

                        }

                    } else { // if the user selected an item that's not in focus

                        // this will scroll selection to the item that was clicked
                        callback.scrollToSelection(usePos);
                        // Marks the row so the next tap on it can expand it once it has been
                        // scrolled into place.
                        view.canBeSelected = true;

                    }

                } else { // if in collapse mode
                    Intent i = new Intent(getContext(), ViewPostActivity.class);
                    // The start uses the adapter's context rather than the activity, so the intent
                    // carries FLAG_ACTIVITY_NEW_TASK.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    String postIdx = view.dataSource.optString("_id");
                    i.putExtra("post_id", postIdx);
                    getContext().startActivity(i);
                }
            } catch (Exception e) {
                // Exceptions from the host calls or the activity start are printed and the tap is
                // dropped.
                e.printStackTrace();
            }
        } else {
            Log.v("ClickDebug FeedArrayAdapter", "skipAnimation");
            itemize(view, false);
        }
    }

    // Touch handler for the row: a touch with little dragging counts as a click
    private void setupOnClick(FeedView view, int currPos, int usePos) {

        // Treats a touch as a click when fewer than four move events occur between down and up.
        // For example, down, two moves and up flips the card, while six moves count as a scroll.
        // The listener returns false so the ListView still gets every event for scrolling and its
        // own handling. Both position arguments are the bind position from getView.
        view.setClickable(true);
        view.setEnabled(true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        View.OnTouchListener onTouch = new View.OnTouchListener() {

            private static final int FINGER_RELEASED = 0;
            private static final int FINGER_TOUCHED = 1;
            private static final int FINGER_DRAGGING = 2;
            private static final int FINGER_UNDEFINED = 3;

            // Per-row gesture state. It is reset on each ACTION_DOWN, and any action other than
            // down, move or up marks it undefined so the following up is not taken as a click.
            private int fingerState = FINGER_RELEASED;

            private int dragCnt = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Log.v("ClickDebug FeedArrayAdapter", String.format("Touch at position %d", currPos));

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        Log.v("ClickDebug FeedArrayAdapter", "Down");
                        fingerState = FINGER_TOUCHED;
                        dragCnt = 0;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        Log.v("ClickDebug FeedArrayAdapter", "Move");
                        // A move with no preceding down leaves the state undefined, so the
                        // following up is not counted as a click.
                        if (fingerState == FINGER_TOUCHED || fingerState == FINGER_DRAGGING) {
                            fingerState = FINGER_DRAGGING;
                            dragCnt++;
                        } else {
                            fingerState = FINGER_UNDEFINED;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        Log.v("ClickDebug FeedArrayAdapter", "Up");
                        if (dragCnt < 4) {
                            if (fingerState == FINGER_DRAGGING || fingerState == FINGER_TOUCHED) {
                                fingerState = FINGER_RELEASED;
                                Log.v("ClickDebug FeedArrayAdapter", "Click Detected!");
                                Log.v("ClickDebug", String.format("Detected at position %d", currPos));

                                if (isLoadingMorePosts) {
                                    Log.v("ClickDebug", "is loading more posts so don't allow click");
                                }

                                // No flip starts while posts are loading, or while the row's
                                // answer progress bar is visible.
                                if (!isLoadingMorePosts) {
                                    if (view.progressAnswers != null) {
                                        if (view.progressAnswers.getVisibility() == View.VISIBLE) {
                                            Log.v("ClickDebug FeedArrayAdapter", "No Flip for you");
                                        } else {
                                            Log.v("ClickDebug FeedArrayAdapter", "Flipcard 1");
                                            flipCard(view, currPos, usePos);
                                        }
                                    } else {
                                        Log.v("ClickDebug FeedArrayAdapter", "Flipcard 2");
                                        flipCard(view, currPos, usePos);
                                    }
                                } else {
                                    Log.v("ClickDebug FeedArrayAdapter", "No Flip for you isLoadingMorePosts");
                                }

                            } else {
                                fingerState = FINGER_UNDEFINED;
                            }
                        } else {
                            fingerState = FINGER_RELEASED;
                        }
                        break;

                    default:
                        Log.v("ClickDebug FeedArrayAdapter", "Undefined");
                        fingerState = FINGER_UNDEFINED;
                }

                return false;
            }
        };

        view.setOnTouchListener(onTouch);
    }

    /**
     * Resets the poll parts of a reused view for the new post. It clears the answer count, copies
     * the min and max input values into the graph when the post has an inputStructure object, and
     * records whether the poll is closed. Only the tap-to-answer area is left showing. Views
     * without a graph are left as they are.
     */
    private void setUpGraph(FeedView view, JSONObject value) {
        if (view.graph != null) {
            view.numAnswers = null;
            if (view.tvTapToAnswerText != null) {
                view.tvTapToAnswerText.setTypeface(this.tapToAnswerType);
            }
            JSONObject inputData = value.optJSONObject("inputStructure");

            if (view.tvBackResponseText != null) {
                view.tvBackResponseText.setVisibility(View.GONE);
            }

            if (inputData != null) {
                // optInt gives 0 when a bound is missing, so an inputStructure without minValue or
                // maxValue yields a 0 bound.
                view.graph.max = inputData.optInt("maxValue");
                view.graph.min = inputData.optInt("minValue");
            }

            view.pollClosed = value.optBoolean("isClosed");

            view.tvStarText.setTypeface(this.tapToAnswerType);

            view.aPollTapToAnswer.setVisibility(View.VISIBLE);
            view.graph.setVisibility(View.GONE);
            view.aFrontRating.setVisibility(View.GONE);
        }
    }

    /**
     * Resets a row to its front face and fills in the titles, tagline and button states. It also
     * stores the heights the animations later read: fullHeight and minHeight on the view and its
     * minimum heights per face. The collapsed thumbnail is sized to a third of the row width.
     */
    private void setUpTitlesContentAndSizing(FeedView view, JSONObject value, String postId, String myTitleStr, String myTaglineStr,
                                             String myWebContent, boolean isReused) {
        if (view.aFront != null) {
            view.aFront.setVisibility(View.VISIBLE);
        }
        if (view.aBack != null) {
            view.aBack.setVisibility(View.GONE);
        }

        view.upcoming = value.optBoolean("upcomingCard");
        // Set content
        view.webContent = myWebContent;
        // The comments array is stored here for setUpCommentsSection and the itemize paths;
        // optJSONArray gives null when the post has none.
        view.comments = value.optJSONArray("comments");

        if (view.tvFrontTitle != null) {
            view.tvFrontTitle.setText(myTitleStr);
            view.tvFrontTitle.setTypeface(this.titleType);
        }
        if (view.tvBackTitle != null) {
            view.tvBackTitle.setText(myTitleStr);
            view.tvBackTitle.setTypeface(this.titleType);
        }
        if (view.tvCollapsedTitle != null) {
            view.tvCollapsedTitle.setText(myTitleStr);
            view.tvCollapsedTitle.setTypeface(this.titleType);
        }


        if (view.tvTagline != null) {

            // An empty or missing tagline hides the view and blanks its text, so a recycled row
            // does not show the previous post's tagline.
            if (!TextUtils.isEmpty(myTaglineStr)) {
                view.tvTagline.setVisibility(View.VISIBLE);
                view.tvTagline.setText(myTaglineStr);
            } else {
                view.tvTagline.setVisibility(View.GONE);
                view.tvTagline.setText("");
            }
            view.tvTagline.setTypeface(this.taglineType);
        }

        if (view.tvCollapsedTagline != null) {

            if (!TextUtils.isEmpty(myTaglineStr)) {
                view.tvCollapsedTagline.setVisibility(View.VISIBLE);
                view.tvCollapsedTagline.setText(myTaglineStr);
            } else {
                view.tvCollapsedTagline.setVisibility(View.GONE);
                view.tvCollapsedTagline.setText("");
            }
            view.tvCollapsedTagline.setTypeface(this.taglineType);

        }

        if (view.tvRecommendedPostsTopText != null) {
            view.tvRecommendedPostsTopText.setTypeface(this.taglineType);
        }

        // Button bindings

        if (view.bBookmark != null) {
            // Only the filled icons are set here; the local saved and liked state decides whether
            // they replace what the layout shows.
            if (RobinLocalManager.hasBeenSaved(postId, context)) {
                view.bBookmark.setImageDrawable(saveBlue);
            }
        }

        if (view.bLike != null) {
            if (RobinLocalManager.hasBeenLiked(postId, context)) {
                view.bLike.setImageDrawable(likeBlue);
            }
        }

        if (view.bComment != null) {
            if (RobinLocalManager.hasBeenCommented(postId, context)) {
                view.bComment.setImageResource(R.drawable.ic_comment_filled);
            } else {
                view.bComment.setImageResource(R.drawable.ic_comment);
            }
        }

        // These values on the view are what the height animations interpolate between, and they
        // are the same for every row.
        view.fullHeight = fullHeight;
        view.minHeight = viewHeight;

        view.collapsedHeight = collapseSize;
        if (!collapseMode) {
            view.setMinimumHeight(viewHeight);
        } else {
            view.setMinimumHeight(collapseSize);
        }

        if (view.aFront != null) {
            view.aFront.setMinimumHeight(viewHeight);

        }
        if (view.aBack != null) {
            view.aBack.setMinimumHeight(fullHeight);
        }
        if (view.aCollapsed != null) {
            view.aCollapsed.setMinimumHeight(collapseSize);
        }
        if (view.aCollapsed != null) {

            // The thumbnail gets a third of the row width. The seen badge is then moved so it sits
            // half of the seen-image dimension left of the thumbnail's right edge. For example,
            // with a width of 1080 and a 60 pixel dimension, the thumbnail is 360 wide and the
            // badge margin is 330.
            int collapsedImageWidth = viewWidth / 3;
            // A width of zero, from an unmeasured list, skips the thumbnail sizing entirely.
            if (collapsedImageWidth > 0) {
                if (view.ivCollapsedImage != null) {
                    RelativeLayout.LayoutParams params;
                    params = (RelativeLayout.LayoutParams) view.ivCollapsedImage.getLayoutParams();
                    params.width = collapsedImageWidth;
                    view.ivCollapsedImage.setLayoutParams(params);
                    view.ivCollapsedImage.requestLayout();

                    RelativeLayout.LayoutParams viewedParams = (RelativeLayout.LayoutParams) view.aCollapsedViewed.getLayoutParams();
                    viewedParams.leftMargin = collapsedImageWidth - getContext().getResources().getDimensionPixelOffset(R.dimen.list_feed_content_seen_it_image) / 2;
                    view.aCollapsedViewed.setLayoutParams(viewedParams);
                } else {
                    Log.v("collapsedDebug", "bad case how why? Feed view:" + view);
                }
            }
        }

        // The first child's height is set to viewHeight only on fresh inflation; recycled rows
        // keep the params they already carry.
        if (!isReused) {
            RelativeLayout.LayoutParams firstChildParams = (RelativeLayout.LayoutParams) view.getChildAt(0).getLayoutParams();
            firstChildParams.height = viewHeight;

            view.getChildAt(0).setLayoutParams(firstChildParams);
        }

        if (view.tvSlideShowTimeLength != null) {
            view.tvSlideShowTimeLength.setText(value.optString("estimatedTime"));
        }
    }

    @NonNull
    private View setUpLoadingOrEndView(FeedView view, JSONObject value, boolean isReused) {
        // Set up loading

        TextView noMoreText = (TextView) view.findViewById(R.id.noMoreText);
        // Sets up the trailing sentinel row, which is sized to fill the gap between fullHeight and
        // viewHeight. If more posts exist and digest mode is off, it shows a spinner and asks the
        // host to fetch them. In digest mode it shows the digest area at that height. Otherwise it
        // shows the end-of-list text.
        ProgressBar currProg = (ProgressBar) view.findViewById(R.id.progressBar1);

        view.setMinimumHeight(fullHeight - viewHeight);

        //Enabled property on the last item is true if there are more posts to load.
        Boolean hasMoreToLoad = value.optBoolean("enabled");

        // The fetch is requested every time this row is bound with enabled true, so scrolling the
        // loader back into view asks the host again.
        if (hasMoreToLoad && !digestMode) {
            view.digestArea.setVisibility(View.GONE);
            noMoreText.setVisibility(View.GONE);
            currProg.setVisibility(View.VISIBLE);

            callback.getPostsWithExcludes();

        } else if (digestMode) {
            view.digestArea.setVisibility(View.VISIBLE);
            // For example, with fullHeight 1600 and viewHeight 1000 the digest area is 600 tall;
            // like other sizes here, it is written only on fresh inflation.
            int digestSize = fullHeight - viewHeight;
            if (!isReused) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.digestArea.getLayoutParams();
                params.height = digestSize;
                view.digestArea.setLayoutParams(params);
            }
            currProg.setVisibility(View.GONE);
            noMoreText.setVisibility(View.GONE);

        } else {

            view.digestArea.setVisibility(View.GONE);
            currProg.setVisibility(View.GONE);
            noMoreText.setVisibility(View.VISIBLE);

            // When the loader is the only row, the end text gets 80 points of top padding, so it
            // is not pushed against the top of an otherwise empty list.
            if (values.size() <= 1) {
                noMoreText.setPadding(noMoreText.getPaddingLeft(), Utils.pointsToPixels(80, getContext()),
                        noMoreText.getPaddingRight(), noMoreText.getPaddingBottom());
            }
        }

        return view;
    }

    /**
     * Makes a type label open its channel when tapped. The row position is stored as the view's
     * tag and resolved against values at click time. Nothing happens when the user is already on
     * that channel.
     */
    private void setUpSlashLabel(TextView view, int position, final String typeLabelStr) {
        view.setText(typeLabelStr.toUpperCase());
        view.setClickable(true);
        view.setTag(position);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                int delayedPeriod = 50;

                // In animated mode an open card is collapsed first, and the channel switch waits
                // 1000 ms instead of 50 ms so the collapse can run before the list changes.
                if (!skipAnimation) {
                    if (selectedView != null) {
                        deitemize(selectedView, false);
                        delayedPeriod = 1000;
                    }
                    int position = ((Integer) v.getTag()).intValue();
                    String id = values.get(position).optString("contentType");

                    String currentChannel = RobinLocalManager.getChannelId(v.getContext());

                    // only allow it to change if we're not already on that channel
                    if (!currentChannel.equals(id)) {
                        callToChannelDelayed(v, delayedPeriod);
                    }

                } else {
                    int position = ((Integer) v.getTag()).intValue();
                    String id = values.get(position).optString("contentType");

                    String currentChannel = RobinLocalManager.getChannelId(v.getContext());

                    // only allow it to change if we're not already on that channel
                    if (!TextUtils.isEmpty(currentChannel)) {
                        if (!currentChannel.equals(id)) {
                            callback.goToChannel(values.get(position).optString("contentType"));
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts the channel switch on a Handler bound to the calling thread's looper. The position is
     * captured now, but the post id is read from values when the runnable fires, so it sees the
     * list as it is at that time.
     */
    private void callToChannelDelayed(View v, int delayedPeriod) {
        Handler h = new Handler();
        final int position = ((Integer) v.getTag()).intValue();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.goToChannel(values.get(position).optString("contentType"));
            }
        }, delayedPeriod);
    }

    /**
     * Replaces the first post whose _id matches, in place and without notifying the ListView, so
     * on-screen rows change only on their next bind. A null postId throws NullPointerException
     * when the list is non-empty.
     */
    public void updateArray(String postId, JSONObject info) {
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                String _id = values.get(i).optString("_id");
                if (postId.equals(_id)) {
                    values.set(i, info);
                    break;
                }
            }
        }
    }


    /**
     * Swaps in a new list and redraws, keeping the current scroll position.
     */
    public void updateListings(List<JSONObject> newList) {
        this.values = newList;
        notifyDataSetChanged();
    }

    /**
     * Replaces the first matching post and then redraws even if nothing matched. Later posts with
     * the same _id are left alone.
     */
    public void updateSingleListing(String postId, JSONObject newData) {
        for (int i = 0; i < values.size(); i++) {
            String foundId = values.get(i).optString("_id");
            if (foundId.equals(postId)) {
                values.set(i, newData);
                break;
            }
        }
        notifyDataSetChanged();

    }

    /**
     * Shows a cancelable dialog whose only button removes the pending row, so dismissing it any
     * other way leaves the row in place. It relies on removeItemPosition and removeRow being set
     * beforehand.
     */
    public void doRemovePrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle("Remove From Feed?");
        builder.setCancelable(true);
        builder.setNeutralButton("dismiss",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeItemFromFeed();
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @SuppressWarnings("unused")
    private void restoreAfterRemovePrompt() {
        // Moves the pending row back to x 0 and clears its delete flags and the pending index,
        // without removing anything.
        if (this.removeRow != null) {
            this.removeRow.setX(0);
            this.removeItemPosition = -1;
            this.removeRow.allowRemovePrompt = false;
            this.removeRow.checkForDelete = false;
        }
    }

    /**
     * Removes the pending row: it dislikes the post, drops it from values, tells the host to
     * remove it by the row's position, and stores its id locally as excluded. It then redraws and
     * clears the pending state, so a second call does nothing until a new row is marked.
     */
    public void removeItemFromFeed() {
        if (this.removeItemPosition != -1) {

            removeRow.disLikePost();

            // values is removed by the stored index, while the host is told the row's myPosition;
            // the two are expected to match.
            this.values.remove(this.removeItemPosition);
            this.callback.removeItem(this.removeRow.myPosition);

            // remember the item id as excluded
            String removeId = this.removeRow.dataSource.optString("_id");
            if (removeId != null) {
                RobinLocalManager.pushExcludeOnLocal(removeId, context);
            }

            this.notifyDataSetChanged();
            this.removeRow = null;
            this.removeItemPosition = -1;
        }
    }

    /**
     * Linear search of the host's content types for an object whose _id equals idVal. An empty
     * idVal, a missing list, or no match returns null. A JSON or null error during the scan is
     * printed and also yields null.
     */
    private JSONObject findContentTypeForId(String idVal) {
        JSONObject object = null;
        String foundId;
        int i;

        if (!TextUtils.isEmpty(idVal)) {
            // With skipAnimation set the loop runs even if the host returns no list, and the
            // resulting NullPointerException is caught below.
            if (skipAnimation || callback.getContentTypes() != null) {

                try {
                    for (i = 0; i < callback.getContentTypes().length(); i++) {
                        object = callback.getContentTypes().getJSONObject(i);
                        if (object != null) {
                            foundId = object.optString("_id");
                            if (idVal.equals(foundId)) {
                                return object;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                object = null;
            }
        }
        return object;
    }

    // ***************************************************************** //
    // *******************   Row Flip Logic  **************************** //
    // ***************************************************************** //

    public void itemize(FeedView rowView, boolean skipAnimation) {
        // Expands a row. It records it as the itemized and selected row, marks the post seen
        // locally, and reports a content view and a viewedPost interaction. Videos are handed to
        // the host's player without a flip. Other posts go to the poll, slideshow or content and
        // question path, which animates unless skipAnimation is true.
        Log.v("ClickDebug FeedArrayAdapter", "Itemize!");
        itemizedFeedView = rowView;
        rowView.animating = true;
        itemizedFeedView.wasSelected = true;
        selectedView = itemizedFeedView;
        rowView.surveyPos = 0;

        // A hardware layer is requested for the row before the flip animations run on it.
        itemizedFeedView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        String postType = itemizedFeedView.dataSource.optString("type");
        String postId = itemizedFeedView.dataSource.optString("_id");

        RobinLocalManager.putSeenPost(context, postId);

        // add to the Answer call to show that we've seen this
        ContentViewEvent event = new ContentViewEvent();
        // The content view event is built from the post's id, type and name; any error from the
        // analytics call is ignored.
        event.putContentId(postId);
        event.putContentType(postType);
        event.putContentName(itemizedFeedView.dataSource.optString("name"));
        try {
            Answers.getInstance().logContentView(event);
        } catch (Exception e) {
        }

        List<NameValuePair> pairs = new ArrayList<NameValuePair>();

        pairs.add(new BasicNameValuePair("sessionId", RobinLocalManager
                .getSessionId(getContext())));
        pairs.add(new BasicNameValuePair("postId", postId));
        pairs.add(new BasicNameValuePair("action", "viewedPost"));

        // Sends the viewedPost interaction with the session id. The null arguments and false are
        // passed straight to RobinClient.call.
        RobinClient.call(Endpoint.INTERACT, null, null, getContext(), pairs,
                false);

        if (postType.equals("video")) {
            String videoCode = itemizedFeedView.dataSource.optString("videoCode");
            callback.showYoutubeVideo(videoCode);
        } else {
            try {
                // Share images are generated only for types outside content, question,
                // google_speed_test and slideshow; failures are ignored.
                if (!postType.equals("content") && !postType.equals("question") && !postType.equals("google_speed_test") && !postType.equals
                        ("slideshow")) {
                    ImageLoader.generateShareImage(itemizedFeedView, null, null, getContext());
                }
            } catch (Exception e) {
            }

            if (!postType.equals("content") && !postType.equals("question")) {
                if (!postType.equals("slideshow")) {
                    itemizePolls(skipAnimation);
                } else {
                    itemizeSlideshow(skipAnimation);
                }
            } else {
                itemizeContentQuestions(rowView, skipAnimation, postType);
            }
        }
    }

    /**
     * Expands a poll card. Animated, it runs in order: anim3 grows the row from minHeight to
     * fullHeight while the background fades from the post color to white; anim, the first flip
     * half, then swaps to the back face and fills the poll; anim2 finishes the flip and loads the
     * poll's web content 250 ms later. Non-animated, it does the same setup at once.
     */
    private void itemizePolls(boolean skipAnimation) {
        final LayoutParams params = itemizedFeedView.getLayoutParams();
        frontParams = (RelativeLayout.LayoutParams) itemizedFeedView.aFront.getLayoutParams();
        backParams = (RelativeLayout.LayoutParams) itemizedFeedView.aBack.getLayoutParams();

        itemizedFeedView.aPollTapToAnswer.setVisibility(View.GONE);
        itemizedFeedView.aBackResponse.setVisibility(View.GONE);
        itemizedFeedView.graph.setVisibility(View.GONE);
        itemizedFeedView.aFrontRating.setVisibility(View.GONE);

        if (itemizedFeedView.ivBackground != null) {
            itemizedFeedView.ivBackground.setClickable(false);
        }

        if (itemizedFeedView.ivBackgroundBlur != null) {
            itemizedFeedView.ivBackgroundBlur.setClickable(false);
        }

        itemizedFeedView.tvFrontTitle.setTextColor(itemizedFeedView.typeColor);
        itemizedFeedView.tvBackTitle.setTextColor(itemizedFeedView.typeColor);

        Animation[] animations = AnimationFactory.flipAnimation(itemizedFeedView, itemizedFeedView, FlipDirection.LEFT_RIGHT, ANIMATION_DURATION,
                null);
        final Animation anim = animations[0];
        final Animation anim2 = animations[1];

        final Animation anim3 = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Row, front and back faces share one height each frame, computed by
                // Utils.interpolateValue from minHeight, fullHeight and the animation's
                // interpolated time.
                backParams.height = frontParams.height = params.height = (int) Utils.interpolateValue(itemizedFeedView.minHeight, itemizedFeedView.fullHeight,
                        interpolatedTime);
                itemizedFeedView.requestLayout();
            }
        };

        anim3.setDuration(EXPAND_DURATION);
        anim3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                itemizedFeedView.startAnimation(anim);
            }
        });

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // At the flip midpoint the heights are pinned to fullHeight, so rounding in the
                // last frame cannot leave the row short.
                backParams.height = frontParams.height = params.height = itemizedFeedView.fullHeight;

                itemizedFeedView.aFront.setVisibility(View.GONE);
                itemizedFeedView.aCollapsed.setVisibility(View.GONE);
                itemizedFeedView.aBack.setVisibility(View.VISIBLE);
                itemizedFeedView.aPollComments.setVisibility(View.VISIBLE);

                // An open poll shows its question. Comments are rebuilt only once the user has
                // answered. A closed poll hides the question, shows the comments and changes the
                // create-poll button text.
                if (!itemizedFeedView.pollClosed) {

                    itemizedFeedView.bPollCreatePoll.setText(R.string.poll_create_poll_text);

                    if (itemizedFeedView.hasAnswered) {
                        itemizedFeedView.aPollQuestion.setVisibility(View.VISIBLE);
                        itemizedFeedView.bPollViewComments.setVisibility(View.GONE);
                        itemizedFeedView.aPollContainer.setVisibility(View.GONE);

                        // The web view lays itself out again 750 ms later, after the face swap and
                        // the second flip half have had time to run.
                        itemizedFeedView.webView.postDelayed(new Runnable() {
                            public void run() {
                                itemizedFeedView.webView.requestLayout();
                            }
                        }, 750);

                        itemizedFeedView.aPollComments.setVisibility(View.VISIBLE);
                        // Clearing the comments handler and list makes buildCommentsView create
                        // them again for this post.
                        itemizedFeedView.commsHandler = null;
                        itemizedFeedView.commentsList = null;
                        itemizedFeedView.buildCommentsView(false);

                    } else {
                        itemizedFeedView.aPollQuestion.setVisibility(View.VISIBLE);
                        itemizedFeedView.aPollComments.setVisibility(View.GONE);
                        itemizedFeedView.bPollViewComments.setVisibility(View.GONE);

                        itemizedFeedView.webView.postDelayed(new Runnable() {
                            public void run() {
                                itemizedFeedView.webView.requestLayout();
                            }
                        }, 750);
                    }
                    itemizedFeedView.aSurveyProgress.setVisibility(View.GONE);

                    if (itemizedFeedView.questionArea != null) {
                        if (!TextUtils.isEmpty(itemizedFeedView.dataSource.optString("tagline"))) {
                            itemizedFeedView.questionArea.setVisibility(View.VISIBLE);
                            itemizedFeedView.questionText.setText(itemizedFeedView.dataSource.optString("tagline"));
                            itemizedFeedView.initQuestionArea();

                            // The author image is loaded rounded to 50 points, converted to
                            // pixels, beside the tagline shown as the question.
                            int size = Utils.pointsToPixels(50, getContext());
                            ImageOptions options = new ImageOptions(getContext());
                            options.setQuery(itemizedFeedView.dataSource.optString("authorImage"));
                            options.setImageView(itemizedFeedView.questionImage);
                            options.setImageQuality(QUESTION_MODE_IMAGE_QUALITY);
                            options.setUpRoundedImage(size, false);

                            RobinApp.getLoader().loadImage(options);
                        } else {
                            itemizedFeedView.questionArea.setVisibility(View.GONE);
                        }
                    }

                } else {

                    if (itemizedFeedView.questionArea != null) {
                        itemizedFeedView.questionArea.setVisibility(View.GONE);
                    }
                    itemizedFeedView.aPollQuestion.setVisibility(View.GONE);
                    itemizedFeedView.aPollComments.setVisibility(View.VISIBLE);
                    itemizedFeedView.bPollViewComments.setVisibility(View.GONE);
                    itemizedFeedView.bPollCreatePoll.setVisibility(View.VISIBLE);
                    itemizedFeedView.bPollCreatePoll.setText(R.string.poll_closed_create_poll_text);

                    itemizedFeedView.commsHandler = null;
                    itemizedFeedView.commentsList = null;
                    itemizedFeedView.buildCommentsView(false);
                }

                itemizedFeedView.setUpPollButtons();
                itemizedFeedView.renderInput();
                itemizedFeedView.requestLayout();
                itemizedFeedView.startAnimation(anim2);

            }
        });

        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        itemizedFeedView.loadPollWebContent();
                    }
                }, 250);
                // The chain ends here and clears the shared params. itemizedFeedView keeps
                // pointing at this row, whereas the non-animated path below sets it to null.
                itemizedFeedView.animating = false;

                _imageParams = _blurParams = frontParams = backParams = null;
                scrollParams = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if (!skipAnimation) {
            // Animates the view's backgroundColor property from the post color to white with an
            // ArgbEvaluator. It runs in parallel with anim3 for the flip duration.
            ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofObject(itemizedFeedView, "backgroundColor",
                    new ArgbEvaluator(), itemizedFeedView.typeColor, Color.WHITE);
            backgroundColorAnimator.setDuration(ANIMATION_DURATION);
            backgroundColorAnimator.start();

            itemizedFeedView.startAnimation(anim3);

        } else {

            // Same end state as the animated chain, reached at once. Only the row's own height is
            // set here, not the front and back face heights.
            itemizedFeedView.setBackgroundResource(R.color.white);
            params.height = itemizedFeedView.fullHeight;

            itemizedFeedView.aFront.setVisibility(View.GONE);
            itemizedFeedView.aCollapsed.setVisibility(View.GONE);
            itemizedFeedView.aBack.setVisibility(View.VISIBLE);
            itemizedFeedView.aSurveyProgress.setVisibility(View.GONE);

            if (!itemizedFeedView.pollClosed) {

                itemizedFeedView.bPollCreatePoll.setText(R.string.poll_create_poll_text);

                if (itemizedFeedView.hasAnswered) {
                    itemizedFeedView.aPollQuestion.setVisibility(View.VISIBLE);
                    itemizedFeedView.bPollViewComments.setVisibility(View.GONE);
                    itemizedFeedView.aPollContainer.setVisibility(View.GONE);

                    itemizedFeedView.webView.postDelayed(new Runnable() {
                        public void run() {
                            itemizedFeedView.webView.requestLayout();
                        }
                    }, 750);

                    itemizedFeedView.aPollComments.setVisibility(View.VISIBLE);
                    itemizedFeedView.commsHandler = null;
                    itemizedFeedView.commentsList = null;
                    itemizedFeedView.buildCommentsView(false);

                } else {
                    itemizedFeedView.aPollQuestion.setVisibility(View.VISIBLE);
                    itemizedFeedView.aPollComments.setVisibility(View.GONE);
                    itemizedFeedView.bPollViewComments.setVisibility(View.GONE);

                    itemizedFeedView.webView.postDelayed(new Runnable() {
                        public void run() {
                            itemizedFeedView.webView.requestLayout();
                        }
                    }, 750);
                }

                if (itemizedFeedView.questionArea != null) {
                    if (!TextUtils.isEmpty(itemizedFeedView.dataSource.optString("tagline"))) {
                        itemizedFeedView.questionArea.setVisibility(View.VISIBLE);
                        itemizedFeedView.questionText.setText(itemizedFeedView.dataSource.optString("tagline"));
                        itemizedFeedView.initQuestionArea();

                        int size = Utils.pointsToPixels(50, getContext());
                        ImageOptions options = new ImageOptions(getContext());
                        options.setQuery(itemizedFeedView.dataSource.optString("authorImage"));
                        options.setImageView(itemizedFeedView.questionImage);
                        options.setImageQuality(QUESTION_MODE_IMAGE_QUALITY);
                        options.setUpRoundedImage(size, false);

                        RobinApp.getLoader().loadImage(options);
                    } else {
                        itemizedFeedView.questionArea.setVisibility(View.GONE);
                    }
                }

            } else {

                if (itemizedFeedView.questionArea != null) {
                    itemizedFeedView.questionArea.setVisibility(View.GONE);
                }
                itemizedFeedView.aPollQuestion.setVisibility(View.GONE);
                itemizedFeedView.aPollComments.setVisibility(View.VISIBLE);
                itemizedFeedView.bPollViewComments.setVisibility(View.GONE);
                itemizedFeedView.bPollCreatePoll.setVisibility(View.VISIBLE);
                itemizedFeedView.bPollCreatePoll.setText(R.string.poll_closed_create_poll_text);

                itemizedFeedView.commsHandler = null;
                itemizedFeedView.commentsList = null;
                itemizedFeedView.buildCommentsView(false);
            }

            itemizedFeedView.setUpPollButtons();
            itemizedFeedView.renderInput();
            itemizedFeedView.requestLayout();

            itemizedFeedView.animating = false;

            backParams = null;
            frontParams = null;
            _imageParams = _blurParams = null;
            scrollParams = null;
            itemizedFeedView = null;

        }
    }

    /**
     * Expands a slideshow card. Animated, anim3 grows the row and background image, then the first
     * flip half shows the back face and creates a SlideshowManager on the slideshow views. The
     * second flip half ends by initialising it with the slides, colors, link card, trophy id and
     * saved position. The non-animated path builds and initialises it at once.
     */
    private void itemizeSlideshow(boolean skipAnimation) {
        final LayoutParams params = itemizedFeedView.getLayoutParams();
        frontParams = (RelativeLayout.LayoutParams) itemizedFeedView.aFront.getLayoutParams();
        backParams = (RelativeLayout.LayoutParams) itemizedFeedView.aBack.getLayoutParams();

        LayoutParams imageParams = null;

        if (itemizedFeedView.ivBackground != null) {
            imageParams = itemizedFeedView.ivBackground.getLayoutParams();
        }

        // The image params go in the shared field so the anim3 frames can resize the background
        // image along with the row.
        _imageParams = imageParams;

        if (!skipAnimation) {

            Animation[] animations = AnimationFactory.flipAnimation(itemizedFeedView, itemizedFeedView, FlipDirection.LEFT_RIGHT, ANIMATION_DURATION,
                    null);
            final Animation anim = animations[0];
            final Animation anim2 = animations[1];

            final Animation anim3 = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Exceptions from the chained height assignment are swallowed, so
                    // requestLayout still runs on every frame.
                    try {
                        backParams.height = frontParams.height
                                = _imageParams.height = params.height
                                = (int) Utils.interpolateValue(itemizedFeedView.minHeight, itemizedFeedView.fullHeight, interpolatedTime);

                    } catch (Exception e) {
                    }

                    itemizedFeedView.requestLayout();
                }
            };

            anim3.setDuration(EXPAND_DURATION);
            anim3.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    itemizedFeedView.startAnimation(anim);
                }
            });

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    itemizedFeedView.aFront.setVisibility(View.GONE);
                    itemizedFeedView.aCollapsed.setVisibility(View.GONE);
                    itemizedFeedView.aBack.setVisibility(View.VISIBLE);

                    // The save icon is refreshed from storage at the flip midpoint, because the
                    // stored position may have changed since the card was bound.
                    int savedPosition = Utils.getSlideshowSavedPosition(getContext(), itemizedFeedView.dataSource.optString("_id"));
                    if (savedPosition > 0) {
                        itemizedFeedView.bSlideshowSave.setImageResource(R.drawable.ic_save_filled);
                    } else {
                        itemizedFeedView.bSlideshowSave.setImageResource(R.drawable.ic_save);
                    }

                    itemizedFeedView.slideshowManager = new SlideshowManager(context, itemizedFeedView.aSlideshow, itemizedFeedView.slideshowProgress,
                            itemizedFeedView.ivSlideshowBackground, viewHeight, viewWidth);
                    itemizedFeedView.startAnimation(anim2);
                }
            });

            anim2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The saved position is read again when the flip completes and passed to init
                    // as its last argument.
                    int savedPosition = Utils.getSlideshowSavedPosition(getContext(), itemizedFeedView.dataSource.optString("_id"));

                    itemizedFeedView.slideshowManager.init(itemizedFeedView, itemizedFeedView.dataSource.optString("_id"), FeedArrayAdapter.this,
                            itemizedFeedView.slides, itemizedFeedView.accentColor, itemizedFeedView.backgroundColor,
                            itemizedFeedView.dataSource.optString("linkCard"), itemizedFeedView.dataSource.optString("trophyId"), savedPosition
                    );

                    _imageParams = _blurParams = frontParams = backParams = null;
                    scrollParams = null;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            itemizedFeedView.startAnimation(anim3);

        } else {

            // The non-animated path sets the background image, faces and row to fullHeight in one
            // step before building the slideshow.
            _imageParams.height = itemizedFeedView.fullHeight;
            backParams.height = frontParams.height = _imageParams.height = params.height = itemizedFeedView.fullHeight;

            itemizedFeedView.aFront.setVisibility(View.GONE);
            itemizedFeedView.aCollapsed.setVisibility(View.GONE);
            itemizedFeedView.aBack.setVisibility(View.VISIBLE);

            itemizedFeedView.slideshowManager = new SlideshowManager(context, itemizedFeedView.aSlideshow,itemizedFeedView.slideshowProgress,
                    itemizedFeedView.ivSlideshowBackground, viewHeight, viewWidth);
            int savedPosition = Utils.getSlideshowSavedPosition(getContext(), itemizedFeedView.dataSource.optString("_id"));
            itemizedFeedView.slideshowManager.init(itemizedFeedView, itemizedFeedView.dataSource.optString("_id"), FeedArrayAdapter.this,
                    itemizedFeedView.slides, itemizedFeedView.accentColor, itemizedFeedView.backgroundColor,
                    itemizedFeedView.dataSource.optString("linkCard"), itemizedFeedView.dataSource.optString("trophyId"), savedPosition);

            backParams = null;
            frontParams = null;
            _imageParams = _blurParams = null;
            scrollParams = null;
            itemizedFeedView = null;
        }
    }

    /**
     * Expands a content or question card. Animated, anim3 grows only the row height; the faces,
     * images, scroll area and white panel jump to fullHeight at the flip midpoint. The back face
     * then loads its web content 250 ms after the flip ends. After either path the row turns
     * white, the comments are built or zeroed, tap handlers for collapsing are added, and
     * recommendations are created 1500 ms later.
     */
    private void itemizeContentQuestions(FeedView rowView, boolean skipAnimation, String postType) {
        // params here is the shared field rather than a local, and reallyDeitemize later reassigns
        // it for the collapse.
        params = itemizedFeedView.getLayoutParams();
        frontParams = (RelativeLayout.LayoutParams) itemizedFeedView.aFront.getLayoutParams();
        backParams = (RelativeLayout.LayoutParams) itemizedFeedView.aBack.getLayoutParams();

        LayoutParams imageParams = null;
        LayoutParams blurParams = null;
        if (itemizedFeedView.ivBackground != null) {
            imageParams = itemizedFeedView.ivBackground.getLayoutParams();
        }
        if (itemizedFeedView.ivBackgroundBlur != null) {
            blurParams = itemizedFeedView.ivBackgroundBlur.getLayoutParams();
        }
        scrollParams = itemizedFeedView.scrollView.getLayoutParams();

        whiteBackParams = (RelativeLayout.LayoutParams) itemizedFeedView.aContentWhiteBack.getLayoutParams();

        // Any comments array, even an empty one, makes the white panel visible.
        if (itemizedFeedView.comments != null) {
            itemizedFeedView.aContentWhiteBack.setVisibility(View.VISIBLE);
        }
        _blurParams = blurParams;
        _imageParams = imageParams;

        if (!skipAnimation) {
            Animation[] animations = AnimationFactory.flipAnimation(itemizedFeedView, itemizedFeedView, FlipDirection.LEFT_RIGHT, ANIMATION_DURATION,
                    null);
            final Animation anim = animations[0];
            final Animation anim2 = animations[1];

            final Animation anim3 = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    params.height = (int) Utils.interpolateValue(itemizedFeedView.minHeight, itemizedFeedView.fullHeight, interpolatedTime);
                    itemizedFeedView.requestLayout();
                }
            };

            anim3.setDuration(EXPAND_DURATION);
            anim3.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // In collapse mode the list scrolls to the row once it has grown, before the
                    // flip starts.
                    if (collapseMode && callback != null) {

                        callback.scrollToSelection(itemizedFeedView.positionInAdapter);
                    }

                    itemizedFeedView.startAnimation(anim);
                }
            });

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Log.v("begin", "begin anim");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Log.v("end", "end anim");
                    params.height = fullHeight;

                    itemizedFeedView.aFront.setVisibility(View.GONE);
                    itemizedFeedView.aCollapsed.setVisibility(View.GONE);
                    itemizedFeedView.aBack.setVisibility(View.VISIBLE);

                    // The face, image and scroll heights are set together only when both
                    // background images exist in the layout.
                    if (_blurParams != null && _imageParams != null) {
                        scrollParams.height = backParams.height = frontParams.height = _blurParams.height = _imageParams.height = fullHeight;
                    }

                    if (itemizedFeedView.comments != null) {
                        whiteBackParams.height = (int) (fullHeight * HEIGHT_OF_WHITE_BACKGROUND);
                    }

                    if (itemizedFeedView.ivBackgroundBlur != null) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            // setImageAlpha exists from Jelly Bean on; older devices fall back to
                            // setAlpha with the same value.
                            itemizedFeedView.ivBackgroundBlur.setImageAlpha(1);
                        } else {
                            itemizedFeedView.ivBackgroundBlur.setAlpha(1);
                        }
                    }

                    // The back face's scroll view is reset to the top, so a reused view does not
                    // open partway down.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        itemizedFeedView.scrollView.setScrollY(0);
                    } else {
                        itemizedFeedView.scrollView.scrollTo(0, 0);
                    }

                    if (itemizedFeedView.aRecommendedPostsArea != null) {
                        itemizedFeedView.aRecommendedPostsArea.setVisibility(View.VISIBLE);
                    }

                    if (postType.equals("question")) {
                        itemizedFeedView.questionArea.setVisibility(View.VISIBLE);

                        // The question text is copied from the tagline view that
                        // setUpTitlesContentAndSizing filled.
                        itemizedFeedView.questionText.setText(itemizedFeedView.tvTagline.getText());
                        itemizedFeedView.initQuestionArea();

                        int size = Utils.pointsToPixels(50, getContext());
                        ImageOptions options = new ImageOptions(getContext());
                        options.setQuery(itemizedFeedView.dataSource.optString("authorImage"));
                        options.setImageView(itemizedFeedView.questionImage);
                        options.setImageQuality(QUESTION_MODE_IMAGE_QUALITY);
                        options.setUpRoundedImage(size, false);

                        RobinApp.getLoader().loadImage(options);
                    } else {
                        itemizedFeedView.questionArea.setVisibility(View.GONE);
                    }
                    itemizedFeedView.requestLayout();
                    itemizedFeedView.startAnimation(anim2);
                }
            });

            anim2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            itemizedFeedView.loadWebContent("");
                        }
                    }, 250);
                    itemizedFeedView.animating = false;

                    _imageParams = _blurParams = frontParams = backParams = null;
                    scrollParams = null;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            itemizedFeedView.startAnimation(anim3);

        } else {
            params.height = itemizedFeedView.fullHeight;

            if (_blurParams != null && _imageParams != null) {
                scrollParams.height = backParams.height = frontParams.height = _blurParams.height = _imageParams.height = itemizedFeedView.fullHeight;
            }

            itemizedFeedView.aFront.setVisibility(View.GONE);
            itemizedFeedView.aCollapsed.setVisibility(View.GONE);
            itemizedFeedView.aBack.setVisibility(View.VISIBLE);

            if (itemizedFeedView.ivBackgroundBlur != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    itemizedFeedView.ivBackgroundBlur.setImageAlpha(1);
                } else {
                    itemizedFeedView.ivBackgroundBlur.setAlpha(1);
                }
            }

            if (postType.equals("question")) {

                itemizedFeedView.questionArea.setVisibility(View.VISIBLE);
                itemizedFeedView.questionText.setText(itemizedFeedView.tvTagline.getText());

                itemizedFeedView.initQuestionArea();

                int size = Utils.pointsToPixels(50, getContext());

                ImageOptions options = new ImageOptions(getContext());
                options.setImageView(itemizedFeedView.questionImage);
                options.setQuery(itemizedFeedView.dataSource.optString("authorImage"));
                options.setUpRoundedImage(size, false);
                options.setImageQuality(QUESTION_MODE_IMAGE_QUALITY);
                RobinApp.getLoader().loadImage(options);

            } else {
                itemizedFeedView.questionArea.setVisibility(View.GONE);
            }

            if (itemizedFeedView.aSurveyProgress != null) {
                if (postType.equals("survey")) {
                    itemizedFeedView.aSurveyProgress.setVisibility(View.VISIBLE);
                } else {
                    itemizedFeedView.aSurveyProgress.setVisibility(View.GONE);
                }
            }

            if (itemizedFeedView.comments != null) {
                whiteBackParams.height = (int) (fullHeight * HEIGHT_OF_WHITE_BACKGROUND);
                itemizedFeedView.aContentWhiteBack.setVisibility(View.VISIBLE);
            }

            // Without an animation the scroll reset waits 200 ms, giving the back face time to lay
            // out first.
            rowView.postDelayed(new Runnable() {
                @Override

                public void run() {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        itemizedFeedView.scrollView.setScrollY(0);
                    } else {
                        itemizedFeedView.scrollView.scrollTo(0, 0);
                    }
                }
            }, 200);

            itemizedFeedView.requestLayout();

            itemizedFeedView.animating = false;

            backParams = null;
            frontParams = null;
            _imageParams = _blurParams = null;
            scrollParams = null;
        }

        // These run right after the animated chain starts, so the row turns white and its
        // background becomes clickable while it is still growing.
        itemizedFeedView.ivBackground.setClickable(true);
        itemizedFeedView.setBackgroundResource(R.color.white);

        if (itemizedFeedView.comments != null) {
            // hasComments changes only when an array exists; with no comments array the view keeps
            // its current hasComments value.
            itemizedFeedView.hasComments = (itemizedFeedView.comments.length() > 0) ? true : false;
        }

        if (itemizedFeedView.hasComments) {
            itemizedFeedView.commsHandler = null;
            itemizedFeedView.commentsList = null;
            itemizedFeedView.buildCommentsView(false);
        } else {
            try {
                ((TextView) itemizedFeedView.aComments.findViewById(R.id.list_feed_comments_top_count)).setText("0");
            } catch (Exception e) {

            }
        }

        // Non-animated expansion loads the web content at once; the animated path loads it from
        // the anim2 end callback.
        if (skipAnimation) {
            itemizedFeedView.loadWebContent("");
        }

        if (!skipAnimation) {
            // Tapping the background or the back title collapses the card, but only while it is
            // itemized and not animating. Both handlers read the shared itemizedFeedView at tap
            // time.
            itemizedFeedView.ivBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemizedFeedView != null && !itemizedFeedView.animating) {
                        deitemize(itemizedFeedView, false);
                    }
                }
            });

            itemizedFeedView.tvBackTitle.setClickable(true);
            itemizedFeedView.tvBackTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemizedFeedView != null && !itemizedFeedView.animating) {
                        deitemize(itemizedFeedView, false);
                    }
                }
            });
        }

        if (itemizedFeedView.aRecommendedPostsArea != null) {
            itemizedFeedView.aRecommendedPostsArea.setVisibility(View.VISIBLE);
            Handler h = new Handler();
            // Recommendations are built 1500 ms later on whichever row is itemized at that moment.
            // Nothing is built if the field has been cleared by then.
            h.postDelayed(new Runnable() {
                public void run() {
                    // after the animation finishes..
                    if (itemizedFeedView != null) {
                        itemizedFeedView.createRecommendedPosts();
                    }
                }
            }, 1500);
        }
    }

    /**
     * Cancels the animProgress animation when one has been set.
     */
    public void stopAnimation() {
        if (this.animProgress != null) {
            this.animProgress.cancel();
        }
    }

    /**
     * Collapses an expanded row. A survey that has not reached its last question asks for
     * confirmation first, because its answers would be lost. For example, with three questions,
     * surveyPos 0 or 1 shows the dialog, while surveyPos 2 collapses at once.
     */
    public void deitemize(final FeedView rowView, final boolean callToChannel) {
        // if it's currently a survey send warning dialog
        if (!rowView.postType.equals("survey")) {
            reallyDeitemize(rowView, callToChannel);
        } else {
            JSONArray inputData = rowView.dataSource.optJSONArray("inputStructure");
            if (rowView.surveyPos < (inputData.length() - 1)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setMessage("You will lose your survey answers.  Really exit?");
                builder.setCancelable(true);
                builder.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                reallyDeitemize(rowView, callToChannel);
                            }
                        });
                builder.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                reallyDeitemize(rowView, callToChannel);
            }
        }
    }

    /**
     * Collapses a row unless an animated feed still has the keyboard up. It hides the keyboard,
     * then returns early if the row is not selected. Otherwise it clears the selection, tells the
     * host, and runs the slideshow or general collapse with the shared params pointing at this
     * row.
     */
    public void reallyDeitemize(final FeedView rowView, final boolean callToChannel) {
        this.itemizedFeedView = rowView;

        rowView.hideKeyboard();

        if (skipAnimation || !callback.isKeyboardShown() || callback == null) {

            if (!rowView.wasSelected) {
                return;
            }

            rowView.animating = true;
            rowView.wasSelected = false;
            if (!skipAnimation) {
                // In animated mode the host is told that the list no longer has a selected row,
                // before the collapse animation starts.
                callback.deitemizeList();
            }

            selectedView = null;
            params = rowView.getLayoutParams();
            LayoutParams imageParams = null;
            if (rowView.ivBackground != null) {
                rowView.ivBackground.setClickable(false);
                imageParams = rowView.ivBackground.getLayoutParams();
            }

            _imageParams = imageParams;

            final String postType = rowView.postType;

            if (!postType.equals("slideshow")) {
                deitemizeAnythingButSlideshow(rowView, postType);

            } else { // slideshow
                deitemizeSlideshow(rowView);
            }
        }
    }

    /**
     * Collapses a slideshow in the reverse order of itemizeSlideshow. The first flip half shows
     * the front or collapsed face and tears down the slideshow. The second half finishes the flip,
     * then anim3 shrinks the row to minHeight, or to collapseSize in collapse mode. The shared
     * fields are cleared 150 ms after that.
     */
    private void deitemizeSlideshow(final FeedView rowView) {

        final RelativeLayout.LayoutParams collapsedParams = (RelativeLayout.LayoutParams) rowView.aCollapsed.getLayoutParams();
        Animation[] animations = AnimationFactory.flipAnimation(rowView, rowView, FlipDirection.RIGHT_LEFT, ANIMATION_DURATION, null);
        final Animation anim = animations[0];
        final Animation anim2 = animations[1];

        final Animation anim3 = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                if (!collapseMode) {

                    if (itemizedFeedView != null) {
                        try {
                            // The interpolation endpoints are reversed compared with itemize, so
                            // the row and background image go from fullHeight down to minHeight.
                            params.height = (int) Utils.interpolateValue(itemizedFeedView.fullHeight, itemizedFeedView.minHeight, interpolatedTime);
                            _imageParams.height = (int) Utils.interpolateValue(itemizedFeedView.fullHeight, itemizedFeedView.minHeight,
                                    interpolatedTime);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (collapseMode) {

                    // In collapse mode the collapsed panel shrinks together with the row, down to
                    // a quarter of fullHeight.
                    collapsedParams.height = params.height = (int) Utils.interpolateValue(itemizedFeedView.fullHeight, collapseSize,
                            interpolatedTime);

                }

                itemizedFeedView.requestLayout();
            }
        };

        anim3.setDuration(EXPAND_DURATION);
        anim3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        itemizedFeedView.animating = false;

                        _imageParams = _blurParams = frontParams = backParams = null;
                        scrollParams = null;

                        itemizedFeedView = null;
                    }
                }, 150);
            }

        });

        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                itemizedFeedView.startAnimation(anim3);

            }
        });

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!collapseMode) {
                    itemizedFeedView.aFront.setVisibility(View.VISIBLE);
                    itemizedFeedView.aCollapsed.setVisibility(View.GONE);
                } else {
                    itemizedFeedView.aCollapsed.setVisibility(View.VISIBLE);
                    itemizedFeedView.aFront.setVisibility(View.GONE);
                }

                itemizedFeedView.aBack.setVisibility(View.GONE);

                // The manager is dropped and its views removed, so the next itemize builds a fresh
                // one, and the save icon returns to its default.
                itemizedFeedView.slideshowManager = null;
                itemizedFeedView.aSlideshow.removeAllViews();
                itemizedFeedView.bSlideshowSave.setImageResource(R.drawable.ic_save);

                itemizedFeedView.startAnimation(anim2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        rowView.startAnimation(anim);

    }

    /**
     * Collapses every type except slideshows. It first unloads the web view, comments and
     * recommendations. Poll-style rows get their colors and front result widgets back, while
     * content rows capture their scroll params for zeroing. Then it plays the reverse flip, the
     * face swap and a shrinking anim3, and releases the shared row 150 ms later.
     */
    private void deitemizeAnythingButSlideshow(final FeedView rowView, final String postType) {
        if (rowView.webView != null) {
            // Loading about:blank unloads the back face's page before the flip starts.
            rowView.webView.loadUrl("about:blank");
        }

        if (rowView.commsHandler != null) {
            rowView.commsHandler.clearComments();
        }

        if (rowView.aRecommenedPostsContainer != null) {
            rowView.aRecommenedPostsContainer.removeAllViews();
        }

        LayoutParams blurParams = null;
        if (rowView.ivBackgroundBlur != null) {
            blurParams = rowView.ivBackgroundBlur.getLayoutParams();
        }

        if (!postType.equals("content") && !postType.equals("question") && !postType.equals("google_speed_test")) {
        } else {
        }

        if (rowView.questionArea != null) {
            rowView.questionArea.setVisibility(View.GONE);
        }

        if (!postType.equals("content") && !postType.equals("question")) {

            if (rowView.aRecommendedPostsArea != null) {
                rowView.aRecommendedPostsArea.setVisibility(View.GONE);
            }

            rowView.setBackgroundColor(rowView.typeColor);

            rowView.tvFrontTitle.setTextColor(Color.WHITE);
            rowView.tvBackTitle.setTextColor(Color.WHITE);
            rowView.removeInput();
            rowView.progress.setVisibility(View.GONE);

            // Answered or closed polls show their results on the front: a graph, or a rating view
            // for range polls, plus a response area except for surveys and a response block for
            // percentage polls. Unanswered polls go back to the tap-to-answer prompt.
            if (rowView.hasAnswered || rowView.pollClosed) {

                if (rowView.postType.equals("percentage")) {
                    rowView.aBackResponse.setVisibility(View.VISIBLE);
                }

                if (!rowView.postType.equals("range")) {
                    rowView.graph.setVisibility(View.VISIBLE);
                    rowView.aFrontRating.setVisibility(View.GONE);
                } else {
                    rowView.graph.setVisibility(View.GONE);
                    rowView.aFrontRating.setVisibility(View.VISIBLE);
                }
                rowView.aPollTapToAnswer.setVisibility(View.GONE);

                if (!rowView.postType.equals("survey")) {
                    rowView.aFrontPollResponseArea.setVisibility(View.VISIBLE);
                } else {
                    rowView.aFrontPollResponseArea.setVisibility(View.GONE);

                }
            } else {

                rowView.aPollTapToAnswer.setVisibility(View.VISIBLE);
                rowView.aFrontPollResponseArea.setVisibility(View.GONE);
                rowView.graph.setVisibility(View.GONE);
                rowView.aFrontRating.setVisibility(View.GONE);
            }
        } else {

            // Content and question rows record their scroll params here, so the flip midpoint can
            // reset the scroll area to zero height.
            scrollParams = rowView.scrollView.getLayoutParams();
        }

        if (rowView.aComments != null) {
            LinearLayout llArea = (LinearLayout) rowView.aComments.findViewById(R.id.list_feed_comments_container);

            llArea.removeAllViews();
        }

        frontParams = (RelativeLayout.LayoutParams) rowView.aFront.getLayoutParams();
        backParams = (RelativeLayout.LayoutParams) rowView.aBack.getLayoutParams();
        _blurParams = blurParams;

        Animation[] animations = AnimationFactory.flipAnimation(rowView, rowView, FlipDirection.RIGHT_LEFT, ANIMATION_DURATION, null);
        final Animation anim = animations[0];
        final Animation anim2 = animations[1];

        final Animation anim3 = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (!collapseMode) {
                    if (itemizedFeedView != null) {
                        params.height = (int) Utils.interpolateValue(itemizedFeedView.fullHeight, itemizedFeedView.minHeight, interpolatedTime);
                        if (_blurParams != null && _imageParams != null) {
                            backParams.height = frontParams.height = _blurParams.height = _imageParams.height =
                                    (int) Utils.interpolateValue(itemizedFeedView.fullHeight, itemizedFeedView.minHeight, interpolatedTime);
                        }
                    }

                } else if (collapseMode) {
                    // In collapse mode only the back face and the row shrink, from fullHeight to
                    // collapseSize.
                    backParams.height = params.height = (int) Utils.interpolateValue(itemizedFeedView.fullHeight, collapseSize, interpolatedTime);
                }
                if (itemizedFeedView != null) {
                    itemizedFeedView.requestLayout();
                }
            }
        };

        anim3.setDuration(EXPAND_DURATION);
        anim3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        itemizedFeedView.animating = false;
                        itemizedFeedView = null;
                    }
                }, 150);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (collapseMode) {
                    itemizedFeedView.aCollapsed.setVisibility(View.VISIBLE);
                    itemizedFeedView.aFront.setVisibility(View.GONE);
                } else {
                    itemizedFeedView.aCollapsed.setVisibility(View.GONE);
                    itemizedFeedView.aFront.setVisibility(View.VISIBLE);
                }
                itemizedFeedView.aBack.setVisibility(View.GONE);

                if (postType.equals("content") || postType.equals("question")) {
                    if (itemizedFeedView.ivBackgroundBlur != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            itemizedFeedView.ivBackgroundBlur.setImageAlpha(1);
                        } else {
                            itemizedFeedView.ivBackgroundBlur.setAlpha(1);
                        }
                    }
                    // The scroll area and white panel drop to zero height, so the front face shows
                    // no leftover back content.
                    scrollParams.height = 0;
                    RelativeLayout.LayoutParams whiteBackParams;
                    whiteBackParams = (RelativeLayout.LayoutParams) itemizedFeedView.aContentWhiteBack.getLayoutParams();
                    whiteBackParams.height = 0;
                }

                if (itemizedFeedView.aLikesComments != null) {
                    itemizedFeedView.aLikesComments.setVisibility(View.VISIBLE);
                }

                if (itemizedFeedView.aPollContainer != null) {
                    itemizedFeedView.aPollComments.setVisibility(View.GONE);
                    itemizedFeedView.aPollContainer.removeAllViews();
                }

                // A row that was expanded is now seen, so the seen badges replace the front type
                // label.
                if (itemizedFeedView.aViewed != null) {
                    itemizedFeedView.tvFrontSlashLabel.setVisibility(View.INVISIBLE);
                    itemizedFeedView.aViewed.setVisibility(View.VISIBLE);
                    itemizedFeedView.aViewed.requestLayout();
                    itemizedFeedView.aCollapsedViewed.setVisibility(View.VISIBLE);

                }

                itemizedFeedView.commsHandler = null;
                itemizedFeedView.commentsList = null;
                itemizedFeedView.requestLayout();
                itemizedFeedView.startAnimation(anim2);

            }
        });

        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                itemizedFeedView.startAnimation(anim3);
            }
        });

        if (!postType.equals("google_speed_test")) {
            // The row takes its type color back as the flip starts, except for google_speed_test
            // posts.
            rowView.setBackgroundColor(rowView.typeColor);
        }
        rowView.startAnimation(anim);
        // The front comment hint is applied at once, as the flip starts; only content and question
        // cards with comments show it.
        boolean hasComments = (rowView.comments != null && rowView.comments.length() > 0) ? true : false;
        if (!postType.equals("content") && !postType.equals("question")) {
            hasComments = false;
        }
        rowView.applyCommentToFront(hasComments);
    }

    public void resetListItem(int resetPos) {
    }

    /**
     * Applies a scale gesture while no card is expanded. Each visible row reacts to the factor and
     * returns whether it is collapsed, and the last visible row's answer becomes collapseMode. If
     * the mode changed, the host is told, the list is redrawn, and the visible rows get their
     * collapse layout and background images again.
     */
    public void scaleViews(float factorSize) {

        boolean before = collapseMode;
        if (selectedView == null) {
            for (int i = mParentListView.getFirstVisiblePosition(); i <= mParentListView.getLastVisiblePosition(); i++) {
                // Child indexes are relative to the first visible position, so adapter position i
                // maps to child i - first.
                FeedView view = (FeedView) mParentListView.getChildAt(i - mParentListView.getFirstVisiblePosition());
                collapseMode = view.onScaleChanged(factorSize);
            }

            if (before != collapseMode) {
                this.callback.viewModeChange(collapseMode);
                this.notifyDataSetChanged();

                for (int i = mParentListView.getFirstVisiblePosition(); i <= mParentListView.getLastVisiblePosition(); i++) {
                    FeedView view = (FeedView) mParentListView.getChildAt(i - mParentListView.getFirstVisiblePosition());
                    Log.v("datasource", "scaleView.dataSource=" + view.dataSource);
                    setUpCollapseView(view);
                    setupBackgroundImage(view);
                }
            }
        }
    }

    /**
     * Shifts every visible row horizontally by the same offset; rows outside the visible range are
     * not touched.
     */
    public void translateX(float offset) {
        for (int i = mParentListView.getFirstVisiblePosition(); i <= mParentListView.getLastVisiblePosition(); i++) {
            FeedView view = (FeedView) mParentListView.getChildAt(i - mParentListView.getFirstVisiblePosition());
            view.setTranslationX(offset);
        }
    }

    /**
     * Detaches the visible rows, using the same visible-range mapping of positions to child
     * indexes as scaleViews.
     */
    public void destroy() {
        for (int i = mParentListView.getFirstVisiblePosition(); i <= mParentListView.getLastVisiblePosition(); i++) {
            FeedView view = (FeedView) mParentListView.getChildAt(i - mParentListView.getFirstVisiblePosition());
            view.detachView();
        }
    }

}
