/*
 * Drives the app's account flows end to end under Robolectric, against a backend held in `server`.
 * Each test starts the launcher, reaches a screen through the feed's menu, types into fields and
 * clicks buttons. It then starts whichever activity the app asked for, as the host would.
 * Assertions read screen text, toasts, dialogs, the session in RobinLocalManager, and the
 * backend's stored user record, which storedUser fetches by reflection. Replies come
 * asynchronously, so steps that depend on them poll with waitFor or settle. The helpers share the
 * application's queue of started activities: nextStarted only peeks at it, follow takes the intent
 * off it, so a peek has to come before the follow that consumes it.
 */
package com.quarevik.businessontapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.model.SchemaObj;
import com.quarevik.businessontapp.model.ServerResponse;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.FeedActivity;
import com.quarevik.businessontapp.ui.MainActivity;
import com.quarevik.businessontapp.ui.commentsquestion.QuestionsCommentsActivity;
import com.quarevik.businessontapp.ui.users.ForgetPasswordActivity;
import com.quarevik.businessontapp.ui.users.LoginActivity;
import com.quarevik.businessontapp.ui.users.account.BusinessDescriptionActivity;
import com.quarevik.businessontapp.ui.users.account.CreateAccountActivity;
import com.quarevik.businessontapp.ui.users.account.SelectThemeActivity;
import com.quarevik.businessontapp.ui.users.account.SelectUserAboutActivity;
import com.quarevik.businessontapp.ui.users.account.SelectUserImageActivity;
import com.quarevik.businessontapp.ui.users.account.SelectVanityURLActivity;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import robinserver.RobinServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs as a user runs them from the screens the app reaches: login (email and
 * Google), forgotten password, account creation with its chain of steps, editing the account
 * from the own profile.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppTest.PlaceGeocoder.class)
public class AccountJobsTest extends AppTest {

    /** Spinners report a pick once laid out, as on a device (not at once with no row view). */
    @Before
    public void realSpinners() {
        // Set before every test, so each activity built later in the test sees it. pickRow depends
        // on it: after setSelection it idles one frame, and the layout pass is what reports the
        // pick to the screen.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The create-account test types city Portland and state OR and later reads these
        // coordinates back from the stored user, longitude at index 0 and latitude at index 1.
        PlaceGeocoder.put("Portland, OR", 45.52, -122.68);
    }

    /**
     * Covers a refused email login and then a good one. The good login stores the session, fetches
     * content types, sends the push id to the backend and hands over to the profile.
     */
    @Test
    public void loginStoresSessionSyncsRegistersPushAndOpensProfile() throws Exception {
        // While logged out, the profile row of the menu leads to LoginActivity; the cast fails if
        // any other screen opens.
        LoginActivity login = (LoginActivity) navTo(startApp().get(), R.id.nav_menu_profile);

        type(login, R.id.login_email_address, "ada@example.com");
        type(login, R.id.login_password, "wrong");
        login.findViewById(R.id.login_submit).performClick();
        // The wrong password is answered in a dialog, and the session must stay empty after it.
        waitFor("the refusal", () -> dialogText().contains("Wrong password"));
        assertFalse(RobinLocalManager.isLoggedIn(app()));

        type(login, R.id.login_password, "tapp1234");
        login.findViewById(R.id.login_submit).performClick();
        waitFor("the profile to open", () -> nextStarted(UserProfileActivity.class));
        // Login finishes itself when it hands over to the profile.
        assertTrue(login.isFinishing());
        assertTrue(RobinLocalManager.isLoggedIn(app()));
        assertEquals("1", RobinLocalManager.getUserId(app()));
        assertNotNull(RobinLocalManager.getContentTypes(app()));
        final String pushId = MainActivity.getRegistrationId(app());
        assertFalse(pushId.isEmpty());
        // The backend gets the token after login, so the stored record is polled until its
        // gcmTokens array contains the id, rather than read once.
        waitFor("the push registration", () -> storedUser(server, 1).getJSONArray("gcmTokens").toString().contains(pushId));
        UserProfileActivity profile = (UserProfileActivity) followNext();
        loaded(profile);
        // Founder comes from Ada's stored record, which shows the profile loaded her data and not
        // an empty user.
        assertEquals("Founder", text(profile, R.id.user_activity_job_title));
    }

