/*
 * Lets a user choose a background theme from a list and save it to their account, either as a step
 * after sign-up or, in edit mode, from their profile. onCreate works out editMode and binds the
 * views, then each onResume builds the theme list and wires the buttons. Submit posts the chosen
 * theme with RobinClient, and the reply comes back to onReceive, which moves on, finishes, or
 * re-enables the button. editMode, currentSelection and postTapped are shared between the list,
 * the buttons and the reply handler.
 */
package com.quarevik.businessontapp.ui.users.account;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.fabric.FAM;
import com.quarevik.businessontapp.model.SchemaObj;
import com.quarevik.businessontapp.model.User;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.enums.SchemaType;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.model.managers.SchemaManager;
import com.quarevik.businessontapp.model.responseHandlers.SyncResponses;
import com.quarevik.businessontapp.ui.FeedActivity;
import com.quarevik.businessontapp.ui.adapters.ThemeAdapter;
import com.quarevik.businessontapp.ui.users.LoginActivity;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;
import com.quarevik.businessontapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SelectThemeActivity extends ListActivity {

    /**
     * Used both as the incoming intent extra and as the saved-state key, and passed as true to the
     * profile screen that follows.
     */
    public static final String EDIT_MODE = "editMode";
    /**
     * Index into _themes of the theme that submit will send.
     */
    public int currentSelection = 0;
    public List<SchemaObj> _themes;
    private SchemaObj theme;
    private ImageView ivBackground;
    private Button bSubmit;
    /**
     * When true the next button is hidden and a successful save finishes this screen instead of
     * opening the feed and profile.
     */
    private boolean editMode;
    private boolean postTapped;
    private View next;
    private View backBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_theme);
        FAM.logActivityViewed("User Select Theme");

        // A fresh start reads the flag from the launching intent; a recreated activity restores
        // the value written in onSaveInstanceState.
        if (savedInstanceState == null) {
            editMode = getIntent().getBooleanExtra(EDIT_MODE, false);
        } else {
            editMode = savedInstanceState.getBoolean(EDIT_MODE);
        }

        // bindView reads editMode, so it must run after the flag is set above.
        bindView();
        // Shows the background carried in the launching intent, darkened with a multiply filter;
        // this same view is handed on to every screen opened from here.
        ivBackground.setImageBitmap(Utils.getBackgroundFromIntent(getIntent()));

        int colour = getResources().getColor(R.color.color_filter);
        ivBackground.setColorFilter(colour, PorterDuff.Mode.MULTIPLY);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EDIT_MODE, editMode);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.onPause(this);
    }

    /**
     * Must run after setContentView, since every lookup here depends on the inflated layout.
     */
    private void bindView() {
        ivBackground = (ImageView) findViewById(R.id.theme_background);
        bSubmit = (Button) findViewById(R.id.theme_submit);
        next = findViewById(R.id.theme_next);
        backBtn = findViewById(R.id.theme_back_btn);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");

        TextView tvTop = (TextView) findViewById(R.id.top_text);
        tvTop.setTypeface(tf);
        bSubmit.setTypeface(tf);

        if (editMode) {
            next.setVisibility(View.GONE);
        } else {
            next.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResume(this);
        // Runs on every resume, so the list is rebuilt from SchemaManager and listeners are
        // attached again each time.
        setUpList();
        initView();
    }

    private void initView() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips saving: the feed is started with CLEAR_TOP and then the user's own profile
                // is started over it, so backing out of the profile lands on the feed.
                Intent i = new Intent(getApplicationContext(), FeedActivity.class);
                Utils.setBackgroundForIntent(ivBackground, i);
                i.setAction("GoToUser");
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Intent detailIntent = new Intent(getBaseContext(), UserProfileActivity.class);
                // Concatenating with an empty string turns the stored id into a string extra.
                detailIntent.putExtra("UserId", "" + RobinLocalManager.getUserId(getApplicationContext()));
                detailIntent.putExtra("username", RobinLocalManager.getUserName(getApplicationContext()));
                detailIntent.putExtra(EDIT_MODE, true);
                Utils.setBackgroundForIntent(ivBackground, detailIntent);
                startActivity(i);
                startActivity(detailIntent);
            }
        });

        bSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // postTapped blocks repeat submissions while a save is in flight. It is cleared
                // on any response other than 200, which moves on from this screen.
                if (!postTapped) {
                    // currentSelection starts at the stored theme (or the first one) and follows
                    // each list tap.
                    SchemaObj _theme = _themes.get(currentSelection);
                    // Guards against a null entry in the theme list; a null is reported with a
                    // toast and nothing is sent.
                    if (_theme != null) {
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair("bgImage", _theme.getImage()));
                        nameValuePairs.add(new BasicNameValuePair("color", _theme.getColor()));
                        nameValuePairs.add(new BasicNameValuePair("token", RobinLocalManager
                                .findAccessToken(view.getContext())));
                        nameValuePairs.add(new BasicNameValuePair("_id", RobinLocalManager
                                .getUserId(view.getContext())));

                        // The reply handler is named by the string "onReceive", so that string and
                        // the method name must stay in step.
                        RobinClient.call(Endpoint.USER_SAVE, SelectThemeActivity.this, "onReceive", view.getContext(),
                                nameValuePairs);
                        postTapped = true;
                        // The translucent colour marks the button as busy until onReceive resets
                        // it.
                        bSubmit.setBackgroundResource(R.color.leprechaun_trans);
                    } else {
                        Toast.makeText(getApplicationContext(), "A theme needs to be selected", Toast.LENGTH_SHORT)
                                .show();
                    }

                }

            }
        });
    }

    private void setUpList() {

        SchemaManager manager = new SchemaManager(null, this);
        manager.init();
        List<SchemaObj> themes = manager.getList(SchemaType.THEMES);
        _themes = themes;
        // -1 means no stored theme matched. For example, if the user's stored theme equals the
        // image of the third item, selectedPos becomes 2; with no stored theme it stays -1.
        int selectedPos = -1;
        if (RobinLocalManager.isLoggedIn(this)) {
            User user = RobinLocalManager.getUser(this);
            if (user != null) {
                String url = user.getTheme();
                if (!TextUtils.isEmpty(url)) {
                    for (int i = 0; i < themes.size(); i++) {

                        SchemaObj obj = themes.get(i);
                        // Themes are matched by image URL, and the break keeps the first match.
                        if (obj.getImage().equals(url)) {
                            selectedPos = i;
                            break;
                        }
                    }
                }
            }
        }

        // The adapter is built only once per activity instance, so a later resume keeps the
        // highlight and currentSelection the user last chose. A -1 position gives no highlight
        // while currentSelection falls back to 0, the first theme.
        if (getListAdapter() == null) {
            ThemeAdapter adapter = new ThemeAdapter(this, R.layout.list_theme, themes);
            adapter.setSelectedPos(selectedPos);
            currentSelection = Math.max(selectedPos, 0);

            setListAdapter(adapter);
        }

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Moves the highlight in the list to the tapped row; currentSelection then follows
                // it.
                ThemeAdapter adapter = (ThemeAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setSelectedPos(position);
                }
                Log.v("run", "position = " + position);
                currentSelection = position;
            }
        });

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // ignore
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

                // Passes the visible range to the adapter on every scroll event.
                ThemeAdapter adapter = (ThemeAdapter) getListAdapter();
                adapter.cullItems(absListView.getFirstVisiblePosition(), absListView.getLastVisiblePosition());
            }
        });
    }

    /**
     * Handles the USER_SAVE reply. The body is posted to the UI thread because it touches views
     * and starts activities.
     */
    public void onReceive(final JSONObject object) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // optInt gives 0 when "code" is absent, so such a reply takes the final else
                // branch.
                int code = object.optInt("code");

                if (code == 200) {

                    // Static flag that tells the profile screen to reload.
                    UserProfileActivity.REFRESH = true;

                    SyncResponses sync = new SyncResponses(getApplicationContext());

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                    nameValuePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager
                            .getSessionId(getApplicationContext())));

                    // Asks for the user's data again by session id and hands the reply to
                    // SyncResponses.syncUserResponse. Navigation below does not wait for it.
                    RobinClient.call(Endpoint.USER_ANON_INSPECT, sync, "syncUserResponse", SelectThemeActivity.this,
                            nameValuePairs);

                    // After sign-up this opens the same feed-then-profile stack as the next
                    // button; in edit mode the screen simply closes and returns to its caller.
                    if (!editMode) {
                        Intent i = new Intent(getApplicationContext(), FeedActivity.class);
                        Utils.setBackgroundForIntent(ivBackground, i);
                        i.setAction("GoToUser");
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Intent detailIntent = new Intent(getBaseContext(), UserProfileActivity.class);
                        detailIntent.putExtra("UserId", "" + RobinLocalManager.getUserId(getApplicationContext()));
                        detailIntent.putExtra("username", RobinLocalManager.getUserName(getApplicationContext()));
                        detailIntent.putExtra(EDIT_MODE, true);
                        Utils.setBackgroundForIntent(ivBackground, detailIntent);
                        startActivity(i);
                        startActivity(detailIntent);

                    } else {
                        UserProfileActivity.REFRESH = true;
                        finish();
                    }
                } else if (code == 401) {
                    // An expired login opens LoginActivity with "justfinish" set, and the submit
                    // button is made usable again.
                    Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                    Utils.setBackgroundForIntent(ivBackground, i);
                    i.putExtra("justfinish", true);
                    // Once logged in again the user comes back here and can submit again.
                    postTapped = false;
                    bSubmit.setBackgroundResource(R.color.leprechaun);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Your login has expired, please login again", Toast.LENGTH_LONG).show();
                        }
                    });
                    startActivity(i);
                } else {
                    // Any other code shows the server's "message"; optString gives an empty string
                    // when it is missing.
                    postTapped = false;
                    bSubmit.setBackgroundResource(R.color.leprechaun);

                    Toast.makeText(getApplicationContext(), object.optString("message"), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }
}
