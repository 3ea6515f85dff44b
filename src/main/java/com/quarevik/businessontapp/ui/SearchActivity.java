/*
 * Searches either posts or users by a typed term and lists the results over a blurred copy of the
 * background bitmap from the launching intent. Two toggle buttons set isPostSearch, which chooses
 * both the endpoint and the handler name given to RobinClient.call. The handler checks the
 * response code and, on the UI thread, builds either a SearchAdapter from raw JSON objects or a
 * SavedUsersAdapter from SavedUserObj rows. Only the post-or-user choice is saved across
 * recreation; results are not. The progress spinner is shown when a search starts and hidden by
 * both display methods and by searchFailed.
 */
package com.quarevik.businessontapp.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.fabric.FAM;
import com.quarevik.businessontapp.images.tasks.BitmapBlurrerTask;
import com.quarevik.businessontapp.model.QueryData;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.listmodel.SavedUserObj;
import com.quarevik.businessontapp.ui.adapters.SavedUsersAdapter;
import com.quarevik.businessontapp.ui.adapters.SearchAdapter;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;
import com.quarevik.businessontapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends ListActivity {
    /// Buttons
    private Button bPosts;
    private Button bUsers;
    private Button bSearch;
    /// The Edit Text in which the search query was passed.
    EditText etSearch;
    /// A centered large text that show the type of information that is being shown in the list
    private TextView tvCenteredPost;
    /// The Bitmap used for the background
    Bitmap bgBmp;
    /// A boolean whether the search type is a post or a user
    private boolean isPostSearch;
    /// Key for isPostSearch
    private static final String EXTRA_POST_SEARCH = "isPostSearch";

    /**
     * Spinner shown by search and hidden by displayList, displayUserList and searchFailed.
     */
    private View progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Read before initViews, which shows and blurs this bitmap.
        bgBmp = Utils.getBackgroundFromIntent(getIntent());

        // bindView must run before setCorrectBackground and initViews, which use the views it
        // finds.
        bindView();
        FAM.logActivityViewed("Search");

        // Restores the last chosen search type, defaulting to posts on a fresh start;
        // setCorrectBackground then highlights the matching button.
        if (savedInstanceState != null) {
            isPostSearch = savedInstanceState.getBoolean(EXTRA_POST_SEARCH);
            setCorrectBackground();
        } else {
            isPostSearch = true;
            setCorrectBackground();
        }
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_POST_SEARCH, isPostSearch);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.onPause(this);
    }


    /// Sets up the background and the listeners.
    private void initViews() {
        ImageView bgImage = (ImageView) findViewById(R.id.search_background);

        if (bgBmp != null) {
            // This happens only when a background arrived. The plain bitmap is shown and tinted at
            // once, then the blur task runs in the background with the image view as its target.
            bgImage.setImageBitmap(bgBmp);
            int color = getResources().getColor(R.color.color_filter);
            bgImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            BitmapBlurrerTask blurrer = new BitmapBlurrerTask(bgImage, this, bgBmp, false);
            QueryData query = new QueryData("", false);

            // THREAD_POOL_EXECUTOR lets the blur run alongside other AsyncTasks instead of queuing
            // on the default serial executor.
            blurrer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
        }


        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; returning false leaves the
                // default handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(etSearch.getText().toString());
                }
                return false;
            }
        });

        bSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search(etSearch.getText().toString());
            }
        });
        View btnBack = findViewById(R.id.search_back_btn);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        bPosts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching type only changes the button look and the next search; results already
                // listed stay until a new search runs.
                isPostSearch = true;
                setCorrectBackground();
            }
        });
        bUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isPostSearch = false;
                setCorrectBackground();
            }
        });
    }


    private void bindView() {
        progress = findViewById(R.id.search_progress);
        bPosts = (Button) findViewById(R.id.search_posts);
        bUsers = (Button) findViewById(R.id.search_users);
        etSearch = (EditText) findViewById(R.id.search_field);
        bSearch = (Button) findViewById(R.id.search_button);
        tvCenteredPost = (TextView) findViewById(R.id.search_centered_text);

        Typeface condensedFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        tvCenteredPost.setTypeface(condensedFont);
    }


    /// Sets the correct background.
    private void setCorrectBackground() {
        // The selected button gets the selected box with black text, and the other gets the plain
        // box with white text.
        if (isPostSearch) {
            bPosts.setBackgroundResource(R.drawable.white_box_selected);
            bPosts.setTextColor(getResources().getColor(R.color.black));
            bUsers.setBackgroundResource(R.drawable.white_box);
            bUsers.setTextColor(getResources().getColor(R.color.white));
        } else {
            bPosts.setBackgroundResource(R.drawable.white_box);
            bPosts.setTextColor(getResources().getColor(R.color.white));
            bUsers.setBackgroundResource(R.drawable.white_box_selected);
            bUsers.setTextColor(getResources().getColor(R.color.black));
        }
    }


    /// Carries out the search
    public void search(String term) {
        // The keyboard is hidden, old results are cleared and the spinner is shown before the
        // request, so the list stays empty while waiting.
        closeKeyboard();
        setListAdapter(null);
        progress.setVisibility(View.VISIBLE);
        SearchEvent event = new SearchEvent();
        event.putQuery(term);
        event.putCustomAttribute("type", isPostSearch ? "Post" : "User");

        // Analytics logging is wrapped so that an exception there does not stop the search itself.
        try {
            Answers.getInstance().logSearch(event);
        } catch (Exception e) {
        }
        if (isPostSearch) {
            List<NameValuePair> nameValuePairs = new ArrayList<>(1);
            nameValuePairs.add(new BasicNameValuePair("term", term));
            // The string names the public method below that takes the JSON response. The two
            // branches differ only in endpoint and handler name.
            RobinClient.call(Endpoint.SEARCH, this, "readSearchResults", this, nameValuePairs);
        } else {
            List<NameValuePair> nameValuePairs = new ArrayList<>(1);
            nameValuePairs.add(new BasicNameValuePair("term", term));
            RobinClient.call(Endpoint.SEARCH_USER, this, "readUserSearchResults", this, nameValuePairs);
        }
    }


    /// Ends a failed post or user search: the spinner stops and the user is told.
    private final Runnable searchFailed = new Runnable() {
        @Override
        public void run() {
            progress.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "There was a problem, try again later", Toast.LENGTH_SHORT).show();
        }
    };

    /// Shows the successful search result for a post.
    public void readSearchResults(JSONObject json) {
        // optInt gives 0 when "code" is missing, so such a response fails like any other non-200
        // code.
        int code = json.optInt("code");
        if (code == 200) {
            // The list is built inside runOnUiThread because views may only change on the UI
            // thread; array is final so the Runnable can capture it.
            final JSONArray array = json.optJSONArray("data");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayList(array);
                }
            });
        } else {
            runOnUiThread(searchFailed);
        }
    }


    /// Shows the successful search result for a user.
    public void readUserSearchResults(JSONObject json) {
        // Same code check as readSearchResults, but the user list is built.
        int code = json.optInt("code");
        if (code == 200) {
            final JSONArray array = json.optJSONArray("data");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayUserList(array);
                }
            });
        } else {
            runOnUiThread(searchFailed);
        }
    }


    private void displayList(JSONArray posts) {
        progress.setVisibility(View.GONE);
        getListView().setItemsCanFocus(true);
        getListView().setDividerHeight(1);
        // search already removed any old adapter, so an empty result shows only the centred
        // message.
        if (posts.length() == 0) {
            tvCenteredPost.setText("No Posts Found");
            tvCenteredPost.setVisibility(View.VISIBLE);
        } else {
            tvCenteredPost.setVisibility(View.GONE);
            // The array keeps one slot per entry, and an entry that is not an object leaves its
            // slot null. Example: entries object, string, object give [obj, null, obj].
            JSONObject[] sendTags = new JSONObject[posts.length()];
            for (int i = 0; i < posts.length(); i++) {
                JSONObject json = posts.optJSONObject(i);
                if (json != null) {
                    sendTags[i] = json;
                }
            }
            SearchAdapter adapter = new SearchAdapter(this, sendTags);
            getListView().setAdapter(adapter);
            // Clears the row click listener a previous user search may have set, so post rows do
            // not open profiles.
            getListView().setOnItemClickListener(null);
        }
    }


    private void displayUserList(JSONArray array) {
        progress.setVisibility(View.GONE);
        if (array.length() > 0) {
            List<SavedUserObj> objs = new ArrayList<SavedUserObj>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jObj = array.optJSONObject(i);

                SavedUserObj obj = new SavedUserObj();
                // optString returns an empty string for a missing key, so each field is filled
                // even when the response omits it.
                obj.setId(jObj.optString("_id"));
                obj.setEmail(jObj.optString("email"));
                obj.setName(jObj.optString("name"));
                obj.setImage(jObj.optString("image"));
                obj.setPhone(jObj.optString("businessPhone"));
                obj.setBusinessName(jObj.optString("businessName"));
                obj.setJobTitle(jObj.optString("jobTitle"));

                objs.add(obj);
            }
            tvCenteredPost.setVisibility(View.GONE);
            SavedUsersAdapter adapter = new SavedUsersAdapter(getApplicationContext(), R.layout.list_saved_user, objs);
            setListAdapter(adapter);

            // Each tap reads the row's tag as a SavedUserObj, so the adapter's row views must
            // carry one.
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    SavedUserObj obj = (SavedUserObj) view.getTag();
                    Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
                    intent.putExtra("username", obj.getName());
                    intent.putExtra("UserId", obj.getId());
                    // The activity is started from the application context, which Android allows
                    // only with FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                }
            });
        } else {
            // Clears the list so no rows remain under the "No Users Found" message.
            setListAdapter(null);
            tvCenteredPost.setText("No Users Found");
            tvCenteredPost.setVisibility(View.VISIBLE);
        }
    }


    /// Called to close the software keyboard
    public void closeKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the search field's window token, so etSearch must already be bound when this runs.
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

    }
}
