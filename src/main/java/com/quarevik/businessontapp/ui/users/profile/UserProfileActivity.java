/*
 * Shows one user's profile as a two-sided card: the front holds name, job, company and contact
 * buttons, and the back holds a tab strip over a ViewPager. onCreate takes the user id and flags
 * from the intent or the saved state, bindView looks up the views, and onResume calls initView,
 * which either requests the profile from the server or redraws it from the cached reply in
 * otherUserJson. Server replies come back through the public methods named in the RobinClient.call
 * and ImageLoader calls (receiveUserInfo, readSaveResult, readRemoveResult,
 * shareAfterImageDownload), and those post their view work to the main looper. setUpOtherUser
 * fills both sides of the card. flipBack and flipForward swap areaFront and areaBack halfway
 * through a two-part animation, and onBackPressed flips to the front before it leaves. Sharing
 * switches the card to a share layout, renders it to an image, restores it, and then sends the
 * image, and for email also a vCard file, through a chooser.
 */
package com.quarevik.businessontapp.ui.users.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.RobinApp;
import com.quarevik.businessontapp.animation.AnimationFactory;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.fabric.FAM;
import com.quarevik.businessontapp.images.ImageLoader;
import com.quarevik.businessontapp.images.ImageOptions;
import com.quarevik.businessontapp.model.SchemaObj;
import com.quarevik.businessontapp.model.User;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.enums.SchemaType;
import com.quarevik.businessontapp.model.listmodel.Channel;
import com.quarevik.businessontapp.model.listmodel.FeedItem;
import com.quarevik.businessontapp.model.listmodel.TagStatObj;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.model.managers.SchemaManager;
import com.quarevik.businessontapp.model.responseHandlers.SyncResponses;
import com.quarevik.businessontapp.ui.ViewPostActivity;
import com.quarevik.businessontapp.ui.adapters.pager.UserProfileBackPager;
import com.quarevik.businessontapp.ui.commentsquestion.QuestionsCommentsActivity;
import com.quarevik.businessontapp.ui.users.LeaderboardActivity;
import com.quarevik.businessontapp.ui.users.LoginActivity;
import com.quarevik.businessontapp.ui.users.account.BusinessDescriptionActivity;
import com.quarevik.businessontapp.ui.users.account.CreateAccountActivity;
import com.quarevik.businessontapp.ui.users.account.SelectThemeActivity;
import com.quarevik.businessontapp.ui.users.account.SelectUserAboutActivity;
import com.quarevik.businessontapp.ui.users.account.SelectUserImageActivity;
import com.quarevik.businessontapp.ui.users.account.SelectVanityURLActivity;
import com.quarevik.businessontapp.utils.AlertHelper;
import com.quarevik.businessontapp.utils.Utils;
import com.quarevik.businessontapp.views.FeedSlash;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends FragmentActivity {
    /**
     * LOGOUT and the edit titles below serve both as the popup menu labels and as the values
     * onMenuItemClick compares item titles against, so changing a string changes the label and the
     * match together.
     */
    public static final String LOGOUT = "Logout";
    /**
     * Passed as the duration argument to both AnimationFactory.flipAnimation calls.
     */
    private static final int ANIMATION_DURATION = 350;
    /**
     * Id of the profile being shown, taken from the intent or the saved state. Comparing it with
     * RobinLocalManager.getUserId decides whether this is the signed-in user's own profile, which
     * controls the menu, the bookmark button and the request parameters.
     */
    public String userId;
    public static final String EDIT_ABOUT_ME = "Edit About Me";
    public static final String VANITY_URL = "Edit Vanity URL";
    public static final String EDIT_THEME = "Edit Theme";
    public static final String EDIT_IMAGE = "Edit Avatar";
    public static final String EDIT_PROFILE = "Edit Profile";
    public static final String EDIT_BUSINESS = "Edit Business";
    /**
     * When set, the next initView drops the cached reply and fetches the profile again, then
     * clears the flag. Being static, it is shared by every instance of this activity.
     */
    public static boolean REFRESH = false;
    /**
     * background shows the theme image. backBackground gets a blurred copy through setUpBlur and
     * is handed to Utils.setBackgroundForIntent for the screens this activity starts.
     */
    private ImageView background;
    private ImageView backBackground;

    /**
     * These keys name both the intent extras and the saved-state entries. editMode is written to
     * the saved state, but onCreate reads it from the intent each time.
     */
    public static final String EXTRA_USER_ID = "UserId";
    public static final String EXTRA_USER_NAME = "username";
    public static final String EXTRA_JSON = "json";
    public static final String EXTRA_EDIT_MODE = "editMode";
    public static final String EXTRA_CURRENT_ITEM = "currentItem";
    public static final String EXTRA_GOTOBACK = "gotoback";

    /**
     * Holds pagerList, the row of tab views. It is scrolled so that the selected tab is in view.
     */
    private HorizontalScrollView mScrollView;

    private ViewPager backViewPager;
    private LinearLayout pagerList;
    /**
     * Index of the selected back-side tab, from 0 for AWARDS to 4 for QUESTIONS in the order
     * setUpPager builds them. It is kept across recreation.
     */
    private int currentPagerItem;
    private FeedSlash backgroundSlash;
    /**
     * Together with the own-profile check, decides whether the edit menu is shown.
     */
    private boolean editMode;
    private String username;

    private TextView tvCategory, tvDescription, tvName, tvLocation, tvCompanyName, tvTrophyCount,
            tvJobTitle, tvShareCompany, tvShareEmail, tvShareJobTitle, tvSharePhone,
            tvShareWebsite, tvBackTopText, tvVanityUrl;
    private View moreDetails, backBtn, backBackBtn, areaShare;
    private ImageButton phone, email, share, bookmark;
    private View container, areaFront, areaBack, areaButton, progress, menu;
    /**
     * The last profile reply as a JSON string. Empty or null means initView must fetch it.
     * sendToShare also rebuilds the User from it.
     */
    private String otherUserJson;
    private ImageView ivUserImage, ivUserImageBack;
    private Typeface mTypeFace;
    /**
     * Opens the activity on the back side, and makes back press leave instead of flipping to the
     * front.
     */
    private boolean goToBack;


    /**
     * On first creation, only the id and goToBack come from the intent. On recreation, the bundle
     * also restores the cached reply and the selected tab, so initView can redraw without a
     * network call. editMode and username are read from the intent in both cases.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        FAM.logActivityViewed("User Profile");
        if (savedInstanceState == null) {
            userId = getIntent().getStringExtra(EXTRA_USER_ID);
            goToBack = getIntent().getBooleanExtra(EXTRA_GOTOBACK, false);
        } else {
            userId = savedInstanceState.getString(EXTRA_USER_ID);
            otherUserJson = savedInstanceState.getString(EXTRA_JSON);
            currentPagerItem = savedInstanceState.getInt(EXTRA_CURRENT_ITEM);
            goToBack = savedInstanceState.getBoolean(EXTRA_GOTOBACK);
        }
        // Read after the branch, so these two come from the intent even when the activity is
        // restored.
        editMode = getIntent().getBooleanExtra(EXTRA_EDIT_MODE, false);
        username = getIntent().getStringExtra(EXTRA_USER_NAME);
        bindView();
    }

    /**
     * Saves the values onCreate reads back on recreation. otherUserJson may be null here, which
     * simply leads to a fresh fetch.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_USER_ID, userId);
        outState.putString(EXTRA_JSON, otherUserJson);
        outState.putBoolean(EXTRA_EDIT_MODE, editMode);
        outState.putInt(EXTRA_CURRENT_ITEM, currentPagerItem);
        outState.putBoolean(EXTRA_GOTOBACK, goToBack);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with Utils.onResume in onResume.
        Utils.onPause(this);
    }

    /**
     * Looks up the views kept as fields and sets fonts and initial visibility. It runs in
     * onCreate, before onResume calls initView, because every later method uses these fields.
     */
    private void bindView() {
        container = findViewById(R.id.container);
        background = (ImageView) findViewById(R.id.user_profile_background);
        backBackground = (ImageView) findViewById(R.id.user_profile_back_background);
        tvName = (TextView) findViewById(R.id.user_activity_name);
        ivUserImage = (ImageView) findViewById(R.id.user_activity_image);
        ivUserImageBack = (ImageView) findViewById(R.id.user_activity_image_back);
        backgroundSlash = (FeedSlash) findViewById(R.id.user_activity_user_slash);
        tvJobTitle = (TextView) findViewById(R.id.user_activity_job_title);
        tvCompanyName = (TextView) findViewById(R.id.user_activity_company_name);
        tvLocation = (TextView) findViewById(R.id.user_activity_location_text);
        tvCategory = (TextView) findViewById(R.id.user_activity_category_text);
        tvDescription = (TextView) findViewById(R.id.user_activity_hobby_skills_talent_text);
        bookmark = (ImageButton) findViewById(R.id.user_activity_item_bookmark_btn);
        phone = (ImageButton) findViewById(R.id.user_activity_item_call_btn);
        email = (ImageButton) findViewById(R.id.user_activity_item_email_btn);
        share = (ImageButton) findViewById(R.id.user_activity_item_share_btn);
        areaButton = findViewById(R.id.user_activity_button_area);
        areaShare = findViewById(R.id.user_activity_share_area);
        tvShareEmail = (TextView) findViewById(R.id.user_activity_share_email_text);
        tvSharePhone = (TextView) findViewById(R.id.user_activity_share_phone_text);
        tvShareWebsite = (TextView) findViewById(R.id.user_activity_share_website_text);
        tvShareJobTitle = (TextView) findViewById(R.id.user_activity_job_title_share);
        tvShareCompany = (TextView) findViewById(R.id.user_activity_company_name_share);
        tvTrophyCount = (TextView) findViewById(R.id.user_profile_trophy_count);
        tvVanityUrl = (TextView) findViewById(R.id.user_activity_vanity_url);
        menu = findViewById(R.id.user_profile_menu);
        moreDetails = findViewById(R.id.user_profile_menu_details);
        backBtn = findViewById(R.id.user_profile_back_btn);
        // Goes through onBackPressed, so on the back side this button flips to the front instead
        // of leaving.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        progress = findViewById(R.id.user_profile_progress);
        areaFront = findViewById(R.id.user_profile_front);
        areaBack = findViewById(R.id.user_profile_back);
        backBackBtn = findViewById(R.id.user_profile_back_back_btn);
        tvBackTopText = (TextView) findViewById(R.id.user_profile_back_top_text);
        backViewPager = (ViewPager) findViewById(R.id.user_profile_back_pager);
        pagerList = (LinearLayout) findViewById(R.id.user_profile_back_pager_list);
        mScrollView = (HorizontalScrollView) findViewById(R.id.user_profile_back_scroll);

        // Lato is used for most texts. RobotoCondensed is used for the description and the
        // back-side header.
        mTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Lato-Reg.ttf");
        Typeface descriptionFace = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");

        tvName.setTypeface(mTypeFace);
        tvJobTitle.setTypeface(mTypeFace);
        tvLocation.setTypeface(mTypeFace);
        tvCategory.setTypeface(mTypeFace);
        tvDescription.setTypeface(descriptionFace);
        tvShareJobTitle.setTypeface(mTypeFace);
        tvSharePhone.setTypeface(mTypeFace);
        tvShareWebsite.setTypeface(mTypeFace);
        tvShareEmail.setTypeface(mTypeFace);
        tvBackTopText.setTypeface(descriptionFace);
        tvLocation.setTypeface(mTypeFace);

        // container is the view both flip animations run on, so it gets a hardware layer.
        container.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ((TextView) findViewById(R.id.user_activity_top_text)).setTypeface(mTypeFace);

        // The edit menu appears only when the shown id equals the signed-in user's id and the
        // screen was opened in edit mode. INVISIBLE rather than GONE keeps its space in the
        // layout.
        if (!TextUtils.isEmpty(userId) && userId.equals(RobinLocalManager.getUserId(this)) && editMode) {
            menu.setVisibility(View.VISIBLE);
        } else
            menu.setVisibility(View.INVISIBLE);
        // A user's own profile has no bookmark button.
        if (!TextUtils.isEmpty(userId) && userId.equals(RobinLocalManager.getUserId(this)))
            bookmark.setVisibility(View.GONE);

        // Starts on the back side directly, without any animation.
        if (goToBack) {
            areaFront.setVisibility(View.GONE);
            areaBack.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResume(this);
        // initView runs on every resume, so a REFRESH flag set while another screen was on top
        // causes a reload here.
        initView();
    }

    /**
     * With no cached reply, clears the front texts, shows the name passed in the intent while
     * loading, hides the contact buttons and requests USER_ANON_INSPECT with getSchema=1, whose
     * reply goes to receiveUserInfo. With a cached reply, it parses the reply and, on code 200,
     * redraws through setUpOtherUser. Any other code shows the reply's data text as an error and
     * finishes.
     */
    private void initView() {
        // The flag is cleared as soon as it is used, so later resumes go back to using the cache.
        if (REFRESH) {
            otherUserJson = null;
            REFRESH = false;
        }
        if (TextUtils.isEmpty(otherUserJson)) {
            progress.setVisibility(View.VISIBLE);
            tvName.setText(Utils.cleanUpText(username));
            tvCategory.setText("");
            tvCompanyName.setText("");
            tvJobTitle.setText("");
            tvLocation.setText("");

            List<NameValuePair> pairs = new ArrayList<NameValuePair>();

            // The userId parameter is sent only for another user's profile. For one's own profile
            // the session id alone identifies the user.
            boolean otherUser = true;
            if (RobinLocalManager.isLoggedIn(UserProfileActivity.this) && userId.equals(RobinLocalManager.getUserId(UserProfileActivity.this))) {
                otherUser = false;
            }
            if (otherUser) {
                pairs.add(new BasicNameValuePair("userId", userId));
            }
            pairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(UserProfileActivity.this)));
            pairs.add(new BasicNameValuePair("getSchema", "1"));
            RobinClient.call(Endpoint.USER_ANON_INSPECT, UserProfileActivity.this, "receiveUserInfo", UserProfileActivity.this, pairs);
            // For another user the bookmark stays hidden until setSkillTalentHobbyArea shows it
            // again once the reply is drawn.
            if (!TextUtils.isEmpty(userId) && !userId.equals(RobinLocalManager.getUserId(UserProfileActivity.this)))
                bookmark.setVisibility(View.GONE);
            // setupBottomButtons makes these visible once the profile is allowed to be shown.
            phone.setVisibility(View.INVISIBLE);
            email.setVisibility(View.INVISIBLE);
            share.setVisibility(View.INVISIBLE);
        } else {
            JSONObject json = null;
            try {
                json = new JSONObject(otherUserJson);
            } catch (JSONException e) {
            }
            // Uses the same code check as receiveUserInfo, so a cached error reply also closes the
            // screen.
            if (json.optInt("code") == 200) {
                JSONObject data = json.optJSONObject("data");
                setUpOtherUser(data);
            } else {
                Context ctx = getApplicationContext();
                AlertHelper.generalAlertDialog(ctx, "Error", json.optString("data"));
                finish();
            }
        }
    }

    /**
     * Handles the USER_ANON_INSPECT reply on the main looper. The reply string is cached before
     * the code is checked, so an error reply is stored as well. On code 200 the screen is drawn,
     * and if the reply is about the signed-in user, the full reply is passed to
     * SyncResponses.syncUserResponse.
     */
    public void receiveUserInfo(final JSONObject json) {
        Handler h = new Handler(getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                otherUserJson = json.toString();
                progress.setVisibility(View.GONE);
                if (json.optInt("code") == 200) {
                    JSONObject data = json.optJSONObject("data");
                    setUpOtherUser(data);

                    if (data != null) {
                        // The numeric _id is turned into a string to match the stored id, so an
                        // _id of 42 becomes "42". If data has no _id, optInt gives 0 and the
                        // result is "0".
                        String id = "" + data.optInt("_id");
                        if (id.equals(RobinLocalManager.getUserId(getApplicationContext()))) {
                            SyncResponses responses = new SyncResponses(getApplicationContext());
                            responses.syncUserResponse(json);
                        }
                    }
                } else {
                    // This dialog uses the activity as its context, while the cached-reply path in
                    // initView uses the application context.
                    Context ctx = UserProfileActivity.this;
                    AlertHelper.generalAlertDialog(ctx, "Error", json.optString("data"));
                    finish();
                }

            }
        });


    }

    /**
     * Opens QuestionsCommentsActivity in question mode, with the blurred theme passed along as its
     * background.
     */
    public void askAQuestion() {
        Intent i = new Intent(getApplicationContext(), QuestionsCommentsActivity.class);
        Utils.setBackgroundForIntent(backBackground, i);
        i.putExtra("isQuestion", true);
        i.putExtra("blurimage", true);
        startActivity(i);
    }

    /**
     * Tapping the theme image flips to the back. The back side's back button goes through
     * onBackPressed, which flips to the front unless goToBack is set.
     */
    private void setUpFlip() {
        background.setClickable(true);
        background.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                flipBack();
            }
        });
        backBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * AnimationFactory returns two halves of the flip. The first half runs alone, and when it ends
     * the second half starts and the visible area is swapped, so the change of side happens at the
     * midpoint of the turn.
     */
    private void flipForward() {
        Animation[] animations = AnimationFactory.flipAnimation(container, container, AnimationFactory.FlipDirection.LEFT_RIGHT, ANIMATION_DURATION, null);
        final Animation anim = animations[0];
        final Animation anim2 = animations[1];
        {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Starts the second half before swapping the areas, so the back is hidden and
                    // the front shown while the second half plays.
                    container.startAnimation(anim2);
                    areaBack.setVisibility(View.GONE);
                    areaFront.setVisibility(View.VISIBLE);
                    CustomEvent event = new CustomEvent("User Flipped");
                    event.putCustomAttribute("Flipped", "Forward");
                    // A failure in analytics logging is caught here, so it cannot break the flip.
                    try {
                        Answers.getInstance().logCustom(event);
                    } catch (Exception e) {
                    }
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
                }
            });
            container.startAnimation(anim);
        }
    }

    /**
     * Mirrors flipForward with RIGHT_LEFT direction, ending with the back area visible and the
     * front gone.
     */
    private void flipBack() {
        Animation[] animations = AnimationFactory.flipAnimation(container, container, AnimationFactory.FlipDirection.RIGHT_LEFT, ANIMATION_DURATION, null);
        final Animation anim = animations[0];
        final Animation anim2 = animations[1];
        {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    container.startAnimation(anim2);
                    areaFront.setVisibility(View.GONE);
                    areaBack.setVisibility(View.VISIBLE);
                    CustomEvent event = new CustomEvent("User Flipped");
                    event.putCustomAttribute("Flipped", "Backward");
                    try {
                        Answers.getInstance().logCustom(event);
                    } catch (Exception e) {
                    }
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
                }
            });
            container.startAnimation(anim);
        }
    }

    /**
     * Builds the User and a SchemaManager from the reply's data, then fills the parts shared by
     * both sides: name, avatar, theme, colored slash and menu. When showProfile is true it also
     * fills details and contact buttons, enables flipping and builds the pager. Otherwise it hides
     * the bookmark, the contact buttons and the details entry. It runs on each initView with a
     * cached reply, as well as after each fetch.
     */
    public void setUpOtherUser(JSONObject data) {
        User user = User.build(data);
        // Passed to setupMenuOptions, which stores it only for the user's own profile in edit
        // mode.
        int alertCount = data.optInt("alertNum");
        JSONObject schema = data.optJSONObject("schema");
        SchemaManager manager = new SchemaManager(schema, this);
        // init must run before the getSchemaObj lookups in setSkillTalentHobbyArea.
        manager.init();
        tvName.setText(Utils.cleanUpText(user.getName()));
        tvBackTopText.setText(Utils.cleanUpText(user.getName().toUpperCase()));
        setupUserImage(user);
        setupBackground(user);
        setupSlash(user);
        setupMenuOptions(user, alertCount);

        if (user.showProfile()) {
            setBottomText(user);
            setSkillTalentHobbyArea(user, manager);
            setupBottomButtons(user);
            moreDetails.setVisibility(View.VISIBLE);
            // The details entry and the theme image both open the back side.
            moreDetails.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    flipBack();
                }
            });
            setUpFlip();
            setUpPager(user.getTags(), user.getMyContacts(), user.getUserImage(), user.getTrophies());
        } else {
            bookmark.setVisibility(View.GONE);
            email.setVisibility(View.INVISIBLE);
            phone.setVisibility(View.INVISIBLE);
            share.setVisibility(View.INVISIBLE);
            tvJobTitle.setText("");
            tvDescription.setText("");
            tvLocation.setText("");
            tvCategory.setText("");
            moreDetails.setVisibility(View.INVISIBLE);
        }
        // Stores showProfile as a Boolean tag, which shareAfterImageDownload reads to restore the
        // details entry after a share.
        moreDetails.setTag(user.showProfile());
    }

    /**
     * Shows the three contact buttons. Email and phone are dimmed and made unclickable when the
     * business has no value for them. On API 16 and later, setImageAlpha takes 0 to 255; before
     * that, View.setAlpha takes 0 to 1. A value of 255 matches 1, and 75 of 255 is about 0.29,
     * close to the 0.25 used on older versions.
     */
    private void setupBottomButtons(User user) {
        email.setVisibility(View.VISIBLE);
        phone.setVisibility(View.VISIBLE);
        share.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(user.getBusiness().getEmail())) {
            tvShareEmail.setText(Utils.cleanUpText(user.getBusiness().getEmail()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                email.setImageAlpha(255);
            else
                email.setAlpha(1);
            // The click listener reads the address from this tag rather than from the user object.
            email.setTag(user.getBusiness().getEmail());
            email.setClickable(true);
            email.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String email = (String) v.getTag();
                    // ACTION_SENDTO with a mailto URI offers only apps that handle mailto, with
                    // the subject filled in.
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
                    i.putExtra(Intent.EXTRA_SUBJECT, "Hi from OnTapp");
                    startActivity(Intent.createChooser(i, "Contact them"));
                }
            });
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                email.setImageAlpha(75);
            else
                email.setAlpha(.25f);
            email.setClickable(false);
        }
        if (!TextUtils.isEmpty(user.getBusiness().getPhone())) {
            String number = user.getBusiness().getPhone();
            // Formats only for display, and the tag keeps the raw number. For example, 7 digits
            // "5551234" become "555-1234", 10 digits "5551234567" become "(555) 123-4567", and any
            // other length is shown unchanged.
            if (number.length() == 7)
                number = String.format("%s-%s", number.substring(0, 3), number.substring(3, 7));
            else if (number.length() == 10)
                number = String.format("(%s) %s-%s", number.substring(0, 3), number.substring(3, 6), number.substring(6, 10));
            tvSharePhone.setText(number);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                phone.setImageAlpha(255);
            else
                phone.setAlpha(1);
            phone.setTag(user.getBusiness().getPhone());
            phone.setClickable(true);
            phone.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        String phone = (String) v.getTag();
                        // ACTION_DIAL only opens a dialer with the number filled in. If
                        // startActivity throws, the catch shows a toast instead.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + Uri.parse(phone)));
                        startActivity(Intent.createChooser(intent, "Phone"));
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "No apps found to handle a phone number", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                phone.setImageAlpha(75);
            else
                phone.setAlpha(.25f);
            phone.setClickable(false);
        }
        // sendToShare reads this name back to build the share subject.
        share.setTag(user.getName());
        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switches the card to its share layout: hides the buttons, the back button, the
                // menu and the details entry, and shows the share versions of job title and
                // company. After 500 ms the container is rendered to an image, and
                // shareAfterImageDownload is the method named for the result, which undoes this
                // layout.
                areaButton.setVisibility(View.GONE);
                areaShare.setVisibility(View.VISIBLE);
                backBtn.setVisibility(View.GONE);
                menu.setVisibility(View.GONE);
                tvShareJobTitle.setVisibility(View.VISIBLE);
                tvJobTitle.setVisibility(View.GONE);
                tvCompanyName.setVisibility(View.GONE);
                tvShareCompany.setVisibility(View.VISIBLE);
                moreDetails.setVisibility(View.INVISIBLE);
                share.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ImageLoader.generateShareImage(container, UserProfileActivity.this,
                                "shareAfterImageDownload", UserProfileActivity.this.getApplicationContext());
                    }
                }, 500);
            }
        });
        // The bookmark state is found in a contact list. For one's own profile, that is the
        // profile's own myContacts. For another user, it is the signed-in user's stored contacts
        // when a stored user exists. Entries are compared as strings with userId.
        boolean hasbookmarked = false;

        JSONArray myContacts = user.getMyContacts();
        if (!userId.equals(RobinLocalManager.getUserId(getApplicationContext()))) {
            User loggedInUser = RobinLocalManager.getUser(getApplicationContext());
            if (loggedInUser != null)
                myContacts = loggedInUser.getMyContacts();
        }
        // Without a contact list the icon is left unchanged, while the tag is still set to false.
        if (myContacts != null) {
            for (int i = 0; i < myContacts.length(); i++) {
                String contactId = myContacts.optString(i);
                if (userId.equals(contactId)) {
                    hasbookmarked = true;
                    break;
                }
            }

            if (hasbookmarked) {
                bookmark.setImageResource(R.drawable.ic_remove_contact);
            } else {
                bookmark.setImageResource(R.drawable.ic_add_contact);
            }
        }
        // The tag holds the current saved state, and the click reads it to choose between the add
        // and remove endpoints and their callbacks.
        bookmark.setTag(hasbookmarked);
        bookmark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends the signed-in id, its access token and the shown user's id. The button is
                // hidden until readSaveResult, readRemoveResult or errorOnBookmark shows it again,
                // so it cannot be tapped twice while a request is in flight. Setting
                // UserSavedUsersFragment.REFRESH marks that list for reload.
                if (RobinLocalManager.isLoggedIn(getApplicationContext())) {
                    boolean hasBookmarked = (Boolean) v.getTag();
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                    nameValuePairs.add(new BasicNameValuePair("_id", RobinLocalManager.getUserId(v.getContext())));
                    nameValuePairs.add(new BasicNameValuePair("token", RobinLocalManager.findAccessToken(v.getContext())));
                    nameValuePairs.add(new BasicNameValuePair("contactUserId", userId));
                    Endpoint point = Endpoint.USER_ADD_CONTACT;
                    String method = "readSaveResult";
                    if (hasBookmarked) {
                        point = Endpoint.USER_REMOVE_CONTACT;
                        method = "readRemoveResult";
                    }
                    UserSavedUsersFragment.REFRESH = true;
                    RobinClient.call(point, UserProfileActivity.this, method, getApplicationContext(), nameValuePairs);
                    bookmark.setVisibility(View.INVISIBLE);
                } else {
                    // Without a login, the user is sent to the login screen with a toast
                    // explaining why.
                    Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                    Utils.setBackgroundForIntent(backBackground, i);
                    startActivity(i);
                    Toast.makeText(getApplicationContext(), "To save a contact, you need log in.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sets the category from the INDUSTRY schema entry for the business's industry guid. When no
     * entry is found, the previous text stays, which initView set to empty.
     */
    private void setSkillTalentHobbyArea(User user, SchemaManager manager) {
        SchemaObj obj = manager.getSchemaObj(SchemaType.INDUSTRY, user.getBusiness().getIndustryGuid());
        if (obj != null) {
            tvCategory.setText(Utils.cleanUpText(obj.getLabel()));
        }
        StringBuilder description = new StringBuilder();
        SchemaObj talent = manager.getSchemaObj(SchemaType.TALENTS, user.getTalent());
        SchemaObj skill = manager.getSchemaObj(SchemaType.SKILLS, user.getSkill());
        SchemaObj hobby = manager.getSchemaObj(SchemaType.HOBBIES, user.getHobby());
        // Labels are joined as sentences and upper-cased. For example, talent "Singing", skill
        // "Java" and hobby "Golf" give "SINGING. JAVA. GOLF." When the talent is empty, the text
        // starts with a space. An entry with no schema entry is left out, as the category is.
        if (talent != null && !TextUtils.isEmpty(talent.getLabel()))
            description.append(Utils.cleanUpText(talent.getLabel()) + ".");
        if (skill != null && !TextUtils.isEmpty(skill.getLabel()))
            description.append(" " + Utils.cleanUpText(skill.getLabel()) + ".");
        if (hobby != null && !TextUtils.isEmpty(hobby.getLabel()))
            description.append(" " + Utils.cleanUpText(hobby.getLabel()) + ".");
        tvDescription.setText(Utils.cleanUpText(description.toString().toUpperCase()));
        // Shows the bookmark again for another user's profile, after initView hid it during
        // loading.
        if (!TextUtils.isEmpty(userId) && !userId.equals(RobinLocalManager.getUserId(this)))
            bookmark.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the company name as an HTML link when a website is present, plus a plain copy for the
     * share layout. The vanity text, trophy count and location are set here as well.
     */
    private void setBottomText(User user) {
        tvJobTitle.setText(Utils.cleanUpText(user.getBusiness().getJobTitle()));
        tvShareJobTitle.setText(Utils.cleanUpText(user.getBusiness().getJobTitle()));

        StringBuilder sb = new StringBuilder();
        StringBuilder shareSb = new StringBuilder();
        if (!TextUtils.isEmpty(user.getBusiness().getName())) {
            String url = user.getBusiness().getUrl();
            if (!TextUtils.isEmpty(url) && !url.contains("http"))
                url = "http://" + user.getBusiness().getUrl();
            // This check uses the raw URL, while the closing tag checks the prefixed one. The
            // prefix is only added to a non-empty URL, so the opening and closing tags are added
            // together or not at all.
            if (!TextUtils.isEmpty(user.getBusiness().getUrl())) {
                sb.append("<a href=\"" + url + "\">");
                tvShareWebsite.setText(url);
            }
            sb.append(Utils.cleanUpText(user.getBusiness().getName()));
            shareSb.append(Utils.cleanUpText(user.getBusiness().getName()));
            if (!TextUtils.isEmpty(url))
                sb.append("</a>");
        }

        if(!android.text.TextUtils.isEmpty(user.getVanityKey())){
            tvVanityUrl.setText("cards.example/"+user.getVanityKey());
        }else{
            tvVanityUrl.setText("");
        }

        tvShareCompany.setText(Utils.cleanUpText(shareSb.toString()));
        // Html.fromHtml turns the anchor into a link span, and LinkMovementMethod makes that span
        // respond to taps.
        tvCompanyName.setText(Html.fromHtml(Utils.cleanUpText(sb.toString())));
        tvCompanyName.setMovementMethod(LinkMovementMethod.getInstance());
        // With no trophies array the count shows 0.
        int trophyCount = 0;
        if (user.getTrophies() != null)
            trophyCount = user.getTrophies().length();
        tvTrophyCount.setText(trophyCount + "");
        // Location is written as "City, State" only when a city exists. An empty state leaves
        // "City, ".
        if (!TextUtils.isEmpty(user.getBusiness().getCity()))
            tvLocation.setText(Utils.cleanUpText(user.getBusiness().getCity()) + ", " + Utils.cleanUpText(user.getBusiness().getState()));
    }

    /**
     * Wires the edit menu only for one's own profile in edit mode. hasSocialLogin is true when any
     * of the three social ids is non-empty, and in that case EDIT_PROFILE is left off the popup.
     * The flag travels as the menu's tag, and the popup items are built again on each tap.
     */
    private void setupMenuOptions(User user, int alertCount) {
        if (!TextUtils.isEmpty(userId) && userId.equals(RobinLocalManager.getUserId(this)) && editMode) {
            String fbId = user.getFacebookId();
            String tId = user.getTwitterId();
            String gId = user.getGooglePlusId();
            boolean hasSocialLogin = (TextUtils.isEmpty(fbId) && TextUtils.isEmpty(tId) && TextUtils.isEmpty(gId)) ? false : true;
            menu.setTag(hasSocialLogin);
            menu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean hasSocialLogin = (Boolean) v.getTag();
                    PopupMenu popup = new PopupMenu(getApplicationContext(), v);
                    Menu m = popup.getMenu();
                    if (!hasSocialLogin)
                        m.add(EDIT_PROFILE);
                    m.add(EDIT_BUSINESS);
                    m.add(EDIT_IMAGE);
                    m.add(EDIT_THEME);
                    m.add(VANITY_URL);
                    m.add(EDIT_ABOUT_ME);
                    m.add(LOGOUT);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Item titles are matched against the title constants. Each edit
                            // screen is started in edit mode with the blurred theme as its
                            // background. LOGOUT only calls setLoggedOut, and this activity stays
                            // open. Returning false reports the click as not consumed.
                            if (item.getTitle().equals(EDIT_BUSINESS)) {
                                Intent i = new Intent(getApplicationContext(), BusinessDescriptionActivity.class);
                                i.putExtra(BusinessDescriptionActivity.EDIT_MODE, true);
                                Utils.setBackgroundForIntent(backBackground, i);
                                startActivity(i);
                            } else if (item.getTitle().equals(EDIT_PROFILE)) {
                                Intent i = new Intent(getApplicationContext(), CreateAccountActivity.class);
                                i.putExtra(CreateAccountActivity.EDIT_MODE, true);
                                Utils.setBackgroundForIntent(backBackground, i);
                                startActivity(i);
                            } else if (item.getTitle().equals(EDIT_ABOUT_ME)) {
                                Intent i = new Intent(getApplicationContext(), SelectUserAboutActivity.class);
                                i.putExtra("editMode", true);
                                Utils.setBackgroundForIntent(backBackground, i);
                                startActivity(i);
                            } else if (item.getTitle().equals(EDIT_THEME)) {
                                Intent i = new Intent(getApplicationContext(), SelectThemeActivity.class);
                                i.putExtra("editMode", true);
                                Utils.setBackgroundForIntent(backBackground, i);
                                startActivity(i);
                            } else if (item.getTitle().equals(VANITY_URL)) {
                                Intent i = new Intent(getApplicationContext(), SelectVanityURLActivity.class);
                                i.putExtra("editMode", true);
                                Utils.setBackgroundForIntent(backBackground, i);
                                startActivity(i);
                            } else if (item.getTitle().equals(EDIT_IMAGE)) {
                                Intent i = new Intent(getApplicationContext(), SelectUserImageActivity.class);
                                i.putExtra("editMode", true);
                                Utils.setBackgroundForIntent(backBackground, i);
                                startActivity(i);
                            } else if (item.getTitle().equals(LOGOUT)) {
                                RobinLocalManager.setLoggedOut(getApplicationContext());
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });
            // The alert count is stored only when it is positive, so a reply with 0 or no alertNum
            // leaves the stored count as it was.
            if (alertCount > 0)
                RobinLocalManager.setAlertCount(getApplicationContext(), alertCount);
        }
    }

    /**
     * Removes any '#' and puts "#cc" in front, setting the alpha to 0xCC (204 of 255, about 80%
     * opaque). For example, "#3366FF" becomes "#cc3366FF". A null color or a string parseColor
     * rejects, such as a three-digit "abc" that yields "#ccabc", falls into the catch and uses the
     * transblack color.
     */
    private void setupSlash(User user) {
        try {
            String color = user.getColor().replaceAll("#", "");
            int tint = Color.parseColor("#cc" + color);
            backgroundSlash.setSlashColor(tint);
            backgroundSlash.init();
            backgroundSlash.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            backgroundSlash.setSlashColor(getResources().getColor(R.color.transblack));
            backgroundSlash.init();
            backgroundSlash.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With a theme, the image loads into background at quality 2, and setUpBlur gives
     * backBackground a blurred version. Without one, a placeholder image and a black back are
     * used.
     */
    private void setupBackground(User user) {
        if (!TextUtils.isEmpty(user.getTheme())) {
            ImageOptions options = new ImageOptions(getApplicationContext());
            options.setImageView(background);
            options.setQuery(user.getTheme());
            options.setUpBlur(backBackground);
            options.setImageQuality(2);
            RobinApp.getLoader().loadImage(options);
        } else {
            background.setImageResource(R.drawable.ic_missing_image);
            backBackground.setImageResource(R.color.black);
        }
    }

    /**
     * The front and back avatar views are shown or hidden together. The same size from
     * Utils.getUserIconSize sets both the load size and the rounding.
     */
    private void setupUserImage(User user) {
        if (!TextUtils.isEmpty(user.getUserImage())) {
            int size = Utils.getUserIconSize(this);
            ImageOptions options = new ImageOptions(getApplicationContext());
            options.setImageView(ivUserImage);
            options.setQuery(user.getUserImage());
            options.setSize(size);
            options.setUpRoundedImage(size, false);
            RobinApp.getLoader().loadImage(options);
            ivUserImage.setVisibility(View.VISIBLE);
            ivUserImageBack.setVisibility(View.VISIBLE);
        } else {
            ivUserImage.setVisibility(View.INVISIBLE);
            ivUserImageBack.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the back pager's adapter with the tags, contacts and trophies, and with this activity
     * as its callback. It then fills pagerList with five tab views, highlighting the one at
     * currentPagerItem. Tapping a tab moves the pager there, and swiping the pager updates the
     * highlight and scrolls the strip.
     */
    private void setUpPager(List<TagStatObj> tags, JSONArray array, String avatar, JSONArray trophies) {
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        UserProfileBackPager pager = new UserProfileBackPager(getSupportFragmentManager());
        pager.setTags(tags);
        pager.setUserId(userId);
        pager.setMyContacts(array);
        pager.setCallback(this);
        pager.setTrophyItems(trophies);

        // The order of this list sets each tab's index, which its tag carries and the click
        // listener passes to setCurrentItem.
        List<Channel> channels = new ArrayList<Channel>();

        Channel awardsList = new Channel();
        awardsList.setLabel("AWARDS");
        awardsList.setColor("#FA1A16");
        channels.add(awardsList);

        Channel contactList = new Channel();
        contactList.setLabel("PEOPLE");
        contactList.setColor("#29CC52");
        channels.add(contactList);

        Channel stats = new Channel();
        stats.setLabel("INTERESTS");
        stats.setColor("#4CA5FC");
        channels.add(stats);

        Channel bookmarks = new Channel();
        bookmarks.setLabel("BOOKMARKS");
        bookmarks.setColor("#EDFA0A");
        channels.add(bookmarks);

        Channel questions = new Channel();
        questions.setLabel("QUESTIONS");
        questions.setColor("#8E5FED");
        channels.add(questions);

        int i = 0;
        // setUpOtherUser can run again on each resume, so old tab views are removed first to avoid
        // duplicates.
        pagerList.removeAllViews();
        for (Channel channel : channels) {
            View item = getLayoutInflater().inflate(R.layout.list_channel_item, pagerList, false);
            int c = Color.parseColor(channel.getColor());
            TextView itemText = (TextView) item.findViewById(R.id.channel_item_text);
            View itemColor = item.findViewById(R.id.channel_item_color_view);
            itemText.setTypeface(font);
            if (i == currentPagerItem) {
                itemColor.setVisibility(View.VISIBLE);
                itemText.setTextColor(getApplicationContext().getResources().getColor(R.color.white));
            } else {
                itemColor.setVisibility(View.INVISIBLE);
                itemText.setTextColor(getApplicationContext().getResources().getColor(R.color.mediumgray));
            }
            itemColor.setBackgroundColor(c);
            itemText.setText(channel.getLabel());
            item.setTag(i);
            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    backViewPager.setCurrentItem((Integer) v.getTag());
                }
            });
            pagerList.addView(item);
            i++;
        }

        // The adapter is set before setCurrentItem, so restoring the saved tab has pages to
        // select.
        backViewPager.setAdapter(pager);
        backViewPager.setCurrentItem(currentPagerItem);
        backViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // The stored position survives recreation through onSaveInstanceState.
                currentPagerItem = position;
                updateList();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            // The scroll offset is the sum of the widths of the tabs before the selected one. For
            // example, with widths 120, 100 and 140 and tab 2 selected, smoothScrollTo(220, 0) is
            // called. Widths of tabs after the selected one are added after the scroll call, so
            // they have no effect.
            private void updateList() {
                int widthToScrollTo = 0;
                for (int i = 0; i < pagerList.getChildCount(); i++) {
                    View v = pagerList.getChildAt(i);
                    View itemColor = v.findViewById(R.id.channel_item_color_view);
                    TextView itemText = (TextView) v.findViewById(R.id.channel_item_text);
                    int width = v.getWidth();
                    if (i == currentPagerItem) {
                        itemColor.setVisibility(View.VISIBLE);
                        itemText.setTextColor(getApplicationContext().getResources().getColor(R.color.white));
                        mScrollView.smoothScrollTo(widthToScrollTo, 0);
                    } else {
                        itemColor.setVisibility(View.INVISIBLE);
                        itemText.setTextColor(getApplicationContext().getResources().getColor(R.color.mediumgray));
                        widthToScrollTo += width;
                    }
                }
            }
        });

        // Uses the same width sum as updateList after 500 ms, since tab widths are only known
        // after layout. Tab 0 is skipped, as its offset would be 0.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                //scroll to correct part of the screen after it is visible.
                if (currentPagerItem > 0) {
                    int widthToScroll = 0;
                    for (int i = 0; i < pagerList.getChildCount(); i++) {
                        int width = pagerList.getChildAt(i).getWidth();
                        if (i == currentPagerItem) {
                            mScrollView.smoothScrollTo(widthToScroll, 0);
                        } else {
                            widthToScroll += width;
                        }
                    }
                }
            }
        }, 500);


    }

    /**
     * Named as the callback for the rendered share image. It restores the normal front layout that
     * the share click changed, showing the menu again only in edit mode, and then offers a dialog.
     * "Social Media" shares without a vCard and "Email" shares with one. The dialog is built
     * through runOnUiThread, so it is created on the UI thread.
     */
    public void shareAfterImageDownload(final String path) {
        areaShare.setVisibility(View.GONE);
        areaButton.setVisibility(View.VISIBLE);
        backBtn.setVisibility(View.VISIBLE);
        if (editMode) {
            menu.setVisibility(View.VISIBLE);
        }
        try {
            // Reads the Boolean that setUpOtherUser stored on moreDetails. If the tag is missing
            // or is not a Boolean, the catch leaves the entry's visibility as it was.
            boolean showProfile = ((Boolean) moreDetails.getTag()).booleanValue();
            if (showProfile)
                moreDetails.setVisibility(View.VISIBLE);
            else
                moreDetails.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
        }
        tvJobTitle.setVisibility(View.VISIBLE);
        tvShareJobTitle.setVisibility(View.GONE);
        tvCompanyName.setVisibility(View.VISIBLE);
        tvShareCompany.setVisibility(View.GONE);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Context ctx = tvShareCompany.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle("Share Via");
                builder.setPositiveButton("Social Media", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendToShare(false, path);
                    }

                });
                builder.setNeutralButton("Email", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendToShare(true, path);
                    }

                });
                builder.show();
            }
        });
    }

    /**
     * For an email share with a cached reply, rebuilds the User and writes a vCard 2.1 file named
     * profile.vcf into a folder on external storage. file stays null if any step fails, and a null
     * file selects the single-image share below.
     */
    private void sendToShare(boolean sendVCard, String path) {
        File file = null;
        try {
            if (otherUserJson != null && sendVCard) {
                JSONObject result = null;
                try {
                    result = new JSONObject(otherUserJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (result != null) {
                    User user = User.build(result.optJSONObject("data"));
                    String vCardpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/business_on_tapp";
                    File cardDirectory = new File(vCardpath);
                    cardDirectory.mkdirs();
                    file = new File(cardDirectory, "profile" + ".vcf");
                    FileWriter writer;
                    String email = user.getEmail();
                    String name = user.getName();
                    // Spaces become vCard name separators with one more at the end, so "Ann Lee"
                    // becomes "Ann;Lee;".
                    if (!TextUtils.isEmpty(name)) {
                        name = name.replace(" ", ";");
                        name = name + ";";
                    }
                    String image = user.getUserImage();
                    String phone = user.getBusiness().getPhone();
                    String title = user.getBusiness().getJobTitle();
                    String cardUrl = "https://www.cards.example/" + (!TextUtils.isEmpty(user.getVanityKey()) ? user.getVanityKey() : "business-card/" + userId);
                    // Two forms are built from "City,State". For a city of "San Jose" and state
                    // "CA", labelAddress is "San Jose;CA" and actualAddress is "San;Jose,CA".
                    String address = user.getBusiness().getCity() + "," + user.getBusiness().getState();
                    String labelAddress = address.replace(",", ";");
                    String actualAddress = address.replace(" ", ";");
                    String businessName = user.getBusiness().getName();

                    String text = "BEGIN:VCARD" + "\n" +
                            "VERSION:2.1" + "\n" +
                            "N:" + name + "\n" +
                            "FN:" + user.getName() + "\n" +
                            "ORG:" + businessName + "\n" +
                            "TITLE:" + title + "\n" +
                            "PHOTO;JPG" + image + "\n" +
                            "TEL;TYPE=WORK:" + phone + "\n" +
                            "ADR;TYPE=WORK:;;" + actualAddress + "\n" +
                            "LABEL;TYPE=WORK:" + labelAddress + "\n" +
                            "EMAIL;TYPE=PREF,INTERNET:" + email + "\n" +
                            "URL:" + cardUrl + "\n" +
                            "END:VCARD";
                    try {
                        writer = new FileWriter(file);
                        writer.write(text);
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The shared text is the profile's card URL, built from the vanity key or else from the
        // user id, and the subject uses the name stored on the share button.
        String name = (String) share.getTag();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        if (otherUserJson != null) {
            JSONObject result = null;
            try {
                result = new JSONObject(otherUserJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (result != null) {
                User user = User.build(result.optJSONObject("data"));
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.cards.example/" + (!TextUtils.isEmpty(user.getVanityKey()) ? user.getVanityKey() : "business-card/" + userId));
            }
        } else
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.cards.example/");
        String shareText = name + " has shared their Business Card with you. Get Yours at Business On Tapp";
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareText);
        sendIntent.putExtra(Intent.EXTRA_TITLE, "Check out my profile on Bussiness On Tapp");
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // With an image path and no vCard, a single JPEG is shared. With both,
        // ACTION_SEND_MULTIPLE carries the image and the vCard URIs. With an empty path, only text
        // is shared.
        if (path.length() > 0) {
            Uri imageUri = Uri.parse("file:///" + path);
            if (file == null) {
                sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                sendIntent.setType("image/jpeg");
            } else {
                sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                sendIntent.setType("text/plain");

                uris.add(imageUri);
                uris.add(Uri.fromFile(file));
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            }
        } else {
            sendIntent.setType("text/plain");
        }
        startActivity(Intent.createChooser(sendIntent, "Share this with your friends!"));
    }

    /**
     * On code 200 this shows a toast, marks the saved-users list for reload and requests the
     * signed-in user again so SyncResponses can update the stored copy. It then sets the
     * bookmark's tag and icon from the boolean in data, where true means the user is now saved.
     * Any other code goes to errorOnBookmark. The view changes are posted to the main looper.
     */
    public void readSaveResult(JSONObject json) {
        if (json.optInt("code") == 200) {
            final boolean newVal = json.optBoolean("data");
            Handler mainHandler = new Handler(this.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "User added to your people", Toast.LENGTH_SHORT).show();
                }
            });
            SyncResponses responses = new SyncResponses(getApplicationContext());
            List<NameValuePair> nameValuePairs;
            nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getApplicationContext())));
            UserSavedUsersFragment.REFRESH = true;
            RobinClient.call(Endpoint.USER_ANON_INSPECT, responses, "syncUserResponse", getApplicationContext(), nameValuePairs);
            Runnable myRun = new Runnable() {

                @Override
                public void run() {
                    if (newVal) {
                        bookmark.setTag(true);
                        bookmark.setImageResource(R.drawable.ic_remove_contact);
                    } else {
                        bookmark.setTag(false);
                        bookmark.setImageResource(R.drawable.ic_add_contact);
                    }
                    bookmark.setVisibility(View.VISIBLE);
                }
            };
            mainHandler.post(myRun);
        } else
            errorOnBookmark(json);
    }

    /**
     * Works like readSaveResult, but with the data flag read the other way. A true data value
     * means the removal took effect, so the tag becomes false and the add icon returns. A false
     * value keeps the saved state. The bookmark click handler has already set
     * UserSavedUsersFragment.REFRESH.
     */
    public void readRemoveResult(JSONObject json) {
        if (json.optInt("code") == 200) {
            final boolean newVal = json.optBoolean("data");
            Handler mainHandler = new Handler(this.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "User removed from your people", Toast.LENGTH_SHORT).show();
                }
            });
            SyncResponses responses = new SyncResponses(getApplicationContext());
            List<NameValuePair> nameValuePairs;
            nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getApplicationContext())));
            RobinClient.call(Endpoint.USER_ANON_INSPECT, responses, "syncUserResponse", getApplicationContext(), nameValuePairs);
            Runnable myRun = new Runnable() {

                @Override
                public void run() {
                    if (!newVal) {
                        bookmark.setTag(true);
                        bookmark.setImageResource(R.drawable.ic_remove_contact);
                    } else {
                        bookmark.setTag(false);
                        bookmark.setImageResource(R.drawable.ic_add_contact);
                    }
                    bookmark.setVisibility(View.VISIBLE);
                }
            };
            mainHandler.post(myRun);
        } else
            errorOnBookmark(json);
    }

    /**
     * Shows the server's "error" text and brings the bookmark back, so the user can try again. The
     * reply comes on a worker thread, so both are posted to the main looper.
     */
    private void errorOnBookmark(final JSONObject json) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), json.optString("error"), Toast.LENGTH_SHORT).show();
                bookmark.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Opens the leaderboard for one tag statistic, passing its label, id and percentile together
     * with the id of the profile shown here.
     */
    public void sendToLeaderBoard(TagStatObj obj) {
        Intent i = new Intent(UserProfileActivity.this, LeaderboardActivity.class);
        Utils.setBackgroundForIntent(backBackground, i);
        i.putExtra(LeaderboardActivity.EXTRA_LABEL, obj.getLabel());
        i.putExtra(LeaderboardActivity.EXTRA_STAT_ID, obj.getId());
        i.putExtra(LeaderboardActivity.EXTRA_USER_STAT, obj.getPercentile());
        i.putExtra(LeaderboardActivity.EXTRA_USER_ID, userId);
        startActivity(i);
    }

    /**
     * Logs a content-view analytics event, typed as a question or a bookmark, with the logging
     * call wrapped so a failure is ignored. It then opens the post by id, with the blurred theme
     * as background and homeBackButton set.
     */
    public void sendToPost(boolean isQuestion, FeedItem item) {
        String id = item.getId();
        ContentViewEvent event = new ContentViewEvent();
        event.putContentType(isQuestion ? "User Question" : "User Bookmark");
        event.putContentId(id);
        event.putContentName(item.getTitle());
        try {
            Answers.getInstance().logContentView(event);
        } catch (Exception e) {

        }
        Intent i = new Intent(getApplicationContext(), ViewPostActivity.class);
        Utils.setBackgroundForIntent(backBackground, i);
        i.putExtra("post_id", id);
        i.putExtra("homeBackButton", true);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Flips to the front only when the back is showing and the front is gone, and the activity
        // was not opened on the back side. A profile opened with goToBack, or already on its
        // front, leaves through the normal back handling.
        if (areaBack.getVisibility() == View.VISIBLE && areaFront.getVisibility() == View.GONE && !goToBack) {
            flipForward();
        } else {
            super.onBackPressed();
        }

    }
}
