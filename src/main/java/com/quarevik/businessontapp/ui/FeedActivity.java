/*
 * Runs the main post feed screen: a FeedList of posts backed by FeedArrayAdapter, a horizontal
 * strip of channel chips, a slide-in navigation menu with a blurred screenshot behind it, and a
 * tag-filter search mode. The load methods build name-value pairs and call RobinClient.call with
 * the callback name "readResults". readResults merges each reply into dataSource through
 * addLoadingPostToResults, and displayList hands the result to the adapter, either as a reset or
 * as appended listings. isLoadingPosts gates new channel loads, excludes collects the ids already
 * received so the next page skips them, and the channel id stored in RobinLocalManager is what
 * chip highlighting, swipes and queries all read. The static TAG_ID, LABEL and FROM_NOTIFICATION
 * fields are consumed on the next resume, and onStart and onStop publish and clear this activity
 * in GcmIntentService.FEED.
 */
package com.quarevik.businessontapp.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.RobinApp;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.fabric.FAM;
import com.quarevik.businessontapp.gcm.GcmIntentService;
import com.quarevik.businessontapp.images.tasks.BitmapBlurrerTask;
import com.quarevik.businessontapp.listeners.OnScaleGestureListener;
import com.quarevik.businessontapp.model.InterstitialInfo;
import com.quarevik.businessontapp.model.QueryData;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.interfaces.ISearch;
import com.quarevik.businessontapp.model.listmodel.Channel;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.adapters.FeedArrayAdapter;
import com.quarevik.businessontapp.ui.commentsquestion.QuestionsCommentsActivity;
import com.quarevik.businessontapp.ui.users.LoginActivity;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;
import com.quarevik.businessontapp.utils.Prefs;
import com.quarevik.businessontapp.utils.Utils;
import com.quarevik.businessontapp.views.FeedList;
import com.quarevik.businessontapp.views.FeedView;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network replies land in methods named by string in RobinClient.call (readResults,
 * readTempTokenResults, interstitialReceived), so those method names must stay in step with the
 * strings. The ISearch overrides switch the header between list mode and single-item mode and
 * expose feed state.
 */
public class FeedActivity extends FragmentActivity implements ISearch {
	/**
	 * Milliseconds. Used by the nav, itemize and colour animations, and as the delays before the
	 * nav links fade in and before Home reloads the feed.
	 */
	public static final int ANIMATION_TIME = 300;
	/**
	 * Made visible by getPosts before a fresh channel load and hidden again when readResults
	 * handles the reply, on success or on error.
	 */
	public ProgressBar progressBar;
	private HorizontalScrollView navScroll;
	private LinearLayout navChannelList;
	/**
	 * Set by itemizeList to the position it is given.
	 */
	public int currSelection;
	/**
	 * Request left for the next onResume. A non-empty value with a non-empty LABEL starts a tag
	 * search through initSearch; without LABEL it jumps to that channel through goToChannel. Both
	 * paths set it back to null.
	 */
	public static String TAG_ID;
	/**
	 * Search label paired with TAG_ID; initSearch clears it together with TAG_ID.
	 */
	public static String LABEL;

	private static final Logger logger =
			Logger.getLogger(FeedArrayAdapter.class.getName());
	/**
	 * Compared with the selected chip id in refreshChannelListings; while this channel is
	 * selected, the action button opens the question composer for a logged-in user or the login
	 * screen otherwise.
	 */
	private static final String QUESTIONS_ID = "552d183800d0efc06b3217c1";
	/**
	 * While this channel is selected, refreshChannelListings shows the action button and wires it
	 * to fetch a temporary token for a logged-in user, or to offer the external survey page
	 * otherwise.
	 */
	private static final String POLL_ID = "57363eff6e57178adf843f43";
	/**
	 * Toast text shown by goToChannel when no chip carries the requested id.
	 */
	private static final String COULDN_T_FIND_CHANNEL_ON_YOUR_DEVICE = "Couldn't find channel on your device.";
	private ImageView navMenuImage;
	/**
	 * Replaced by each fresh load, seeded with the permanent excludes in getPosts, and grown by
	 * addLoadingPostToResults with every post id received, so getPostsWithExcludes asks only for
	 * posts not yet shown.
	 */
	public List<String> excludes = new ArrayList<String>(); // ids of posts excluded from the next query
	private View navMenu;
	/**
	 * Load gate: getPosts and getPostsWithExcludes return without doing anything while it is true.
	 * getSavedPosts, getMyPosts and getFilter set it without checking it first. readResults clears
	 * it once the reply is handled.
	 */
	public Boolean isLoadingPosts = false;
	/**
	 * A chip was tapped while a load was in flight: readResults drops that reply and loads the
	 * chip's channel.
	 */
	private boolean channelChanged = false;
	/**
	 * Read by onBackPressed; when true, back in search mode goes to the list and item handling
	 * instead of leaving search.
	 */
	public boolean itemShown = false;
	/**
	 * Becomes true when showNav's slide-in animation ends and false when closeNav's slide-out
	 * ends; onBackPressed and checkNavVisibility read it.
	 */
	public boolean navShown = false;
	/**
	 * Set by initSearch and cleared by onBackPressed just before it clicks the menu button to
	 * leave search.
	 */
	public boolean searchShown = false;
	/**
	 * This class only reads it, through isKeyboardShown.
	 */
	public boolean keyboardShown = false;
	public FeedList feedList;
	/**
	 * True for channel loads and false for saved, own-post and filter queries. When it is false,
	 * addLoadingPostToResults adds its trailing placeholder with enabled set to false.
	 */
	public Boolean allowAppend = false;
	FeedArrayAdapter adapter;
	/**
	 * Channel definitions read in onCreate and handed out by getContentTypes; the chip builders
	 * reread fresh copies from RobinLocalManager instead.
	 */
	public JSONArray contentTypes = null;
	/**
	 * True for a first page, which makes displayList replace the adapter contents;
	 * getPostsWithExcludes sets it false so that the next page is appended.
	 */
	public Boolean initialRequest = true;
	/**
	 * Every post shown so far plus one trailing "Loading Results" placeholder. Each reply replaces
	 * the whole array rather than editing it in place.
	 */
	public JSONArray dataSource;
	private TextView tvAlertAmount;
	private TextView tvMenuAlertAmount;