    /**
     * A device account of type com.google is present, so the sign-in button can complete without a
     * picker. The test checks that login then continues to the question screen behind the ask row.
     */
    @Test
    public void googleSignInForAQuestionLogsInTheDeviceAccount() throws Exception {
        shadowOf(AccountManager.get(app())).addAccount(new Account("x@example.com", "com.google"));
        // The ask row, tapped while logged out, also opens login; the test expects it to continue
        // to QuestionsCommentsActivity rather than to the profile.
        LoginActivity login = (LoginActivity) navTo(startApp().get(), R.id.nav_menu_ask);

        login.findViewById(R.id.login_google_sign_in_button).performClick();
        waitFor("the question screen", () -> nextStarted(QuestionsCommentsActivity.class));
        assertTrue(RobinLocalManager.isLoggedIn(app()));
        assertEquals("x@example.com", RobinLocalManager.getUser(app()).getEmail());
        // The user id is read back from the session, and the backend's record for it must hold the
        // account name as googlePlusId.
        assertEquals("x@example.com", storedUser(server, Integer.parseInt(RobinLocalManager.getUserId(app())))
                .getString("googlePlusId"));
    }

    /**
     * Three attempts: one abandoned by back before it completes, one with no device account, which
     * fails, and a retry on the same screen, which succeeds.
     */
    @Test
    public void googleSignInEndsWithItsScreenAndAFailureSaysSoAndCanBeTriedAgain() throws Exception {
        ActivityController<FeedActivity> feed = startApp();
        shadowOf(AccountManager.get(app())).addAccount(new Account("x@example.com", "com.google"));
        // The menu is opened by hand here instead of through navTo, because follow returns the
        // controller needed to destroy the login screen afterwards.
        feed.get().findViewById(R.id.feed_nav_image).performClick();
        idle();
        feed.get().findViewById(R.id.nav_menu_profile).performClick();
        ActivityController<LoginActivity> left = follow();
        left.get().findViewById(R.id.login_google_sign_in_button).performClick();
        left.get().onBackPressed();   // before the client has connected
        // Taking the activity down to destroyed while sign-in is pending checks that a late result
        // does not log anyone in; settle gives it time to arrive.
        left.pause().stop().destroy();
        settle();
        assertFalse(RobinLocalManager.isLoggedIn(app()));

        // With no device account left, the next sign-in has nothing to use and must fail.
        shadowOf(AccountManager.get(app())).removeAllAccounts();
        LoginActivity login = (LoginActivity) navTo(feed.get(), R.id.nav_menu_profile);
        login.findViewById(R.id.login_google_sign_in_button).performClick();
        waitFor("the failure", () -> toast().equals("Sorry, we couldn't log you in with Google"));
        // The failure hides the progress view again; if it stayed visible, the retry below would
        // not be a fair test.
        assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
        // The account is added back and the same screen is tapped again, with no new login screen.
        shadowOf(AccountManager.get(app())).addAccount(new Account("x@example.com", "com.google"));
        login.findViewById(R.id.login_google_sign_in_button).performClick();
        waitFor("the profile to open", () -> nextStarted(UserProfileActivity.class));
    }

