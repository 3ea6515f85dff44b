/*
 * Shows the settings menu, with rows for channels, notifications, help, logout, login and
 * deactivation laid over a background bitmap handed in by the launching intent. onCreate inflates
 * the layout, binds the views and loads that bitmap. initView then runs on every onResume: it
 * applies the font and tint, wires the click and touch listeners, and shows or hides rows by the
 * stored login state. Logging out reruns initView straight away, so the menu switches to its
 * logged-out rows without leaving the screen.
 */
package com.quarevik.businessontapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.fabric.FAM;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.settings.ChannelsActivity;
import com.quarevik.businessontapp.ui.settings.NotificationsActivity;
import com.quarevik.businessontapp.ui.users.LoginActivity;
import com.quarevik.businessontapp.utils.Utils;

public class SettingsActivity extends Activity {
	private ImageView background;
	
	/**
	 * Read from the launching intent in onCreate and passed on to the channels and notifications
	 * screens; the help and login screens get the background ImageView instead.
	 */
	Bitmap bgBmp;

	private View channelsArea;
	private View backBtn;
	private View notificationsArea;
	private View helpArea;
	private View helpDivider;
	private View logoutArea;
	private View loginArea;
	private View deactivateArea;

	private TextView tvChannelsText;
	private TextView tvNotificationsText;
	private TextView tvTopText;
	private TextView tvHelpText;
	private TextView tvLoginText;
	private TextView tvLogoutText;
	private TextView tvDeactivate;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.onResume(this);
		setContentView(R.layout.activity_settings);


		// Must follow setContentView, because findViewById searches the inflated layout, and must
		// come before onResume, because initView uses every field bound here.
		bindView();

		FAM.logActivityViewed("Settings");
		
		bgBmp = Utils.getBackgroundFromIntent(getIntent());
		background.setImageBitmap(bgBmp);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Utils.onPause(this);
	}

	/**
	 * Only looks views up; their listeners, fonts and visibility are set in initView.
	 */
	private void bindView() {
		background = (ImageView) findViewById(R.id.settings_background);
		backBtn = findViewById(R.id.settings_back_btn);
		tvTopText = (TextView) findViewById(R.id.settings_top_text);
		helpArea = findViewById(R.id.settings_help_area);
		tvHelpText = (TextView) findViewById(R.id.settings_help_text);
		helpDivider = findViewById(R.id.settings_help_bottom_divider);
		
		channelsArea = findViewById(R.id.settings_channels_area);
		tvChannelsText = (TextView) findViewById(R.id.settings_channels_text);
		notificationsArea = findViewById(R.id.settings_notifications_area);
		tvNotificationsText = (TextView) findViewById(R.id.settings_notifications_text);
		
		logoutArea = findViewById(R.id.settings_logout_area);
		tvLogoutText = (TextView) findViewById(R.id.settings_logout_text);
		loginArea = findViewById(R.id.settings_login_area);
		tvLoginText = (TextView) findViewById(R.id.settings_login_text);
		deactivateArea = findViewById(R.id.settings_deactivate_area);
		tvDeactivate = (TextView) findViewById(R.id.settings_deactivate_text);
		
	}

	/**
	 * Runs on every onResume, so a login made on another screen shows up when the user returns
	 * here; listeners and the typeface are rebuilt each time.
	 */
	private void initView() {
		
		int color = getResources().getColor(R.color.color_filter);
		// MULTIPLY blends the filter colour into the image, so each pixel either darkens or keeps
		// its value.
		background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		
		Typeface face = Typeface.createFromAsset(getAssets(),
				"fonts/RobotoCondensed-Regular.ttf");
		

		tvTopText.setTypeface(face);
		
		tvChannelsText.setTypeface(face);
		tvNotificationsText.setTypeface(face);
		tvHelpText.setTypeface(face);
		tvLogoutText.setTypeface(face);
		tvLoginText.setTypeface(face);
		tvDeactivate.setTypeface(face);
		

		helpArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent detailIntent = new Intent(getBaseContext(),
						FirstLaunchHelpActivity.class);
				Utils.setBackgroundForIntent(background, detailIntent);
				startActivity(detailIntent);

			}
		});
		
		// Channel and logout clicks are wired only for a logged-in user; for anyone else those
		// rows are GONE, which hides them and stops them from getting touches.
		if (RobinLocalManager.isLoggedIn(this)) {
			channelsArea.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(SettingsActivity.this,
							ChannelsActivity.class);
					Utils.setBitmapToIntent(bgBmp, i);
					startActivity(i);
				}
			});
			
			logoutArea.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The stored login state changes first, so initView shows the logged-out rows.
					RobinLocalManager.setLoggedOut(getApplicationContext());
					initView();
				}
			});
			
			channelsArea.setVisibility(View.VISIBLE);
			notificationsArea.setVisibility(View.VISIBLE);
			helpDivider.setVisibility(View.VISIBLE);
			logoutArea.setVisibility(View.VISIBLE);
			deactivateArea.setVisibility(View.VISIBLE);
			loginArea.setVisibility(View.GONE);
			
		} else {
			// A logged-out user sees only the help and login rows.
			channelsArea.setVisibility(View.GONE);
			helpDivider.setVisibility(View.GONE);
			notificationsArea.setVisibility(View.GONE);			
			logoutArea.setVisibility(View.GONE);
			deactivateArea.setVisibility(View.GONE);
			loginArea.setVisibility(View.VISIBLE);
		}
		
		// Shared press feedback: a row gets a highlight on ACTION_DOWN, and the highlight is
		// cleared again on ACTION_UP or ACTION_CANCEL, so a drag off the row also clears it.
		View.OnTouchListener onTouch = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.color.white_transparent2);
				} else if ((event.getAction() == MotionEvent.ACTION_UP)
						|| (event.getAction() == MotionEvent.ACTION_CANCEL)) {
					v.setBackgroundResource(R.color.transparent);
				}
				// Returning false leaves the event unconsumed, so the row's click listener still
				// fires.
				return false;
			}
		};
		
		logoutArea.setOnTouchListener(onTouch);
		notificationsArea.setOnTouchListener(onTouch);
		deactivateArea.setOnTouchListener(onTouch);
		loginArea.setOnTouchListener(onTouch);
		channelsArea.setOnTouchListener(onTouch);
		helpArea.setOnTouchListener(onTouch);
		
		notificationsArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsActivity.this,
						NotificationsActivity.class);
				Utils.setBitmapToIntent(bgBmp, i);
				startActivity(i);
			}
		});
		
		loginArea.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				Utils.setBackgroundForIntent(background, i);
				startActivity(i);
			}
		});
		
		// Uses the normal back handling, so this button and the hardware back key do the same
		// thing.
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});
		
		// Hands the address to whichever app handles ACTION_VIEW, so the deactivation page opens
		// outside this app.
		deactivateArea.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://company.example/deactivate"));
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
	 * Takes a View so that it fits a layout onClick handler; it ends the activity.
	 */
	public void closeView(View view) {
		finish();
	}
}