	/**
	 * Posted three seconds after a displayList call made while help had not been shown yet. It
	 * marks help as displayed before capturing anything, so later displayList calls stop
	 * scheduling it even if the capture or blur fails; a thrown exception or a null list still
	 * opens the help screen, just without a background.
	 */
	private Runnable showHelpOnInitial = new Runnable() {
		public void run() {
			RobinLocalManager.setHelpDisplayed(getBaseContext());
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			try {
				if (feedList != null && feedList.getRootView() != null) {
					View rootView = feedList.getRootView();
					if (rootView != null) {
						rootView.setDrawingCacheEnabled(true);
						rootView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
						// A half-size capture keeps the blur cheap; on a 1080x1920 display the
						// bitmap is 540x960.
						Bitmap bmp = Bitmap.createScaledBitmap(rootView.getDrawingCache(), (int) (size.x * 0.5f), (int) (size.y * 0.5f), true);
						rootView.setDrawingCacheEnabled(false);

						// RenderScript blurs from an input allocation into a separate output
						// allocation; the intrinsic works on 4-channel 8-bit pixels, matching
						// Element.U8_4.
						RenderScript rs = RenderScript.create(getBaseContext());

						Allocation input = Allocation.createFromBitmap(rs, bmp, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
						Allocation output = Allocation.createTyped(rs, input.getType());

						ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
						script.setRadius(8f);
						script.setInput(input);
						script.forEach(output);

						// Copies the blurred pixels back over the scaled bitmap, so bmp itself
						// becomes the background passed to the help screen.
						output.copyTo(bmp);
						showHelp(bmp);
					}
				} else {
					showHelp(null);
				}
			} catch (Exception e) {
				showHelp(null);
			}
		}
	};

	/**
	 * Cleared when showNav starts and set again when either nav animation ends; while it is false,
	 * onBackPressed does nothing in list mode.
	 */
	private Boolean allowNavToggle = true;
	/**
	 * Page size sent as the limit parameter by both channel loaders.
	 */
	private String useLimit = "15";

	private View aChannelButtons;
	private View aNavMenu;
	private View aMain;
	private Typeface linkType;
	/**
	 * Dialog title and message that displayList shows when a load yields nothing; each loader sets
	 * the pair that fits its own query.
	 */
	private String noItemFoundTitle = "";
	private String noItemFoundMessage = "";
	private OnScaleGestureListener mScaleListener;
	private ScaleGestureDetector mScaleDetector;
	private ImageView ivProfile, ivTapp, ivQuestion;
	ImageView bgImage;
	private TextView tvProfile, tvTapp, tvQuestion;
	/**
	 * Display width cached in onResume; the nav animations move the menu's right margin between
	 * this value and zero.
	 */
	private int xSize;
	/**
	 * Horizontal distance a swipe must exceed to change channel. It starts at 450 and onResume
	 * resets it to a quarter of the display width, for example 270 on a 1080-pixel-wide screen.
	 */
	public static int SWIPE_THRESHOLD = 450;
	/**
	 * How far the first visible row has scrolled past the list top, computed by runScrolls as the
	 * negated top of that child.
	 */
	private int scrolly = 0;
	/**
	 * Raw Y of the first MOVE of a gesture; startYCheck re-arms this capture when the finger
	 * lifts.
	 */
	private float initialY = 0;
	/**
	 * True when the finger has moved down from initialY; runScrolls then keeps the current row as
	 * the snap target instead of the next one.
	 */
	private Boolean isScrollingUp = false;
	private Boolean startYCheck = true;
	/**
	 * Set when a touch scroll starts or the finger lifts, and cleared once the scroll listener has
	 * queued a snap, so a snap is queued only while it is set.
	 */
	private boolean isScrolling = false;
	private ImageButton ivPollText;
	private View aPoll;
	private View alertArea;
	private LinearLayout aNavMenuIconsText;
	/**
	 * When true, refreshAlertInfo shows the alert dialog even if it was shown before, and then
	 * clears the flag.
	 */
	public static boolean FROM_NOTIFICATION = false;

	private void setupLogger() {
		// The logger is static, so it takes its handler once.
		if (logger.getHandlers().length > 0) {
			return;
		}
		ConsoleHandler handler = new ConsoleHandler();
		handler.setFormatter(new SimpleFormatter());
		handler.setLevel(Level.ALL);
		logger.addHandler(handler);
		logger.setLevel(Level.ALL);
	}

	/**
	 * bindView must run before getPosts, which uses the progress bar, list and adapter it creates;
	 * isLoadingPosts is reset first so getPosts does not skip the first load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupLogger();
		// Activity start is reported to Google Analytics only outside development builds; onStop
		// repeats the same check for the stop report.
		if (RobinApp.isDevelopement() == false) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}

		// Font applied to the nav menu labels each time showNav runs.
		linkType = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		FAM.logActivityViewed("Feed Activity");

		setContentView(R.layout.activity_feed);
		bindView();
		contentTypes = RobinLocalManager.getContentTypes(this);
		isLoadingPosts = false;
		getPosts();
	}

	/**
	 * Drops the static reference that onStart put in GcmIntentService.FEED, so a stopped feed
	 * screen is no longer published there.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (RobinApp.isDevelopement() == false) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
		GcmIntentService.FEED = null;
	}

	/**
	 * Looks up the views, creates the adapter and attaches listeners, so it must run after
	 * setContentView. The adapter gets the display width, a list height of 88 percent of the
	 * display height (1689 on a 1920-pixel screen) and the full height.
	 */
	private void bindView() {
		navMenu = findViewById(R.id.feed_channel_area);
		navChannelList = (LinearLayout) findViewById(R.id.feed_channel_list);
		navScroll = (HorizontalScrollView) findViewById(R.id.feed_channel_scroll);
		navMenuImage = (ImageView) findViewById(R.id.feed_nav_image);
		progressBar = (ProgressBar) findViewById(R.id.feed_progress);
		tvAlertAmount = (TextView) findViewById(R.id.feed_alert_amount);
		Typeface face = Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Reg.ttf");
		tvAlertAmount.setTypeface(face);
		feedList = (FeedList) findViewById(R.id.feed_listview);
		mScaleListener = new OnScaleGestureListener();
		// Fed only the multi-pointer events that the list's touch listener forwards.
		mScaleDetector = new ScaleGestureDetector(getApplicationContext(), mScaleListener);
		aNavMenu = findViewById(R.id.nav_menu_area);
		aPoll = findViewById(R.id.feed_poll_alert_area);
		ivPollText = (ImageButton) findViewById(R.id.feed_poll_alert_text);

		// The nav menu starts pushed off-screen by a right margin of the display width
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// showNav animates this margin down to zero and closeNav animates it back up to the width.
		lp.rightMargin = size.x;
		aNavMenu.setLayoutParams(lp);

		aChannelButtons = findViewById(R.id.feed_navBtn);
		aMain = findViewById(R.id.feed_relLayout);

		bgImage = (ImageView) aNavMenu.findViewById(R.id.navBGImage);
		tvMenuAlertAmount = (TextView) aNavMenu.findViewById(R.id.nav_menu_alert_amount);
		alertArea = aNavMenu.findViewById(R.id.nav_menu_alerts);

		ivProfile = (ImageView) aNavMenu.findViewById(R.id.nav_menu_profile_iv);
		tvProfile = (TextView) aNavMenu.findViewById(R.id.nav_menu_profile_tv);
		ivTapp = (ImageView) aNavMenu.findViewById(R.id.nav_menu_tapp_iv);
		tvTapp = (TextView) aNavMenu.findViewById(R.id.nav_menu_tapp_tv);
		ivQuestion = (ImageView) aNavMenu.findViewById(R.id.nav_menu_ask_iv);
		tvQuestion = (TextView) aNavMenu.findViewById(R.id.nav_menu_ask_tv);
		int listViewHeight = (int) (size.y * .88f);
		adapter = new FeedArrayAdapter(this, this, null, size.x, listViewHeight, size.y, false, feedList);
		feedList.setAdapter(adapter);

		setListViewListeners();

		// The pinch listener shares the list's adapter, so scale gestures reach the rows.
		mScaleListener.setAdapter(adapter);
		// The first click handler on the menu button opens the nav.
		setUpMenuClick();
	}

	/**
	 * The menu button's click handler is swapped between three behaviours: this one opens the nav,
	 * setUpNavBackClick acts as back while an item is expanded, and setupSwapMenuOnClick leaves
	 * search mode.
	 */
	private void setUpMenuClick() {
		navMenuImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNav();
			}
		});
	}

	private void setUpNavBackClick() {
		navMenuImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Publishes this activity as GcmIntentService.FEED while it is started; onStop clears it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		GcmIntentService.FEED = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.onResume(this);
		// A null tag means search mode is off. In search mode the single filter chip is kept
		// instead of being replaced by the channel chips.
		if (navMenuImage.getTag() == null) {
			createChannelList();
		}

		// TAG_ID and LABEL are static and are read once, on the next resume.
		if (!TextUtils.isEmpty(TAG_ID)) {
			if (!TextUtils.isEmpty(LABEL)) {
				initSearch(TAG_ID, LABEL);
			} else {
				// goToChannel clicks the matching chip, which stores the id and loads its posts.
				goToChannel(TAG_ID);
				// Cleared here because goToChannel does not clear it; the search branch relies on
				// initSearch to clear both statics.
				TAG_ID = null;
			}
		}
		checkNavVisibility();
		refreshAlertInfo();
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		xSize = size.x;
		SWIPE_THRESHOLD = (int) (size.x * .25);
		// Runs on every resume, but loadInterstitial only sends a request when the stored prefs
		// allow it.
		loadInterstitial();
	}

	/**
	 * While the nav is open, reapplies the locked or unlocked look of the profile, tapp and ask
	 * entries, so returning from login updates them; the same styling block also runs in showNav.
	 */
	private void checkNavVisibility() {
		if (navShown == true) {
			int disabledColor = getResources().getColor(R.color.menu_disabled_color);
			int disabledTextColor = getResources().getColor(R.color.menu_disabled_text_color);
			if (RobinLocalManager.isLoggedIn(getApplicationContext()) == false) {
				ivProfile.setColorFilter(disabledColor, Mode.MULTIPLY);
				ivTapp.setColorFilter(disabledColor, Mode.MULTIPLY);
				ivQuestion.setColorFilter(disabledColor, Mode.MULTIPLY);
				ivProfile.setImageResource(R.drawable.ic_lock);
				ivTapp.setImageResource(R.drawable.ic_lock);
				ivQuestion.setImageResource(R.drawable.ic_lock);
				tvProfile.setTextColor(disabledTextColor);
				tvTapp.setTextColor(disabledTextColor);
				tvQuestion.setTextColor(disabledTextColor);
			}else{
				ivProfile.clearColorFilter();
				ivTapp.clearColorFilter();
				ivQuestion.clearColorFilter();
				ivProfile.setImageResource(R.drawable.ic_settings_account);
				ivTapp.setImageResource(R.drawable.ic_my_tapp);
				ivQuestion.setImageResource(R.drawable.ic_nav_ask);
				tvProfile.setTextColor(Color.WHITE);
				tvTapp.setTextColor(Color.WHITE);
				tvQuestion.setTextColor(Color.WHITE);
			}
		}
	}

	/**
	 * Updates both alert badges from the stored alert count and may pop a dialog that offers the
	 * alerts screen.
	 */
	private void refreshAlertInfo() {
		int alertCount = RobinLocalManager.getAlertCount(getApplicationContext());
		if (alertCount > 0) {
			// The header badge becomes visible only while no item is expanded; its text is updated
			// either way.
			if (adapter != null && adapter.selectedView == null) {
				tvAlertAmount.setVisibility(View.VISIBLE);
			}
			tvAlertAmount.setText("" + alertCount);
			tvMenuAlertAmount.setVisibility(View.VISIBLE);
			tvMenuAlertAmount.setText("" + alertCount);
			// THIS WILL POP A DIALOG
			Prefs pref = new Prefs(getApplicationContext());
			boolean shownAlert = pref.getBoolean("shownAlertCount", false);
			// The dialog appears when the screen came from a notification or the stored
			// shownAlertCount flag is still false. The flag is written true before showing, so
			// later resumes skip the dialog unless FROM_NOTIFICATION is set again.
			if (FeedActivity.FROM_NOTIFICATION == true || shownAlert == false) {
				FROM_NOTIFICATION = false;
				pref.setBoolean("shownAlertCount", true);
				// Any exception while building or showing the dialog is ignored; the badges have
				// already been updated.
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("You have a new message!");
					builder.setMessage("Would you like to view it?");
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent i = new Intent(getApplicationContext(), AlertsActivity.class);
							startActivity(i);
						}
					});
					builder.show();
				} catch (Exception e) {

				}
			}
		} else {
			tvAlertAmount.setVisibility(View.GONE);
			tvMenuAlertAmount.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Utils.onPause(this);
	}

	/**
	 * Opens the nav menu. It blocks further toggling, blurs a dimmed half-size screenshot into
	 * bgImage in the background, slides the menu in over ANIMATION_TIME and fades the links in
	 * after that. It then restyles the entries for the login state and attaches their listeners.
	 * navShown becomes true only when the slide animation ends.
	 */
	public void showNav() {
		allowNavToggle = false;

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// Sets the background layout when the Nav Menu is shown
		bgImage.setClickable(true);

		// A multiply filter with the deep_filter colour darkens whatever bitmap the blur task
		// later puts into bgImage.
		int color = getResources().getColor(R.color.deep_filter);
		bgImage.setColorFilter(color, Mode.MULTIPLY);

		Bitmap bmp = null;
		if (feedList != null) {
			try {
				View rootView = feedList.getRootView();
				rootView.setDrawingCacheEnabled(true);
				rootView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
				Bitmap bits = rootView.getDrawingCache();
				// Scaled to half size; the drawing cache is disabled right after, so the scaled
				// copy is what survives.
				bmp = Bitmap.createScaledBitmap(bits, (int) (size.x * 0.5f), (int) (size.y * 0.5f), true);
				rootView.setDrawingCacheEnabled(false);
				bits.recycle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (bmp != null) {
			// THREAD_POOL_EXECUTOR lets this blur run in parallel instead of waiting behind other
			// AsyncTasks on the default serial executor.
			BitmapBlurrerTask async = new BitmapBlurrerTask(bgImage, this, bmp, false);
			QueryData queryData = new QueryData("", false);
			async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryData);
		}

		// The animation only drives timing: each frame changes the menu's layout params and alpha
		// directly instead of applying a transform.
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				((RelativeLayout.LayoutParams) aNavMenu.getLayoutParams()).rightMargin =
						(int) Utils.interpolateValue(xSize, 0, interpolatedTime);
				aNavMenu.setAlpha(Utils.interpolateValue(0, 1, interpolatedTime));
				// The margin is changed on the existing LayoutParams object, which only takes
				// effect after a layout pass; without requestLayout the menu would not move.
				aMain.requestLayout();
			}
		};

		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				navShown = true;
				allowNavToggle = true;
			}
		});

		aNavMenuIconsText = (LinearLayout) aNavMenu.findViewById(R.id.navLinks);
		Animation anim2 = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				aNavMenuIconsText.setAlpha(Utils.interpolateValue(0, 1, interpolatedTime));
			}
		};

		anim.setDuration(ANIMATION_TIME);
		aMain.startAnimation(anim);
		// The link fade starts once the slide has finished, ANIMATION_TIME milliseconds in.
		anim2.setStartOffset(ANIMATION_TIME);
		anim2.setDuration(ANIMATION_TIME);
		aNavMenuIconsText.startAnimation(anim2);

		// Logged-out users see lock icons and dimmed text, but the entries stay clickable; their
		// click handlers send the user to login instead.
		int disabledColor = getResources().getColor(R.color.menu_disabled_color);
		int disabledTextColor = getResources().getColor(R.color.menu_disabled_text_color);
		if (RobinLocalManager.isLoggedIn(getApplicationContext()) == false) {
			ivProfile.setColorFilter(disabledColor, Mode.MULTIPLY);
			ivTapp.setColorFilter(disabledColor, Mode.MULTIPLY);
			ivQuestion.setColorFilter(disabledColor, Mode.MULTIPLY);

			ivProfile.setImageResource(R.drawable.ic_lock);
			ivTapp.setImageResource(R.drawable.ic_lock);
			ivQuestion.setImageResource(R.drawable.ic_lock);
			tvProfile.setTextColor(disabledTextColor);
			tvTapp.setTextColor(disabledTextColor);
			tvQuestion.setTextColor(disabledTextColor);
		}else{
			ivProfile.clearColorFilter();
			ivTapp.clearColorFilter();
			ivQuestion.clearColorFilter();

			ivProfile.setImageResource(R.drawable.ic_settings_account);
			ivTapp.setImageResource(R.drawable.ic_my_tapp);
			ivQuestion.setImageResource(R.drawable.ic_nav_ask);
			tvProfile.setTextColor(Color.WHITE);
			tvTapp.setTextColor(Color.WHITE);
			tvQuestion.setTextColor(Color.WHITE);
		}

		TextView settingsText = (TextView) aNavMenu.findViewById(R.id.nav_menu_settings_tv);
		TextView searchLink = (TextView) aNavMenu.findViewById(R.id.nav_menu_filter_tv);
		TextView askLink = (TextView) aNavMenu.findViewById(R.id.nav_menu_ask_tv);
		TextView homeLink = (TextView) aNavMenu.findViewById(R.id.nav_menu_home_tv);
		TextView businessCard = (TextView) aNavMenu.findViewById(R.id.nav_menu_profile_tv);
		TextView contacts = (TextView) aNavMenu.findViewById(R.id.nav_menu_tapp_tv);
		TextView radarText = (TextView) aNavMenu.findViewById(R.id.nav_menu_radar_tv);
		TextView alertText = (TextView) aNavMenu.findViewById(R.id.nav_menu_alerts_tv);

		alertText.setTypeface(linkType);
		radarText.setTypeface(linkType);
		contacts.setTypeface(linkType);
		businessCard.setTypeface(linkType);
		homeLink.setTypeface(linkType);
		askLink.setTypeface(linkType);
		searchLink.setTypeface(linkType);
		settingsText.setTypeface(linkType);
		tvMenuAlertAmount.setTypeface(linkType);

		// The menu badge follows the stored count; zero hides it.
		int alertCount = RobinLocalManager.getAlertCount(getApplicationContext());
		if (alertCount > 0) {
			tvMenuAlertAmount.setText(alertCount + "");
			tvMenuAlertAmount.setVisibility(View.VISIBLE);
		} else {
			tvMenuAlertAmount.setVisibility(View.GONE);
		}

		// Listeners are attached again on every open; each call replaces the previous listener on
		// that view.
		setNavListeners();
	}

	/**
	 * Wires the nav entries. A shared touch listener highlights an entry on press and clears it on
	 * release or cancel; it returns false so that the press still reaches the click handler.
	 */
	private void setNavListeners() {
		View homeView = aNavMenu.findViewById(R.id.nav_menu_home);
		View filterView = aNavMenu.findViewById(R.id.nav_menu_filter);
		View askView = aNavMenu.findViewById(R.id.nav_menu_ask);
		View profileView = aNavMenu.findViewById(R.id.nav_menu_profile);
		View settingsView = aNavMenu.findViewById(R.id.nav_menu_settings);
		View radarView = aNavMenu.findViewById(R.id.nav_menu_radar);
		View tappArea = aNavMenu.findViewById(R.id.nav_menu_tapp);
		View.OnTouchListener onTouch = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.color.white_transparent2);

				} else if ((event.getAction() == MotionEvent.ACTION_UP)
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundResource(R.color.transparent);
				}
				return false;
			}
		};

		homeView.setOnTouchListener(onTouch);
		filterView.setOnTouchListener(onTouch);
		askView.setOnTouchListener(onTouch);
		profileView.setOnTouchListener(onTouch);
		settingsView.setOnTouchListener(onTouch);
		radarView.setOnTouchListener(onTouch);
		tappArea.setOnTouchListener(onTouch);
		alertArea.setOnTouchListener(onTouch);

		settingsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent detailIntent = new Intent(getBaseContext(),
						SettingsActivity.class);

				Utils.setBackgroundForIntent(bgImage, detailIntent);

				startActivity(detailIntent);
				closeNav();
			}
		});

		filterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getBaseContext(),
						SearchActivity.class);
				Utils.setBackgroundForIntent(bgImage, intent);
				// Request code 1; onActivityResult checks the result code instead and acts only on
				// result code 1.
				startActivityForResult(intent, 1);
				closeNav();
			}
		});

		// Unlike settings and search, this entry does not close the nav before leaving.
		askView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (RobinLocalManager.isLoggedIn(getApplicationContext()) == true) {
					Intent i = new Intent(getApplicationContext(), QuestionsCommentsActivity.class);
					i.putExtra("isQuestion", true);
					Utils.setBackgroundForIntent(bgImage, i);
					startActivity(i);
				} else {
					Intent i = new Intent(getApplicationContext(), LoginActivity.class);
					Utils.setBackgroundForIntent(bgImage, i);
					i.putExtra("question", true);
					startActivity(i);
				}
			}
		});

		homeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The reload is posted ANIMATION_TIME later, so it starts after the slide-out has
				// finished.
				closeNav();
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Picks the first enabled and public content type as the channel,
						// overwriting any stored channel.
						JSONArray data = RobinLocalManager.getContentTypes(getApplicationContext());
						if (data != null) {
							if (data.length() > 0) {
								for (int i = 0; i < data.length(); i++) {
									JSONObject obj = data.optJSONObject(i);
									boolean enabled = obj.optBoolean("enabled");
									boolean pub = obj.optBoolean("public");
									if (enabled == true && pub == true) {
										RobinLocalManager.setChannelId(getApplicationContext(), obj.optString("_id"));
										break;
									}
								}
							}
						} else {
							// With no cached content types, a dialog offers a restart: its button
							// relaunches the app from its launch intent with CLEAR_TOP and
							// finishes this screen. The reload below still runs meanwhile.
							Activity ctx = FeedActivity.this;
							AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
							builder.setTitle("An Error has occured");
							builder.setMessage("In order for you to Tapp in, we need to restart the app.");
							builder.setNeutralButton("Let's fix this",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

											Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
											i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(i);
											finish();
										}
									});

							builder.show();
						}
						// Scrolls the chip strip back to its start before reloading posts and
						// rebuilding chips.
						navScroll.scrollTo(0, 0);
						getPosts();
						createChannelList();
					}
				}, ANIMATION_TIME);
			}
		});

		profileView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (RobinLocalManager.isLoggedIn(getApplicationContext())) {
					Intent detailIntent = new Intent(getBaseContext(),
							UserProfileActivity.class);
					// Appending "" turns the stored user id into a String extra.
					detailIntent.putExtra("UserId", RobinLocalManager.getUserId(getApplicationContext()) + "");
					detailIntent.putExtra("username",
							RobinLocalManager.getUserName(getApplicationContext()));

					detailIntent.putExtra("editMode", true);
					Utils.setBackgroundForIntent(bgImage, detailIntent);
					startActivity(detailIntent);
				} else {
					Intent i = new Intent(getApplicationContext(), LoginActivity.class);
					Utils.setBackgroundForIntent(bgImage, i);
					startActivity(i);
				}
			}
		});

		tappArea.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (RobinLocalManager.isLoggedIn(getApplicationContext())) {
					Intent detailIntent = new Intent(getBaseContext(),
							UserProfileActivity.class);
					detailIntent.putExtra("UserId", RobinLocalManager.getUserId(getApplicationContext()) + "");
					detailIntent.putExtra("username",
							RobinLocalManager.getUserName(getApplicationContext()));
					detailIntent.putExtra("editMode", true);
					// Same as the profile entry apart from this extra.
					detailIntent.putExtra("gotoback", true);
					Utils.setBackgroundForIntent(bgImage, detailIntent);
					startActivity(detailIntent);
				} else {
					Intent i = new Intent(getApplicationContext(), LoginActivity.class);
					Utils.setBackgroundForIntent(bgImage, i);
					startActivity(i);
				}
			}
		});

		radarView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), TappRadarActivity.class);
				Utils.setBackgroundForIntent(bgImage, i);
				startActivity(i);
			}
		});

		alertArea.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), AlertsActivity.class);
				Utils.setBackgroundForIntent(bgImage, i);
				startActivity(i);
			}
		});
	}

	/**
	 * Rebuilds the chip strip from the cached content types, keeping only channels that are
	 * enabled, public and not in the hidden list. Each chip's tag is its Channel, which
	 * refreshChannelListings, the swipe handlers and goToChannel read back.
	 */
	private void createChannelList() {
		JSONArray array = RobinLocalManager.getContentTypes(getApplicationContext());
		JSONArray hidden = RobinLocalManager.getHiddenChannels(this);

		List<String> hiddenArray = new ArrayList<String>();
		if (hidden != null) {
			for (int i = 0; i < hidden.length(); i++) {
				hiddenArray.add(hidden.optString(i));
			}
		}

		if (array != null) {
			String selectedId = RobinLocalManager.getChannelId(getApplicationContext());
			boolean redoChannel = false;
			List<Channel> channels = new ArrayList<Channel>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				if (obj != null) {
					boolean enabled = obj.optBoolean("enabled");
					boolean pub = obj.optBoolean("public");
					String id = obj.optString("_id");
					// A channel needs both enabled and public true; optBoolean gives false for a
					// missing key, so entries without those keys are dropped.
					if (enabled == true && pub == true && !hiddenArray.contains(id)) {
						String label = obj.optString("label");
						String color = obj.optString("hexColor");
						Channel newChannel = new Channel();
						newChannel.setColor(color);
						newChannel.setId(id);
						newChannel.setLabel(Utils.cleanUpText(label));
						channels.add(newChannel);
						// With no stored channel, the first visible one becomes selected; setting
						// selectedId stops later chips from overwriting it, and redoChannel makes
						// the end of the method click it.
						if (TextUtils.isEmpty(selectedId)) {
							RobinLocalManager.setChannelId(this, id);
							selectedId = id;
							redoChannel = true;
						}
					}
				}
			}

			navChannelList.removeAllViews();
			Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
			for (Channel channel : channels) {
				View item = getLayoutInflater().inflate(R.layout.list_channel_item, navChannelList, false);
				// Color.parseColor throws IllegalArgumentException on a malformed hexColor, which
				// would stop the rest of the build.
				int channelColor = Color.parseColor(channel.getColor());

				TextView itemText = (TextView) item.findViewById(R.id.channel_item_text);
				View itemColor = item.findViewById(R.id.channel_item_color_view);
				// Only the selected chip gets white text and its channel colour bar; the rest get
				// grey text and a transparent bar.
				if (channel.getId().equals(selectedId)) {
					itemText.setTextColor(getApplicationContext().getResources().getColor(R.color.white));
					itemColor.setBackgroundColor(channelColor);
				} else {
					itemText.setTextColor(getApplicationContext().getResources()
							.getColor(R.color.mediumgray));
					itemColor.setBackgroundColor(getResources().getColor(R.color.transparent));
				}

				View.OnTouchListener onTouch = new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundResource(R.color.white_transparent2);
						} else if ((event.getAction() == MotionEvent.ACTION_UP)
								|| event.getAction() == MotionEvent.ACTION_CANCEL) {
							v.setBackgroundResource(R.color.transparent);
						}
						return false;
					}
				};

				item.setOnTouchListener(onTouch);
				itemText.setTypeface(font);
				itemText.setText(channel.getLabel().toUpperCase());
				item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The Channel comes from the tapped view's tag, which is set a few lines
						// below before the chip is added.
						Channel tag = (Channel) v.getTag();
						RobinLocalManager.setChannelId(getApplicationContext(), tag.getId());

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						FAM.logCustom("Channel Changed", "Channel", tag.getLabel());
						// If a load is already running, getPosts below does nothing, so this flag
						// makes readResults drop that reply and reload for the new channel;
						// otherwise it is false and getPosts loads at once.
						channelChanged = isLoadingPosts;
						getPosts();
						// Recolours the chips and scrolls the strip to the new selection.
						refreshChannelListings();
					}
				});

				item.setTag(channel);
				navChannelList.addView(item);
			}
			// Clicks the newly chosen first channel so that its posts load and its chip is
			// highlighted.
			if (redoChannel) {
				goToChannel(selectedId);
			}
		}
	}

	/**
	 * Exchanges the session id for a temporary token; the reply goes to readTempTokenResults,
	 * which is named by string.
	 */
	private void getTempToken() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(this)));
		RobinClient.call(Endpoint.GEN_TEMP_TOKEN, this, "readTempTokenResults", this, nameValuePairs);
	}

	/**
	 * On code 200, the returned data _id is added as a temporary access token parameter to the
	 * survey page opened in a browser. An empty id or any other code shows an error dialog on the
	 * UI thread.
	 */
	public void readTempTokenResults(JSONObject json) {
		if (json.optInt("code") != 200) {
			runOnUiThread(new Runnable() {
					@Override
					public void run() {
						feedErr("There was an issue processing this request.", "Please try again later");
					}
				});
				isLoadingPosts = false;
		} else {
			final String _id = json.optJSONObject("data").optString("_id");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(_id.length() > 0){
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.polls.example?temporaryAccessToken="+_id));
					startActivity(browserIntent);}
					else{
						feedErr("There was an issue processing this request 1.", "Please try again later");
					}
				}
			});
		}
	}

	/**
	 * Recolours every chip for the stored selection and scrolls the strip so the selected chip
	 * starts at the left edge. widthToScrollTo holds the summed widths of the chips before it:
	 * with widths 200, 180 and 220 and the third selected, the strip scrolls to 380.
	 */
	private void refreshChannelListings() {
		int widthToScrollTo = 0;
		for (int i = 0; i < navChannelList.getChildCount(); i++) {
			View item = navChannelList.getChildAt(i);
			Channel tag = (Channel) item.getTag();

			TextView itemText = (TextView) item.findViewById(R.id.channel_item_text);
			View itemColor = item.findViewById(R.id.channel_item_color_view);

			String selectedId = RobinLocalManager.getChannelId(getApplicationContext());
			int width = item.getWidth();
			int channelColor = Color.parseColor(tag.getColor());
			if (tag.getId().equals(selectedId)) {
				itemText.setTextColor(getApplicationContext().getResources().getColor(R.color.white));
				itemColor.setBackgroundColor(channelColor);
				navScroll.smoothScrollTo(widthToScrollTo, 0);
				// The two special channel ids make the action button visible with different click
				// handlers; any other selected channel hides it.
				if(tag.getId().equals(POLL_ID)){
					ivPollText.setVisibility(View.VISIBLE);
					// Kept for the dialog builder, because inside the listener this refers to the
					// listener.
					final Activity activity = this;
					ivPollText.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(RobinLocalManager.isLoggedIn(getApplicationContext()) == true){
								getTempToken();
							}else {
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setMessage("Go to external web browser to create survey?");
								builder.setCancelable(true);
								builder.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
												Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.polls.example"));
												startActivity(browserIntent);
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
							}
						}
					});
				}else if(tag.getId().equals(QUESTIONS_ID)){
					ivPollText.setVisibility(View.VISIBLE);
					ivPollText.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(RobinLocalManager.isLoggedIn(getApplicationContext()) == true){
								Intent i = new Intent(getApplicationContext(), QuestionsCommentsActivity.class);
								i.putExtra("isQuestion", true);
								startActivity(i);
							}else{
								Intent i = new Intent(getApplicationContext(), LoginActivity.class);
								startActivity(i);
							}
						}
					});
				}else{
					ivPollText.setVisibility(View.GONE);
				}
			} else {
				// Widths of chips after the selected one are added too, but the scroll has already
				// been started by then.
				widthToScrollTo += width;
				itemText.setTextColor(getApplicationContext().getResources().getColor(R.color.mediumgray));
				itemColor.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
		}
	}

	/**
	 * Search mode replaces all chips with one highlighted chip reading "FILTER: " plus the
	 * upper-cased label; for example the label "sales" gives "FILTER: SALES" before
	 * Utils.cleanUpText. The chip gets no click handler.
	 */
	private void setUpSearchChannelListing(String tag) {
		navChannelList.removeAllViews();
		View item = getLayoutInflater().inflate(R.layout.list_channel_item, navChannelList, false);
		TextView itemText = (TextView) item.findViewById(R.id.channel_item_text);
		View itemColor = item.findViewById(R.id.channel_item_color_view);

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");

		String filterText = "Filter: " + tag;
		filterText = filterText.toUpperCase();

		itemText.setTextColor(getResources().getColor(R.color.white));
		itemText.setText(Utils.cleanUpText(filterText));
		itemText.setTypeface(font);

		itemColor.setBackgroundResource(R.color.ocean);

		navChannelList.addView(item);
	}

	/**
	 * Marks search mode: the non-null tag on the menu button is the flag that onResume and
	 * deitemizeList read, and the click handler becomes the leave-search one. Passing false
	 * changes nothing.
	 */
	private void setupSwapMenuBackImages(boolean goToClose) {
		if (goToClose) {
			navMenuImage.setImageResource(R.drawable.ic_menu);
			navMenuImage.setTag("Something Something Darkside");
			setupSwapMenuOnClick();
		}
	}

	/**
	 * Leaving search: clearing the tag ends search mode, the menu click opens the nav again, and
	 * the current channel's posts and chips are reloaded.
	 */
	private void setupSwapMenuOnClick() {
		navMenuImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				navMenuImage.setImageResource(R.drawable.ic_menu);
				navMenuImage.setTag(null);
				setUpMenuClick();
				getPosts();
				createChannelList();
			}
		});
	}

	/**
	 * Reverse of showNav: fades the menu and links out while the right margin grows back to xSize.
	 * The blurred background is dropped and navShown cleared only when the animation ends.
	 */
	public void closeNav() {
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				aNavMenu.setAlpha(Utils.interpolateValue(1, 0, interpolatedTime));
				aNavMenuIconsText.setAlpha(Utils.interpolateValue(1, 0, interpolatedTime));
				((RelativeLayout.LayoutParams) aNavMenu.getLayoutParams()).rightMargin =
						(int) Utils.interpolateValue(0, xSize, interpolatedTime);
				aMain.requestLayout();
			}
		};

		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Releases the blurred screenshot so it is not held while the menu is hidden.
				bgImage.setImageDrawable(null);
				bgImage.setImageBitmap(null);
				navShown = false;
				allowNavToggle = true;
			}
		});

		anim.setDuration(ANIMATION_TIME);
		aMain.startAnimation(anim);
	}

	/**
	 * Opens the first-launch help screen; a null bitmap is passed on as it is when no blurred
	 * background could be made.
	 */
	public void showHelp(Bitmap bmp) {
		Intent detailIntent = new Intent(getBaseContext(),
				FirstLaunchHelpActivity.class);

		Utils.setBitmapToIntent(bmp, detailIntent);

		startActivity(detailIntent);
	}

	/**
	 * Switches the header into single-item mode for the expanded row at currNum. List scrolling
	 * and chips are disabled, and the menu icon fades out, becomes a back arrow wired to
	 * onBackPressed and fades back in. The header background fades from transblackMid to
	 * transparent, and the chip strip, action button and header badge are hidden.
	 */
	@Override
	public void itemizeList(final int currNum) {
		currSelection = currNum;
		feedList.setAllowScroll(false);
		aChannelButtons.setClickable(false);
		int startColor = getResources().getColor(R.color.transblackMid);
		int endColor = getResources().getColor(R.color.transparent);

		navMenuImage.setClickable(false);
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				navMenuImage.setAlpha(Utils.interpolateValue(1, 0, interpolatedTime));
			}
		};

		final Animation anim2 = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				navMenuImage.setAlpha(Utils.interpolateValue(0, 1, interpolatedTime));
			}
		};

		anim2.setDuration(ANIMATION_TIME);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				navMenuImage.setImageResource(R.drawable.ic_back);
				// The fade-in sets navMenuImage's alpha itself, so running it on the chip
				// container only supplies the timing.
				aChannelButtons.startAnimation(anim2);
				setUpNavBackClick();
				navMenuImage.setClickable(true);
				feedList.setAllowScroll(false);
			}
		});

		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
		colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				navMenu.setBackgroundColor((Integer) animator.getAnimatedValue());
			}
		});

		colorAnimation.setDuration(ANIMATION_TIME);
		colorAnimation.start();

		navScroll.setVisibility(View.GONE);
		// The tag marks a shown action button, so deitemizeList brings it back.
		if (ivPollText.getVisibility() == View.VISIBLE) {
			ivPollText.setTag(true);
		}
		ivPollText.setVisibility(View.GONE);
		tvAlertAmount.setVisibility(View.GONE);

		anim.setDuration(ANIMATION_TIME);
		// The fade-out starts here; the icon swap and fade-in happen in its end listener.
		aChannelButtons.startAnimation(anim);
	}

	/**
	 * Reverses itemizeList. When the fade-out ends, a null menu tag restores the menu icon and the
	 * nav click; a tag set by search mode keeps the back arrow and puts back the leave-search
	 * click.
	 */
	@Override
	public void deitemizeList() {
		feedList.setAllowScroll(true);
		int startColor = getResources().getColor(R.color.transparent);
		int endColor = getResources().getColor(R.color.transblackMid);

		aChannelButtons.setClickable(true);
		// The menu button stays unclickable until the fade-out ends.
		navMenuImage.setClickable(false);
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				navMenuImage.setAlpha(Utils.interpolateValue(1, 0, interpolatedTime));
			}
		};

		final Animation anim2 = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				navMenuImage.setAlpha(Utils.interpolateValue(0, 1, interpolatedTime));
			}
		};

		anim2.setDuration(ANIMATION_TIME);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (navMenuImage.getTag() == null) {
					navMenuImage.setImageResource(R.drawable.ic_menu);
					setUpMenuClick();
				} else {
					setupSwapMenuOnClick();
				}
				aChannelButtons.startAnimation(anim2);
				navMenuImage.setClickable(true);
			}
		});

		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
		colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				navMenu.setBackgroundColor((Integer) animator.getAnimatedValue());
			}
		});
		colorAnimation.setDuration(ANIMATION_TIME);
		colorAnimation.start();

		navScroll.setVisibility(View.VISIBLE);

		// Restores the action button only if itemizeList recorded it as visible, then clears that
		// mark.
		if (ivPollText.getTag() != null) {
			ivPollText.setVisibility(View.VISIBLE);
			ivPollText.setTag(null);
		}
		navMenu.setVisibility(View.VISIBLE);
		// The header badge is recomputed from the stored count, because itemizeList hid it.
		int alertCount = RobinLocalManager.getAlertCount(getApplicationContext());
		if (alertCount > 0) {
			tvAlertAmount.setVisibility(View.VISIBLE);
			tvAlertAmount.setText("" + alertCount);
		} else {
			tvAlertAmount.setVisibility(View.GONE);
		}

		anim.setDuration(ANIMATION_TIME);
		aChannelButtons.startAnimation(anim);
	}

	/**
	 * Smoothly scrolls until the given row's top lines up with the list top, over 200 ms.
	 */
	@Override
	public void scrollToSelection(int selectedItem) {
		feedList.smoothScrollToPositionFromTop(selectedItem, 0, 200);
	}

	/**
	 * Back is handled in order. A fragment in the main layout, such as the interstitial, is popped
	 * by the default handler, and a video fragment is popped with its container hidden. Search
	 * mode without an expanded item is left through the menu button's click. In list mode the nav
	 * closes, or, when it is already closed, the home screen comes up instead of finishing this
	 * activity. With an expanded item, a slideshow steps back one slide or the item collapses.
	 */
	@Override
	public void onBackPressed() {
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.feed_relLayout);
		if (frag != null) {
			super.onBackPressed();
		} else {
			Fragment youtubeFrag = getSupportFragmentManager().findFragmentById(R.id.feed_youtube_area);
			if (youtubeFrag != null) {
				super.onBackPressed();
				findViewById(R.id.feed_youtube_area).setVisibility(View.GONE);
			} else {
				if (searchShown && !itemShown) {
					searchShown = false;
					// In search mode the menu button's click handler is the leave-search one set
					// by setupSwapMenuBackImages, so this reloads the channel feed.
					navMenuImage.performClick();
				} else {
					if (feedList != null) {
						// Either list scrolling is allowed or nothing is expanded, so back is
						// treated at list level.
						if (feedList.getAllowScroll() || adapter.selectedView == null) {
							// Ignored while a nav open animation is still running.
							if (allowNavToggle) {
								if (navShown) closeNav();
								else {
									// Brings up the launcher without finishing this activity.
									Intent intent = new Intent(Intent.ACTION_MAIN);
									intent.addCategory(Intent.CATEGORY_HOME);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								}
							}
						} else {
							if (adapter.selectedView.slideshowManager != null) {
								if (adapter.selectedView.slideshowManager.canFlipBackward()) {
									adapter.selectedView.slideshowManager.flipBackward();
								} else {
									adapter.deitemize(adapter.selectedView, false);
								}
							} else {
								adapter.deitemize(adapter.selectedView, false);
							}
						}
					} else {
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			}
		}
	}

	public void showSearch(View view) {
		showSearchInClass();
	}

	/**
	 * Opens search with a full-size screenshot attached. createBitmap copies the drawing cache
	 * because disabling the cache right after releases the original. The result comes back through
	 * onActivityResult.
	 */
	public void showSearchInClass() {
		View rootView = feedList.getRootView();
		rootView.setDrawingCacheEnabled(true);
		rootView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
		Bitmap bmp = Bitmap.createBitmap(rootView.getDrawingCache());
		rootView.setDrawingCacheEnabled(false);
		Intent detailIntent = new Intent(getBaseContext(),
				SearchActivity.class);

		Utils.setBitmapToIntent(bmp, detailIntent);
		startActivityForResult(detailIntent, 1);
	}

	/**
	 * Adds the user's permanently excluded post ids to excludes; a JSONException on any entry ends
	 * the loop and keeps the ids added before it.
	 */
	private void appendPermanentExcludes() {
		JSONArray permExcludes = RobinLocalManager.getMyExcludes(this);
		if (permExcludes != null && permExcludes.length() > 0) {
			try {
				for (int i = 0; i < permExcludes.length(); i++) {
					String excludeId = permExcludes.getString(i);
					excludes.add(excludeId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts a fresh first page for the selected channel, unless a load is already running. It
	 * resets dataSource and excludes, adds the permanent excludes and picks a channel when none is
	 * stored. It then hides the list behind the progress bar and sends the query with readResults
	 * as callback.
	 */
	public void getPosts() {
		Log.v("FeedActivity", "getPosts");
		if (!isLoadingPosts) {
			allowAppend = true;
			isLoadingPosts = true;
			initialRequest = true;
			dataSource = new JSONArray();
			excludes = new ArrayList<String>();

			// MARK: if there are permanent exclusions.
			appendPermanentExcludes();

			Log.v("Loading next set", useLimit);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(this)));
			nameValuePairs.add(new BasicNameValuePair("limit", useLimit));
			nameValuePairs.add(new BasicNameValuePair("getPins", "1"));
			Endpoint endpoint = Endpoint.QUERY;
			String channelId = RobinLocalManager.getChannelId(getApplicationContext());
			if (!TextUtils.isEmpty(channelId)) {
				endpoint = Endpoint.QUERY_CHANNEL;
				nameValuePairs.add(new BasicNameValuePair("channelId", channelId));
			} else {
				// With no stored channel, the first enabled and public content type becomes the
				// stored channel.
				JSONArray data = RobinLocalManager.getContentTypes(getApplicationContext());
				if (data != null) {
					if (data.length() > 0) {
						for (int i = 0; i < data.length(); i++) {
							JSONObject obj = data.optJSONObject(i);
							boolean enabled = obj.optBoolean("enabled");
							boolean pub = obj.optBoolean("public");
							if (enabled == true && pub == true) {
								RobinLocalManager.setChannelId(getApplicationContext(), obj.optString("_id"));
								break;
							}
						}
					}
				}
				// The endpoint is QUERY_CHANNEL in this branch whether or not a channel was found;
				// without one, no channelId pair is added.
				endpoint = Endpoint.QUERY_CHANNEL;
				channelId = RobinLocalManager.getChannelId(getApplicationContext());
				if (!TextUtils.isEmpty(channelId)) {
					nameValuePairs.add(new BasicNameValuePair("channelId", channelId));
				}
			}
			// Each exclude becomes an indexed pair; for example ids a and b give exclude[0]=a and
			// exclude[1]=b.
			for (int i = 0; i < excludes.size(); i++) {
				nameValuePairs.add(new BasicNameValuePair("exclude[" + i + "]", excludes.get(i)));
			}
			noItemFoundTitle = "Sorry. No Posts Found.";
			noItemFoundMessage = "Please try again soon.";
			progressBar.setVisibility(View.VISIBLE);
			// The list is reset to the top and hidden until readResults makes it visible with the
			// new page.
			feedList.setScrollY(0);
			feedList.setVisibility(View.INVISIBLE);
			// Tells the adapter a load is in flight; readResults clears the flag.
			adapter.isLoadingMorePosts = true;
			RobinClient.call(endpoint, this, "readResults", this, nameValuePairs);
		}
	}

	/**
	 * Loads the next page of the current channel. dataSource and excludes are kept, so the request
	 * skips everything shown so far, and initialRequest false makes displayList append. The list
	 * stays visible and the progress bar is not shown.
	 */
	@Override
	public void getPostsWithExcludes() {
		if (!isLoadingPosts) {
			allowAppend = true;
			isLoadingPosts = true;
			initialRequest = false;

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(this)));
			nameValuePairs.add(new BasicNameValuePair("limit", useLimit));
			nameValuePairs.add(new BasicNameValuePair("getPins", "1"));
			for (int i = 0; i < excludes.size(); i++) {
				nameValuePairs.add(new BasicNameValuePair("exclude[" + i + "]", excludes.get(i)));
			}
			noItemFoundTitle = "Sorry. No Posts Found.";
			noItemFoundMessage = "Please try again soon.";
			Endpoint endpoint = Endpoint.QUERY;
			String channelId = RobinLocalManager.getChannelId(getApplicationContext());
			if (!TextUtils.isEmpty(channelId)) {
				endpoint = Endpoint.QUERY_CHANNEL;
				nameValuePairs.add(new BasicNameValuePair("channelId", channelId));
			}
			adapter.isLoadingMorePosts = true;
			RobinClient.call(endpoint, this, "readResults", this, nameValuePairs);
		}
	}

	/**
	 * Loads the user's saved posts through the QUERY endpoint with the saved flag. It skips the
	 * isLoadingPosts check, starts from an empty dataSource and disables appending, so the
	 * placeholder row is added disabled.
	 */
	public void getSavedPosts() {
		allowAppend = false;
		isLoadingPosts = true;
		dataSource = new JSONArray();
		excludes = new ArrayList<String>();
		initialRequest = true;

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(this)));
		nameValuePairs.add(new BasicNameValuePair("saved", "1"));
		adapter.isLoadingMorePosts = true;
		RobinClient.call(Endpoint.QUERY, this, "readResults", this, nameValuePairs);
		noItemFoundTitle = "It looks like you haven't saved any posts.";
		noItemFoundMessage = "Tap on the download button on a post to save it for later viewing.  Then check back here to view all the items that you've saved.";
	}

	/**
	 * Same as getSavedPosts, but asks for the user's own posts with the myPosts flag and uses its
	 * own empty-result text.
	 */
	public void getMyPosts() {
		allowAppend = false;
		isLoadingPosts = true;
		dataSource = new JSONArray();
		excludes = new ArrayList<String>();
		initialRequest = true;

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(this)));
		nameValuePairs.add(new BasicNameValuePair("myPosts", "1"));
		adapter.isLoadingMorePosts = true;
		RobinClient.call(Endpoint.QUERY, this, "readResults", this, nameValuePairs);
		noItemFoundTitle = "It looks like you haven't asked any questions.";
		noItemFoundMessage = "Tap on the menu in the top left and and hit Ask A Question to ask a question to the community. When you have asked a question, it will show up here.";
	}

	/**
	 * Runs a tag filter query: the tag goes in filters[0] with fixed filterFactor 1,
	 * relevancyFactor 0 and timeFactor 0. Scrolling is re-enabled, the list is hidden until the
	 * reply is shown, and appending is disabled.
	 */
	public void getFilter(String tagId) {
		allowAppend = false;
		isLoadingPosts = true;
		dataSource = new JSONArray();
		excludes = new ArrayList<String>();
		initialRequest = true;

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(this)));
		nameValuePairs.add(new BasicNameValuePair("filters[0]", tagId));
		nameValuePairs.add(new BasicNameValuePair("filterFactor", "1"));
		nameValuePairs.add(new BasicNameValuePair("relevancyFactor", "0"));
		nameValuePairs.add(new BasicNameValuePair("timeFactor", "0"));
		noItemFoundTitle = "Nothing Found for this Search Term";
		noItemFoundMessage = "Please try a different term or return to the HOME feed.";
		feedList.setAllowScroll(true);
		feedList.setVisibility(View.INVISIBLE);
		adapter.isLoadingMorePosts = true;
		RobinClient.call(Endpoint.QUERY, this, "readResults", this, nameValuePairs);
	}

	/**
	 * Merges a reply page into the feed. It copies the current dataSource, drops any earlier
	 * placeholder (id "xxxxx"), appends the new posts while recording their ids in excludes, and
	 * adds one fresh placeholder at the end. For dataSource [A, B, P] and posts [C] the result is
	 * [A, B, C, P'], and excludes gains C. The caller stores the return value as dataSource.
	 */
	public JSONArray addLoadingPostToResults(JSONArray posts, Boolean atEnd) {
		try {
			JSONArray insPosts = new JSONArray();
			String pId;

			if (this.dataSource == null) {
				this.dataSource = new JSONArray();
			}

			// One index runs over the old items and then the new ones; an index i at or past the
			// old length maps to posts[i - old length].
			for (int i = 0; i < this.dataSource.length() + posts.length(); i++) {
				JSONObject insJObj;
				if (i >= this.dataSource.length()) {
					insJObj = posts.getJSONObject(i - this.dataSource.length());
					pId = insJObj.optString("_id");
					// Only new posts are added to excludes; the old ones were added when they
					// arrived.
					this.excludes.add(pId);
				} else {
					insJObj = this.dataSource.getJSONObject(i);
					pId = insJObj.optString("_id");
				}
				//SKIPS LAST 'Loading Results' post
				if (!pId.equals("xxxxx"))
					insPosts.put(insJObj);
			}

			// The placeholder row is enabled only when appending is allowed and the reply was not
			// empty.
			String insLoader = "true";
			if (allowAppend == false | atEnd == true) {
				insLoader = "false";
			}

			// The literal varies only by insLoader, which is either "true" or "false", so the
			// parse always gets valid JSON.
			JSONObject loader = new JSONObject("{\"_id\":\"xxxxx\", \"title\":\"Loading Results\", \"tagline\":\"\", \"image\":\"\", \"content\":\"\", \"enabled\":" + insLoader + ", \"publish\":true, \"type\":\"content\", \"comments\":[]}");
			insPosts.put(loader);
			posts = insPosts;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// If a JSONException happens before the reassignment, the raw reply page is returned
		// instead of the merged list.
		return posts;
	}

	/**
	 * RobinClient.call names this callback by the string "readResults", so keep that string and
	 * this method name the same. A reply that comes after the user chose another channel is
	 * dropped, and that channel loads. Any code other than 200, or no data array, shows an error
	 * and unlocks loading. On success, dataSource is replaced first. isLoadingPosts is cleared
	 * only inside the UI runnable, so a new load cannot start before this page is on screen.
	 */
	public void readResults(JSONObject json) {
		if (channelChanged) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					channelChanged = false;
					isLoadingPosts = false;
					getPosts();
				}
			});
			return;
		}
		// Cleared before the result check, so the adapter sees no load in flight after either
		// success or error.
		adapter.isLoadingMorePosts = false;
		if (json.optInt("code") != 200 || json.optJSONArray("data") == null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					feedErr("There was an issue retrieving the feed.", "Please try again later");
				}
			});
			isLoadingPosts = false;
		} else {
			JSONArray posts = json.optJSONArray("data");

			Boolean atEnd = false;
			// Only an empty data array is the end.
			if (posts != null && posts.length() == 0) {
				atEnd = true;
			}

			this.dataSource = addLoadingPostToResults(posts, atEnd);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						progressBar.setVisibility(View.GONE);
						isLoadingPosts = false;
						feedList.setVisibility(View.VISIBLE);
						// displayList either replaces or extends the adapter rows, depending on
						// initialRequest.
						displayList(dataSource);
					} catch (JSONException e) {
						progressBar.setVisibility(View.GONE);
						e.printStackTrace();
						isLoadingPosts = false;
					}

				}

			});
		}
	}

	/**
	 * Reads the asset surveyTestData.json into a UTF-8 string, sizing the buffer from available()
	 * and doing a single read; returns null when the asset cannot be opened or read.
	 */
	public String loadJSONFromAsset() {
		String s;
		try {
			InputStream is = getAssets().open("surveyTestData.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			s = new String(buffer, "UTF-8");
			return s;
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Rebuilds dataSource without the entry at position; an out-of-range position leaves a
	 * same-length copy, and any exception is ignored. The adapter's rows are not touched here.
	 */
	@Override
	public void removeItem(int position) {
		try {
			JSONArray newDataSource = new JSONArray();
			for (int i = 0; i < dataSource.length(); i++) {
				if (i != position) {
					newDataSource.put(dataSource.opt(i));
				}
			}

			dataSource = newDataSource;
		} catch (Exception e) {
		}
	}

	/**
	 * Shows an error dialog; if showing it throws, only the message is shown, as a long toast.
	 */
	public void feedErr(String title, String message) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setCancelable(true);
			builder.setPositiveButton("Okay",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			builder.show();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Styles the list, then either shows the empty-result dialog for an empty array or hands all
	 * posts to the adapter. The stored collapsed preference is reapplied through viewModeChange,
	 * the swipe offset is reset, and initialRequest decides between resetting the adapter and
	 * appending.
	 */
	private void displayList(JSONArray posts) throws JSONException {
		feedList.setItemsCanFocus(true);
		feedList.setDividerHeight(0);
		feedList.setDivider(null);
		feedList.setVerticalScrollBarEnabled(false);
		feedList.setHorizontalScrollBarEnabled(false);
		if (posts.length() == 0) {
			feedErr(noItemFoundTitle, noItemFoundMessage);

		} else {
			List<JSONObject> sendPosts = new ArrayList<JSONObject>();
			for (int i = 0; i < posts.length(); i++) {
				sendPosts.add(posts.getJSONObject(i));
			}

			Prefs pref = new Prefs(getApplicationContext());
			boolean collapsed = pref.getBoolean("collapsedView", false);

			if (adapter != null) adapter.translateX(0);
			viewModeChange(collapsed);
			if (initialRequest == true) {
				adapter.resetDataSourceTo(sendPosts, this);
				adapter.collapseMode = collapsed;
			} else {
				adapter.updateListings(sendPosts);
			}

			// Schedules the help screen three seconds later while it has not been shown yet.
			if(RobinLocalManager.wasHelpDisplayed(this) == false){
				Handler nextViewHandle = new Handler();
				nextViewHandle.postDelayed(showHelpOnInitial, 3000);
			}
		}
	}

	/**
	 * Requests an interstitial only when help has been shown, the stored launch count is above 1
	 * and none was shown yet. The "shownInterstitual" key must match the one written in
	 * interstitialReceived. The stored lastTimestamp, saved from an earlier publishDate, is sent
	 * only when positive.
	 */
	private void loadInterstitial(){
		Prefs pref = new Prefs(getApplicationContext());
		int launch = pref.getInt("launch", 0);
		boolean hasShownInterstitial = pref.getBoolean("shownInterstitual", false);
		// CODE HERE FOR THE INTERSTITIAL.
		if(RobinLocalManager.wasHelpDisplayed(this) == true && launch > 1 && hasShownInterstitial == false){
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			long lastTimestamp = pref.getLong("lastTimestamp", 0);
			if(lastTimestamp > 0){
				pairs.add(new BasicNameValuePair("lastTimestamp", ""+lastTimestamp));
			}
			RobinClient.call(Endpoint.INTERSTITIAL, this, "interstitialReceived", getApplicationContext(), pairs);
		}
	}

	/**
	 * Callback named by string in loadInterstitial. The interstitial is shown when data has an _id.
	 * A rate type is skipped once shownRate is set. An update type shows only when androidVersion
	 * equals the installed versionCode. publishDate is stored even when nothing is shown. The
	 * fragment goes on the back stack, so back removes it first.
	 */
	public void interstitialReceived(JSONObject json){
		if(json != null && json.optInt("code") == 200) {
			JSONObject data = json.optJSONObject("data");
			if(data != null){
				final InterstitialInfo info = new InterstitialInfo();
				info.setId(data.optString("_id"));
				info.setImage(data.optString("image"));
				info.setTitle(Utils.cleanUpText(data.optString("title")));
				info.setContent(Utils.cleanUpText(data.optString("content")));
				info.setLabelYes(data.optString("yesLabel"));
				info.setLabelNo(data.optString("noLabel"));
				info.setType(data.optString("type"));
				info.setPostId(data.optString("postId"));
				info.setAndroidVersion(data.optInt("androidVersion"));
				info.setPublishDate(data.optLong("publishDate"));
				info.setEnabled(data.optBoolean("enabled"));
				info.setShowCancel(data.optBoolean("showCancel"));

				// Whether to show depends on the presence of _id, not on the enabled or showCancel
				// fields parsed above.
				boolean show = (data.has("_id"));
				Prefs pref = new Prefs(getApplicationContext());
				if(info.getType().equals("rate")){
					boolean hasRate = pref.getBoolean("shownRate", false);
					if(hasRate == true){
						show = false;
					}
				}else if(info.getType().equals("update")){
					try {
						PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						int versionCode = pInfo.versionCode;
						// If the package lookup fails, show keeps its earlier value.
						if(info.getAndroidVersion() != versionCode){
							show = false;
						}
					} catch (PackageManager.NameNotFoundException e) {
					}
				}
				if(info.getPublishDate() > 0){
					pref.setLong("lastTimestamp", info.getPublishDate());
				}

				if(show == true){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try{
								Prefs pref = new Prefs(getApplicationContext());
								// The flag is written before the fragment is committed, so a
								// failed commit still counts as shown.
								pref.setBoolean("shownInterstitual", true);
								MessageFragment frag = new MessageFragment();
								frag.setInfo(info);
								getSupportFragmentManager().beginTransaction()
										.setCustomAnimations(R.anim.fragment_fade_in,
												R.anim.fragment_fade_out,
												R.anim.fragment_fade_in,
												R.anim.fragment_fade_out)
										.add(R.id.feed_relLayout, frag)
										.addToBackStack("message")
										.commit();
							}catch(Exception e){

							}
						}
					});
				}
			}
		}
	}

	/**
	 * Search results arrive with result code 1 and carry tagId and label; every other result code
	 * is ignored, whatever the request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			String tagId = data.getStringExtra("tagId");
			String label = data.getStringExtra("label");
			initSearch(tagId, label);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Enters search mode: runs the filter query, replaces the chips with the filter chip, marks
	 * the menu button and shows a back arrow. The header colour fade and strip reveal run only
	 * when no static TAG_ID is pending, that is, when onResume did not start the search. The
	 * statics are cleared afterwards, and the search is logged to Answers with failures ignored.
	 */
	public void initSearch(String tagId, String label) {
		getFilter(tagId);
		setUpSearchChannelListing(label);
		setupSwapMenuBackImages(true);
		navMenuImage.setImageResource(R.drawable.ic_back);
		searchShown = true;

		if (TextUtils.isEmpty(TAG_ID)) {

			int startColor = getResources().getColor(R.color.transparent);
			int endColor = getResources().getColor(R.color.transblackMid);

			ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
			colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					navMenu.setBackgroundColor((Integer) animator.getAnimatedValue());
				}
			});

			colorAnimation.setDuration(ANIMATION_TIME);
			colorAnimation.start();

			navScroll.setVisibility(View.VISIBLE);
		}
		TAG_ID = null;
		LABEL = null;
		SearchEvent event = new SearchEvent();
		event.putQuery(label);
		try{
			Answers.getInstance().logSearch(event);
		}catch(Exception e){

		}

	}


	/**
	 * Drives the parallax of the top rows and picks the row to snap to. scrolly is how far the
	 * first row has scrolled off the top; a top of -120 gives 120. Rows are updated while the
	 * first row is part-way scrolled, once more when it stops at 0 or at its full height, and on
	 * every forceInit call, which also forces scrolly to 0. The first row gets scrollView, the
	 * second scrollUnderView with the same offset, and the third 0.
	 */
	@Override
	public int runScrolls(boolean forceInit) {
		int lastItem = feedList.getFirstVisiblePosition();
		FeedView firstView = (FeedView) feedList.getChildAt(0);
		if (firstView != null) {
			scrolly = -(firstView.getTop());
			if (forceInit) {
				scrolly = 0;
			}
			int height = firstView.getHeight();
			Boolean scale = false;
			if (forceInit || (scrolly != 0 && scrolly != height)) {
				scale = true;
				firstView.isScrolling = true;
			} else {
				if (firstView.isScrolling) {
					scale = true;
					firstView.isScrolling = false;
				}
			}
			if (scale == true) {
				firstView.scrollView(scrolly);
				FeedView secondView = (FeedView) feedList.getChildAt(1);
				if (secondView != null) {
					secondView.scrollUnderView(scrolly);
				}

				FeedView thirdView = (FeedView) feedList.getChildAt(2);
				if (thirdView != null) {
					thirdView.scrollUnderView(0);
				}

				// The return value is the snap target: the first visible position, or the next one
				// when rows were updated and the finger was not moving down. With position 4
				// part-scrolled and isScrollingUp false, it returns 5.
				if (!isScrollingUp) {
					lastItem++;
				}
			}
		}
		return lastItem;
	}

	/**
	 * Only logs the action; handling is left to the default implementation.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				Log.d("Click Debug FeedActivity", "Action was DOWN");
				break;
			case MotionEvent.ACTION_MOVE:
				Log.d("Click Debug FeedActivity", "Action was MOVE");
				break;
			case MotionEvent.ACTION_UP:
				Log.d("Click Debug FeedActivity", "Action was UP");
				break;
			case MotionEvent.ACTION_CANCEL:
				Log.d("Click Debug FeedActivity","Action was CANCEL");
				break;
			case MotionEvent.ACTION_OUTSIDE:
				Log.d("Click Debug FeedActivity","Action was OUTSIDE");
				break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The scroll listener snaps the list to a whole row in expanded mode. The touch listener
	 * routes pinches to the scale detector and turns horizontal swipes into channel changes.
	 */
	private void setListViewListeners(){

		feedList.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Last snap target from runScrolls, kept between callbacks.
			private int lastItem = 0;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Collapsed mode has neither parallax nor snapping.
				if (!adapter.collapseMode) {
					lastItem = runScrolls(false);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (!adapter.collapseMode) {
					switch (scrollState) {
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
							// snap the list to the nearest item once scrolling stops
							if (isScrolling()) {
								// Posted so that the smooth scroll runs after the current
								// scroll-state callback returns.
								feedList.post(new Runnable() {
									@Override
									public void run() {
										feedList.smoothScrollToPositionFromTop(lastItem, 0, 200);
									}
								});
								isScrolling = false;
							}
							break;
						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							isScrolling = true;
							break;
						case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
							// A fling after a touch scroll snaps straight away instead of waiting
							// for the idle state.
							if (isScrolling()) {
								feedList.post(new Runnable() {
									@Override
									public void run() {
										feedList.smoothScrollToPositionFromTop(lastItem, 0, 200);
									}
								});
								isScrolling = false;
							}
							break;
					}
				}
			}

			public boolean isScrolling() {
				return isScrolling;
			}
		});


		feedList.setOnTouchListener(new View.OnTouchListener() {
			float transitionX;
			boolean channelSwitched;
			boolean scaleOccured;

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				Log.d("Click Debug FeedActivity","OnTouchListener Fired");
				// Two or more pointers mean a pinch: the event is consumed, and scaleOccured
				// blocks the swipe handling when the finger lifts.
				if (event.getPointerCount() > 1) {
					scaleOccured = true;
					mScaleDetector.onTouchEvent(event);
					return true;
				} else {
					switch (event.getAction()) {
						case MotionEvent.ACTION_MOVE:
							Log.d("Click Debug FeedActivity","OnTouchListener MOVE");
							if (startYCheck) {
								initialY = event.getRawY();
								startYCheck = false;
							}
							if (!channelSwitched) {
								// getIsSwiping has three states: null while the gesture direction
								// is undecided, false for vertical scrolling, where only the
								// direction is recorded, and true for a horizontal swipe, where
								// the rows follow the finger and the event is consumed.
								if(feedList.getIsSwiping() != null){
									if (feedList.getIsSwiping() == false) {

										if (initialY - event.getRawY() < 0) {
											isScrollingUp = true;
										} else {
											isScrollingUp = false;
										}
									} else {
										if (scaleOccured == false) {
											if (feedList.getAdapter() != null) {
												//SWIPE ANIM
												transitionX = event.getX() - feedList.getInitX();
												adapter.translateX(transitionX);
											}
											return true;
										}
									}
								}
							}
							break;
						case MotionEvent.ACTION_UP:
							Log.d("Click Debug FeedActivity","OnTouchListener UP");
							// Setting isScrolling here lets the next idle state snap the list.
							isScrolling = true;
							startYCheck = true;
							feedList.setInitX(0);
							feedList.setInitY(0);

							if (transitionX!=0) {

								float xDiff = transitionX;
								if (scaleOccured == false) {
									// Past the threshold, the swipe changes channel. On a
									// 1080-pixel screen the threshold is 270, so a 300-pixel drag
									// to the left goes to the chip on the right, while a 200-pixel
									// drag springs back.
									if (Math.abs(xDiff) > SWIPE_THRESHOLD) {
										boolean nextChannelFound;
										if (xDiff < 0) {
											nextChannelFound = goToNextChannelRight(xDiff);
										} else {
											nextChannelFound = goToNextChannelLeft(xDiff);
										}
										// No neighbouring chip on that side, so the rows spring
										// back to 0 over 150 ms.
										if (!nextChannelFound) {
											final float x = transitionX;
											Animation anim = new Animation() {
												@Override
												protected void applyTransformation(float interpolatedTime, Transformation t) {
													super.applyTransformation(interpolatedTime, t);
													if (feedList.getAdapter() != null) {
														adapter.translateX(Utils.interpolateValue(x, 0, interpolatedTime));
													}
												}
											};
											anim.setDuration(150);
											feedList.startAnimation(anim);
										}
										channelSwitched = true;
									} else {
										final float x = transitionX;
										Animation anim = new Animation() {
											@Override
											protected void applyTransformation(float interpolatedTime, Transformation t) {
												super.applyTransformation(interpolatedTime, t);
												if (feedList.getAdapter() != null) {
													adapter.translateX(Utils.interpolateValue(x, 0, interpolatedTime));
												}
											}
										};
										anim.setDuration(150);
										feedList.startAnimation(anim);
									}
								}
							}

							// Resets the per-gesture state so the next gesture starts undecided.
							feedList.setIsSwiping(null);
							scaleOccured = false;
							transitionX = 0;
							channelSwitched = false;
							break;
						// Any other action, such as DOWN, is not consumed.
						default:
							return false;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Opens the question composer with a half-size screenshot attached when one could be captured,
	 * plus the isQuestion and blurimage flags.
	 */
	@Override
	public void askAQuestion() {
		Intent i = new Intent(getApplicationContext(), QuestionsCommentsActivity.class);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		Bitmap bmp = null;
		if (feedList != null) {
			try {
				View rootView = feedList.getRootView();
				rootView.setDrawingCacheEnabled(true);
				rootView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
				Bitmap bits = rootView.getDrawingCache();
				bmp = Bitmap.createScaledBitmap(bits, (int) (size.x * 0.5f), (int) (size.y * 0.5f), true);
				rootView.setDrawingCacheEnabled(false);
				bits.recycle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (bmp != null) {
			Utils.setBitmapToIntent(bmp, i);
		}

		i.putExtra("isQuestion", true);
		i.putExtra("blurimage", true);
		startActivity(i);
	}

	/**
	 * Moves to the chip right of the selected one. Chips are scanned left to right until the
	 * selected id is found; then the rows slide from the current swipe offset to minus the display
	 * width over 250 ms, and the next chip is clicked, which loads it. Returns false when the
	 * selected chip is last or not found; with chips A, B, C and B selected, it clicks C.
	 */
	public boolean goToNextChannelRight(final float viewInitX) {
		String currentId = RobinLocalManager.getChannelId(getApplicationContext());
		boolean hasFoundChannel = false;
		for (int i = 0; i < navChannelList.getChildCount(); i++) {

			View item = navChannelList.getChildAt(i);
			try {
				Channel tag = (Channel) item.getTag();
				if (!hasFoundChannel) {
					if (tag.getId().equals(currentId)) {
						hasFoundChannel = true;
					} else {
						continue;
					}
				} else {
					final View fView = item;
					Display display = getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					final float displaySize = -size.x;

					Animation anim = new Animation() {
						@Override
						protected void applyTransformation(float interpolatedTime, Transformation t) {
							super.applyTransformation(interpolatedTime, t);
							if (feedList.getAdapter() != null) {
								adapter.translateX(Utils.interpolateValue(viewInitX, displaySize, interpolatedTime));
							}
						}
					};
					anim.setDuration(250);
					anim.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							fView.performClick();
						}
					});

					feedList.startAnimation(anim);

					return true;
				}
			} catch (Exception e) {
				// An exception on one chip shows a toast, and the scan moves on to the next chip.
				Toast.makeText(getApplicationContext(), "Failure, try again later", Toast.LENGTH_SHORT).show();
			}
		}

		return false;
	}

	/**
	 * Mirror of goToNextChannelRight: scans from the last chip, clicks the chip left of the
	 * selected one and slides the rows toward plus the display width. Returns false when the
	 * selected chip is first or not found.
	 */
	public boolean goToNextChannelLeft(final float xDiff) {
		String currentId = RobinLocalManager.getChannelId(getApplicationContext());
		boolean hasFoundChannel = false;
		for (int i = (navChannelList.getChildCount() - 1); i >= 0; i--) {
			View item = navChannelList.getChildAt(i);

			try {
				Channel tag = (Channel) item.getTag();
				if (!hasFoundChannel) {
					if (tag.getId().equals(currentId)) {
						hasFoundChannel = true;
					} else {
						continue;
					}
				} else {

					final View fView = item;

					Display display = getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					final float displaySize = size.x;

					Animation anim = new Animation() {
						@Override
						protected void applyTransformation(float interpolatedTime, Transformation t) {
							super.applyTransformation(interpolatedTime, t);
							if (feedList.getAdapter() != null) {
								adapter.translateX(Utils.interpolateValue(xDiff, displaySize, interpolatedTime));
							}
						}
					};
					anim.setDuration(250);
					anim.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							fView.performClick();
						}
					});

					feedList.startAnimation(anim);
					return true;
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Failure, try again later", Toast.LENGTH_SHORT).show();
			}
		}
		return false;
	}

	/**
	 * Clicks each chip whose Channel id matches, which stores the id and loads the posts. A toast
	 * reports when none matched, and a chip whose tag cannot be read shows a failure toast.
	 */
	@Override
	public void goToChannel(String id) {
		boolean hasFoundChannel = false;
		try {
			for (int i = 0; i < navChannelList.getChildCount(); i++) {
				View item = navChannelList.getChildAt(i);
				try {
					Channel tag = (Channel) item.getTag();
					if (tag.getId().equals(id)) {
						hasFoundChannel = true;
						item.performClick();
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Failure, try again later", Toast.LENGTH_SHORT).show();
				}

			}
		} catch (Exception e) {

		}
		if (hasFoundChannel == false) {
			Toast.makeText(getApplicationContext(), COULDN_T_FIND_CHANNEL_ON_YOUR_DEVICE, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Updates both alert badges with the given count, posting to each view so it can be called off
	 * the UI thread; a count of zero or less makes them INVISIBLE rather than GONE.
	 */
	public void notificationReceived(final int count) {
		if (tvAlertAmount != null) {
			tvAlertAmount.post(new Runnable() {
				@Override
				public void run() {
					if (count > 0) {
						tvAlertAmount.setText("" + count);
						tvAlertAmount.setVisibility(View.VISIBLE);
					} else {
						tvAlertAmount.setVisibility(View.INVISIBLE);
					}
				}
			});
		}

		if (tvMenuAlertAmount != null) {
			tvMenuAlertAmount.post(new Runnable() {
				@Override
				public void run() {
					if (count > 0) {
						tvMenuAlertAmount.setText("" + count);
						tvMenuAlertAmount.setVisibility(View.VISIBLE);
					} else {
						tvMenuAlertAmount.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
	}

	@Override
	public void search(String tag, String label) {
		initSearch(tag, label);
	}

	@Override
	public FeedList getFeedList() {
		return feedList;
	}

	@Override
	public boolean isLoadingPosts() {
		return isLoadingPosts;
	}

	@Override
	public JSONArray getContentTypes() {
		return contentTypes;
	}

	@Override
	public boolean isKeyboardShown() {
		return keyboardShown;
	}

	@Override
	public View getFocus() {
		return getCurrentFocus();
	}

	@Override
	public FragmentManager getManager() {
		return getSupportFragmentManager();
	}

	/**
	 * Clearing the expanded item's slideshow manager first makes onBackPressed collapse the item
	 * directly instead of stepping back a slide.
	 */
	@Override
	public void backPressed() {
		if(adapter.selectedView != null){
			adapter.selectedView.slideshowManager = null;
		}
		onBackPressed();
	}

	/**
	 * Stores the view mode in the collapsedView pref, which displayList reads back on the next
	 * display. Collapsed mode gives the list a top margin of 50 converted by Utils.pointsToPixels,
	 * and expanded mode removes it. The pinch scale factor is reset to 1.
	 */
	@Override
	public void viewModeChange(boolean collapse) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) feedList.getLayoutParams();
		Prefs pref = new Prefs(getApplicationContext());
		pref.setBoolean("collapsedView", collapse);
		if (collapse) {
			params.setMargins(params.leftMargin, Utils.pointsToPixels(50, getApplicationContext()),
					params.rightMargin, params.bottomMargin);
		} else {
			params.setMargins(params.leftMargin, 0, params.rightMargin, params.bottomMargin);
		}

		feedList.setLayoutParams(params);
		mScaleListener.setmScaleFactor(1);
	}

	/**
	 * Opens the video page for code in whichever app handles the view intent.
	 */
	@Override
	public void showYoutubeVideo(String code) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + code));
		startActivity(i);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
