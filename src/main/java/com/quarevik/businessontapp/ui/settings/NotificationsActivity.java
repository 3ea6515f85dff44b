/*
 * A settings screen that lists notification topics with on/off switches and keeps subscriptions
 * both locally and on the server. On the first resume it requests GCM_ALL, and initList turns the
 * reply into switches. Only topics marked enabled and public are shown; each is keyed by its "key"
 * field and switched on when RobinLocalManager records a subscription. Toggling a switch calls
 * alertServerOfChange through IOnOff, which updates the local subscription set and then calls the
 * subscribe or unsubscribe endpoint. The progress bar is shown for the load and hidden when the
 * reply is handled.
 */
package com.quarevik.businessontapp.ui.settings;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.fabric.FAM;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.interfaces.IOnOff;
import com.quarevik.businessontapp.model.listmodel.SettingOnOff;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.adapters.SettingsOnOffAdapter;
import com.quarevik.businessontapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsActivity extends Activity implements IOnOff {
	private ImageView background;
	private View backBtn;
	private TextView tvTopText; 
	private ListView listView;
	private TextView tvSendNotificationsWhen;
	private ProgressBar pb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications_settings);
		FAM.logActivityViewed("Notifications");
		bindView();
		background.setImageBitmap(Utils.getBackgroundFromIntent(getIntent()));	
	}

	private void bindView() {
		background = (ImageView) findViewById(R.id.notifications_background);
		tvTopText = (TextView) findViewById(R.id.notifications_top_text);
		listView = (ListView) findViewById(android.R.id.list);
		backBtn = findViewById(R.id.notifications_back_btn);
		tvSendNotificationsWhen = (TextView)findViewById(R.id.notifications_should_send_text);
		pb = (ProgressBar) findViewById(R.id.notifications_progress);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Utils.onResume(this);
		initView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Utils.onPause(this);
	}
	
	private void initView() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		Typeface roboto =Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Regular.ttf");
		tvTopText.setTypeface(roboto);
		tvSendNotificationsWhen.setTypeface(roboto);
		// The adapter check makes the request happen once per activity instance; later resumes
		// keep the list already shown.
		if (listView.getAdapter() == null) {
			callForNotifications();
		}
	}
	
	private void callForNotifications() {
		pb.setVisibility(View.VISIBLE);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// No parameters are sent; the reply goes to initList, named by string, with this activity
		// as the receiver.
		RobinClient.call(Endpoint.GCM_ALL, this, "initList", this, pairs);
	}

	public void initList(JSONObject json) {
		// Any response that is null or whose code is not 200 hides the progress bar, leaves the
		// list empty and says so.
		if (json != null && json.optInt("code") == 200) {
			final List<SettingOnOff> settings = new ArrayList<SettingOnOff>();
			JSONArray data = json.optJSONArray("data");
			// Each entry is shown only when both enabled and public read true; a missing flag
			// counts as false.
			for (int i = 0; i < data.length(); i++) {
				JSONObject object = data.optJSONObject(i);
				boolean enabled = object.optBoolean("enabled");
				boolean pub = object.optBoolean("public");
				if (enabled && pub) {
					SettingOnOff onOff = new SettingOnOff();
					String id = object.optString("key");
					onOff.setId(id);
					// The switch reflects the locally stored subscription, not any state in the
					// reply.
					onOff.setEnabled(RobinLocalManager.isGCMSubscribed(this, id));
					onOff.setText(Utils.cleanUpText(object.optString("label")));
					settings.add(onOff);
				}
			}
			// View.post runs the adapter swap and progress-bar change on the UI thread, whichever
			// thread delivers the response.
			listView.post(new Runnable() {
				@Override
				public void run() {
					SettingsOnOffAdapter adapter = new SettingsOnOffAdapter(
							NotificationsActivity.this,
							R.layout.list_settings_on_off, settings);
					adapter.setCallback(NotificationsActivity.this);
					listView.setAdapter(adapter);
					pb.setVisibility(View.GONE);
				}
			});
		} else {
			pb.post(new Runnable() {
				@Override
				public void run() {
					pb.setVisibility(View.GONE);
					Toast.makeText(getApplicationContext(), "There was a problem, try again later", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	@Override
	public void alertServerOfChange(String id, boolean enabled) {
		Endpoint endpoint;
		// Local state changes before the request goes out, so the switch position is kept locally
		// whatever the server replies.
		if (enabled) {
			endpoint = Endpoint.SUBSCRIBE_A_NOTICE;
			RobinLocalManager.addGCMSubscribed(this, id);
		} else {
			endpoint = Endpoint.UNSUBSCRIBE_TO_A_NOTICE;
			RobinLocalManager.removeGCMSubscribed(id, this);
		}
		
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("token", RobinLocalManager.findAccessToken(this)));
		pairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(this)));
		pairs.add(new BasicNameValuePair("_id", RobinLocalManager.getUserId(this)));
		// keyType carries the topic key that initList stored as the item id.
		pairs.add(new BasicNameValuePair("keyType", id));
		
		RobinClient.call(endpoint, this, "onReceive", this, pairs);
	}
	
	/**
	 * The reply is not acted on; local subscription state was already set in alertServerOfChange.
	 */
	public void onReceive(JSONObject json) {
		if (json != null && json.optInt("code") == 200) {
		}
	}

}