    /**
     * Covers three submits of the forgotten-password form: empty, unknown email, and known email.
     */
    @Test
    public void forgottenPasswordConfirmsAKnownEmailOnly() throws Exception {
        LoginActivity login = (LoginActivity) navTo(startApp().get(), R.id.nav_menu_profile);
        login.findViewById(R.id.login_forget_password).performClick();
        ForgetPasswordActivity forget = (ForgetPasswordActivity) followNext();

        // The empty submit is checked at once with no wait, so it needs no reply from the backend.
        forget.findViewById(R.id.forget_password_submit).performClick();
        assertEquals("Enter an email for us to send you a new password to", toast());
        type(forget, R.id.forget_password_email, "nobody@example.com");
        forget.findViewById(R.id.forget_password_submit).performClick();
        // An unknown address is refused by the backend, which is why this toast is polled.
        waitFor("the refusal", () -> toast().equals("No account uses that email address"));

        type(forget, R.id.forget_password_email, "ben@example.com");
        forget.findViewById(R.id.forget_password_submit).performClick();
        // After the Email sent dialog, its neutral button is clicked; idle then runs the work the
        // click queued on the main looper before isFinishing is read.
        waitFor("the confirmation", () -> dialogText().contains("Email sent"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(forget.isFinishing());
    }

    /**
     * Runs all the sign-up steps in order (image, business, about, vanity, theme) and checks that
     * every value entered shows on the new profile and in the stored record.
     */
    @Test
    public void createAccountRunsEveryStepAndEndsOnTheNewProfile() throws Exception {
        CreateAccountActivity create = signUp("Cy", "Newman", "ben@example.com");
        waitFor("the refusal", () -> dialogText().contains("That email address is already taken"));
        type(create, R.id.create_account_email_address_et, "cy@example.com");
        create.findViewById(R.id.create_account_submit).performClick();
        waitFor("the image step", () -> nextStarted(SelectUserImageActivity.class));
        // The new user's id is read as soon as the session exists, so the stored record can be
        // checked at the end.
        int id = Integer.parseInt(RobinLocalManager.getUserId(app()));

        // a photo from the gallery
        SelectUserImageActivity image = (SelectUserImageActivity) followNext();
        // The gallery pick is answered with a red 300x200 JPEG in the cache directory.
        File picked = pickPhoto(image, Color.RED);
        image.findViewById(R.id.select_photo_submit).performClick();
        waitFor("the business step", () -> nextStarted(BusinessDescriptionActivity.class));
        // The picked file must still decode 300 pixels wide after the upload, so the step leaves
        // the gallery's file as it was.
        assertEquals("the gallery's photo is kept", 300, BitmapFactory.decodeFile(picked.getPath()).getWidth());

        final BusinessDescriptionActivity business = (BusinessDescriptionActivity) followNext();
        type(business, R.id.business_description_job_title, "Baker");
        type(business, R.id.business_description_business_name, "Cy's Buns");
        type(business, R.id.business_description_business_city, "Portland");
        type(business, R.id.business_description_business_state, "OR");
        // The industry rows arrive from the backend, so pickRow is retried until a Retail row
        // exists; it returns false while the adapter is null or lacks the row.
        waitFor("the industries", () -> pickRow(business, R.id.business_description_spinner, "Retail"));
        business.findViewById(R.id.business_description_submit).performClick();
        waitFor("the about step", () -> nextStarted(SelectUserAboutActivity.class));

        // taps repeated before the reply send one save: one next step opens (10.7)
        final SelectUserAboutActivity about = (SelectUserAboutActivity) followNext();
        // Two clicks go out before any reply. After the vanity step is followed, settle lets late
        // replies arrive, and the queue must then be empty; a second save would have queued
        // another start.
        pickRow(about, R.id.user_about_skill_spinner, "Coding");
        about.findViewById(R.id.user_about_submit).performClick();
        about.findViewById(R.id.user_about_submit).performClick();
        waitFor("the vanity step", () -> nextStarted(SelectVanityURLActivity.class));
        SelectVanityURLActivity vanity = (SelectVanityURLActivity) followNext();
        settle();
        assertNull(shadowOf(app()).peekNextStartedActivity());

        // the answer for "cy-bakes" comes while the check of "ada" is pending: save stays off
        type(vanity, R.id.vanity_et_url, "cy-bakes");
        // The sleep gives the check for cy-bakes time to go out before the field changes.
        Thread.sleep(500);
        // Inside the block, which holds the RobinClient class monitor, the field switches to ada
        // and the looper runs. Save must stay disabled and the text must not claim availability,
        // whatever the stale cy-bakes answer says.
        synchronized (RobinClient.class) {
            type(vanity, R.id.vanity_et_url, "ada");
            idle();
            assertFalse(vanity.findViewById(R.id.vanity_submit).isEnabled());
            assertNotEquals("This vanity is available", text(vanity, R.id.vanity_error_text));
        }
        // Once the block ends, the check for ada completes as taken.
        waitFor("the check", () -> text(vanity, R.id.vanity_error_text).equals("This vanity is not available"));
        vanity.findViewById(R.id.vanity_submit).performClick();
        // The refusal toast is read right after the click with no wait, so the screen decides it
        // from the last check.
        assertEquals("Vanity is not available", toast());
        type(vanity, R.id.vanity_et_url, "cy-bakes");
        waitFor("the check", () -> text(vanity, R.id.vanity_error_text).equals("This vanity is available"));
        vanity.findViewById(R.id.vanity_submit).performClick();
        waitFor("the theme step", () -> nextStarted(SelectThemeActivity.class));

        SelectThemeActivity theme = (SelectThemeActivity) followNext();
        // Picks the theme row at position 2 with id 2; its colour is checked on the profile
        // background below.
        theme.getListView().performItemClick(null, 2, 2);
        theme.findViewById(R.id.theme_submit).performClick();
        waitFor("the profile", () -> nextStarted(UserProfileActivity.class));
        final UserProfileActivity profile = (UserProfileActivity) followNext();
        // The profile intent was taken by followNext, and the chain also queued a FeedActivity
        // start behind it, which this peek finds.
        assertTrue(nextStarted(FeedActivity.class));
        loaded(profile);
        assertEquals("Cy Newman", text(profile, R.id.user_activity_name));
        assertEquals("Baker", text(profile, R.id.user_activity_job_title));
        assertEquals("Cy's Buns", text(profile, R.id.user_activity_company_name));
        assertEquals("Retail", text(profile, R.id.user_activity_category_text));
        assertEquals("Portland, OR", text(profile, R.id.user_activity_location_text));
        // The skills line is shown uppercased with a dot after each entry; trim drops the
        // surrounding whitespace.
        assertEquals("CODING.", text(profile, R.id.user_activity_hobby_skills_talent_text).trim());
        assertEquals("cards.example/cy-bakes", text(profile, R.id.user_activity_vanity_url));
        waitFor("the photo", () -> shows(profile, R.id.user_activity_image, Color.RED));
        waitFor("the theme", () -> shows(profile, R.id.user_profile_background, 0xffe8590c));
        // The stored location comes from the geocoder entry for Portland, OR set up before each
        // test. With a tolerance of 0.001, the checks read -122.68 at index 0 and 45.52 at index
        // 1.
        JSONArray at = storedUser(server, id).getJSONObject("location").getJSONArray("coordinates");
        assertEquals(-122.68, at.getDouble(0), 0.001);
        assertEquals(45.52, at.getDouble(1), 0.001);
    }

    /**
     * Checks that every Next button leaves the step without saving it.
     */
    @Test
    public void eachSetupStepSkipsWithoutSaving() throws Exception {
        signUp("Dee", "Skipper", "dee@example.com");
        waitFor("the image step", () -> nextStarted(SelectUserImageActivity.class));
        int id = Integer.parseInt(RobinLocalManager.getUserId(app()));

        Activity step = followNext();
        // There are five Next buttons, one per step in the order the steps open; each click is
        // followed so that step becomes the current screen, and the last follow lands on the
        // profile.
        for (int skip : new int[]{R.id.select_photo_next, R.id.business_description_next, R.id.user_about_next,
                R.id.vanity_next, R.id.theme_next}) {
            step.findViewById(skip).performClick();
            step = followNext();
        }
        UserProfileActivity profile = (UserProfileActivity) step;
        assertTrue(nextStarted(FeedActivity.class));
        loaded(profile);
        assertEquals("Dee Skipper", text(profile, R.id.user_activity_name));
        // settle lets any save still under way reach the backend before the record is read.
        settle();
        JSONObject user = storedUser(server, id);
        // optString gives "" for a missing key as well as an empty one, so each of the six fields
        // passes only if it was never set; the key is the assertion message, so a failure names
        // the field.
        for (String key : new String[]{"image", "jobTitle", "businessIndustry", "skills", "vanityKey", "bgImage"}) {
            assertEquals(key, "", user.optString(key));
        }
    }

    @Test
    public void ownProfileMenuEditsEachPartOfTheAccount() throws Exception {
        // Ben is user 2 in the backend's data; every storedUser(server, 2) below reads his record.
        ActivityController<UserProfileActivity> profile = login(startApp(), "ben@example.com");
        UserProfileActivity shown = profile.get();

        // an industry and a hobby the app's lists lack, saved elsewhere, are synced with the name
        call(Endpoint.USER_SAVE, "token", RobinLocalManager.findAccessToken(app()), "businessIndustry", "gone",
                "hobby", "hob-sailing");
        // The USER_SAVE call above writes an industry and a hobby straight to the backend with the
        // session's token, outside the app's lists. The edit screens below must cope with values
        // they cannot show.
        CreateAccountActivity account = (CreateAccountActivity) edit(profile, UserProfileActivity.EDIT_PROFILE);
        type(account, R.id.create_account_last_name, "");
        account.findViewById(R.id.create_account_user_name_submit).performClick();
        // An empty last name is refused on the screen itself, before anything is sent.
        assertEquals("Your last name cannot be empty", toast());
        type(account, R.id.create_account_last_name, "Rider");
        account.findViewById(R.id.create_account_user_name_submit).performClick();
        back(profile, account);
        // back waited for the screen to finish and made the profile resume, so the new name here
        // comes from the reload.
        assertEquals("Ben Rider", text(shown, R.id.user_activity_name));

        account = (CreateAccountActivity) edit(profile, UserProfileActivity.EDIT_PROFILE);
        type(account, R.id.create_account_current_password, "wrong");
        type(account, R.id.create_account_password, "newpass1");
        type(account, R.id.create_account_password_confirm, "newpass1");
        account.findViewById(R.id.create_account_submit).performClick();
        // A wrong current password is refused by the backend in a dialog, and the new password
        // fields stay filled for the retry.
        waitFor("the refusal", () -> dialogText().contains("Your current password is wrong"));
        type(account, R.id.create_account_current_password, "tapp1234");
        account.findViewById(R.id.create_account_submit).performClick();
        back(profile, account);
        // The backend's record holds the new password, so the second submit saved it.
        assertEquals("newpass1", storedUser(server, 2).getString("password"));

        // edits outlive a pause and a recreation; an unknown industry shows as none
        ActivityController<BusinessDescriptionActivity> editing = editing(profile, UserProfileActivity.EDIT_BUSINESS);
        // Position 0 because the stored industry gone matches no row, as the existing comment
        // says.
        assertEquals(0, ((Spinner) editing.get().findViewById(R.id.business_description_spinner)).getSelectedItemPosition());
        pickRow(editing.get(), R.id.business_description_spinner, "Retail");
        type(editing.get(), R.id.business_description_job_title, "Head Mechanic");
        // The public option is tapped once here. After a pause and a recreation, the text and the
        // option's grey state must both still show, which proves the screen saves its own state.
        editing.get().findViewById(R.id.business_description_public_options).performClick();
        assertEquals("Head Mechanic", text(editing.pause().resume().get(), R.id.business_description_job_title));
        BusinessDescriptionActivity business = editing.recreate().get();
        assertEquals("Head Mechanic", text(business, R.id.business_description_job_title));
        assertTrue(shows(business, R.id.business_description_public_options, 0xff9a9a9a));
        // A second tap on the option before saving returns it to how it was when the screen
        // opened.
        business.findViewById(R.id.business_description_public_options).performClick();
        business.findViewById(R.id.business_description_submit).performClick();
        back(profile, business);
        assertEquals("Head Mechanic", text(shown, R.id.user_activity_job_title));
        assertEquals("Retail", text(shown, R.id.user_activity_category_text));

        SelectUserAboutActivity about = (SelectUserAboutActivity) edit(profile, UserProfileActivity.EDIT_ABOUT_ME);
        // The hobby hob-sailing set above matches no row either, so the spinner starts at 0 and
        // its clear control is hidden.
        assertEquals(0, ((Spinner) about.findViewById(R.id.user_about_hobby_spinner)).getSelectedItemPosition());
        assertEquals(View.GONE, about.findViewById(R.id.user_about_hobby_clear).getVisibility());
        pickRow(about, R.id.user_about_hobby_spinner, "Cooking");
        about.findViewById(R.id.user_about_submit).performClick();
        back(profile, about);
        // The about line lists the three entries uppercased, each ending in a dot.
        assertEquals("DESIGN. ACCOUNTING. COOKING.", text(shown, R.id.user_activity_hobby_skills_talent_text));

        // Changes Ben's vanity key to a free one; submit is clicked only after the check reports
        // it available.
        final SelectVanityURLActivity vanity = (SelectVanityURLActivity) edit(profile, UserProfileActivity.VANITY_URL);
        type(vanity, R.id.vanity_et_url, "ben-bikes");
        waitFor("the check", () -> text(vanity, R.id.vanity_error_text).equals("This vanity is available"));
        vanity.findViewById(R.id.vanity_submit).performClick();
        back(profile, vanity);
        assertEquals("cards.example/ben-bikes", text(shown, R.id.user_activity_vanity_url));

        // a key typed outlives a pause; a taken one, then the field emptied: save clears the key
        ActivityController<SelectVanityURLActivity> keying = editing(profile, UserProfileActivity.VANITY_URL);
        final SelectVanityURLActivity clear = keying.get();
        type(clear, R.id.vanity_et_url, "ada");
        // The typed key is still there after a pause and a resume.
        assertEquals("ada", text(keying.pause().resume().get(), R.id.vanity_et_url));
        waitFor("the check", () -> text(clear, R.id.vanity_error_text).equals("This vanity is not available"));
        // Emptying the field after a taken key was checked must still let save through, and the
        // stored vanityKey becomes "".
        type(clear, R.id.vanity_et_url, "");
        clear.findViewById(R.id.vanity_submit).performClick();
        back(profile, clear);
        assertEquals("", storedUser(server, 2).getString("vanityKey"));

        // Save with no tap keeps the current theme, Ben's second one (10.6)
        // and a save refused by an expired login (a restarted server) goes through once logged in again
        String forest = storedUser(server, 2).getString("bgImage");
        // The backend is restarted after the screen opens, so the session the screen holds is no
        // longer valid when save is clicked.
        SelectThemeActivity theme = (SelectThemeActivity) edit(profile, UserProfileActivity.EDIT_THEME);
        server.stop();
        startBackend();
        theme.findViewById(R.id.theme_submit).performClick();
        // The refused save sends the user to login instead of failing silently.
        waitFor("the login", () -> nextStarted(LoginActivity.class));
        LoginActivity again = (LoginActivity) followNext();
        type(again, R.id.login_email_address, "ben@example.com");
        type(again, R.id.login_password, "tapp1234");
        again.findViewById(R.id.login_submit).performClick();
        // The login screen finishing means the new session is stored; the same theme screen then
        // saves again.
        waitFor("the login to close", again::isFinishing);
        theme.findViewById(R.id.theme_submit).performClick();
        back(profile, theme);
        // No theme row was tapped, so the stored bgImage must equal the value read before the
        // edit.
        assertEquals(forest, storedUser(server, 2).getString("bgImage"));

        // a gallery photo, then a stock avatar: the avatar is saved
        SelectUserImageActivity image = (SelectUserImageActivity) edit(profile, UserProfileActivity.EDIT_IMAGE);
        // A gallery photo is picked first; the stock avatar tapped next replaces it.
        pickPhoto(image, Color.RED);
        AdapterView<?> avatars = image.findViewById(R.id.select_photo_gridView);
        // Position 2 in the avatar grid; its SchemaObj image is what the backend must store.
        tapItem(avatars, 2);
        image.findViewById(R.id.select_photo_submit).performClick();
        back(profile, image);
        assertEquals(((SchemaObj) avatars.getItemAtPosition(2)).getImage(), storedUser(server, 2).getString("image"));
        // The profile's image view polls until its centre pixel matches the avatar's colour.
        waitFor("the stock avatar", () -> shows(shown, R.id.user_activity_image, 0xff8e5fed));

        image = (SelectUserImageActivity) edit(profile, UserProfileActivity.EDIT_IMAGE);
        // The add-image button opens the menu that holds the delete entry; deleting is confirmed
        // by toast and leaves the profile image invisible.
        image.findViewById(R.id.select_photo_add_image).performClick();
        pickMenu(SelectUserImageActivity.DELETE_AVATAR);
        waitFor("the removal", () -> toast().equals("Deleted Avatar"));
        image.onBackPressed();
        back(profile, image);
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.user_activity_image).getVisibility());
    }

