/*
 * Shows the top users for one statistic, beside a circle giving the viewed user's own percentage
 * for it. The label, percentage, statistic id and user id come from the saved state when the
 * activity is recreated, and otherwise from the launching intent. onSaveInstanceState writes them
 * back. onResume calls initView, which fills the texts and, only while no list adapter is set,
 * requests the LEADERBOARD endpoint with the statistic id. receive turns the reply into
 * LeaderboardPosition items on an adapter, and tapping a row opens that user's profile.
 */
package com.quarevik.businessontapp.ui.users;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.fabric.FAM;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.listmodel.LeaderboardPosition;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.adapters.LeaderboardAdapter;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;
import com.quarevik.businessontapp.utils.Utils;
import com.quarevik.businessontapp.views.CircleStatView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderboardActivity extends ListActivity {

	private TextView tvLabel;
	private TextView tvTopTen;
	private TextView tvCircleText;
	private CircleStatView circleStatView;
	
	private String userId;
	private String label;
	private String statId;
	
	/**
	 * Percentage shown in the circle and its text; it defaults to 0 when the intent lacks it.
	 */
	private int userPercentage;

	private ImageView backBtn;
	private ImageView background;
	private ProgressBar progressBar;
	private TextView tvTopText;

	/**
	 * Each key serves both as an intent extra name and as a saved-state bundle key, so launchers
	 * and onSaveInstanceState must use the same constants.
	 */
	public static String EXTRA_LABEL = "label";
	public static String EXTRA_USER_STAT = "user_stat";
	public static String EXTRA_STAT_ID = "id";
	public static String EXTRA_USER_ID = "userId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leaderboards);
        FAM.logActivityViewed("Leaderboard");

		// Saved state takes precedence over the intent so the values survive recreation. These
		// fields must be set before bindView, which passes userPercentage to the circle.
		if (savedInstanceState != null) {
			this.label = savedInstanceState.getString(EXTRA_LABEL);
			this.userPercentage = savedInstanceState.getInt(EXTRA_USER_STAT);
			this.statId = savedInstanceState.getString(EXTRA_STAT_ID);
			this.userId = savedInstanceState.getString(EXTRA_USER_ID);
		} else {
			this.label = getIntent().getStringExtra(EXTRA_LABEL);
			this.userPercentage = getIntent().getIntExtra(EXTRA_USER_STAT, 0);
			this.statId = getIntent().getStringExtra(EXTRA_STAT_ID);
			this.userId = getIntent().getStringExtra(EXTRA_USER_ID);
		}// end else

		this.bindView();

		// Without a bitmap, the background view keeps what the layout gives it; with one, the deep
		// filter color is multiplied over it.
		Bitmap bmp = Utils.getBackgroundFromIntent(getIntent());
		if( bmp != null) {
			int color = getResources().getColor(R.color.deep_filter);
			background.setImageBitmap(bmp);
			background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}// end if

	}// end void

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_LABEL, label);
		outState.putString(EXTRA_STAT_ID, statId);
		outState.putInt(EXTRA_USER_STAT, userPercentage);
		outState.putString(EXTRA_USER_ID, this.userId);
	}// end on Save Instance state

	/**
	 * Looks up the views, applies fonts, picks the circle side text and wires the back button.
	 * onCreate calls it before setting the background because that step uses the background field
	 * filled here.
	 */
	private void bindView() {
		this.background = (ImageView) findViewById(R.id.leaderboard_background);
		this.backBtn = (ImageView) findViewById(R.id.leaderboard_back_btn);
		this.tvTopText = (TextView) findViewById(R.id.top_text);
		this.tvTopTen = (TextView) findViewById(R.id.leaderboard_top_ten);
		this.circleStatView = (CircleStatView) findViewById(R.id.leaderboard_circle);
		this.circleStatView.setPercentile(this.userPercentage);
		this.circleStatView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		this.tvCircleText = (TextView) findViewById(R.id.leaderboard_circle_text);
		this.tvLabel = (TextView) findViewById(R.id.leaderboard_label);
		this.progressBar = (ProgressBar) findViewById(R.id.leaderboard_progress);

		Typeface face = Typeface.createFromAsset(getAssets(),
				"fonts/RobotoCondensed-Regular.ttf");
		tvTopText.setTypeface(face);
		Typeface lato = Typeface
				.createFromAsset(getAssets(), "fonts/Lato-Reg.ttf");
		tvLabel.setTypeface(face);
		tvTopTen.setTypeface(lato);
		tvCircleText.setTypeface(lato);

		// Change text if user is looking at his profile or someone else's
		TextView circleSideText = (TextView) findViewById(R.id.leaderboard_circle_side_text);
		// With no user id, the side text keeps its layout value. Otherwise the id is compared with
		// the locally stored one: viewing one's own stat gives "Your Interest In", and any other
		// id gives "Their Interest In".
		if (!TextUtils.isEmpty(this.userId)) {
			if (userId.equals(RobinLocalManager.getUserId(getApplicationContext()))) {
				circleSideText.setText("Your Interest In");
			} else {
				circleSideText.setText("Their Interest In");
			}
		}

		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});

	}// end bindView

	@Override
	protected void onResume() {
		super.onResume();
		Utils.onResume(this);
		this.initView();
	}// end on Resume

	@Override
	protected void onPause() {
		super.onPause();
		Utils.onPause(this);
	}

	/**
	 * Called on every resume. A failed request leaves the adapter null, so the next resume sends
	 * the request again. After a success, returning to the screen reuses the existing list without
	 * a new call.
	 */
	private void initView() {
		this.tvLabel.setText(Utils.cleanUpText(label.toUpperCase()));
		this.tvTopTen.setText("GURUS");
		this.tvCircleText.setText(this.userPercentage + "%");

		if (getListAdapter() == null) {
			progressBar.setVisibility(View.VISIBLE);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("_id", statId));
			RobinClient.call(Endpoint.LEADERBOARD, this, "receive", this,
					params);

		}

		// Send to user page with clicking on item
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// Rows come from the LeaderboardAdapter built in receive, so each item is a
				// LeaderboardPosition. Its name and id are passed as the "username" and "UserId"
				// extras.
				LeaderboardPosition pos = (LeaderboardPosition) parent
						.getItemAtPosition(position);

				// Send to user page
				Intent i = new Intent(getApplicationContext(), UserProfileActivity.class);
				i.putExtra("username", pos.getName());
				i.putExtra("UserId", pos.getId());
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}

		});
	}// end init View

	/**
	 * Builds the whole list first, then hands it to the UI thread to set the adapter and hide the
	 * progress bar. Any code other than 200, including a missing one read as 0, shows a toast
	 * instead and leaves the adapter unset, which lets initView retry later.
	 */
	public void receive(JSONObject data) {
		if (data.optInt("code") == 200) {
			final List<LeaderboardPosition> leaderboard = new ArrayList<LeaderboardPosition>();
			JSONArray posArray = data.optJSONArray("data");
			for (int i = 0; i < posArray.length(); i++) {
				JSONObject obj = posArray.optJSONObject(i);
				LeaderboardPosition pos = new LeaderboardPosition();
				pos.setName(obj.optString("name"));
				// Missing fields fall back to the opt defaults: an empty string for text and 0 for
				// the position.
				pos.setPos(obj.optInt("position"));
				pos.setId(obj.optString("_id"));
				pos.setImage(obj.optString("image"));
				leaderboard.add(pos);
			}// end for

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					LeaderboardAdapter adapter = new LeaderboardAdapter(
							getApplicationContext(),
							R.layout.list_leaderboard_pos, leaderboard);
					setListAdapter(adapter);

					progressBar.setVisibility(View.GONE);
				}
			});
		} else {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "Couldn't retrieve leaderboards. Try again later.",
							Toast.LENGTH_SHORT).show();
					progressBar.setVisibility(View.GONE);
				}
			});
		}
	}// end receive

}// end class
