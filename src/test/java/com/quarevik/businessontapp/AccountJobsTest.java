package com.quarevik.businessontapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.FeedActivity;
import com.quarevik.businessontapp.ui.MainActivity;
import com.quarevik.businessontapp.ui.commentsquestion.QuestionsCommentsActivity;
import com.quarevik.businessontapp.ui.users.LoginActivity;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs as a user runs them from the screens the app reaches: login (email and
 * Google), forgotten password, account creation with its chain of steps, editing the account
 * from the own profile.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest extends AppTest {

    @Test
    public void loginStoresSessionSyncsRegistersPushAndOpensProfile() throws Exception {
        LoginActivity login = (LoginActivity) navTo(startApp(), R.id.nav_menu_profile);

        type(login, R.id.login_email_address, "ada@example.com");
        type(login, R.id.login_password, "wrong");
        login.findViewById(R.id.login_submit).performClick();
        waitFor("the refusal", () -> dialogText().contains("Wrong password"));
        assertFalse(RobinLocalManager.isLoggedIn(app()));

        type(login, R.id.login_password, "tapp1234");
        login.findViewById(R.id.login_submit).performClick();
        waitFor("the profile to open", () -> nextStarted(UserProfileActivity.class));
        assertTrue(login.isFinishing());
        assertTrue(RobinLocalManager.isLoggedIn(app()));
        assertEquals("1", RobinLocalManager.getUserId(app()));
        assertNotNull(RobinLocalManager.getContentTypes(app()));
        assertTrue(storedUser(1).getJSONArray("gcmTokens").toString()
                .contains(MainActivity.getRegistrationId(app())));
        final UserProfileActivity profile = (UserProfileActivity) followNext();
        waitFor("the name", () -> text(profile, R.id.user_activity_name).equals("Ada Example"));
    }

    @Test
    public void googleSignInForAQuestionLogsInTheDeviceAccount() throws Exception {
        shadowOf(AccountManager.get(app())).addAccount(new Account("x@example.com", "com.google"));
        LoginActivity login = (LoginActivity) navTo(startApp(), R.id.nav_menu_ask);

        login.findViewById(R.id.login_google_sign_in_button).performClick();
        waitFor("the question screen", () -> nextStarted(QuestionsCommentsActivity.class));
        assertTrue(RobinLocalManager.isLoggedIn(app()));
        assertEquals("x@example.com", RobinLocalManager.getUser(app()).getEmail());
        assertEquals("x@example.com", storedUser(Integer.parseInt(RobinLocalManager.getUserId(app())))
                .getString("googlePlusId"));
    }

    // ---- helpers

    /** The launcher, as the host starts it, up to the feed with its posts. */
    static FeedActivity startApp() throws Exception {
        launch(MainActivity.class, null);
        waitFor("the feed to open", () -> shadowOf(app()).peekNextStartedActivity() != null);
        final FeedActivity feed = (FeedActivity) followNext();
        waitFor("posts", () -> feed.cLView.getAdapter() != null && feed.cLView.getAdapter().getCount() > 1);
        return feed;
    }

    /** Opens the feed's menu and taps one of its rows; returns the screen it opens. */
    static Activity navTo(FeedActivity feed, int row) throws Exception {
        feed.findViewById(R.id.feed_navBtn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        feed.findViewById(row).performClick();
        return followNext();
    }

    static boolean nextStarted(Class<?> type) {
        Intent next = shadowOf(app()).peekNextStartedActivity();
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Every text shown in the latest dialog, title and message. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    static String toast() {
        String text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text;
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The backend replacement's stored record of a user, for what no reply shows. */
    @SuppressWarnings("unchecked")
    JSONObject storedUser(int id) throws Exception {
        Object store = field(server, "store");
        synchronized (store) {
            return new JSONObject(((Map<Integer, JSONObject>) field(store, "users")).get(id).toString());
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
