/*
 * Shows a form that either registers a new account or, when started with the EDIT_MODE extra set,
 * edits the signed-in user's name and password. onCreate binds the views, then reads the
 * background bitmap and the edit flag from the launching intent before initViews sets up each
 * mode. The submit button runs doRegister, which validates the fields and posts to the register or
 * save endpoint; in edit mode the name button runs saveNameChange for a name-only save. Both calls
 * name checkRegisterResponse as the reply handler, and it moves its work to the main thread. On
 * success syncTagInfo starts two sync requests through SyncResponses, which is given this activity
 * as its ISynced callback, and SyncDone then moves on or finishes. The shared hasBeenClicked flag
 * keeps doRegister from sending a second request while one is pending.
 */
package com.quarevik.businessontapp.ui.users.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.RobinApp;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.fabric.FAM;
import com.quarevik.businessontapp.model.User;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.interfaces.ISynced;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.model.responseHandlers.SyncResponses;
import com.quarevik.businessontapp.ui.MainActivity;
import com.quarevik.businessontapp.ui.users.ForgetPasswordActivity;
import com.quarevik.businessontapp.ui.users.LoginActivity;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;
import com.quarevik.businessontapp.utils.Utils;
import com.quarevik.businessontapp.views.treeobserver.SoftKeyboardStateHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Implements ISynced so that syncTagInfo can hand this activity to SyncResponses as the target for
 * SyncDone.
 */
public class CreateAccountActivity extends Activity implements ISynced {