    /**
     * Launches the image step with no active network, so the screen's no-internet dialog appears.
     * The network comes back before Retry is tapped, and the photo then loads.
     */
    @Test
    public void imageStepOfflineOffersARetryThatLoadsThePhoto() throws Exception {
        logIn("ada@example.com");
        ConnectivityManager net = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so the same object can be put back for the retry.
        NetworkInfo online = net.getActiveNetworkInfo();
        // A null active network is how ConnectivityManager reports no connection.
        shadowOf(net).setActiveNetworkInfo(null);
        final SelectUserImageActivity image = launch(SelectUserImageActivity.class, null);
        assertTrue(dialogText().contains(ServerResponse.NO_INTERNET.getErrorMessage()));
        shadowOf(net).setActiveNetworkInfo(online);
        // The retry button lives in the dialog's own layout, so it is found on the dialog and not
        // on the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_connection_failed_button).performClick();
        waitFor("the photo", () -> shows(image, R.id.select_photo_icon, 0xff4ca5fc));
    }

    // ---- helpers

    /** The launcher, as the host starts it, up to the feed with its posts. */
    static ActivityController<FeedActivity> startApp() throws Exception {
        // The launcher itself is not followed; it asks for FeedActivity, which is then started
        // from the queue.
        launch(MainActivity.class, null);
        waitFor("the feed to open", () -> nextStarted(FeedActivity.class));
        final ActivityController<FeedActivity> feed = follow();
        // Both conditions are polled together because the adapter is null until the first reply;
        // more than one row is needed before posts are counted as shown.
        waitFor("posts", () -> feed.get().feedList.getAdapter() != null && feed.get().feedList.getAdapter().getCount() > 1);
        return feed;
    }

