/*
 * A settings screen that lists content channels with on/off switches and keeps the user's
 * hidden-channel list in local storage and on the server. Each onResume rebuilds the list from
 * RobinLocalManager. Only channels marked both enabled and public appear, and a channel's switch
 * is on unless its id is in the hidden list. When a switch changes, the adapter calls
 * alertServerOfChange through IOnOff, which updates local storage first and then sends the whole
 * hidden list with USER_SAVE.
 */
package com.quarevik.businessontapp.ui.settings;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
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

public class ChannelsActivity extends Activity implements IOnOff {
	private ImageView background;
	private View backBtn;
	private TextView tvTopText;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channels);
		FAM.logActivityViewed("Channels");
		bindView();
		background.setImageBitmap(Utils.getBackgroundFromIntent(getIntent()));
	}

	private void bindView() {
		background = (ImageView) findViewById(R.id.channels_background);
		backBtn = findViewById(R.id.channels_back_btn);
		tvTopText = (TextView) findViewById(R.id.channels_top_text);
		listView = (ListView) findViewById(android.R.id.list);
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
		Typeface face = Typeface
				.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		tvTopText.setTypeface(face);

		// Content types and hidden ids are read again on each resume, so changes made elsewhere
		// show up when the screen returns.
		JSONArray array = RobinLocalManager.getContentTypes(this);
		JSONArray hidden = RobinLocalManager.getHiddenChannels(this);
		List<String> hiddenArray = new ArrayList<String>();
		if (hidden != null) {
			for (int i = 0; i < hidden.length(); i++)
				hiddenArray.add(hidden.optString(i));
		}

		List<SettingOnOff> settings = new ArrayList<SettingOnOff>();
		if (array != null) {
			for (int k = 0; k < array.length(); k++) {
				JSONObject obj = array.optJSONObject(k);
				if (obj != null) {
					boolean enabled = obj.optBoolean("enabled");
					boolean pub = obj.optBoolean("public");
					// A channel missing either flag reads as false through optBoolean and is left
					// out.
					if (enabled && pub) {
						String id = obj.optString("_id");
						String label = obj.optString("label");
						SettingOnOff s = new SettingOnOff();
						// Example: hidden ids [a, b] make channel a start switched off and channel
						// c switched on.
						s.setEnabled(!hiddenArray.contains(id));
						s.setText(Utils.cleanUpText(label));
						s.setId(id);
						settings.add(s);
					}
				}
			}

			SettingsOnOffAdapter adapter = new SettingsOnOffAdapter(this,
					R.layout.list_settings_on_off, settings);
			adapter.setCallback(this);
			listView.setAdapter(adapter);
		} else {
			Toast.makeText(getApplicationContext(), "Their was a issue. Try again later.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void alertServerOfChange(String id, boolean enabled) {
		// Hiding the channel that is currently selected also clears the stored selection, so it is
		// not left pointing at a hidden channel.
		if(!enabled){
			RobinLocalManager.addHiddenChannels(id, this);
			String currentId = RobinLocalManager.getChannelId(this);
			if (!TextUtils.isEmpty(currentId) && currentId.equals(id)) {
				RobinLocalManager.setChannelId(this, null);
			}
		} else {
			RobinLocalManager.removeHiddenChannels(id, this);
		}
		
		// The full hidden list is sent each time, not just the changed id; each id becomes its own
		// hiddenChannels[] pair, so [a, b] adds two pairs.
		JSONArray array = RobinLocalManager.getHiddenChannels(this);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("token", RobinLocalManager.findAccessToken(this)));
		pairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(this)));
		pairs.add(new BasicNameValuePair("_id", RobinLocalManager.getUserId(this)));
		for(int i = 0;i < array.length(); i++)
			pairs.add(new BasicNameValuePair("hiddenChannels[]", array.optString(i)));
		// With no hidden ids, a single empty hiddenChannels value is sent, so the request still
		// carries the field and can express an empty list.
		if(array.length()==0)
			pairs.add(new BasicNameValuePair("hiddenChannels", ""));
		
		// The reply is routed by name to onReceive and ignored; local storage is already updated
		// whatever the server answers.
		RobinClient.call(Endpoint.USER_SAVE, this, "onReceive", this, pairs);
	}
	
	public void onReceive(JSONObject json) {
		//NO NEED TO DO ANYTHING
	}

}
