/*
 * Shows a screen where the user types an email address and asks the backend to send password-reset
 * instructions. onCreate reads a background bitmap from the launching intent and binds the views.
 * onResume then attaches the listeners, so bindView must run first. Either the Done key or the
 * submit button calls SendEmail, which disables the email field and sends the address to the
 * USER_FORGET_PASSWORD endpoint with onReceive named as the reply method. onReceive shows a dialog
 * that closes the screen on success, or a toast with the server's text otherwise, and re-enables
 * the field in both cases.
 */
package com.quarevik.businessontapp.ui.users;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.fabric.FAM;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.TextUtils;
import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity {

    private ImageView bg;
    private View backBtn;
    private Button bSend;
    private EditText etEmail;
    /**
     * Taken from the launching intent in onCreate and drawn behind the form, darkened by a
     * multiply color filter.
     */
    private Bitmap bitmap;
    private TextView tvTopText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        FAM.logActivityViewed("Forgot Password");

        bitmap = Utils.getBackgroundFromIntent(getIntent());

        this.bindView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.onPause(this);
    }

    private void bindView() {
        bg = (ImageView) findViewById(R.id.forget_password_background);
        // Any exception while setting the background or its filter is caught, so the view lookups
        // and fonts below are still set up.
        try {
            bg.setImageBitmap(bitmap);
            int color = getResources().getColor(R.color.color_filter);
            bg.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        } catch (Exception e) {
        }//end try

        backBtn = findViewById(R.id.forget_password_back_btn);
        etEmail = (EditText) findViewById(R.id.forget_password_email);
        bSend = (Button) findViewById(R.id.forget_password_submit);
        tvTopText = (TextView) findViewById(R.id.forget_password_top_text);

        Typeface face = Typeface.createFromAsset(getAssets(),
                "fonts/RobotoCondensed-Regular.ttf");
        tvTopText.setTypeface(face);
        bSend.setTypeface(face);
        Typeface lato = Typeface.createFromAsset(getAssets(), "fonts/Lato-Reg.ttf");
        etEmail.setTypeface(lato);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResume(this);
        this.initView();
    }

    /**
     * Runs on every resume; each setter replaces the previous listener, so repeated calls do not
     * stack handlers.
     */
    private void initView() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();

            }
        });

        etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Returning false leaves the action to the default handling as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    SendEmail();
                } // endif
                return false;
            }
        });
        bSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SendEmail();
            }
        });
    }

    /**
     * The field is disabled before the empty check so that a second tap cannot send another
     * request while one is pending. Each path turns it back on: at once for empty input, or after
     * the reply in onReceive.
     */
    private void SendEmail() {
        String email = etEmail.getText().toString();

        etEmail.setEnabled(false);

        // Empty or null text skips the request entirely and only shows a hint.
        if (!TextUtils.isEmpty(email)) {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("emailAddress", email));

            // The reply is routed to the method named by this string, so the string must stay
            // equal to onReceive's name.
            RobinClient.call(Endpoint.USER_FORGET_PASSWORD, this, "onReceive",
                    this, pairs);
        } else {
            Toast.makeText(ForgetPasswordActivity.this,
                    "Enter an email for us to send you a new password to",
                    Toast.LENGTH_SHORT).show();
            etEmail.setEnabled(true);
        }// end else

    }// end Send Email

    /**
     * Success means a code of exactly 200; a reply with no code reads as 0 and takes the error
     * branch. Every UI change is posted to the email field's queue so it runs on the UI thread.
     */
    public void onReceive(JSONObject data) {

        if (data.optInt("code") == 200) {

            etEmail.post(new Runnable() {
                @Override
                public void run() {

                    Context ctx = etEmail.getContext();

                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

                    builder.setTitle("Email sent");
                    builder.setMessage("You should soon receive an email with instructions on how reset your password");
                    builder.setNeutralButton("Dismiss",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Dismissing the dialog also finishes the activity, returning
                                    // the user to the previous screen.
                                    finish();

                                }
                            });
                    builder.show();

                }
            });
        } else {

            // Used as the error text; a reply without it yields an empty toast.
            final String message = data.optString("data");
            etEmail.post(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(etEmail.getContext(), message,
                            Toast.LENGTH_SHORT).show();

                }
            });

        }// end else

        // Posted after the branch's own runnable, so the field is re-enabled after the dialog or
        // toast is queued, whatever the result.
        etEmail.post(new Runnable() {
            @Override
            public void run() {
                etEmail.setEnabled(true);
            }
        });

    }// end on Receive

}// end class