    /** Fills the sign-up form reached from the login screen and sends it. */
    static CreateAccountActivity signUp(String first, String last, String email) throws Exception {
        // Sign-up is reached only from the login screen, so this starts from a fresh launch logged
        // out.
        LoginActivity login = (LoginActivity) navTo(startApp().get(), R.id.nav_menu_profile);
        login.findViewById(R.id.login_create_account_btn).performClick();
        CreateAccountActivity create = (CreateAccountActivity) followNext();
        type(create, R.id.create_account_first_name, first);
        type(create, R.id.create_account_last_name, last);
        type(create, R.id.create_account_email_address_et, email);
        // Both password fields match so the form's own checks pass. The method returns right after
        // the submit, and each caller waits for the reply it expects.
        type(create, R.id.create_account_password, "secret1");
        type(create, R.id.create_account_password_confirm, "secret1");
        create.findViewById(R.id.create_account_submit).performClick();
        return create;
    }

    /** Logs in from the feed's menu; returns the own profile the login opens, loaded. */
    static ActivityController<UserProfileActivity> login(ActivityController<FeedActivity> feed, String email) throws Exception {
        // Every account the tests log into uses the password tapp1234.
        LoginActivity login = (LoginActivity) navTo(feed.get(), R.id.nav_menu_profile);
        type(login, R.id.login_email_address, email);
        type(login, R.id.login_password, "tapp1234");
        login.findViewById(R.id.login_submit).performClick();
        waitFor("the profile to open", () -> nextStarted(UserProfileActivity.class));
        // The profile intent was only peeked at above, so follow takes it here and builds the
        // screen.
        ActivityController<UserProfileActivity> profile = follow();
        loaded(profile.get());
        return profile;
    }

