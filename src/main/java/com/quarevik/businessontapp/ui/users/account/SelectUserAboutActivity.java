/*
 * Shows a screen where the user picks an optional talent, skill and hobby from schema lists, then
 * saves the picks through the backend. onCreate settles edit mode before bindView, which needs it
 * to show or hide the skip button. onResume calls initView, which fills each spinner once, with a
 * placeholder at position 0, and wires listeners that copy the chosen positions into fields. The
 * submit listener turns those positions back into schema ids and posts them, naming onReceive as
 * the callback. onReceive either moves on or finishes on success, sends the user to log in on 401,
 * and otherwise shows the server's message.
 */
package com.quarevik.businessontapp.ui.users.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.quarevik.businessontapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SelectUserAboutActivity extends Activity
{
	/**
	 * Used both as the intent extra and as the saved-state key. In edit mode the skip button is
	 * hidden, and a successful save finishes this screen instead of moving on to the vanity URL
	 * screen.
	 */
	static public final String EDIT_MODE = "editMode";

	private View bSkip, ibTalentClear, ibSkillClear, ibHobbyClear, backBtn;
	private Spinner sTalent, sSkill, sHobby;
	private Button bSubmit;
	private ImageView ivBackground;
	/**
	 * Set to true once a save request is sent; later submit taps do nothing until onReceive clears
	 * it on a non-200 reply. On 200 the activity finishes, so it is never cleared there.
	 */
	private boolean postTapped;
	private boolean editMode;

	/**
	 * These hold spinner positions, which count the placeholder, so 0 (also the initial value)
	 * means nothing chosen for that category.
	 */
	private int selectedTalent;
	private int selectedSkill;
	private int selectedHobby;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_about);
		FAM.logActivityViewed("User About");

		// On first creation the flag comes from the intent and defaults to false; after recreation
		// it comes from the saved bundle, so rotation keeps the mode.
		if(savedInstanceState == null)
			editMode = getIntent().getBooleanExtra(EDIT_MODE, false);
		else
			editMode = savedInstanceState.getBoolean(EDIT_MODE);

		// Must run after editMode is set, because bindView reads it to decide whether the skip
		// button is visible.
		bindView();

		// The background bitmap passed in the intent is tinted with a multiply filter; the same
		// ImageView is handed on to the next screens through Utils.setBackgroundForIntent.
		ivBackground.setImageBitmap(Utils.getBackgroundFromIntent(getIntent()));
		int color = getResources().getColor(R.color.color_filter);
		ivBackground.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putBoolean(EDIT_MODE, editMode);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		Utils.onPause(this);
	}

	private void bindView()
	{
		backBtn = findViewById(R.id.user_about_back_btn);
		bSkip = findViewById(R.id.user_about_next);
		ivBackground = (ImageView) findViewById(R.id.user_about_background);
		sTalent = (Spinner) findViewById(R.id.user_about_talent_spinner);
		sSkill = (Spinner) findViewById(R.id.user_about_skill_spinner);
		sHobby = (Spinner) findViewById(R.id.user_about_hobby_spinner);

		ibTalentClear = findViewById(R.id.user_about_talent_clear);
		ibSkillClear = findViewById(R.id.user_about_skill_clear);
		ibHobbyClear = findViewById(R.id.user_about_hobby_clear);

		bSubmit = (Button) findViewById(R.id.user_about_submit);

		Typeface light = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		((TextView) findViewById(R.id.top_text)).setTypeface(light);
		bSubmit.setTypeface(light);

		if(editMode)
			bSkip.setVisibility(View.GONE);
		else
			bSkip.setVisibility(View.VISIBLE);

		Typeface lato = Typeface.createFromAsset(getAssets(), "fonts/Lato-Reg.ttf");
		((TextView) findViewById(R.id.user_about_top_text)).setTypeface(lato);
		((TextView) findViewById(R.id.user_about_skill_text)).setTypeface(lato);
		((TextView) findViewById(R.id.user_about_talent_text)).setTypeface(lato);
		((TextView) findViewById(R.id.user_about_hobby_text)).setTypeface(lato);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Utils.onResume(this);

		initView();
	}

	/**
	 * Runs on every resume. It builds the three adapters and listeners on the first resume only,
	 * so a later resume keeps the user's unsaved picks.
	 */
	private void initView()
	{
		if(sTalent.getAdapter() != null)
			return;

		// init is called before getList, here and again in the submit listener, which builds its
		// own SchemaManager.
		SchemaManager sManager = new SchemaManager(null, this);
		sManager.init();
		List<SchemaObj> talents = new ArrayList<>();
		List<SchemaObj> skills = new ArrayList<>();
		List<SchemaObj> hobbies = new ArrayList<>();
		List<SchemaObj> talentSchemaList = sManager.getList(SchemaType.TALENTS);
		List<SchemaObj> skillSchemaList = sManager.getList(SchemaType.SKILLS);
		List<SchemaObj> hobbySchemaList = sManager.getList(SchemaType.HOBBIES);

		// TALENTS
		SchemaObj talentSelect = new SchemaObj();
		talentSelect.setLabel("Select Talent");
		talentSelect.setId("-1");
		talents.add(talentSelect);

		SchemaObj skillSelect = new SchemaObj();
		skillSelect.setId("-1");
		skillSelect.setLabel("Select Skill");
		skills.add(skillSelect);

		SchemaObj hobbiesSelect = new SchemaObj();
		hobbiesSelect.setId("-1");
		hobbiesSelect.setLabel("Select Hobby");
		hobbies.add(hobbiesSelect);

		talents.addAll(talentSchemaList);
		skills.addAll(skillSchemaList);
		hobbies.addAll(hobbySchemaList);

		SchemaObjAdapter talentAdapter = new SchemaObjAdapter(this, R.layout.list_channel, talents);
		SchemaObjAdapter skillAdapter = new SchemaObjAdapter(this, R.layout.list_channel, skills);
		SchemaObjAdapter hobbyAdapter = new SchemaObjAdapter(this, R.layout.list_channel, hobbies);

		sTalent.setAdapter(talentAdapter);
		sSkill.setAdapter(skillAdapter);
		sHobby.setAdapter(hobbyAdapter);

		// Records the position and shows the clear button only when a real entry, not the
		// placeholder, is chosen. The skill and hobby listeners below follow the same pattern.
		sTalent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				selectedTalent = pos;
				if(pos == 0)
					ibTalentClear.setVisibility(View.GONE);
				else
					ibTalentClear.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		sSkill.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				selectedSkill = pos;
				if(pos == 0)
					ibSkillClear.setVisibility(View.GONE);
				else
					ibSkillClear.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		sHobby.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				selectedHobby = pos;
				if(pos == 0)
					ibHobbyClear.setVisibility(View.GONE);
				else
					ibHobbyClear.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// In edit mode with a logged-in user, the spinners start on the user's stored ids.
		// setSelection also triggers the listeners above, which set the selected fields. An empty
		// id leaves that spinner on the placeholder.
		if(editMode && RobinLocalManager.isLoggedIn(this))
		{
			User u = RobinLocalManager.getUser(this);
			String talentGuid = u.getTalent();
			String skillGuid = u.getSkill();
			String hobbyGuid = u.getHobby();

			if(!(TextUtils.isEmpty(talentGuid)))
			{
				sTalent.setSelection(getPos(talentGuid, talents));
				ibTalentClear.setVisibility(View.VISIBLE);
			}
			if(!TextUtils.isEmpty(skillGuid))
			{
				sSkill.setSelection(getPos(skillGuid, skills));
				ibSkillClear.setVisibility(View.VISIBLE);
			}
			if(!TextUtils.isEmpty(hobbyGuid))
			{
				sHobby.setSelection(getPos(hobbyGuid, hobbies));
				ibHobbyClear.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			ibTalentClear.setVisibility(View.GONE);
			ibSkillClear.setVisibility(View.GONE);
			ibHobbyClear.setVisibility(View.GONE);
		}

		// Each clear button gets its own listener bound to one spinner, so clearing one category
		// leaves the other two as they are.
		OnClickClearListener t = new OnClickClearListener();
		t.setSpinner(sTalent);
		ibTalentClear.setOnClickListener(t);
		OnClickClearListener s = new OnClickClearListener();
		s.setSpinner(sSkill);
		ibSkillClear.setOnClickListener(s);
		OnClickClearListener h = new OnClickClearListener();
		h.setSpinner(sHobby);
		ibHobbyClear.setOnClickListener(h);

		backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onBackPressed();
			}
		});

		// Goes forward without saving. The skip button is only visible outside edit mode.
		bSkip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(getApplicationContext(), SelectVanityURLActivity.class);
				Utils.setBackgroundForIntent(ivBackground, intent);
				startActivity(intent);
			}
		});

		bSubmit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(!postTapped)
				{
					// At least one of the three positions must be above 0, meaning a real entry is
					// chosen, before anything is sent.
					if(selectedHobby <= 0 && selectedSkill <= 0 && selectedTalent <= 0)
					{
						Toast.makeText(getApplicationContext(), "You don't have anything selected, you need to select one to save", Toast.LENGTH_LONG).show();
					}
					else
					{
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						String talentId = "";
						String skillsId = "";
						String hobbyId = "";

						// The lists are loaded again here, and the positions are turned back into
						// ids by subtracting one for the placeholder.
						SchemaManager sManager = new SchemaManager(null, view.getContext());
						sManager.init();
						List<SchemaObj> talentSchemaList = sManager.getList(SchemaType.TALENTS);
						List<SchemaObj> skillSchemaList = sManager.getList(SchemaType.SKILLS);
						List<SchemaObj> hobbySchemaList = sManager.getList(SchemaType.HOBBIES);

						// Spinner positions are offset by one because of the "Select ..." placeholder entry
						try
						{
							// Any exception from the lookup is printed and leaves that id as an
							// empty string, which is still sent.
							if(selectedTalent > 0)
								talentId = talentSchemaList.get(selectedTalent - 1).getId();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}

						try
						{
							if(selectedSkill > 0)
								skillsId = skillSchemaList.get(selectedSkill - 1).getId();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}

						try
						{
							if(selectedHobby > 0)
								hobbyId = hobbySchemaList.get(selectedHobby - 1).getId();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}

						// All five parameters are always sent. A category left on its placeholder
						// goes out as an empty string, and the token and user id come from local
						// storage.
						params.add(new BasicNameValuePair("skills", skillsId));
						params.add(new BasicNameValuePair("hobby", hobbyId));
						params.add(new BasicNameValuePair("businessTalent", talentId));
						params.add(new BasicNameValuePair("token", RobinLocalManager.findAccessToken(view.getContext())));
						params.add(new BasicNameValuePair("_id", RobinLocalManager.getUserId(view.getContext())));

						// The string "onReceive" names the public method below, so renaming that
						// method means changing this string too. postTapped is set only after the
						// call has been issued.
						RobinClient.call(Endpoint.USER_SAVE, SelectUserAboutActivity.this, "onReceive", view.getContext(), params);
						postTapped = true;
					}
				}
			}
		});
	}

	/**
	 * Returns the index of the first entry whose id equals guid, counting the placeholder at index
	 * 0. When nothing matches it returns 0, the placeholder.
	 */
	private int getPos(String guid, List<SchemaObj> list)
	{
		int i = 0;
		for(i=0; i<list.size(); i++)
		{
			SchemaObj c = list.get(i);
			// guid is the receiver of equals, so an entry with a null id just fails to match.
			// Callers only pass non-empty guids.
			if(guid.equals(c.getId()))
				return i;
		}
		return 0;
	}

	public void onReceive(final JSONObject json)
	{
		// Everything is wrapped in runOnUiThread, so the toasts, field updates and navigation run
		// on the UI thread whichever thread delivers the reply.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// optInt gives 0 when "code" is missing, which falls to the generic error branch
				// at the end.
				int resultCode = json.optInt("code");
				JSONObject data = json.optJSONObject("data");

				if(resultCode == 200)
				{
					// On success a second request is sent with the session id. Its reply goes to
					// SyncResponses rather than to this activity, so finishing here does not wait
					// for it.
					SyncResponses syncResponses = new SyncResponses(getApplicationContext());
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
					nameValuePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getApplicationContext())));
					RobinClient.call(Endpoint.USER_ANON_INSPECT, syncResponses, "syncUserResponse", SelectUserAboutActivity.this, nameValuePairs);

					// Static flag read by UserProfileActivity; it is set before this screen
					// finishes, whichever branch follows.
					UserProfileActivity.REFRESH = true;
					// Only outside edit mode does the flow continue to the vanity URL screen.
					// finish runs in both cases, so pressing back does not return to this screen.
					if(!editMode)
					{
						Intent intent = new Intent(SelectUserAboutActivity.this, SelectVanityURLActivity.class);
						Utils.setBackgroundForIntent(ivBackground, intent);
						startActivity(intent);
					}
					finish();
				}
				else if(resultCode == 401)
				{
					// The session is no longer valid, so the user is sent to log in again. This
					// screen stays open underneath and takes a new submit once they are back.
					postTapped = false;
					// The "justfinish" extra is passed to LoginActivity along with the current
					// background.
					Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
					Utils.setBackgroundForIntent(ivBackground, intent);
					intent.putExtra("justfinish", true);
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(getApplicationContext(), "Your login has expired, please login again", Toast.LENGTH_LONG).show();
						}
					});
					startActivity(intent);
				}
				else
				{
					postTapped = false;
					try
					{
						// optJSONObject gives null when "data" is absent or not an object. The
						// resulting exception is caught, and the generic message is shown instead.
						Toast.makeText(getApplicationContext(), data.optString("data"), Toast.LENGTH_LONG).show();
					}
					catch(Exception e)
					{
						Toast.makeText(getApplicationContext(), "Something failed. Try again later.", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}
}
