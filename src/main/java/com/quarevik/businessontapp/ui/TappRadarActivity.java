/*
 * Runs a people search by industry and location and shows the matching users as a scrolling list
 * of rows. The user picks "anywhere" (industry only) or "nearby" (a place typed into the text
 * field), and submit() sends the search to the USER_NEAR endpoint through RobinClient, which
 * answers by calling receiveUsers by name. A nearby search whose text has no coordinates yet is
 * geocoded first, and onLocationReceived then starts the search. Search mode, coordinates,
 * industry, page, total count and fetched records live in one RadarSaveState, which is saved to
 * the bundle as JSON and rebuilt into rows on resume. The submitClicked flag blocks a second
 * submit while a search is pending, and decides whether a response replaces or extends the list.
 */
package com.quarevik.businessontapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.RobinApp;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.fabric.FAM;
import com.quarevik.businessontapp.images.ImageOptions;
import com.quarevik.businessontapp.model.SchemaObj;
import com.quarevik.businessontapp.model.User;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.enums.SchemaType;
import com.quarevik.businessontapp.model.interfaces.ILocationReceived;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.model.managers.SchemaManager;
import com.quarevik.businessontapp.model.saveStateModel.RadarSaveState;
import com.quarevik.businessontapp.ui.adapters.SchemaObjAdapter;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;
import com.quarevik.businessontapp.utils.GeocodeManager;
import com.quarevik.businessontapp.utils.Utils;
import com.quarevik.businessontapp.views.RadarAnimView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ILocationReceived so that GeocodeManager lookups, started from initView or submit,
 * report their coordinates back through onLocationReceived.
 */
public class TappRadarActivity extends Activity implements ILocationReceived {
    /**
     * Tag set on the "load more" row so that setUpUsers can find it and swap it for a divider
     * before the next page of rows is added.
     */
    public final static String LOAD_MORE = "loadMore";
    /**
     * Bundle key for the search state, stored as the JSON text from RadarSaveState.turnToJSON.
     */
    private static final String EXTRA_STATE = "state";
    /**
     * Bundle key for the raw contents of the where field, which is saved apart from the state.
     */
    private static final String EXTRA_WHERE_TEXT = "whereText";

    private View backBtn;
    private TextView topText;
    private EditText etWhere;
    private RadarAnimView radarAnimView;
    private Spinner sIndustry;
    private SchemaObjAdapter industryAdapter;
    private Button bSubmit, bAnywhere, bNearby;
    private LinearLayout listContainer;
    private TextView errorText;
    private ImageView ivBackground;

