/*
 * Shows a sign-in screen with two paths, email and password or Google, and both end in the same
 * server login request whose reply goes to checkLoginResponse. The email path sends the two text
 * fields directly. The Google path takes a GoogleApiClient through connecting, resolving failures
 * and picking an account, then fetches a one-time server code on a background task and sends that
 * code instead. A successful reply stores the session, registers the push token and starts two
 * sync requests; when they finish, SyncDone picks the next screen from two launch flags. The flags
 * hasBeenClicked, mSignInClicked and mIntentInProgress stop duplicate requests and duplicate
 * resolution screens.
 */
package com.quarevik.businessontapp.ui.users;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.fabric.FAM;
import com.quarevik.businessontapp.model.QueryData;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.interfaces.ISynced;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.model.responseHandlers.SyncResponses;
import com.quarevik.businessontapp.ui.MainActivity;
import com.quarevik.businessontapp.ui.commentsquestion.QuestionsCommentsActivity;
import com.quarevik.businessontapp.ui.users.account.CreateAccountActivity;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;
import com.quarevik.businessontapp.utils.Utils;
import com.quarevik.businessontapp.views.treeobserver.SoftKeyboardStateHelper;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginActivity extends Activity
        implements ISynced, View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Launch extra and saved-state key; when true and EXTRA_QUESTION is false, SyncDone only
     * closes this screen after login.
     */
    public static final String EXTRA_JUST_FINISH = "justfinish";
    /**
     * Launch extra and saved-state key; when true, SyncDone opens the question comments screen,
     * and this wins even if EXTRA_JUST_FINISH is also true.
     */
    public static final String EXTRA_QUESTION = "question";


    private EditText etPassword, etEmail;
    private ImageView ivBackground;
    private Button bSubmit;
    private View bCreateAccount;
    private View backBtn;
    private View forgetPassword;
    private View progressBar;
    private View expandView;
    private boolean justFinish;
    /**
     * Set by doLogin and cleared by checkLoginResponse, so taps and Done presses made while a
     * login request is pending send nothing.
     */
    boolean hasBeenClicked;
    private boolean goToQuestion;
    /**
     * Holds the last server code received, so getAuthCode can clear it from the token cache before
     * asking for a new one.
     */
    private String authCode = "";
    /**
     * Background image passed in by the opening screen; it is shown here and handed on to each
     * screen started from this one.
     */
    Bitmap bgBmp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_view);
        FAM.logActivityViewed("Login");
        // This must run before initViews, which puts bgBmp into ivBackground.
        bgBmp = Utils.getBackgroundFromIntent(getIntent());

        // On a fresh start the flags come from the launch intent. After recreation they come from
        // onSaveInstanceState, which writes them under the same keys.
        if(savedInstanceState == null) {
            goToQuestion = getIntent().getBooleanExtra(EXTRA_QUESTION, false);
            justFinish = getIntent().getBooleanExtra(EXTRA_JUST_FINISH, false);
        } else {
            goToQuestion = savedInstanceState.getBoolean(EXTRA_QUESTION, false);
            justFinish = savedInstanceState.getBoolean(EXTRA_JUST_FINISH, false);
        }

        // bindView must come first, because initViews adds listeners to the views and to
        // googlePlusButton that bindView finds.
        bindView();
        initViews();
    }

    @Override
    protected  void onResume() {
        super.onResume();
        Utils.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The client holds this screen as its listener; a sign-in left unfinished ends with it.
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Finds the views and styles them, builds the GoogleApiClient, and sets up keyboard-driven
     * padding; initViews then attaches the behaviour.
     */
    private void bindView() {
        etPassword = (EditText) findViewById(R.id.login_password);
        etEmail = (EditText) findViewById(R.id.login_email_address);
        ivBackground = (ImageView) findViewById(R.id.login_background);
        bSubmit = (Button) findViewById(R.id.login_submit);
        bCreateAccount = findViewById(R.id.login_create_account_btn);
        backBtn = findViewById(R.id.login_back_btn);
        Typeface lato = Typeface.createFromAsset(getAssets(), "fonts/Lato-Reg.ttf");
        etPassword.setTypeface(lato); etEmail.setTypeface(lato);
        int color = getResources().getColor(R.color.darkgray);
        ((ImageView)findViewById(R.id.login_ic_mail)).setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        ((ImageView)findViewById(R.id.login_ic_lock)).setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        forgetPassword = findViewById(R.id.login_forget_password);
        googlePlusButton = (SignInButton) findViewById(R.id.login_google_sign_in_button);
        // The Google and other sign-in options are hidden only when Play services is missing and
        // the user cannot fix it. A recoverable error still leaves the button shown.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS && !GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            findViewById(R.id.login_alternatives).setVisibility(View.GONE);
        }
        progressBar = findViewById(R.id.login_progress);
        Typeface face = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Regular.ttf");
        bSubmit.setTypeface(face);

        // Setup the Google API object to allow Google+ logins
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();

        expandView = findViewById(R.id.login_linearlayout1);
        ((TextView)findViewById(R.id.login_create_account_text)).setText(Html.fromHtml(getString(R.string.login_create_account)));

        // Shared press highlight for the two text links. It returns false so the event still
        // reaches their click listeners.
        View.OnTouchListener onTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.color.white_transparent2);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    v.setBackgroundResource(R.color.transparent);
                }

                return false;
            }
        };

        forgetPassword.setOnTouchListener(onTouch);
        bCreateAccount.setOnTouchListener(onTouch);
        // The bottom spacer is one third of the screen height; on a display 1920 pixels tall,
        // params.height becomes 640.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        View bump = findViewById(R.id.login_bottom_bump);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bump.getLayoutParams();
        params.height = size.y / 3;
        bump.setLayoutParams(params);

        // While the keyboard is open, the form's bottom padding equals the keyboard height, so the
        // fields stay above the keyboard. Closing the keyboard sets the padding back to 0.
        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(findViewById(R.id.login_view));
        softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                expandView.setPadding(expandView.getPaddingLeft(), expandView.getPaddingTop(), expandView.getPaddingRight(), keyboardHeightInPx);
            }

            @Override
            public void onSoftKeyboardClosed() {
                expandView.setPadding(expandView.getPaddingLeft(), expandView.getPaddingTop(), expandView.getPaddingRight(), 0);
            }
        });
    }

    /**
     * Shows the tinted background and connects every control to its action: doLogin, account
     * creation, back, password recovery, and Google sign-in through this activity's onClick.
     */
    private void initViews() {
        ivBackground.setImageBitmap(bgBmp);
        int color = getResources().getColor(R.color.color_filter);
        ivBackground.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the password field submits like the button. Returning false
                // lets the keyboard also run its default Done handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    LoginActivity.this.doLogin();
                }
                return false;
            }
        });

        bSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.doLogin();
            }
        });

        bCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.goCreateAccount();
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                // The background goes into the intent before the screen starts, so the recovery
                // screen shows the same image.
                Utils.setBackgroundForIntent(ivBackground, i);
                startActivity(i);
            }
        } );

        googlePlusButton.setOnClickListener(this);
        googlePlusButton.setSize(SignInButton.SIZE_WIDE);
    }

    /**
     * Finishes without a result; its single View parameter is the form a layout's onClick
     * attribute requires.
     */
    public void closeView(View view) {
        finish();
    }

    /**
     * Sends the raw email and password text to USER_LOGIN only if no earlier request is still
     * waiting. The button gets its pressed colour, which checkLoginResponse restores unless the
     * login succeeds.
     */
    public void doLogin() {
        if (!hasBeenClicked) {
            hasBeenClicked = true;
            bSubmit.setBackgroundResource(R.color.leprechaun_trans);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            nameValuePairs.add(new BasicNameValuePair("emailAddress", etEmail.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("password", etPassword.getText().toString()));

            // The string names the reply handler on this activity, so it must stay equal to the
            // name checkLoginResponse.
            RobinClient.call(Endpoint.USER_LOGIN, this, "checkLoginResponse", this, nameValuePairs);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the server reply for both the email and the Google login. It clears the
     * duplicate-tap guard, hides the spinner through the view's queue, and moves all other work
     * onto the main looper so dialogs and views are touched on the UI thread.
     */
    public void checkLoginResponse(final JSONObject data) {
        Handler mainHandler = new Handler(getMainLooper());
        hasBeenClicked = false;

        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });

        final LoginActivity activity = this;

        Runnable myRun = new Runnable() {
            @Override
            public void run() {
                {

                    // A missing code reads as 0 and, like any code other than 200 or 400, matches
                    // no case: no dialog, no success flag on the event, and the button colour is
                    // reset below.
                    int resultCode = data.optInt("code");
                    LoginEvent event = new LoginEvent();
                    event.putMethod("login");

                    switch (resultCode) {
                        case 200:
                            event.putSuccess(true);
                            JSONObject result = data.optJSONObject("data");
                            String token = result.optString("token");
                            String sessionId = result.optString("sessionId");
                            // The session has to be stored first, because syncTagInfo and the GCM
                            // registration below both read the session id back from
                            // RobinLocalManager.
                            RobinLocalManager.setLoggedIn(token, sessionId, activity);
                            // The stored email is the text in the email field at the time the
                            // reply is handled.
                            RobinLocalManager.setUserEmail(activity, etEmail.getText().toString());
                            activity.syncTagInfo();

                            List<NameValuePair> values = new ArrayList<NameValuePair>();
                            values.add(new BasicNameValuePair("gcmToken", MainActivity.getRegistrationId(getApplicationContext())));
                            values.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getApplicationContext())));

                            // Fire-and-forget registration of the push token against the new
                            // session; no reply handler is given.
                            RobinClient.call(Endpoint.GCM_REGISTER, null, null, LoginActivity.this, values);
                            break;
                        case 400:
                            event.putSuccess(false);
                            // For 400 the server's "data" field is the message shown to the user.
                            // If building or showing the dialog throws, a short toast is shown
                            // instead.
                            String errMessage = data.optString("data");
                            try {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle("Sorry, we couldn't log you in...");
                                builder.setMessage(errMessage);
                                builder.setCancelable(true);
                                builder.setPositiveButton("Okay",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                                                                    dialog.cancel();
                                            }
                                        });
                                builder.show();
                            }
                            catch (Exception ex) {
                                Toast.makeText(activity, "Sorry, we couldn't log you in...", Toast.LENGTH_SHORT).show();
                            }
                    }

                    try
                    {
                        // Analytics failures are swallowed, so a failed report never changes the
                        // login result.
                        Answers.getInstance().logLogin(event);
                    }
                    catch (Exception ex)
                    {

                    }
                    // After a success the button keeps its pressed colour, because SyncDone
                    // finishes this screen.
                    if (resultCode != 200) {
                        bSubmit.setBackgroundResource(R.color.leprechaun);
                    }
                }
            }
        };
        mainHandler.post(myRun);
    }


    /**
     * Request code for the Google resolution screen. It must differ from AUTH_CODE_REQUEST_CODE so
     * onActivityResult can tell the two results apart.
     */
    private static final int RC_SIGN_IN = 0;

    // Google client to interact with Google API
    GoogleApiClient mGoogleApiClient;

    /**
     * Boolean to indicate that the user has already clicked the sign in
     * button
     */
    private boolean mSignInClicked;

    /**
     * Boolean to prevent multiple connection intent from being initiated at the
     * same time.
     */
    private boolean mIntentInProgress;


    /*
     * onActivityResult for complete OAuth2 communication
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sends each finished resolution or consent screen to its next step.
        switch (requestCode) {
            case RC_SIGN_IN:
                // A cancelled account or resolution screen ends the click-driven attempt and hides
                // the spinner.
                if (resultCode != RESULT_OK) {
                    mSignInClicked = false;
                    progressBar.setVisibility(View.GONE);
                }

                // Clearing this lets onConnectionFailed store new failures again.
                mIntentInProgress = false;

                // The code fetch starts right after connect is called; it uses the account name
                // from the client.
                if (!mGoogleApiClient.isConnecting()) {
                    mGoogleApiClient.connect();
                    runAuthCode();
                }
                break;
            case AUTH_CODE_REQUEST_CODE:
                // The user granted consent, so the code fetch is retried; a refusal ends the sign-in.
                if (resultCode == RESULT_OK) {
                    runAuthCode();
                } else {
                    progressBar.setVisibility(View.GONE);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    SignInButton googlePlusButton;

    /**
     * Runs getAuthCode off the UI thread. Its result is true when the code step ended without an
     * exception, false when it failed, and null when the consent screen took over.
     */
    public class GetAuthCodeAsyncTask extends AsyncTask<QueryData, Void, Boolean>
    {
        /**
         * Context handed to GoogleAuthUtil.getToken. runAuthCode must set it before execute.
         */
        private Context mCtx;

        @Override
        protected Boolean doInBackground(QueryData... params)
        {
            return LoginActivity.this.getAuthCode(mCtx);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A failed fetch ends the sign-in; null means the consent screen is open.
            if (Boolean.FALSE.equals(result)) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(LoginActivity.this, "Sorry, we couldn't log you in with Google", Toast.LENGTH_SHORT).show();
            }
        }

        public Context getCtx()
        {
            return mCtx;
        }

        public void setCtx(Context ctx)
        {
            this.mCtx = ctx;
        }
    }

    /**
     * Request code for the consent screen opened when getToken throws
     * UserRecoverableAuthException.
     */
    private static final int AUTH_CODE_REQUEST_CODE = 2000 ;

    /**
     * Runs from GetAuthCodeAsyncTask's background thread because GoogleAuthUtil.getToken blocks.
     * It returns true whenever no exception is thrown, even if no code came back, and null while
     * the consent screen it opened is showing.
     */
    private Boolean getAuthCode(Context authContext) {

        // The bundle is filled but never passed to getToken below.
        Bundle appActivities = new Bundle();
        appActivities.putString("request_visible_actions", "LoginActivity");
        // Scope string asking getToken for a one-time code meant for a server, with the Google+
        // login scope.
        String scopes = "oauth2:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com:api_scope:https://www.googleapis.com/auth/plus.login";

        String code = null;


        Boolean success = false;
        try {
            // The previous code is removed from the token cache first, so getToken returns a new
            // one.
            GoogleAuthUtil.clearToken(this, authCode);
            // This blocks until Google answers and needs the client to know the account; a client
            // without an account falls into the generic catch below.
            code = GoogleAuthUtil.getToken(
                    authContext,
                    // Context context
                    Plus.AccountApi.getAccountName(mGoogleApiClient),
                    // String accountName
                    scopes
                    // String scope ;
            );


            if (code != null) {
                authCode = code;
                if (mGoogleApiClient.isConnected()) {
                    // Clears the chosen account and disconnects, so the next Google sign-in starts
                    // from account selection.
                    Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                    mGoogleApiClient.disconnect();
                }
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                nameValuePairs.add(new BasicNameValuePair("googlePlusCode", code));
                nameValuePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(this)));

                // The code goes to the same USER_LOGIN endpoint as the email login, and its reply
                // goes through checkLoginResponse.
                RobinClient.call(Endpoint.USER_LOGIN, this, "checkLoginResponse", this, nameValuePairs);

                // The code is single-use, so it is removed from the cache right after it is sent.
                GoogleAuthUtil.clearToken(this, authCode);
            }

            success = true;

        } catch (IOException transientEx) {
            // network or server error
            transientEx.printStackTrace();
            success = false;
        } catch (UserRecoverableAuthException e) {
            // The user must consent first; the result comes back in onActivityResult
            startActivityForResult(e.getIntent(), AUTH_CODE_REQUEST_CODE);
            e.printStackTrace();
            success = null;
        } catch (GoogleAuthException authEx) {
            authEx.printStackTrace();
            success = false;
        } catch (Exception ex) {
            // For any other failure the client reconnects, and the result is reported as false.
            mGoogleApiClient.connect();
            ex.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Keeps the two routing flags across recreation; onCreate reads them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_JUST_FINISH, justFinish);
        outState.putBoolean(EXTRA_QUESTION, goToQuestion);
    }

    /**
     * Runs after a successful login and sends two requests whose replies share one SyncResponses.
     * The finished count of 2 matches those two calls, and SyncDone is reached through
     * setCallback.
     */
    public void syncTagInfo() {
        SyncResponses sync = new SyncResponses(this);
        sync.setCallback(this);
        sync.setFinishedCheck(2);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(this)));

        RobinClient.call(Endpoint.USER_ANON_INSPECT, sync, "syncUserResponse", this, nameValuePairs);

        List<NameValuePair> contentTypePairs = new ArrayList<NameValuePair>(1);
        contentTypePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(this)));

        // Second of the two counted requests; both carry the session id just stored.
        RobinClient.call(Endpoint.CONTENTTYPE_ALL, sync, "syncContentTypesResponse", this, contentTypePairs);
    }

    /**
     * Opens account creation with the same background and finishes this screen, so going back from
     * there skips the login form.
     */
    public void goCreateAccount() {
        Intent detailIntent = new Intent(getBaseContext(), CreateAccountActivity.class);
        Utils.setBackgroundForIntent(ivBackground, detailIntent);
        startActivity(detailIntent);
        finish();
    }

    /**
     * Called when both sync replies are done. With neither flag set it opens the profile in edit
     * mode; with goToQuestion set it opens the question comments; with only justFinish set it
     * opens nothing. In every case this screen then finishes.
     */
    @Override
    public void SyncDone()
    {
        if(!justFinish && !goToQuestion)
        {
            // The user id and name are read after syncTagInfo's requests have finished.
            Intent i = new Intent(this, UserProfileActivity.class);
            i.putExtra("UserId", RobinLocalManager.getUserId(this));
            i.putExtra("username", RobinLocalManager.getUserName(this));
            i.putExtra("editMode", true);
            Utils.setBackgroundForIntent(ivBackground, i);
            startActivity(i);
        }
        else if(goToQuestion)
        {
            // we need to go to the comments activity for this question
            Intent i = new Intent(getApplicationContext(), QuestionsCommentsActivity.class);
            i.putExtra("isQuestion", true);
            Utils.setBackgroundForIntent(ivBackground, i);
            startActivity(i);
        }
        finish();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if (mSignInClicked) {
            runAuthCode();
        }
        mSignInClicked = false;
        Toast.makeText(this, "User is connected!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects straight away whenever the connection is suspended.
        mGoogleApiClient.connect();
    }

    /* A helper method to resolve the current ConnectionResult error. */
    private void resolveSignInError() {
        if (mConnectionResult == null) {
            mIntentInProgress = false;
            mGoogleApiClient.connect();
        } else if (mConnectionResult.hasResolution()) {
            try {
                mIntentInProgress = true;
                // mIntentInProgress is set before the screen starts, so failures reported
                // meanwhile are not stored and do not start a second screen.
                startIntentSenderForResult(mConnectionResult.getResolution().getIntentSender(),
                        RC_SIGN_IN, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        }
    }

    private ConnectionResult mConnectionResult;

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (!mIntentInProgress) {
            // Store the ConnectionResult so that we can use it later when the
            // user clicks 'sign-in'.
            mConnectionResult = result;

            if (mSignInClicked) {
                // The user has already clicked 'sign-in' so we attempt to
                // resolve the error.
                resolveSignInError();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored while the client is still connecting. A client left connected by a
        // failed attempt is disconnected, so that connecting again reaches onConnected.
        if (!mGoogleApiClient.isConnecting()) {
            progressBar.setVisibility(View.VISIBLE);
            mSignInClicked = true;
            mGoogleApiClient.disconnect();
            // When there is no stored failure, this calls connect, and success arrives in
            // onConnected with mSignInClicked still true.
            resolveSignInError();
        }
    }

    /**
     * Starts a new task for each fetch; an AsyncTask can be executed only once. The QueryData
     * argument is passed along, but doInBackground reads only mCtx.
     */
    private void runAuthCode() {
        LoginActivity.GetAuthCodeAsyncTask task = new LoginActivity.GetAuthCodeAsyncTask();
        QueryData query = new QueryData("", false);
        task.setCtx(this);
        task.execute(query);
    }
}