    /** Picks a row of the own profile's menu; returns the account screen it opens. */
    static Activity edit(ActivityController<UserProfileActivity> profile, String row) throws Exception {
        // Only the activity is returned, for edits that need no lifecycle control.
        return editing(profile, row).get();
    }

    /** As edit, with the screen's controller to pause, resume or recreate it. */
    static <T extends Activity> ActivityController<T> editing(ActivityController<UserProfileActivity> profile, String row) throws Exception {
        // The profile's menu button opens a menu, and pickMenu taps the row by its title, such as
        // UserProfileActivity.EDIT_IMAGE.
        profile.get().findViewById(R.id.user_profile_menu).performClick();
        pickMenu(row);
        return follow();
    }

    /** Once the screen has closed, the profile shows again as the host resumes it, reloaded. */
    static void back(ActivityController<UserProfileActivity> profile, final Activity screen) throws Exception {
        // Waits for the edit screen to finish before touching the profile, so its save has been
        // sent.
        waitFor("the screen to close", screen::isFinishing);
        // Pausing and resuming the same profile instance makes it reload, as when the host brings
        // it back.
        profile.pause().resume();
        loaded(profile.get());
    }

    /** Starts the activity that the app last asked for, as the host would; returns its controller. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> follow() throws Exception {
        // getNextStartedActivity removes the intent from the queue, unlike the peek in
        // nextStarted.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        // The class comes from the intent's component name, and the intent is passed on so the
        // screen gets its extras. setup runs create, start, resume and visible. The unchecked cast
        // trusts the caller's T; a wrong T fails where the caller uses the result.
        return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup();
    }

    /** Opens the feed's menu and taps one of its rows; returns the screen it opens. */
    static Activity navTo(FeedActivity feed, int row) throws Exception {
        // The nav image opens the menu, and idle lets it show before a row inside it is tapped.
        feed.findViewById(R.id.feed_nav_image).performClick();
        idle();
        feed.findViewById(row).performClick();
        return followNext();
    }

