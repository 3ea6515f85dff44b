/*
 * Shows one post in the feed list. The post comes either as JSON in the launching intent or is
 * fetched by id, with receiveViewPost as the callback. getPost reads the post id, the JSON and the
 * back-button flag from the intent or from saved state. It pushes the id onto a queue that works
 * as a history stack. initView builds a single-item adapter once JSON is present, and closes the
 * screen when a finished fetch produced none. Back presses flip slideshows backward and ask before
 * leaving an unfinished survey. Otherwise doFlipToFront pops the stack and refetches the previous
 * post, and leaves only when one post is left. Most ISearch methods are no-ops or return fixed
 * values here.
 */
package com.quarevik.businessontapp.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.fabric.FAM;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.interfaces.ISearch;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.adapters.FeedArrayAdapter;
import com.quarevik.businessontapp.utils.Utils;
import com.quarevik.businessontapp.views.FeedList;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewPostActivity extends FragmentActivity implements ISearch {

	/**
	 * Loaded in bindView; goToChannel searches it to turn a channel id into a channel name.
	 */
	public JSONArray contentTypes = null;
	private View closeButton;
	public FeedList feedList;
	public static final String EXTRA_VALUES = "values";
	public static final String EXTRA_POST_ID = "post_id";
	public static final String EXTRA_SHOW_BACK_BUTTON = "homeBackButton";
	public static final String SAVED_QUEUE = "queue";

	/**
	 * Tells "still waiting" apart from "answered without a post": initView only reports a failure
	 * once this is true and values is still null.
	 */
	private boolean responseReceived;
	private String values;
	public String postId;
	/**
	 * History of post ids; the last element is the post on screen, and doFlipToFront pops it to go
	 * back one post.
	 */
	private ArrayList<String> queue;

	FeedArrayAdapter adapter;
	private View navMenu;
	private HorizontalScrollView navScroll;
	private ImageView navMenuImage;
	private boolean showHomeBack = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed);
		bindView();
		FAM.logActivityViewed("View A Post");
		// Passing the saved bundle lets a recreated activity take its state back instead of
		// rereading the intent.
		getPost(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_VALUES, values);
		outState.putString(EXTRA_POST_ID, postId);
		outState.putBoolean(EXTRA_SHOW_BACK_BUTTON, showHomeBack);
		// ArrayList is Serializable, so the whole history survives recreation.
		outState.putSerializable(SAVED_QUEUE, queue);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getPost read the new extras. The null bundle sends it down the intent
		// path, which appends the new id to the existing history. Android calls onResume after
		// onNewIntent, and that call's initView shows the post.
		setIntent(intent);
		getPost(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Utils.onPause(this);
	}

	private void bindView() {
		navMenu = findViewById(R.id.feed_channel_area);
		feedList = (FeedList) findViewById(R.id.feed_listview);
		closeButton = findViewById(R.id.feed_back_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		navScroll = (HorizontalScrollView) findViewById(R.id.feed_channel_scroll);
		navMenuImage = (ImageView) findViewById(R.id.feed_nav_image);

		// The feed layout is reused, so the channel strip is hidden, the nav icon becomes a back
		// arrow and the nav menu area is removed from the layout.
		navScroll.setVisibility(View.GONE);
		navMenuImage.setImageResource(R.drawable.ic_back);
		navMenu.setBackgroundResource(R.color.transparent);

		navMenuImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewPostActivity.this.onBackPressed();

			}
		});

		contentTypes = RobinLocalManager.getContentTypes(this);

		View aNavMenu = findViewById(R.id.nav_menu_area);
		RelativeLayout aMain = (RelativeLayout) findViewById(R.id.feed_relLayout);
		aMain.removeView(aNavMenu);

	}

	/**
	 * Loads state from the intent when savedInstanceState is null and from the bundle otherwise,
	 * then starts a fetch if no post JSON is at hand.
	 */
	private void getPost(Bundle savedInstanceState) {

		if (savedInstanceState == null) {
			values = getIntent().getStringExtra(EXTRA_VALUES);
			postId = getIntent().getStringExtra(EXTRA_POST_ID);
			showHomeBack = getIntent().getBooleanExtra(
					EXTRA_SHOW_BACK_BUTTON, false);
			
		} else {
			values = savedInstanceState.getString(EXTRA_VALUES);
			postId = savedInstanceState.getString(EXTRA_POST_ID);
			showHomeBack = savedInstanceState.getBoolean(EXTRA_SHOW_BACK_BUTTON, false);
			queue = (ArrayList<String>) savedInstanceState.getSerializable(SAVED_QUEUE);
		}
		if (queue == null) {
			queue = new ArrayList<String>();
		}
		// A restored queue already ends in postId, so only a post from the intent is pushed.
		if (savedInstanceState == null) {
			queue.add(postId);
		}

		// Fetches only when there is an id but no JSON. The old adapter is cleared first so the
		// previous post is not shown while the request is pending.
		if (!TextUtils.isEmpty(postId) && values == null) {
			
			if (feedList.getAdapter() != null) {
				((FeedArrayAdapter) feedList.getAdapter()).resetListItem(0);
				feedList.setAdapter(null);
			}
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
			nameValuePair.add(new BasicNameValuePair("_id", postId));
			// The callback is named by a string, so renaming receiveViewPost needs the same change
			// here.
			RobinClient.call(Endpoint.POST_INSPECT, this, "receiveViewPost",
					this, nameValuePair);
			// Marks the request as pending, so an initView run meanwhile neither shows a post nor
			// reports a failure.
			responseReceived = false;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.onResume(this);
		initView();
	}

	public void initView() {
		if (values != null) {
			JSONObject json = null;
			try {
				// Malformed JSON or a missing "data" object leaves json null; the close button
				// then follows showHomeBack alone.
				json = new JSONObject(values).optJSONObject("data");
			} catch (JSONException e) {
			}

			if (json != null) {
				String type = json.optString("type");
				// A slideshow post never shows the close button, whatever showHomeBack says.
				if (type.equals("slideshow"))
					closeButton.setVisibility(View.GONE);
				else if (showHomeBack) {
					closeButton.setVisibility(View.VISIBLE);
				} else
					closeButton.setVisibility(View.GONE);

			} else {
				if (showHomeBack) {
					closeButton.setVisibility(View.VISIBLE);
				} else
					closeButton.setVisibility(View.GONE);
			}

			List<JSONObject> sendPosts = new ArrayList<JSONObject>();
			sendPosts.add(json);
			feedList.setAllowScroll(false);
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			// The adapter gets the screen width and the screen height twice, with the list passed
			// in so it can drive it.
			adapter = new FeedArrayAdapter(this, this, sendPosts,
					size.x, size.y, size.y, true,
					feedList);
			feedList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else if (!android.text.TextUtils.isEmpty(postId) && values == null && responseReceived) {
			Toast.makeText(this.getApplicationContext(),
					"Post failed to load", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Only a reply with code 200 is kept as the post JSON; any other reply still ends the wait.
	 */
	public void receiveViewPost(JSONObject obj) {
		if (obj.optInt("code") == 200) {
			values = obj.toString();
		}
		responseReceived = true;
		// initView changes views, so it is sent to the UI thread; runOnUiThread runs it at once
		// when already there and posts it otherwise.
		runOnUiThread(new Runnable() {
			public void run() {
				initView();
			}
		});

	}

	/**
	 * Hands the tag and label to FeedActivity through its static fields. FLAG_ACTIVITY_CLEAR_TOP
	 * brings an existing FeedActivity forward and closes the activities above it.
	 */
	public void search(String tag, String label) {
		FeedActivity.LABEL = label;
		FeedActivity.TAG_ID = tag;
		Intent i = new Intent(getApplicationContext(), FeedActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);

	}

	@Override
	public int runScrolls(boolean forceInit) {
		return 0;
	}

	@Override
	public void scrollToSelection(int currNum) {
		// Do nothing
	}

	@Override
	public void itemizeList(int currNum) {
		// Do nothing
	}

	@Override
	public FeedList getFeedList() {
		return feedList;
	}

	@Override
	public void askAQuestion() {
		// Do nothing
	}

	@Override
	public boolean isLoadingPosts() {
		return false;
	}

	@Override
	public void getPostsWithExcludes() {
		// Do nothing

	}

	/**
	 * Sets FeedActivity's tag and looks up the matching channel name in contentTypes; if no entry
	 * matches, LABEL keeps its old value. The activity then just finishes.
	 */
	@Override
	public void goToChannel(String id) {
		FeedActivity.TAG_ID = id;
		JSONArray contentTypes = getContentTypes();
		JSONObject obj;

		for (int i = 0; i < contentTypes.length(); i++) {
			obj = contentTypes.optJSONObject(i);
			if (obj != null) {
				String tId = obj.optString("_id");
				if (id.equals(tId)) {
					FeedActivity.LABEL = obj.optString("name");
					break;
				}
			}
		}

		finish();
	}

	@Override
	public void backPressed() {
		super.onBackPressed();
	}

	@Override
	public JSONArray getContentTypes() {
		return contentTypes;
	}

	@Override
	public boolean isKeyboardShown() {
		return false;
	}

	@Override
	public void removeItem(int position) {
		// Do nothing

	}

	@Override
	public View getFocus() {
		return null;
	}

	@Override
	public void showYoutubeVideo(String code) {
		// Do nothing

	}

	

	@Override
	public void viewModeChange(boolean isShowingGrid) {

	}

	@Override
	public void deitemizeList() {
//		Do nothing

	}
	
	/**
	 * Order: a slideshow flips back one slide and leaves only from its first slide. A survey asks
	 * before discarding answers. Any other post goes back through the post history. With no
	 * adapter or no selected view, the screen leaves.
	 */
	@Override
	public void onBackPressed() {
		if (adapter != null) {
			if (adapter.selectedView != null) {

				if (adapter.selectedView.slideshowManager != null) {
					if (adapter.selectedView.slideshowManager.canFlipBackward()) {
						adapter.selectedView.slideshowManager.flipBackward();
					} else {
						super.onBackPressed();
					}
				} else if (adapter.selectedView.postType.equals("survey")) {
					JSONArray inputData = adapter.selectedView.dataSource
							.optJSONArray("inputStructure");
					// Example: with five questions, surveyPos 2 is below 4, so the dialog asks
					// first; on question 4 it goes straight to doFlipToFront.
					if (adapter.selectedView.surveyPos < inputData.length() - 1) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								adapter.selectedView.getContext());
						builder.setMessage("You will lose your survey answers.  Really exit?");
						builder.setCancelable(true);
						builder.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
										doFlipToFront();
									}
								});
						builder.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});

						AlertDialog alert = builder.create();
						alert.show();

					} else {
						doFlipToFront();
					}
				} else
					doFlipToFront();
			} else
				super.onBackPressed();
		} else
			super.onBackPressed();
	}

	/**
	 * Example: with history [A, B], B is popped, A is refetched and the list is cleared meanwhile;
	 * with history [A], the screen leaves.
	 */
	public void doFlipToFront() {
		if (queue.size() > 1) {
			pop();
			postId = peek();
			// Cleared so that a failed refetch is reported instead of showing the post left.
			values = null;
			if (feedList != null && feedList.getAdapter() != null) {
				((FeedArrayAdapter) feedList.getAdapter()).resetListItem(0);
				feedList.setAdapter(null);

			}
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
			nameValuePair.add(new BasicNameValuePair("_id", postId));
			RobinClient.call(Endpoint.POST_INSPECT, this, "receiveViewPost",
					this, nameValuePair);
			responseReceived = false;
		} else
			super.onBackPressed();
	}

	@Override
	public FragmentManager getManager() {
		return getSupportFragmentManager();
	}

	/**
	 * Both work on the end of the list, so the queue acts as a stack; doFlipToFront calls them
	 * only while it holds more than one id.
	 */
	public void pop() {
		if (queue != null)
			queue.remove(queue.size() - 1);
	}

	public String peek() {
		String id = null;
		if (queue != null) {
			id = queue.get(queue.size() - 1);
		}
		return id;
	}
	
}
