/*
 * Lets the user choose a vanity key, either during sign-up or, when the EDIT_MODE extra is true,
 * to change a stored one. Each edit longer than two characters sends a VALID_URL_KEY check through
 * RobinClient, which answers by calling onCheckUrl. Saving sends USER_SAVE, which is answered by
 * onSaveUrl. The counter validating and the flag valid are shared by the text watcher, the save
 * button and both callbacks, and together they decide whether a save is sent. A successful save
 * either continues to SelectThemeActivity or flags the profile screen for refresh. The next
 * control skips to theme selection without saving.
 */
package com.quarevik.businessontapp.ui.users.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.fabric.FAM;
import com.quarevik.businessontapp.model.User;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.model.responseHandlers.SyncResponses;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;
import com.quarevik.businessontapp.utils.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SelectVanityURLActivity extends Activity {

    private ImageView ivBackground;
    /**
     * aVanityText is the input area whose background turns green or red after a check; progress is
     * shown while a save is in flight.
     */
    private View aVanityText, progress;
    private EditText etVanity;
    private Button bSave;
    /**
     * next is hidden in edit mode and shown otherwise.
     */
    private View backBtn, next;
    private TextView tvErrorText, tvGeneralText, tvPrefixText;

    /**
     * The same key names the intent extra and the saved-state entry, so the mode survives
     * recreation.
     */
    public static final String EDIT_MODE = "editMode";

    private boolean edit;
    /** Checks sent and not answered yet. */
    private int validating;
    /**
     * True when the last answered check reported the key free, or when the field was emptied;
     * false until then.
     */
    private boolean valid;
    /** Set once the watcher is added and the stored key filled in, on the first resume. */
    private boolean watching;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vanity_url);
        FAM.logActivityViewed("User Vanity");

        // The intent is read only on first creation; after recreation the saved bundle wins.
        if (savedInstanceState == null) {
            edit = getIntent().getBooleanExtra(EDIT_MODE, false);
        } else edit = savedInstanceState.getBoolean(EDIT_MODE);

        bindView();
        // The blurred background handed over by the previous screen, passed on again with
        // setBackgroundForIntent.
        Bitmap b = Utils.getBackgroundFromIntent(getIntent());
        if (b != null) ivBackground.setImageBitmap(b);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EDIT_MODE, edit);
    }

    void bindView() {
        ivBackground = (ImageView) findViewById(R.id.vanity_background);
        aVanityText = findViewById(R.id.vanity_url_area);
        etVanity = (EditText) findViewById(R.id.vanity_et_url);
        bSave = (Button) findViewById(R.id.vanity_submit);
        backBtn = findViewById(R.id.vanity_back_btn);
        next = findViewById(R.id.vanity_next);
        tvErrorText = (TextView) findViewById(R.id.vanity_error_text);
        tvGeneralText = (TextView) findViewById(R.id.vanity_general_text);
        tvPrefixText = (TextView) findViewById(R.id.vanity_prefix_text);
        progress = findViewById(R.id.vanity_progress);

        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        ((TextView) findViewById(R.id.vanity_top_text)).setTypeface(face);
        bSave.setTypeface(face);
        tvErrorText.setTypeface(face);
        tvGeneralText.setTypeface(face);
        tvPrefixText.setTypeface(face);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResume(this);
        // initView runs on every resume. setOnClickListener replaces the previous listener, so the
        // buttons never stack handlers.
        initView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.onPause(this);
    }

    void initView() {
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), SelectThemeActivity.class);
                Utils.setBackgroundForIntent(ivBackground, i);
                startActivity(i);
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = etVanity.getText().toString();
                // validating counts the checks sent until onCheckUrl answers them. Saving is
                // refused while any is pending so a stale availability result is never used.
                if (validating == 0) {
                    // valid starts false and only onCheckUrl or an emptied field sets it. Pressing
                    // save before any check has answered shows "not available".
                    if (valid) {
                        // Accepts an empty field or one longer than two characters. For example,
                        // "ab" (length 2) gets the toast, while "" and "abc" are sent.
                        if ((!TextUtils.isEmpty(url) && url.length() > 2) || url.length() == 0) {
                            // An empty field is sent as vanityKey "false", the case the watcher
                            // labels "Delete your vanity url?".
                            if (url.length() == 0) url = "false";
                            // Both are undone in onSaveUrl, but only when its answer is not null.
                            bSave.setEnabled(false);
                            progress.setVisibility(View.VISIBLE);

                            List<NameValuePair> pairs = new ArrayList<>();
                            pairs.add(new BasicNameValuePair("vanityKey", url));
                            pairs.add(new BasicNameValuePair("token", RobinLocalManager.findAccessToken(v.getContext())));
                            pairs.add(new BasicNameValuePair("_id", RobinLocalManager.getUserId(v.getContext())));

                            // The callback is named by string, so renaming onSaveUrl means
                            // changing this argument too.
                            RobinClient.call(Endpoint.USER_SAVE, SelectVanityURLActivity.this, "onSaveUrl", v.getContext(), pairs);
                        } else {
                            Toast.makeText(getApplicationContext(), "Vanity must be longer then 2 characters", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Vanity is not available", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "One moment, validating your vanity", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A later resume keeps the watcher and the text typed since.
        if (watching) {
            return;
        }
        watching = true;
        etVanity.addTextChangedListener(new TextWatcher() {
            // Stays false until the text has once been longer than two characters, so someone
            // typing their first letters sees no length error.
            boolean beenOver2;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String url = etVanity.getText().toString();
                int size = url.length();
                // Typing "abcd" into an empty field sends two checks, at "abc" and "abcd".
                // validating then reaches 2 and save stays disabled until both answers have
                // decremented it.
                if (size > 2) {
                    beenOver2 = true;
                    List<NameValuePair> pairs = new ArrayList<>();
                    if (RobinLocalManager.isLoggedIn(getApplicationContext())) {
                        pairs.add(new BasicNameValuePair("userId", RobinLocalManager.getUserId(getApplicationContext())));
                    }
                    pairs.add(new BasicNameValuePair("value", url));
                    RobinClient.call(Endpoint.VALID_URL_KEY, SelectVanityURLActivity.this, "onCheckUrl", getApplicationContext(), pairs);
                    validating++;
                    bSave.setEnabled(false);
                } else if (size > 0) {
                    if (beenOver2) {
                        tvErrorText.setText("Vanity must be over 2 characters");
                    }
                } else {
                    // Emptying the field marks it valid at once, so save is allowed when no check
                    // is pending.
                    tvErrorText.setText("Delete your vanity url?");
                    valid = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Reached only on the first resume. The watcher is already attached, so filling in a
        // stored key longer than two characters triggers a check for it.
        if (edit) {
            next.setVisibility(View.GONE);
            if (RobinLocalManager.isLoggedIn(getApplicationContext())) {
                User user = RobinLocalManager.getUser(getApplicationContext());
                if (!TextUtils.isEmpty(user.getVanityKey())) {
                    etVanity.setText(user.getVanityKey());
                }
            }
            bSave.setText("SAVE");
        } else {
            next.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Callback for the VALID_URL_KEY check. validating counts it answered even when obj is null,
     * and save is re-enabled once no check is pending. Only the answer to the last check pending
     * is shown; a null obj leaves valid as it was.
     */
    public void onCheckUrl(final JSONObject obj) {
        // TextWatcher callbacks run on the UI thread, and so does this decrement, so the counter
        // is changed only on that thread.
        bSave.post(new Runnable() {
            @Override
            public void run() {
                validating--;
                bSave.setEnabled(validating == 0);
            }
        });
        if (obj != null) {
            // optBoolean gives false when "data" is missing, so such an answer counts as taken.
            final boolean isNotTaken = obj.optBoolean("data");
            // Posted after the decrement, so it runs after it and sees the lowered count.
            aVanityText.post(new Runnable() {
                @Override
                public void run() {
                    // A newer check still pending answers for the text now in the field.
                    if (validating > 0) {
                        return;
                    }
                    // The field is re-read when the answer arrives. If it was cleared while the
                    // check was pending, the delete prompt is shown and valid becomes true.
                    if (etVanity.getText().length() > 2) {
                        if (isNotTaken) {
                            aVanityText.setBackgroundResource(R.drawable.vanity_url_green);
                            tvErrorText.setText("This vanity is available");
                            valid = true;
                        } else {
                            aVanityText.setBackgroundResource(R.drawable.vanity_url_red);
                            tvErrorText.setText("This vanity is not available");
                            valid = false;
                        }
                    } else if (etVanity.getText().length() > 0) {
                        aVanityText.setBackgroundResource(R.drawable.vanity_url_red);
                        tvErrorText.setText("Vanity must be over 2 characters");
                        valid = false;
                    } else {
                        aVanityText.setBackgroundResource(R.drawable.vanity_url_green);
                        tvErrorText.setText("Delete your vanity url?");
                        valid = true;
                    }
                }
            });
        }
    }

    /**
     * Callback for USER_SAVE. On success it syncs the user, moves on and closes; on failure it
     * toasts the server message. A null answer does nothing, so the button stays disabled and the
     * progress stays visible.
     */
    public void onSaveUrl(final JSONObject obj) {
        if (obj != null) {
            bSave.post(new Runnable() {
                @Override
                public void run() {
                    bSave.setEnabled(true);
                    progress.setVisibility(View.GONE);
                    // Compares the "code" field inside the JSON body against 200.
                    if (obj.optInt("code") == HttpURLConnection.HTTP_OK) {
                        SyncResponses sync = new SyncResponses(getApplicationContext());
                        List<NameValuePair> nameValuePairs = new ArrayList<>(1);
                        nameValuePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getApplicationContext())));
                        // Asks SyncResponses.syncUserResponse to refresh the local user through
                        // USER_ANON_INSPECT, keyed by session id.
                        RobinClient.call(Endpoint.USER_ANON_INSPECT, sync, "syncUserResponse", SelectVanityURLActivity.this, nameValuePairs);
                        if (!edit) {
                            Intent i = new Intent(SelectVanityURLActivity.this, SelectThemeActivity.class);
                            Utils.setBackgroundForIntent(ivBackground, i);
                            startActivity(i);
                        } else {
                            // Static flag on the profile screen, set here because edit mode
                            // returns to it rather than going on.
                            UserProfileActivity.REFRESH = true;
                        }
                        // Closes the screen in both modes once the save succeeded.
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), obj.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