    /**
     * Only peeks, so the same intent stays for follow or followNext. An intent with no component,
     * or no intent at all, counts as false.
     */
    static boolean nextStarted(Class<?> type) {
        Intent next = shadowOf(app()).peekNextStartedActivity();
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
    }

    /**
     * setText on the EditText runs the screen's text listeners, just as typing would.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads what the view shows now, with no wait; callers that depend on a reply wrap it in
     * waitFor.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * ShadowToast returns null before any toast; mapping that to "" lets callers call equals and
     * contains directly.
     */
    static String toast() {
        String text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text;
    }


    /** Taps a row of a list or grid as laid out on screen. */
    static void tapItem(AdapterView<?> list, int position) {
        // 100 ms of looper time lets the grid lay out its rows, so the child looked up below
        // exists.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Children are indexed from the first visible row; with first visible 0, position 2 is
        // child 2. getChildAt returns null for a row that is not laid out.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Selects the spinner row showing this label; false while the spinner has no such row. */
    static boolean pickRow(Activity activity, int id, String label) {
        // A spinner with no adapter yet returns false, so callers in waitFor keep polling.
        Spinner spinner = (Spinner) activity.findViewById(id);
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            // Rows are matched by the SchemaObj label, so each adapter item must be a SchemaObj or
            // the cast fails.
            if (label.equals(((SchemaObj) spinner.getAdapter().getItem(i)).getLabel())) {
                // false turns off the animation; the selection is still only reported after the
                // layout pass.
                spinner.setSelection(i, false);
                // a frame lays the spinner out, which reports the pick
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return true;
            }
        }
        return false;
    }