    /**
     * searchAfterLocationFind is set by submit just before geocoding, so the next found location
     * starts the search. submitClicked is true from submit until a response, a failure or a back
     * press. While it is true, further submits are ignored, and the next response clears the list
     * instead of appending to it.
     */
    private boolean searchAfterLocationFind, submitClicked;
    /**
     * Stays null until it is restored in onCreate or first reached through getState. initView
     * reads null as a first run and seeds the state from the logged-in user's business.
     */
    private RadarSaveState state;
    private Bitmap bmp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tapp_radar);
        bindView();
        FAM.logActivityViewed("Tapp Radar");
        submitClicked = false;
        // A JSON parse failure only prints the trace and leaves state null, so initView falls back
        // to seeding defaults as on a first launch.
        if (savedInstanceState != null) {
            String stateText = (String) savedInstanceState.getSerializable(EXTRA_STATE);
            if (!TextUtils.isEmpty(stateText)) {
                try {
                    JSONObject obj = new JSONObject(stateText);
                    state = RadarSaveState.createFromJSON(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Restored here, before onResume registers the text watcher in initView, so restoring
            // the text does not zero the saved coordinates.
            etWhere.setText(savedInstanceState.getString(EXTRA_WHERE_TEXT));
        }
        // When the launching intent carries a background bitmap, both the backdrop image and the
        // radar view are darkened by multiplying them with the deep_filter colour.
        bmp = Utils.getBackgroundFromIntent(getIntent());
        if (bmp != null) {
            ivBackground.setImageBitmap(bmp);
            radarAnimView.setBackgroundBitmap(bmp);
            int c = getResources().getColor(R.color.deep_filter);
            ivBackground.setColorFilter(c, PorterDuff.Mode.MULTIPLY);
            radarAnimView.getBackground().setColorFilter(c, PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_WHERE_TEXT, etWhere.getText().toString());
        outState.putSerializable(EXTRA_STATE, state.turnToJSON());
    }

    private void bindView() {
        // Lato is used for most labels and buttons; Roboto Condensed only for the top title.
        Typeface lato = Typeface.createFromAsset(getAssets(), "fonts/Lato-Reg.ttf");
        Typeface roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");

        ivBackground = (ImageView) findViewById(R.id.tapp_radar_background);

        backBtn = findViewById(R.id.tapp_radar_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        topText = (TextView) findViewById(R.id.tapp_radar_top_text);
        topText.setTypeface(roboto);

        ((TextView) findViewById(R.id.tapp_radar_search_top_text)).setTypeface(lato);
        ((TextView) findViewById(R.id.tapp_radar_search_middle_text)).setTypeface(lato);

        bAnywhere = (Button) findViewById(R.id.tapp_radar_search_anywhere);
        bAnywhere.setTypeface(lato);

        bNearby = (Button) findViewById(R.id.tapp_radar_search_nearby);
        bNearby.setTypeface(lato);

        etWhere = (EditText) findViewById(R.id.tapp_radar_search_text);
        etWhere.setTypeface(lato);

        sIndustry = (Spinner) findViewById(R.id.tapp_radar_search_spinner);

        errorText = (TextView) findViewById(R.id.tapp_radar_error_message);
        errorText.setTypeface(lato);

        bSubmit = (Button) findViewById(R.id.tapp_radar_search_submit);
        bSubmit.setTypeface(lato);

        listContainer = (LinearLayout) findViewById(R.id.tapp_radar_search_container);

        radarAnimView = (RadarAnimView) findViewById(R.id.tapp_radar_animation);
        // Hands the activity to the radar view.
        radarAnimView.setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initView runs on every resume, not only on creation, so it guards the one-time setup
        // with null checks on state and on the spinner adapter.
        initView();
        Utils.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.onPause(this);
    }

    private void initView() {
        // Defaults are seeded only when no state exists yet. A logged-in user with coordinates
        // starts in nearby mode; anyone else starts in anywhere mode.
        if (state == null) {
            if (RobinLocalManager.isLoggedIn(getApplicationContext())) {
                User user = RobinLocalManager.getUser(getApplicationContext());
                String city = user.getBusiness().getCity();
                // This local String is the business's region and shadows the field of the same
                // name, so the state object is reached only through getState() in this block.
                String state = user.getBusiness().getState();
                String industryId = user.getBusiness().getIndustryGuid();
                getState().setBusinessIndustry(industryId);
                boolean hasLocation = user.hasLocation();
                if (hasLocation) {
                    getState().setLongitude(user.getLongitude());
                    getState().setLatitude(user.getLatitude());
                    if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(state)) {
                        // Shows the place as "city, region", for example "Austin, TX", with the
                        // cursor moved to the end.
                        etWhere.setText(city + ", " + state);
                        etWhere.setSelection(etWhere.getText().length());
                    }

                    // If the stored coordinates do not count as a valid location, the business
                    // city and region are geocoded. searchAfterLocationFind is false at this
                    // point, so the callback only stores the coordinates and does not search.
                    if (!getState().hasValidLocation() && !TextUtils.isEmpty(city) && !TextUtils.isEmpty(state)) {
                        GeocodeManager manager = new GeocodeManager(getApplicationContext(), city, state);
                        manager.getLocationCityState(this);
                    }

                    getState().setAnywhereSearch(false);
                } else {
                    getState().setAnywhereSearch(true);
                }
            } else {
                getState().setAnywhereSearch(true);
            }
        }

        setCorrectBackground(getState().isAnywhereSearch());

        // The adapter is built once per activity instance. Later resumes keep the adapter and the
        // user's selection.
        if (sIndustry.getAdapter() == null) {
            if (RobinLocalManager.isLoggedIn(getApplicationContext())) {
                // Logged-in users get the industry list from the locally held schema, with the
                // "Any Industry" placeholder at index 0.
                List<SchemaObj> list = getSchemaObjs();
                industryAdapter = new SchemaObjAdapter(getApplicationContext(), R.layout.list_channel, list);
                sIndustry.setAdapter(industryAdapter);
                if (!TextUtils.isEmpty(getState().getBusinessIndustry())) {
                    // Selects the entry whose id matches the stored industry. If none matches, the
                    // spinner keeps its default selection.
                    int i = 0;
                    for (SchemaObj obj : list) {
                        if (obj.getId().equals(getState().getBusinessIndustry())) {
                            sIndustry.setSelection(i);
                            break;
                        }
                        i++;
                    }
                } else {
                    sIndustry.setSelection(0);
                }
            } else {
                // Anonymous users ask the server for the schema instead. Submit stays disabled
                // until receiveSchema fills the spinner and enables it again.
                List<NameValuePair> pairs = new ArrayList<>();
                pairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getApplicationContext())));
                pairs.add(new BasicNameValuePair("getSchema", "1"));

                RobinClient.call(Endpoint.USER_ANON_INSPECT, this, "receiveSchema", this, pairs);
                bSubmit.setEnabled(false);
            }
        }
        // Redraws rows from restored records when the container is empty. The records are wrapped
        // in a 200 response with refresh true, so receiveUsers replaces the records and rebuilds
        // the rows without calling the server. The child-count check keeps a resume with rows
        // already present from adding them twice.
        if (getState().getRecords() != null && getState().getRecords().length() > 0 && listContainer.getChildCount() == 0) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("code", 200);
                JSONObject data = new JSONObject();
                data.put("count", getState().getCount());
                data.put("records", getState().getRecords());
                data.put("refresh", true);
                obj.put("data", data);
                receiveUsers(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Any non-empty edit switches to nearby mode and zeroes the coordinates. The next submit
        // then geocodes the new text instead of reusing coordinates for the old place.
        etWhere.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(etWhere.getText().toString())) {
                    getState().setAnywhereSearch(false);
                    setCorrectBackground(getState().isAnywhereSearch());
                    getState().setLatitude(0);
                    getState().setLongitude(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        bAnywhere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text leaves the field empty, so the watcher does nothing. The
                // button then drops the coordinates itself so that callServer sends no location.
                etWhere.setText("");
                etWhere.setHint(R.string.tapp_radar_where_hint);
                closeKeyboard();
                getState().setLatitude(0);
                getState().setLongitude(0);
                getState().setAnywhereSearch(true);
                setCorrectBackground(getState().isAnywhereSearch());
            }
        });

        bNearby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nearby mode keeps whatever coordinates the state already has, such as those from
                // the user profile or an earlier geocode.
                getState().setAnywhereSearch(false);
                setCorrectBackground(getState().isAnywhereSearch());
            }
        });

        bSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        etWhere.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the soft keyboard submits like the button does. Returning false leaves
                // the editor's own handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                }
                return false;
            }
        });
        etWhere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the placeholder once the field is tapped. The Anywhere button puts it
                // back.
                etWhere.setHint("");
            }
        });
    }

    /**
     * Does nothing while a search is pending. The spinner position is resolved to an id by
     * indexing the list from getSchemaObjs, and the placeholder id "-999" becomes null, meaning no
     * industry filter.
     */
    private void submit() {
        if (!submitClicked) {
            String where = etWhere.getText().toString();
            int position = sIndustry.getSelectedItemPosition();
            List<SchemaObj> list = getSchemaObjs();
            String industryId = null;
            if (position >= 0) {
                SchemaObj item = list.get(position);
                industryId = item.getId();
                if (industryId.equals("-999"))
                    industryId = null;
            }
            getState().setBusinessIndustry(industryId);
            // Page and count restart for a new search. clear() below also nulls the records, so
            // callServer sends no page parameter on the first request.
            getState().setPage(0);
            getState().setCount(0);
            if (getState().isAnywhereSearch()) {
                // An anywhere search needs an industry and sends coordinates 0, 0, which
                // callServer treats as "no location".
                if (!TextUtils.isEmpty(industryId)) {
                    radarAnimView.startAnimation();
                    errorText.setVisibility(View.GONE);
                    clear();
                    submitClicked = true;
                    callServer(0, 0, industryId);
                } else {
                    Toast.makeText(getApplicationContext(), "You must select an industry to search anywhere", Toast.LENGTH_SHORT).show();
                    submitClicked = false;
                }
            } else {
                if (!TextUtils.isEmpty(where)) {
                    // Nearby with known coordinates searches at once. The where field is dimmed to
                    // 0.7 alpha while the search runs.
                    if (getState().hasValidLocation()) {
                        clear();
                        submitClicked = true;
                        callServer(getState().getLatitude(), getState().getLongitude(), industryId);
                        radarAnimView.startAnimation();
                        errorText.setVisibility(View.GONE);
                        etWhere.setAlpha(.7f);
                    } else {
                        // Nearby without coordinates geocodes the typed text first. Any exception
                        // while starting the lookup re-enables submit and shows a toast instead of
                        // searching.
                        try {
                            clear();
                            GeocodeManager geomanager = new GeocodeManager(getApplicationContext(), where, null);

                            radarAnimView.startAnimation();
                            errorText.setVisibility(View.GONE);
                            searchAfterLocationFind = true;
                            geomanager.getLocationName(this);
                            etWhere.setAlpha(1f);
                            submitClicked = true;
                        } catch (Exception e) {
                            submitClicked = false;
                            Toast.makeText(getApplicationContext(), "We couldn't figure out what you entered", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Nearby mode with an empty field cannot search.
                    submitClicked = false;
                    Toast.makeText(getApplicationContext(), "You must enter a location to search nearby", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the radar animation is showing, back stops the animation and unlocks submit
        // instead of leaving the activity. A response already in flight can still arrive later and
        // fill the list.
        if (radarAnimView.getVisibility() == View.VISIBLE) {
            radarAnimView.endAnimation();
            submitClicked = false;
        } else
            super.onBackPressed();
    }

    /**
     * With no records, the next callServer sends no page and the next receiveUsers replaces the
     * records instead of appending.
     */
    private void clear() {
        getState().setRecords(null);
    }

    private void setCorrectBackground(boolean anywhereSearch) {
        // Highlights the active mode: the green-bordered drawable marks the selected button of the
        // pair.
        if (anywhereSearch) {
            bAnywhere.setBackgroundResource(R.drawable.left_rect_border_green);
            bNearby.setBackgroundResource(R.drawable.center_rect_border);
        } else {
            bAnywhere.setBackgroundResource(R.drawable.left_rect_border);
            bNearby.setBackgroundResource(R.drawable.center_rect_border_green);
        }
    }

    /**
     * Called by RobinClient with the USER_NEAR response, and by initView with a built response
     * when redrawing. View changes are posted to the views' queues instead of being made directly.
     */
    public void receiveUsers(JSONObject json) {
        if (json != null) {
            final int code = json.optInt("code");
            // A pending submit means this is a fresh search, so the old rows are removed. A "load
            // more" response leaves submitClicked false and keeps the existing rows.
            if (submitClicked) {
                listContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        listContainer.removeAllViews();
                    }
                });
            }
            if (code == 200) {
                JSONObject data = json.optJSONObject("data");
                // count is the server's total number of matches, which is later compared against
                // the records held so far to decide whether to offer another page.
                getState().setCount(data.optInt("count"));
                final JSONArray records = data.optJSONArray("records");

                boolean refresh = data.optBoolean("refresh");
                // The first page of a search, or a refresh, replaces the stored records. Later
                // pages are appended, so the state keeps every record fetched for this search.
                if (getState().getRecords() == null || refresh) {
                    getState().setRecords(records);
                } else {
                    for (int i = 0; i < records.length(); i++) {
                        getState().getRecords().put(records.opt(i));
                    }
                }
                submitClicked = false;
                radarAnimView.post(new Runnable() {
                    @Override
                    public void run() {
                        etWhere.setAlpha(1f);
                        submitClicked = false;
                        radarAnimView.endAnimation();
                    }
                });

                // Rows are built half a second later and only from this response's records. A
                // "load more" page therefore adds only its new rows below the existing ones.
                listContainer.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        setUpUsers();
                    }

                    private void setUpUsers() {

                        if (records != null && records.length() > 0) {
                            errorText.setVisibility(View.GONE);
                            final Typeface lato = Typeface.createFromAsset(getAssets(), "fonts/Lato-Reg.ttf");
                            // The old "load more" row is removed and a one-pixel divider is
                            // appended at the end, so the new page is separated from the previous
                            // rows.
                            for (int k = 0; k < listContainer.getChildCount(); k++) {
                                View v = listContainer.getChildAt(k);
                                if (v.getTag() instanceof String) {
                                    String tag = (String) v.getTag();
                                    if (!TextUtils.isEmpty(tag) && tag.equals(LOAD_MORE)) {
                                        listContainer.removeViewAt(k);
                                        View view = new View(getApplicationContext());
                                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(new ViewGroup.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        params.height = 1;
                                        view.setLayoutParams(params);
                                        view.setBackgroundResource(R.color.white_transparent);

                                        listContainer.addView(view);
                                    }
                                }
                            }

                            buildViews(lato);

                            // Offers another page while fewer records are held than the total and
                            // the page is below 2. For example, with a total of 45 and pages of
                            // 20, the button appears after page 0 (20 held) and page 1 (40 held),
                            // but not after page 2. That allows at most three requests per search.
                            if (getState().getRecords().length() < getState().getCount() && getState().getRecords().length() != 0 && getState().getPage() < 2) {
                                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                                View loadMore = inflater.inflate(R.layout.list_load_more, listContainer, false);
                                loadMore.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Reuses the stored coordinates and industry.
                                        // submitClicked is not set, so the response is appended
                                        // instead of replacing the rows.
                                        callServer(getState().getLatitude(), getState().getLongitude(), getState().getBusinessIndustry());
                                        View progress = v.findViewById(R.id.list_load_more_progress);
                                        View text = v.findViewById(R.id.list_load_more_text);
                                        progress.setVisibility(View.VISIBLE);
                                        text.setVisibility(View.GONE);
                                    }
                                });
                                TextView tv = (TextView) loadMore.findViewById(R.id.list_load_more_text);
                                tv.setTextColor(getResources().getColor(R.color.white));
                                Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Lato-Reg.ttf");
                                tv.setTypeface(face);
                                loadMore.setTag(LOAD_MORE);
                                listContainer.addView(loadMore);
                            }
                        } else if (getState().getRecords() == null || (getState().getRecords() != null && getState().getRecords().length() == 0)) {
                            errorText.setText("No users were found near you.");
                            errorText.setVisibility(View.VISIBLE);
                            radarAnimView.endAnimation();
                        }

                    }

                    private void buildViews(Typeface lato) {
                        // One row per record, with a one-pixel divider after every row except the
                        // last of this batch.
                        for (int i = 0; i < records.length(); i++) {
                            JSONObject obj = records.optJSONObject(i);
                            View itemView = LayoutInflater.from(getApplicationContext())
                                    .inflate(R.layout.list_saved_user, listContainer, false);
                            ImageView image = (ImageView) itemView.findViewById(R.id.list_saved_user_image);

                            TextView name = (TextView) itemView.findViewById(R.id.list_saved_user_name);
                            TextView description = (TextView) itemView.findViewById(R.id.list_saved_user_description);
                            TextView description2 = (TextView) itemView.findViewById(R.id.list_saved_user_description2);
                            ImageButton phone = (ImageButton) itemView.findViewById(R.id.list_saved_user_phone);
                            ImageButton email = (ImageButton) itemView.findViewById(R.id.list_saved_user_email);
                            name.setTypeface(lato);
                            description.setTypeface(lato);
                            description2.setTypeface(lato);

                            name.setText(Utils.cleanUpText(obj.optString("name")));
                            description.setText(Utils.cleanUpText(obj.optString("jobTitle")));
                            description2.setText(Utils.cleanUpText(obj.optString("businessName")));
                            ImageOptions options = new ImageOptions(getApplicationContext());
                            options.setImageView(image);
                            // Loads the record's image into a rounded view 90 points across,
                            // converted to pixels for the device.
                            options.setUpRoundedImage(Utils.pointsToPixels(90, getApplicationContext()), false);
                            options.setQuery(obj.optString("image"));
                            RobinApp.getLoader().loadImage(options);

                            // The phone and email buttons of the shared row layout are hidden in
                            // this list.
                            phone.setVisibility(View.GONE);
                            email.setVisibility(View.GONE);

                            // The record JSON rides on the row's tag, so the click handler can
                            // read the name and _id for the profile screen.
                            itemView.setTag(obj);
                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    JSONObject obj = (JSONObject) v.getTag();
                                    Intent i = new Intent(getApplicationContext(), UserProfileActivity.class);
                                    i.putExtra("username", obj.optString("name"));
                                    i.putExtra("UserId", obj.optString("_id"));
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                }
                            });
                            View.OnTouchListener onTouch = new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    // Lightens the row while it is pressed and restores it on
                                    // release or cancel. Returning false lets the click listener
                                    // still fire.
                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                        v.setBackgroundResource(R.color.white_transparent2);
                                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                        v.setBackgroundResource(R.color.transparent);
                                    }
                                    return false;
                                }
                            };
                            itemView.setOnTouchListener(onTouch);
                            listContainer.addView(itemView);

                            if (i < records.length() - 1) {
                                View view = new View(getApplicationContext());
                                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                params.height = 1;
                                view.setLayoutParams(params);
                                view.setBackgroundResource(R.color.white_transparent);
                                listContainer.addView(view);
                            }
                        }
                    }
                }, 500);
            } else {
                // Any code other than 200 stops the animation, restores the field, unlocks submit
                // and shows a generic error.
                errorText.post(new Runnable() {
                    @Override
                    public void run() {
                        radarAnimView.endAnimation();
                        etWhere.setAlpha(1f);
                        submitClicked = false;
                        Toast.makeText(getApplicationContext(), "There was a problem, try again later", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Handles the anonymous schema request from initView. It builds the industry list from the
     * returned schema with a "Select an Industry" placeholder, id "-999", at index 0, and
     * re-enables submit. Any other code shows a toast and leaves submit disabled.
     */
    public void receiveSchema(JSONObject json) {
        if (json != null) {
            int code = json.optInt("code");
            final JSONObject data = json.optJSONObject("data");
            if (code == 200) {

                sIndustry.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject schema = data.optJSONObject("schema");
                        SchemaManager manager = new SchemaManager(schema, getApplicationContext());
                        manager.init();
                        List<SchemaObj> list = manager.getList(SchemaType.INDUSTRY);
                        SchemaObj emptyObj = new SchemaObj();
                        emptyObj.setId("-999");
                        emptyObj.setLabel("Select an Industry");
                        list.add(0, emptyObj);
                        industryAdapter = new SchemaObjAdapter(getApplicationContext(), R.layout.list_channel, list);
                        sIndustry.setAdapter(industryAdapter);
                        sIndustry.setSelection(0);
                        bSubmit.setEnabled(true);
                    }
                });
            } else {
                sIndustry.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "An error occured while grabbing industries. Try again later.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    @Override
    public void onLocationReceived(boolean found, final double lat, final double longi) {
        if (found) {
            getState().setLongitude(longi);
            getState().setLatitude(lat);
            if (searchAfterLocationFind) {
                // The spinner's own entry; none when no list was loaded, which means no filter.
                SchemaObj item = (SchemaObj) sIndustry.getSelectedItem();
                String industryId = item == null ? null : item.getId();
                if ("-999".equals(industryId))
                    industryId = null;
                // Nulling the records makes this the first page: callServer sends no page and
                // receiveUsers replaces the list.
                clear();
                submitClicked = true;
                callServer(lat, longi, industryId);
                searchAfterLocationFind = false;
                radarAnimView.startAnimation();
                etWhere.setAlpha(.7f);
            } else {
                radarAnimView.post(new Runnable() {
                    @Override
                    public void run() {
                        // No search is waiting, so this only unlocks submit and stops any
                        // animation.
                        submitClicked = false;
                        radarAnimView.endAnimation();
                    }
                });
            }

        } else {
            // A failed lookup shows an error message, stops the animation and unlocks submit, so
            // the user can type another place.
            radarAnimView.post(new Runnable() {
                @Override
                public void run() {
                    errorText.setText("Location could not be found, please enter another");
                    submitClicked = false;
                    radarAnimView.endAnimation();
                    errorText.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Builds the industry list from the locally stored schema, since null is passed instead of
     * server JSON, with an "Any Industry" placeholder of id "-999" at index 0. Spinner position 0
     * therefore means no filter in submit.
     */
    private List<SchemaObj> getSchemaObjs() {
        SchemaManager manager = new SchemaManager(null, getApplicationContext());
        manager.init();
        List<SchemaObj> list = manager.getList(SchemaType.INDUSTRY);
        SchemaObj emptyObj = new SchemaObj();
        emptyObj.setId("-999");
        emptyObj.setLabel("Any Industry");
        list.add(0, emptyObj);
        return list;
    }

    /**
     * Builds the USER_NEAR request. Location is sent only when both coordinates are non-zero, as
     * longitude at index 0 then latitude at index 1. A non-null industry is also stored in the
     * state so that "load more" repeats it.
     */
    private void callServer(double lat, double longi, String businessIndustry) {
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getApplicationContext())));

        if (lat != 0 && longi != 0) {
            pairs.add(new BasicNameValuePair("location[0]", "" + longi));
            pairs.add(new BasicNameValuePair("location[1]", "" + lat));
        }
        if (businessIndustry != null) {
            pairs.add(new BasicNameValuePair("businessIndustry", businessIndustry));
            getState().setBusinessIndustry(businessIndustry);
        }

        // The page is advanced only when records are already held. For example, a fresh search
        // (records null) sends no page and stays at 0, while the next "load more" moves to page 1
        // and sends "1".
        if (getState().getRecords() != null) {
            getState().setPage(getState().getPage() + 1);
            pairs.add(new BasicNameValuePair("page", getState().getPage() + ""));
        }
        SearchEvent event = new SearchEvent();
        event.putQuery("Tapp Radar");
        // Any failure from Answers is swallowed, so analytics problems never stop the search
        // request from going out.
        try {
            Answers.getInstance().logSearch(event);
        } catch (Exception e) {
        }
        closeKeyboard();
        // The string names the public method RobinClient calls with the response, so renaming
        // receiveUsers means changing this argument too.
        RobinClient.call(Endpoint.USER_NEAR, this, "receiveUsers", this, pairs);
    }

    public void closeKeyboard() {
        // Hides the soft keyboard using the where field's window token, whichever view currently
        // has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etWhere.getWindowToken(), 0);
    }

    private RadarSaveState getState() {
        // Creates the state on first use. Callers always go through this method rather than
        // reading the field, which may still be null.
        if (state == null) {
            state = new RadarSaveState();
        }
        return state;
    }

    /**
     * Unlocks submit and empties the result rows. Any exception from clearing the views is
     * swallowed.
     */
    public void searchFailed() {
        try {
            submitClicked = false;
            listContainer.removeAllViews();
        } catch (Exception e) {

        }
    }
}
