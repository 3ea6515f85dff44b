/*
 * Collects a user's business details (job title, business name, phone, URL, city, state, email,
 * industry and profile visibility) and saves them to the backend in one USER_SAVE call. onCreate
 * reads edit mode and any saved state, and bindView wires the fixed views. Each onResume runs
 * initView: in edit mode it fills the form from the locally stored user, and when signing up it
 * asks the server for the schema so receiveSchemaInfo can build the industry spinner. Submit is
 * guarded by hasBeenClicked until syncResponse handles the result and either moves on, finishes,
 * sends the user to login or shows an error. The fields isPublic, selectedIndustry and
 * hasBeenClicked carry state between these callbacks.
 */
package com.quarevik.businessontapp.ui.users.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.fabric.FAM;
import com.quarevik.businessontapp.listeners.OnClickClearListener;
import com.quarevik.businessontapp.model.SchemaObj;
import com.quarevik.businessontapp.model.User;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.enums.SchemaType;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.model.managers.SchemaManager;
import com.quarevik.businessontapp.model.responseHandlers.SyncResponses;
import com.quarevik.businessontapp.ui.adapters.SchemaObjAdapter;
import com.quarevik.businessontapp.ui.users.LoginActivity;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;
import com.quarevik.businessontapp.utils.AlertHelper;
import com.quarevik.businessontapp.utils.GeocodeManager;
import com.quarevik.businessontapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * syncResponse and receiveSchemaInfo are named as strings at the RobinClient.call sites, so a
 * rename must change those strings too.
 */
public class BusinessDescriptionActivity extends Activity {

	private View backBtn;

	/**
	 * Reuses CreateAccountActivity's key, so a caller can set the extra with either constant.
	 */
	public static final String EDIT_MODE = CreateAccountActivity.EDIT_MODE;
	private boolean editMode;
	private EditText etJobTitle;
	private EditText etBusinessName;
	private EditText etBusinessPhone;
	private EditText etBusinessUrl;

	private EditText etBusinessCity;
	private EditText etBusinessState;
	private EditText etBusinessEmail;

	private Button bSubmit;
	private ImageView ivPublicOptions;
	/**
	 * Starts true, and is then replaced by the saved-state value or, in edit mode on a fresh
	 * screen, by the stored user's setting.
	 */
	private boolean isPublic = true;
	public static String IS_PUBLIC_TAG = "isPublic";
	private static final String INDUSTRY_TAG = "industry";
	private ImageView ivBackground;
	private View skip;
	private Spinner sIndustry;
	/**
	 * Id of the picked SchemaObj; "-1" is the placeholder row, and it stays null until the spinner
	 * reports a pick or state is restored.
	 */
	private String selectedIndustry;
	private View ibIndustryClear;

	/**
	 * Blocks a second USER_SAVE while one is pending; syncResponse clears it whatever the response
	 * code.
	 */
	private boolean hasBeenClicked;

