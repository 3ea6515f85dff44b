/*
 * Shows the user's alerts as a list of rows and lets the user open, delete or clear them. Each
 * resume either fetches the alerts through RobinClient with the reply going to onReceive, or
 * rebuilds the rows from the array already held. After a fetch that returns alerts, onReceive asks
 * the server to clear the unread state, and onAlertReceive handles that reply as well as single
 * deletions. Tapping a row asks for the post (reply to sendToViewPost) or opens a user profile,
 * and clear-all replies go to onReceiveClearAll. The reply handlers pass their view changes to the
 * UI thread through post or runOnUiThread.
 */
package com.quarevik.businessontapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.RobinApp;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.fabric.FAM;
import com.quarevik.businessontapp.images.ImageOptions;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;
import com.quarevik.businessontapp.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AlertsActivity extends Activity {

    private LinearLayout container;
    private View backBtn;
    private TextView errorText;
    private View progress;
    private ImageView ivBackground;
    private TextView topText;
    /**
     * Holds the alerts parsed from the last fetch. Null means not loaded yet, and an empty array
     * (after clear all) means loaded with nothing to show. Its order must match the order of
     * container's children, because deletion indexes both with the same position.
     */
    private JSONArray alerts;
    private boolean processingSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);
        bindView();
        processingSelection = false;

        FAM.logActivityViewed("Alerts");

        // When the launching intent carries a background bitmap, it is shown darkened by
        // multiplying it with the deep_filter colour.
        Bitmap b = Utils.getBackgroundFromIntent(getIntent());
        if (b != null) {
            ivBackground.setImageBitmap(b);

            int defaultFilter = getResources().getColor(R.color.deep_filter);
            ivBackground.setColorFilter(defaultFilter, PorterDuff.Mode.MULTIPLY);
        }
        // Opening the screen zeroes the stored unread count right away, before any fetch has
        // returned.
        RobinLocalManager.setAlertCount(getApplicationContext(), 0);
    }

    private void bindView() {
        Typeface rc = Typeface
                .createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");


        ivBackground = (ImageView) findViewById(R.id.alerts_background);
        backBtn = findViewById(R.id.alerts_back_btn);
        topText = (TextView) findViewById(R.id.alerts_top_text);
        topText.setTypeface(rc);
        progress = findViewById(R.id.alerts_progress);
        errorText = (TextView) findViewById(R.id.alerts_error_text);
        container = (LinearLayout) findViewById(R.id.container);
        container.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResume(this);
        // Views are looked up again on each resume. bindView also makes container visible, which
        // undoes the GONE set when a row was tapped to open a post.
        bindView();
        initView();

    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.onPause(this);

    }

    private void initView() {
        // alerts doubles as the cache. When it is null, the alerts are fetched. Otherwise the
        // cached list is rebuilt on resume without a network call.
        if (alerts == null) {
            progress.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.GONE);
            container.removeAllViews();
            List<NameValuePair> data = new ArrayList<>();
            // The fetch sends the session id and the current user's id.
            data.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getApplicationContext())));
            data.add(new BasicNameValuePair("_id", RobinLocalManager.getUserId(getApplicationContext())));
            alerts = null;
            // The string names the handler method, onReceive, that gets the reply. The other
            // RobinClient calls in this class name their handlers the same way.
            RobinClient.call(Endpoint.USER_ANON_INSPECT, this,
                    "onReceive", AlertsActivity.this,
                    data);
            progress.setVisibility(View.VISIBLE);

        } else {
            progress.setVisibility(View.GONE);
            if (alerts != null) {
                buildViews(alerts);
            }
        }
        // These listeners are reattached on every resume, and each one replaces the previous
        // listener.
        findViewById(R.id.alerts_clear_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<NameValuePair> data = new ArrayList<>();
                data.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getApplicationContext())));
                // Nothing on screen changes until onReceiveClearAll gets the reply.
                RobinClient.call(Endpoint.USER_CLEAR_ALL_ALERT, AlertsActivity.this, "onReceiveClearAll", AlertsActivity.this, data);
            }
        });
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertsActivity.this.onBackPressed();
                AlertsActivity.this.finish();
            }
        });
    }

    public void sendToViewPost(JSONObject result) {
        // A missing code reads as 0 and takes the failure branch. A code of 200 without a data
        // object changes no views.
        int code = result.optInt("code");
        if (code == 200) {
            final JSONObject data = result.optJSONObject("data");
            if (data != null) {
                Intent i = new Intent(getApplicationContext(), ViewPostActivity.class);
                // The whole reply, not just data, is passed to ViewPostActivity as a JSON string.
                i.putExtra("values", result.toString());
                i.putExtra("homeBackButton", true);
                // Starting an activity from the application context, rather than from an activity,
                // requires FLAG_ACTIVITY_NEW_TASK.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(i);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    container.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Sorry, this post could not be found.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void onReceiveClearAll(JSONObject result) {
        int code = result.optInt("code");
        if (code == 200) {
            backBtn.post(new Runnable() {
                @Override
                public void run() {
                    container.removeAllViews();
                    // An empty array, not null, keeps the cache branch in initView. On the next
                    // resume buildViews gets a zero-length array and shows the no-notifications
                    // text instead of fetching again.
                    alerts = new JSONArray();
                    Toast.makeText(getApplicationContext(), "Cleared", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // On failure the server's data field is shown as the toast text.
            final String message = result.optString("data");
            backBtn.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void onReceive(JSONObject result) {
        // A null reply is ignored entirely, so the progress indicator stays visible.
        if (result != null) {

            int code = result.optInt("code");
            final JSONObject data = result.optJSONObject("data");
            progress.post(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);//IN ORDER TO STOP LOADING
                }
            });

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (data != null) {
                        // Assigning here makes this array the cache that initView reuses on later
                        // resumes. A missing alerts key sets it back to null, so the next resume
                        // fetches again.
                        alerts = data.optJSONArray("alerts");
                        if (alerts != null) {
                            if (alerts.length() > 0) {
                                errorText.setVisibility(View.GONE);
                                buildViews(alerts);
                                List<NameValuePair> data = new ArrayList<>();
                                data.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getApplicationContext())));
                                // The server is told to clear the unread state only when at least
                                // one alert arrived. The reply goes to onAlertReceive, which
                                // single deletions also use.
                                RobinClient.call(Endpoint.USER_ALERTS_CLEAR, AlertsActivity.this, "onAlertReceive", getApplicationContext(), data);
                            } else {
                                errorText.setText("No notifications at this time");
                                errorText.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        errorText.setText("No notifications at this time");
                        errorText.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

    }

    private void buildViews(final JSONArray alerts) {
        // Both a null array and an empty one fall through to the no-notifications text at the end.
        if (alerts != null && alerts.length() > 0) {
            container.removeAllViews();

            Typeface lato = Typeface.createFromAsset(getAssets(), "fonts/Lato-Reg.ttf");


            for (int i = 0; i < alerts.length(); i++) {
                // Inflating with container as parent but not attaching lets the row use its layout
                // params inside the LinearLayout, and addView attaches it at the end.
                View createView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_alert, container, false);
                final ImageView image = (ImageView) createView.findViewById(R.id.list_alert_image);
                final ImageView icon = (ImageView) createView.findViewById(R.id.list_alert_icon_small);
                final ImageView delete = (ImageView) createView.findViewById(R.id.list_alert_delete);
                TextView tvFirst = (TextView) createView.findViewById(R.id.list_alert_text);
                TextView tvSecond = (TextView) createView.findViewById(R.id.list_alert_text2);
                TextView tvThree = (TextView) createView.findViewById(R.id.list_alert_text3);
                tvFirst.setTypeface(lato);
                tvSecond.setTypeface(lato);
                tvThree.setTypeface(lato);
                JSONObject object = alerts.optJSONObject(i);
                // Each alert is expected to have the shape {sendTime, data: {payload: {title,
                // content, icon, image, postId, userId}}}, and the row click handler reads the
                // same payload.
                final JSONObject data = object.optJSONObject("data");
                JSONObject payload = data.optJSONObject("payload");

                String title = payload.optString("title");
                String content = payload.optString("content");

                tvFirst.setText(Utils.cleanUpText(title));
                tvSecond.setText(Utils.cleanUpText(content));

                String iconURL = payload.optString("icon");
                String imageURL = payload.optString("image");
                // The small icon is shown only when the payload has an icon URL, and it is hidden
                // otherwise so rows without one keep no empty slot.
                if (!TextUtils.isEmpty(iconURL)) {
                    ImageOptions icoOp = new ImageOptions(getApplicationContext());
                    icoOp.setQuery(iconURL);
                    icoOp.setImageView(icon);
                    RobinApp.getLoader().loadImage(icoOp);
                    icon.setBackgroundResource(R.color.transparent);
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(imageURL)) {
                    ImageOptions imageOptions = new ImageOptions(getApplicationContext());
                    // The main image is loaded rounded, with 90 points converted to pixels for
                    // this device.
                    imageOptions.setUpRoundedImage(Utils.pointsToPixels(90, getApplicationContext()), true);
                    imageOptions.setImageView(image);
                    imageOptions.setQuery(imageURL);
                    RobinApp.getLoader().loadImage(imageOptions);
                } else {
                    image.setImageResource(R.drawable.ic_default_user_image);
                }

                Calendar now = Calendar.getInstance();

                // sendTime is read as epoch milliseconds. For a diff of 5,400,000 ms: 5400 s, then
                // 90 minutes, then 1 hour, 0 days, so the text is "1 hour ago". A missing sendTime
                // reads as 0, and the whole epoch span gives "Over a month ago".
                long timeFirst = object.optLong("sendTime");
                long diff = now.getTimeInMillis() - timeFirst;

                // Each division truncates, so 119 seconds is 1 minute, and each unit is counted
                // only in whole steps.
                diff /= 1000;
                long minutes = diff / 60;
                long hours = minutes / 60;

                long days = hours / 24;

                String timeText;
                // Only more than 31 days switches to the month text, so exactly 31 days still
                // shows "31 days ago". A negative diff, from a future sendTime, gives "Moments
                // ago".
                if (days > 31) {
                    timeText = "Over a month ago";
                } else if (days > 0) {
                    timeText = days + " day" + ((days > 1) ? "s" : "") + " ago";
                } else if (hours > 0) {
                    timeText = hours + " hour" + ((hours > 1) ? "s" : "") + " ago";
                } else if (minutes > 0) {
                    timeText = minutes + " minute" + ((minutes > 1) ? "s" : "") + " ago";
                } else {
                    timeText = "Moments ago";
                }
                tvThree.setText(timeText);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The row's current position, used at once as the server's
                            // alertRank and as the index into both alerts and container. All three
                            // must stay in step.
                            int pos = container.indexOfChild((View) v.getParent());
                            List<NameValuePair> data = new ArrayList<>();
                            data.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getApplicationContext())));
                            // The row's position is sent as the rank. The request goes out before
                            // the local removal, so the row disappears whatever the server
                            // answers.
                            data.add(new BasicNameValuePair("alertRank", pos + ""));
                            RobinClient.call(Endpoint.USER_CLEAR_ALERT, AlertsActivity.this, "onAlertReceive", getApplicationContext(), data);
                            // Utils.removePos returns the array assigned back here, which keeps
                            // the cache used on resume in step with the rows on screen.
                            AlertsActivity.this.alerts = Utils.removePos(AlertsActivity.this.alerts, pos);
                            container.removeViewAt(pos);
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "Failure to delete alert. Please try again later.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // This tag records the build-time index and is re-numbered in onAlertReceive. The
                // click handler above gets its position from indexOfChild, not from this tag.
                delete.setTag(i);

                View.OnTouchListener listener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.setBackgroundResource(R.color.white_transparent2);

                        } else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                            v.setBackgroundResource(R.color.transparent);
                        }
                        // Returning false leaves the event unconsumed, so the row's click listener
                        // still fires after the highlight.
                        return false;
                    }
                };

                createView.setOnTouchListener(listener);
                // The whole alert object is stored on the row and read back in the click handler.
                createView.setTag(object);
                createView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null) {
                            final JSONObject response = (JSONObject) v.getTag();
                            final JSONObject data1 = response.optJSONObject("data");
                            JSONObject payload = data1.optJSONObject("payload");
                            // The list is hidden behind the progress indicator while navigating. A
                            // failed post lookup or a link-less alert restores it, and so does
                            // bindView on the next resume.
                            progress.setVisibility(View.VISIBLE);
                            container.setVisibility(View.GONE);
                            String title = payload.optString("title");
                            String postId = payload.optString("postId");
                            String userId = payload.optString("userId");
                            // postId takes priority over userId; an alert with neither only shows
                            // a toast.
                            if (!TextUtils.isEmpty(postId)) {
                                List<NameValuePair> idPair = new ArrayList<>(1);
                                idPair.add(new BasicNameValuePair("_id", postId));

                                RobinClient.call(Endpoint.POST_INSPECT, AlertsActivity.this, "sendToViewPost", getApplicationContext(), idPair);


                            } else if (!TextUtils.isEmpty(userId)) {
                                Intent gettoUser = new Intent(getApplicationContext(), UserProfileActivity.class);
                                // The payload title is passed as the profile's username.
                                gettoUser.putExtra("username", title);
                                gettoUser.putExtra("UserId", userId);
                                gettoUser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(gettoUser);

                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        container.setVisibility(View.VISIBLE);
                                        progress.setVisibility(View.GONE);
                                        Toast.makeText(getApplicationContext(), "This message does not have a link.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }


                        }
                    }
                });

                container.addView(createView);
            }
        } else {
            errorText.setText("No notifications at this time");
            errorText.setVisibility(View.VISIBLE);
        }
    }

    public void onAlertReceive(JSONObject object) {
        // Handles both the unread-clear reply and single-delete replies. On success it zeroes the
        // stored unread count again.
        int code = object.optInt("code");
        if (code == 200) {
            RobinLocalManager.setAlertCount(getApplicationContext(), 0);
            errorText.post(new Runnable() {
                @Override
                public void run() {
                    // Re-index the delete buttons so their tags match the remaining positions
                    for (int i = 0; i < container.getChildCount(); i++) {
                        View row = container.getChildAt(i);
                        ImageView delete = (ImageView) row.findViewById(R.id.list_alert_delete);
                        delete.setTag(i);
                    }
                }
            });
        } else {
            errorText.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Deletion failed. Try again later.", Toast.LENGTH_SHORT).show();
                }
            });

        }
    }
}