	private TextView tvEmail;
	private EditText etEmail, etNameFirst, etNameLast, etPassword, etConfirmPassword, etCurrentPassword;
	private Button bCreateAccount, bChangeName;
	private ImageView ivBackground;
	Bitmap bgBmp;
	/**
	 * Intent extra key read in onCreate with a default of false, so a launch without it opens in
	 * create mode.
	 */
	public static String EDIT_MODE = "edit_mode";
	/**
	 * Chosen once in onCreate; it decides which areas are visible, which endpoint doRegister posts
	 * to, and whether SyncDone opens the image picker or flags the profile for refresh.
	 */
	public Boolean editMode = false;
	/**
	 * Set only by doRegister and read in checkRegisterResponse to store the email locally after a
	 * successful reply.
	 */
	private String emailAddress = "";
	private String password = "";
	private View areaEmailET, areaEmailTV, areaChangeUserName, changePasswordArea, currentPasswordArea, tvForgotPassword, backBtn;
	private TextView tvTopText;
	/**
	 * Set true just before doRegister sends its request and cleared as soon as any reply reaches
	 * checkRegisterResponse; while it is true, doRegister does nothing. saveNameChange neither
	 * checks nor sets it.
	 */
	private boolean hasBeenClicked;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);
		FAM.logActivityViewed("Create Account");
		bindView();
		// Must be read before initViews, which puts this bitmap into ivBackground.
		bgBmp = Utils.getBackgroundFromIntent(getIntent());
		// Must be read before initViews, which branches on it to choose the layout for each mode.
		editMode = getIntent().getBooleanExtra(EDIT_MODE, false);
		initViews();
	}

	@Override
	protected void onPause(){
		super.onPause();
		Utils.onPause(this);
	}

	private void bindView(){
		ivBackground = (ImageView) findViewById(R.id.create_account_background);

		areaEmailET = findViewById(R.id.create_account_email_et_area);
		areaEmailTV = findViewById(R.id.create_account_email_tv_area);
		areaChangeUserName = findViewById(R.id.create_account_user_name_change_area);

		bCreateAccount = (Button)findViewById(R.id.create_account_submit);
		bChangeName = (Button)findViewById(R.id.create_account_user_name_submit);
		
		etNameFirst = (EditText)findViewById(R.id.create_account_first_name);
		etNameLast = (EditText) findViewById(R.id.create_account_last_name);
		etEmail = (EditText) findViewById(R.id.create_account_email_address_et);
		tvEmail = (TextView) findViewById(R.id.create_account_email_address_tv);
		etPassword = (EditText) findViewById(R.id.create_account_password);
		etConfirmPassword = (EditText) findViewById(R.id.create_account_password_confirm);
		currentPasswordArea = findViewById(R.id.create_account_current_password_area);
		etCurrentPassword = (EditText) findViewById(R.id.create_account_current_password);
		changePasswordArea = findViewById(R.id.create_account_forgot_password_area);
		tvForgotPassword = findViewById(R.id.create_account_forgot_password_text);
		backBtn = findViewById(R.id.create_account_back_btn);
		tvTopText = (TextView)findViewById(R.id.create_account_top_text);
		
		// Text fields use one font and the header and buttons use another, both loaded from the
		// app's assets.
		Typeface lato  = Typeface.createFromAsset(getAssets(), "fonts/Lato-Reg.ttf");
		etNameLast.setTypeface(lato);
		etNameFirst.setTypeface(lato);
		etEmail.setTypeface(lato);
		etPassword.setTypeface(lato);
		etConfirmPassword.setTypeface(lato);
		etCurrentPassword.setTypeface(lato);
		
		Typeface face =Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		tvTopText.setTypeface(face);
		bCreateAccount.setTypeface(face);
		bChangeName.setTypeface(face);

		//set up our softkeyboard listener to move the button above the keyboard when it is shown
		SoftKeyboardStateHelper helper = new SoftKeyboardStateHelper(findViewById(R.id.create_account_top_view));
		helper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {

			@Override
			public void onSoftKeyboardOpened(int keyboardHeightInPx) {
				// The cast assumes the submit button sits directly inside a LinearLayout.
				LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams)bCreateAccount.getLayoutParams();
				// The margin is one and a half times the keyboard height, truncated to an int; a
				// 600 px keyboard gives a 900 px bottom margin, which pushes the button up into
				// view.
				int bottomMargin = (int)(keyboardHeightInPx *1.5);
				buttonParams.setMargins(buttonParams.leftMargin, buttonParams.topMargin, buttonParams.rightMargin, bottomMargin);
				bCreateAccount.setLayoutParams(buttonParams);
				bCreateAccount.requestLayout();
			}
			@Override
			public void onSoftKeyboardClosed() {	
				LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams)bCreateAccount.getLayoutParams();
				// Puts the bottom margin back to 0 so the button returns to its place when the
				// keyboard closes.
				buttonParams.setMargins(buttonParams.leftMargin, buttonParams.topMargin, buttonParams.rightMargin, 0);
				bCreateAccount.setLayoutParams(buttonParams);
				bCreateAccount.requestLayout();
			}
		});
	}

	private void initViews(){
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ivBackground.setImageBitmap(bgBmp);

		tvForgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CreateAccountActivity.this, ForgetPasswordActivity.class);
				// Passes the current background on so the next screen can show the same image.
				Utils.setBackgroundForIntent(ivBackground, i);
				startActivity(i);
			}
		});

		etEmail.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The toast is shown when the user leaves the email field with the keyboard's Next
				// action; returning false lets the default action, moving focus, still happen.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					Toast.makeText(v.getContext(),  "You will need to verify your email once your account has been created", Toast.LENGTH_LONG).show();
				}
				return false;
			}
		});
		
		int color = getResources().getColor(R.color.color_filter);
		// Multiplying by the filter colour darkens or tints the background image behind the form.
		ivBackground.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

		bCreateAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRegister();
			}
		});

		if (editMode) {
			User user = RobinLocalManager.getUser(this);
			String name = user.getName();
			try{
				if(!TextUtils.isEmpty(name)){
					// Splits on single spaces. "Ann Lee" fills both fields; "Mary Ann Lee" loses
					// "Lee". A one-word name throws on names[1], and the catch then puts the whole
					// name into the first-name field.
					String names[] = name.split(" ");
					etNameFirst.setText(names[0]);
					etNameLast.setText(names[1]);
				}
			}catch(Exception e){
				etNameFirst.setText(name);
			}

			// etEmail is still filled even though it is hidden, because doRegister reads the email
			// from it in edit mode.
			etEmail.setText(RobinLocalManager.getUserEmail(this));
			tvEmail.setText(RobinLocalManager.getUserEmail(this));
			// In edit mode the email is shown read-only and the current-password, change-password
			// and name-change areas are revealed.
			areaEmailTV.setVisibility(View.VISIBLE);
			areaEmailET.setVisibility(View.GONE);
			currentPasswordArea.setVisibility(View.VISIBLE);
			changePasswordArea.setVisibility(View.VISIBLE);
			areaChangeUserName.setVisibility(View.VISIBLE);
			bChangeName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveNameChange();
				}
			});
			
		} else {
			// In create mode only these areas and the header and button text are set; the password
			// areas keep whatever visibility the layout gives them.
			areaChangeUserName.setVisibility(View.GONE);
			areaEmailTV.setVisibility(View.GONE);
			areaEmailET.setVisibility(View.VISIBLE);
			tvTopText.setText("CREATE ACCOUNT");
			bCreateAccount.setText("Save and Continue");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.onResume(this);
	}
	
	
	
	public void closeView(View view) {
		finish();
	}
	
	public void doRegister() {
		if(!hasBeenClicked){
			String name = etNameFirst.getText().toString();
			String last = etNameLast.getText().toString();
			emailAddress = etEmail.getText().toString();
			password = etPassword.getText().toString();
			String confirmPassword = etConfirmPassword.getText().toString();
			String currentPassword = etCurrentPassword.getText().toString();
			boolean isValid = true;
			String errorMessage = "";
			// Each later check overwrites the message, so the last failing check wins. Its
			// precedence runs from mismatch, then current password, first name, last name, email
			// and password, down to confirmation. For example, an empty first name together with
			// mismatched passwords reports "Passwords are not the same".
			if(TextUtils.isEmpty(confirmPassword)){
				errorMessage = "You must confirm the password";
			}
			if(TextUtils.isEmpty(password)){
				errorMessage = "A password is required";
			}
			if(TextUtils.isEmpty(emailAddress)){
				errorMessage = "Email is required";
			}
			if(TextUtils.isEmpty(last)){
				errorMessage = "Last name is required";
			}
			if(TextUtils.isEmpty(name)){
				errorMessage = "Name is Required";
			}
			// The current password is required only in edit mode. Edit mode still requires a new
			// password and confirmation, so every save made through this button sends a new
			// password.
			if(editMode && TextUtils.isEmpty(currentPassword)){
				errorMessage = "Current password is required";
			}
			if(!TextUtils.isEmpty(password) && !password.equals(confirmPassword)){
				errorMessage = "Passwords are not the same";
			}
			if(!TextUtils.isEmpty(errorMessage)){
				isValid = false;
			}

			if (isValid) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				Endpoint point = Endpoint.USER_REGISTER;
				// Edit mode posts to USER_SAVE with the current password under "password" and the
				// new one under "newPassword"; the name fields are not sent on this path.
				if (editMode) {
					nameValuePairs.add(new BasicNameValuePair("_id", RobinLocalManager.getUserId(getApplicationContext())));
					nameValuePairs.add(new BasicNameValuePair("token", RobinLocalManager.findAccessToken(getApplicationContext())));
					nameValuePairs.add(new BasicNameValuePair("emailAddress", emailAddress));

					nameValuePairs.add(new BasicNameValuePair("password", currentPassword));
					nameValuePairs.add(new BasicNameValuePair("newPassword", password));
					nameValuePairs.add(new BasicNameValuePair("verifyPassword", confirmPassword));

					point = Endpoint.USER_SAVE;
				} else {
					// Create mode posts to USER_REGISTER with the current session id and the first
					// and last names joined by a single space.
					nameValuePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getApplicationContext())));
					nameValuePairs.add(new BasicNameValuePair("emailAddress", emailAddress));
					nameValuePairs.add(new BasicNameValuePair("password", password));
					nameValuePairs.add(new BasicNameValuePair("name", name + " " + last));
				}
				// The button is dimmed and the flag is set before the call; checkRegisterResponse
				// clears the flag on any reply but restores the colour only when the code is not
				// 200.
				bCreateAccount.setBackgroundResource(R.color.leprechaun_trans);
				hasBeenClicked = true;
				RobinClient.call(point, this, "checkRegisterResponse", this, nameValuePairs);
			}
			else{
				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void saveNameChange() {

		String name = etNameFirst.getText().toString();
		String last = etNameLast.getText().toString();
		boolean isValid = true;
		String errorMessage = "";

		// else-if means the first name is checked first, and a missing last name is reported only
		// once the first name is present.
		if(TextUtils.isEmpty(name)){
			errorMessage = "Your first name cannot be empty";
		}
		else if(TextUtils.isEmpty(last)){
			errorMessage = "Your last name cannot be empty";
		}
		if(!TextUtils.isEmpty(errorMessage)){
			isValid = false;
		}

		if (isValid) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("_id", RobinLocalManager.getUserId(getApplicationContext())));
			nameValuePairs.add(new BasicNameValuePair("token", RobinLocalManager.findAccessToken(getApplicationContext())));
			nameValuePairs.add(new BasicNameValuePair("name", name + " " + last));

			// Shares the registration reply handler. Since this button is only wired in edit mode,
			// a 200 reply runs the edit-mode success path: toast, sync, and disabling the submit
			// button.
			RobinClient.call(Endpoint.USER_SAVE, this, "checkRegisterResponse", this, nameValuePairs);
		}
		else{
			Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
		}
	}

	
	public void checkRegisterResponse(final JSONObject json) {
		// The reply may arrive off the UI thread, so the UI work is posted to the main looper. The
		// click flag is cleared at once, before that work runs.
		Handler mainHandler = new Handler(this.getMainLooper());
		hasBeenClicked = false;
		Runnable myRun = new Runnable() {
			@Override
			public void run() {
				final Context myContext = getApplicationContext();
				// optInt gives 0 when "code" is missing, so such a reply falls to default and only
				// restores the button colour.
				int resultCode = json.optInt("code");
				switch (resultCode) {
				case 200:
					// a name-only save leaves emailAddress unset; keep the stored email then
					if (!TextUtils.isEmpty(emailAddress)) {
						RobinLocalManager.setUserEmail(myContext, emailAddress);
					}
					if (editMode) {
						Toast.makeText(myContext, "Account Saved.", Toast.LENGTH_SHORT).show();
						syncTagInfo();
						Button submitBtn= (Button)findViewById(R.id.create_account_submit);
						submitBtn.setText("Profile Successfully Updated");
						submitBtn.setBackgroundResource(R.color.transparent);
						submitBtn.setEnabled(false);
					} else {

						Toast.makeText(myContext, "Account Created. Logging in...", Toast.LENGTH_SHORT).show();

						SignUpEvent event = new SignUpEvent();
						event.putMethod("Create Account");
						event.putSuccess(true);
						try{
							Answers.getInstance().logSignUp(event);
						}catch(Exception e){
							// analytics failures are ignored
						}

						// The new session id is stored before syncTagInfo runs, because
						// syncTagInfo reads the session id back from RobinLocalManager for both of
						// its requests.
						JSONObject data = json.optJSONObject("data");
						String token = data.optString("token");
						String sessionId = data.optString("sessionId");
						RobinLocalManager.setLoggedIn(token, sessionId, myContext);
						syncTagInfo();
						// log the account-created event with Adjust
						RobinApp.sendAdjustNotification("ADJUST_EVENT_TOKEN");

						// after creating an account, also notify server to register user to GCM
						List<NameValuePair> values = new ArrayList<NameValuePair>();
						values.add(new BasicNameValuePair("gcmToken", MainActivity.getRegistrationId(getApplicationContext())));
						values.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getApplicationContext())));
						// A null target and method name are passed, so the reply to this
						// registration is not handled here.
						RobinClient.call(Endpoint.GCM_REGISTER, null, null, CreateAccountActivity.this, values);
					}
					break;
				case 400:
					// The dialog body comes from the "json" key and its title from "data". If
					// building or showing the dialog throws, the same message is shown as a toast
					// instead.
					final String errMessage = json.optString("json");
					try{
						Context ctx = CreateAccountActivity.this;
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(json.optString("data"));
                        builder.setMessage(errMessage);
                        builder.setCancelable(true);
                        builder.setPositiveButton("Okay",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        
                        builder.create().show();
					}catch(Exception e){
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), errMessage, Toast.LENGTH_SHORT).show();
					}
					break;
				case 401:
					// On 401 the login screen is opened with the "justfinish" extra and the same
					// background; this activity is not finished here.
					Intent i = new Intent(getApplicationContext(), LoginActivity.class);
					Utils.setBackgroundForIntent(ivBackground, i);
					i.putExtra("justfinish", true);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "Your login has expired, please login again", Toast.LENGTH_LONG).show();
						}
					});
					startActivity(i);
					break;
				default:
					break;
				}
				// Any code other than 200 restores the normal button colour, so the form looks
				// active again for another try.
				if(resultCode != 200){
					bCreateAccount.setBackgroundResource(R.color.leprechaun);
				}
			}
		};
		mainHandler.post(myRun);
	}

	public void syncTagInfo() { 
		SyncResponses sync = new SyncResponses(this);
		sync.setCallback(this);
		// The two requests sent below match the count of 2 given here, and both replies go to the
		// same SyncResponses object.
		sync.setFinishedCheck(2);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(this)));
		nameValuePairs.add(new BasicNameValuePair("getSchema", "1"));
		// "getSchema" is sent as "1" alongside the session id in the user inspect request.
		RobinClient.call(Endpoint.USER_ANON_INSPECT, sync, "syncUserResponse", this, nameValuePairs);
        List<NameValuePair> contentTypePairs = new ArrayList<NameValuePair>(1);
        contentTypePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(this)));
        RobinClient.call(Endpoint.CONTENTTYPE_ALL, sync, "syncContentTypesResponse", this, contentTypePairs);
	}
	
	@Override
	public void SyncDone() {
		// After creating an account the flow continues to SelectUserImageActivity with the same
		// background; in edit mode it only sets the static REFRESH flag on UserProfileActivity.
		// Either way this activity then finishes.
		if(!editMode){
			Intent i = new Intent(this, SelectUserImageActivity.class);
			Utils.setBackgroundForIntent(ivBackground, i);
			startActivity(i);	
		}
		 else {
			 UserProfileActivity.REFRESH = true;
		}
	     finish();
	}
}