	/**
	 * Set when the screen is recreated: its views and saved state (toggle and industry pick) then
	 * hold the user's edits, which edit mode keeps instead of refilling them from the stored user.
	 */
	private boolean restored;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_description);
		FAM.logActivityViewed("User Business Description");

		// The intent is read only on first creation; after recreation the saved bundle decides, so
		// the mode survives even if the intent changes.
		if (savedInstanceState == null) {
			editMode = getIntent().getBooleanExtra(EDIT_MODE, false);

		} else {
			editMode = savedInstanceState.getBoolean(EDIT_MODE);
		}

		// Marks the screen as recreated, so initView keeps the restored toggle, industry pick and
		// field texts instead of reloading the stored user.
		if (savedInstanceState != null) {
			isPublic = savedInstanceState.getBoolean(IS_PUBLIC_TAG);
			selectedIndustry = savedInstanceState.getString(INDUSTRY_TAG);
			restored = true;
		}

		bindView();

		// The previous screen passes its background through the intent; the MULTIPLY color filter
		// then tints it with R.color.color_filter.
		Drawable d = new BitmapDrawable(getResources(), Utils.getBackgroundFromIntent(getIntent()));
		ivBackground.setImageDrawable(d);

		int color = getResources().getColor(R.color.color_filter);
		ivBackground.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(EDIT_MODE, editMode);
		outState.putBoolean(IS_PUBLIC_TAG, isPublic);
		outState.putString(INDUSTRY_TAG, selectedIndustry);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with Utils.onResume in onResume.
		Utils.onPause(this);

	}

	private void bindView() {
		backBtn = findViewById(R.id.business_description_back_btn);
		ivBackground = (ImageView) findViewById(R.id.business_description_background);
		skip = findViewById(R.id.business_description_next);

		etJobTitle = (EditText) findViewById(R.id.business_description_job_title);
		etBusinessName = (EditText) findViewById(R.id.business_description_business_name);
		etBusinessPhone = (EditText) findViewById(R.id.business_description_business_phone);
		etBusinessUrl = (EditText) findViewById(R.id.business_description_business_url);
		etBusinessCity = (EditText) findViewById(R.id.business_description_business_city);
		etBusinessState = (EditText) findViewById(R.id.business_description_business_state);
		etBusinessEmail = (EditText) findViewById(R.id.business_description_business_email);

		Typeface lato = Typeface.createFromAsset(getAssets(), "fonts/Lato-Reg.ttf");
		etJobTitle.setTypeface(lato);
		etBusinessEmail.setTypeface(lato);
		etBusinessPhone.setTypeface(lato);
		etBusinessUrl.setTypeface(lato);
		etBusinessName.setTypeface(lato);
		etBusinessCity.setTypeface(lato);
		etBusinessState.setTypeface(lato);
		sIndustry = (Spinner) findViewById(R.id.business_description_spinner);
		ivPublicOptions = (ImageView) findViewById(R.id.business_description_public_options);
		ibIndustryClear = findViewById(R.id.business_description_industry_clear);

		bSubmit = (Button) findViewById(R.id.business_description_submit);
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		TextView topText = (TextView) findViewById(R.id.business_description_top_text);
		topText.setTypeface(face);
		bSubmit.setTypeface(face);

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		// The skip control is offered only when signing up; editing an existing profile has no
		// next step to skip to.
		if (editMode) {
			skip.setVisibility(View.GONE);
		} else {
			skip.setVisibility(View.VISIBLE);
		}

		// Moves to the next step without saving anything, handing the same background on.
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), SelectUserAboutActivity.class);
				Utils.setBackgroundForIntent(ivBackground, i);
				startActivity(i);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.onResume(this);
		initView();
	}

	/**
	 * Runs on every resume, so listeners are reassigned each time. In edit mode the spinner is
	 * built and the fields filled from the stored user on the first resume only, so a later resume
	 * keeps the user's unsaved edits; a recreated screen keeps the texts, toggle and industry pick
	 * it restored.
	 */
	private void initView() {
		// A null adapter marks the first resume, so the spinner and field filling run once per
		// screen instance.
		if (editMode && sIndustry.getAdapter() == null) {
			initSpinner();
			User user = RobinLocalManager.getUser(this);

			if (!restored) {
				etJobTitle.setText(Utils.cleanUpText(user.getBusiness().getJobTitle()));
				etBusinessState.setText(Utils.cleanUpText(user.getBusiness().getState()));
				etBusinessCity.setText(Utils.cleanUpText(user.getBusiness().getCity()));
				etBusinessUrl.setText(Utils.cleanUpText(user.getBusiness().getUrl()));
				etBusinessPhone.setText(Utils.cleanUpText(user.getBusiness().getPhone()));
				etBusinessName.setText(Utils.cleanUpText(user.getBusiness().getName()));
				etBusinessEmail.setText(Utils.cleanUpText(user.getBusiness().getEmail()));
			}

			// No stored industry leaves the spinner on its placeholder. A recreated screen shows the
			// pick it restored.
			String industry = restored ? selectedIndustry : user.getBusiness().getIndustryGuid();
			if (!TextUtils.isEmpty(industry)) {
				// A second SchemaManager is built here from local data only to map the stored id
				// to a list index.
				SchemaManager manager = new SchemaManager(null, this);
				manager.init();
				List<SchemaObj> industries = manager.getList(SchemaType.INDUSTRY);
				// Example: an id at index 2 of the schema list gives spinner position 3, while an
				// unknown id gives -1 and then position 0, the placeholder.
				int i = getPos(industry, industries);
				// the spinner's first entry is the "Select Industry" placeholder, where an id the
				// list lacks (-1) lands
				i += 1;

				sIndustry.setSelection(i);
			}

			// A fresh screen shows the stored profile visibility; a recreated one keeps the value
			// restored in onCreate.
			if (!restored) {
				isPublic = user.showProfile();
			}

		} else if (!editMode) {
			// Sign-up path: the spinner stays hidden until the schema request (getSchema=1)
			// returns and receiveSchemaInfo builds it.
			if (sIndustry.getAdapter() == null) {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("_id", RobinLocalManager.getUserId(this)));
				pairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(this)));
				pairs.add(new BasicNameValuePair("getSchema", "1"));
				RobinClient.call(Endpoint.USER_ANON_INSPECT, this, "receiveSchemaInfo", this, pairs);
				sIndustry.setVisibility(View.INVISIBLE);
			} else {
				sIndustry.setVisibility(View.VISIBLE);
			}
			// Hidden on every sign-up resume; onItemSelected shows it again when a real industry
			// is picked.
			ibIndustryClear.setVisibility(View.GONE);
		}

		if (isPublic) {
			ivPublicOptions.setImageResource(R.drawable.ic_settings_on);
		} else {
			ivPublicOptions.setImageResource(R.drawable.ic_settings_off);
		}

		// The toggle only flips the local flag and icon; the value reaches the server as
		// showProfile on submit.
		ivPublicOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				isPublic = !isPublic;
				if (isPublic) {
					ivPublicOptions.setImageResource(R.drawable.ic_settings_on);
				} else {
					ivPublicOptions.setImageResource(R.drawable.ic_settings_off);
				}
			}
		});

		bSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Ignores taps until syncResponse resets the flag.
				if (!hasBeenClicked) {
					String url = etBusinessUrl.getText().toString();
					String name = etBusinessName.getText().toString();
					String job = etJobTitle.getText().toString();
					String phone = etBusinessPhone.getText().toString();
					String state = etBusinessState.getText().toString();
					String city = etBusinessCity.getText().toString();
					String email = etBusinessEmail.getText().toString();

					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
					nameValuePair.add(new BasicNameValuePair("businessUrl", url));
					nameValuePair.add(new BasicNameValuePair("businessName", name));
					nameValuePair.add(new BasicNameValuePair("jobTitle", job));
					nameValuePair.add(new BasicNameValuePair("businessPhone", phone));
					// hasLocation=0 is added only when both city and state are empty; both are
					// still sent as empty strings either way.
					if (TextUtils.isEmpty(state) && TextUtils.isEmpty(city)) {
						nameValuePair.add(new BasicNameValuePair("hasLocation", "0"));
					}
					nameValuePair.add(new BasicNameValuePair("businessState", state));
					nameValuePair.add(new BasicNameValuePair("businessCity", city));
					nameValuePair.add(new BasicNameValuePair("businessEmail", email));
					nameValuePair.add(new BasicNameValuePair("showProfile", isPublic ? "1" : "0"));

					String industry = "";
					// Both the placeholder id "-1" and no pick at all are sent as an empty
					// businessIndustry.
					if (!TextUtils.isEmpty(selectedIndustry) && !selectedIndustry.equals("-1")) {
						industry = selectedIndustry;
					}
					nameValuePair.add(new BasicNameValuePair("businessIndustry", industry));
					nameValuePair.add(new BasicNameValuePair("token", RobinLocalManager.findAccessToken(view.getContext())));
					nameValuePair.add(new BasicNameValuePair("_id", RobinLocalManager.getUserId(view.getContext())));

					// The reply goes to syncResponse; the translucent background marks the button
					// as busy until then.
					RobinClient.call(Endpoint.USER_SAVE, BusinessDescriptionActivity.this, "syncResponse", BusinessDescriptionActivity.this, nameValuePair);

					bSubmit.setBackgroundResource(R.color.leprechaun_trans);
					hasBeenClicked = true;
				}
			}
		});
	}

	/**
	 * Returns -1 when no entry has this id. The guid must be non-null.
	 */
	private int getPos(String guid, List<SchemaObj> list) {
		// When nothing matches, the loop leaves pos equal to the list size: with 3 entries and no
		// match, pos ends at 3 and -1 is returned.
		int pos;
		SchemaObj obj;
		for (pos = 0; pos < list.size(); pos++) {
			obj = list.get(pos);
			if (guid.equals(obj.getId())) {
				break;
			}
		}

		return pos < list.size() ? pos : -1;
	}

	/**
	 * The placeholder with id "-1" sits at position 0, which is why positions here are one higher
	 * than indexes in the schema list.
	 */
	private void initSpinner() {
		SchemaManager manager = new SchemaManager(null, this);
		manager.init();
		List<SchemaObj> industries = new ArrayList<SchemaObj>();
		SchemaObj selectIndustry = new SchemaObj();
		selectIndustry.setLabel("Select Industry");
		selectIndustry.setId("-1");
		industries.add(selectIndustry);
		industries.addAll(manager.getList(SchemaType.INDUSTRY));

		SchemaObjAdapter adapter = new SchemaObjAdapter(this, R.layout.list_channel, industries);
		sIndustry.setAdapter(adapter);
		sIndustry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Read from the adapter: a recreated spinner reports its pick before it has a row
				// view. The clear button shows only for a real industry.
				SchemaObj obj = (SchemaObj) parent.getItemAtPosition(pos);
				selectedIndustry = obj.getId();

				if (pos == 0) {
					ibIndustryClear.setVisibility(View.GONE);
				} else {
					ibIndustryClear.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		// The clear button is handed the spinner itself.
		OnClickClearListener listener = new OnClickClearListener();
		listener.setSpinner(sIndustry);
		ibIndustryClear.setOnClickListener(listener);

		// Makes the spinner visible again after the sign-up path hid it while waiting for the
		// schema.
		sIndustry.setVisibility(View.VISIBLE);
	}

	/**
	 * Posted to the main looper because the handler touches views and starts activities, whatever
	 * thread delivers the response.
	 */
	public void syncResponse(final JSONObject json) {
		final Handler h = new Handler(getMainLooper());
		h.post(new Runnable() {

			@Override
			public void run() {
				int code = json.optInt("code");
				JSONObject data = json.optJSONObject("data");

				// Cleared before the code is checked, so after an error, or after returning from
				// the next screen, the user can submit again.
				hasBeenClicked = false;

				if (code == 200) {
					// Geocoding uses the city and state currently in the fields, which are the
					// values just saved.
					GeocodeManager manager = new GeocodeManager(getApplicationContext(), etBusinessCity.getText().toString(), etBusinessState
							.getText().toString());
					manager.sendInfoToServer();

					// A fresh USER_ANON_INSPECT with the session id is answered to
					// SyncResponses.syncUserResponse, and the stored user is refreshed there
					// rather than here.
					SyncResponses sync = new SyncResponses(getApplicationContext());
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
					nameValuePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getApplicationContext())));
					RobinClient.call(Endpoint.USER_ANON_INSPECT, sync, "syncUserResponse", BusinessDescriptionActivity.this, nameValuePairs);

					// Sign-up continues to the next screen while this one stays on the back stack;
					// edit mode sets UserProfileActivity.REFRESH and closes.
					if (!editMode) {
						Intent i = new Intent(getApplicationContext(), SelectUserAboutActivity.class);
						Utils.setBackgroundForIntent(ivBackground, i);
						startActivity(i);
					} else {
						UserProfileActivity.REFRESH = true;
						finish();
					}

				} else if (code == 401) {
					// Code 401 means the login expired: the login screen opens with the
					// "justfinish" extra and a long toast explains why.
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
				} else {
					// Any other code shows the server's message from data.data; if data is missing
					// or the dialog throws, a generic toast is shown instead.
					bSubmit.setBackgroundResource(R.color.leprechaun);
					try {
						AlertHelper.generalAlertDialog(BusinessDescriptionActivity.this, "Error", data.optString("data"));
					} catch (Exception e) {
						Toast.makeText(bSubmit.getContext(), "Something failed. Try again later.", Toast.LENGTH_SHORT).show();
					}
				}

				// Restores the normal button color for every non-200 code, including 401, which
				// the branches above do not always do.
				if (code != 200) {
					bSubmit.setBackgroundResource(R.color.leprechaun);
				}
			}
		});
	}

	public void receiveSchemaInfo(JSONObject obj) {
		if (obj.optInt("code") == 200) {
			JSONObject schema = obj.optJSONObject("data").optJSONObject("schema");
			SchemaManager manager = new SchemaManager(schema, getApplicationContext());
			manager.init();

			// Only a 200 response builds the spinner, on the UI thread; any other code leaves it
			// hidden on the sign-up path.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					initSpinner();
				}
			});

		}
	}

}