    /**
     * Runs every task queued on the main looper now, without moving its clock forward.
     */
    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Lets replies still under way arrive. */
    static void settle() throws Exception {
        // A fixed 500 ms window, idling the looper and sleeping 20 ms in turns, about 25 rounds,
        // so answers from other threads can post and then run.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }

    /** Picks a photo of one colour from the gallery on the image step; returns its file. */
    static File pickPhoto(SelectUserImageActivity image, int colour) throws Exception {
        // The add-image button opens the menu, and the gallery row starts a pick for result, which
        // the test answers itself.
        image.findViewById(R.id.select_photo_add_image).performClick();
        pickMenu(SelectUserImageActivity.PHOTO_GALLERY);
        Intent pick = shadowOf(image).getNextStartedActivityForResult().intent;
        File file = photo(colour);
        // The reply carries the file's Uri as data, as a gallery does, with RESULT_OK.
        shadowOf(image).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Any starts still queued are cleared so a later nextStarted does not see them as the next
        // screen.
        shadowOf(app()).clearNextStartedActivities();
        return file;
    }

    /** A picture file of one colour, as the gallery gives it. */
    static File photo(int colour) throws Exception {
        // 300x200, so pickPhoto's callers can check the width of 300; ARGB_8888 keeps the colour
        // exact before compression.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        // A new temp file in the app's cache dir, so each call gets its own file.
        File file = File.createTempFile("photo", ".jpg", app().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90 shifts colours slightly, which is why shows allows a margin.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Whether the centre of the picture an ImageView shows has this colour (JPEG and scaling shift it a little). */
    static boolean shows(Activity activity, int id, int colour) {
        // Only a BitmapDrawable holding a bitmap counts; any other drawable, such as a
        // placeholder, gives false, so waitFor keeps polling.
        Drawable drawable = ((ImageView) activity.findViewById(id)).getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) return false;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int c = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Each channel must be within 11 of the expected one. For red 0xffff0000, a centre pixel
        // of red 248, green 6 and blue 0 passes, while green 12 fails.
        return Math.abs(Color.red(c) - Color.red(colour)) < 12 && Math.abs(Color.green(c) - Color.green(colour)) < 12
                && Math.abs(Color.blue(c) - Color.blue(colour)) < 12;
    }

    /** The backend replacement's stored record of a user, for what no reply shows. */
    @SuppressWarnings("unchecked")
    static JSONObject storedUser(RobinServer server, int id) throws Exception {
        // The server keeps users in a users map inside its store field, and both are read by
        // reflection.
        Object store = field(server, "store");
        synchronized (store) {
            // The read holds the store's monitor, and the record is copied through toString, so
            // the test gets a snapshot that later changes to the server's record do not touch. An
            // unknown id gives null and a NullPointerException.
            return new JSONObject(((Map<Integer, JSONObject>) field(store, "users")).get(id).toString());
        }
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, not its superclasses, so each
     * name must be declared on that exact class.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
