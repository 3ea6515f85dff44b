/*
 * Shows the posts a user has bookmarked in a list. On resume, when no adapter is set or REFRESH is
 * on, it sends a QUERY with saved=1 through RobinClient, and receiveResults turns the answer into
 * FeedItems shown by a UserBookmarkAdapter. The user comes from setUserId, or else from the host
 * UserProfileActivity's userId. Tapping a row passes that item to callback.sendToPost with false.
 */
package com.quarevik.businessontapp.ui.users.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.listmodel.FeedItem;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.adapters.UserBookmarkAdapter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserBookmarksFragment extends ListFragment {
    /**
     * Static, so setting it makes the next resume of any instance reload. It is cleared when a
     * query is sent, not when the answer arrives.
     */
    public static boolean REFRESH = false;

    private String userId;
    private ProgressBar progress;
    private TextView tvError;
    private UserProfileActivity callback;

    /**
     * Holds the same list the adapter shows, so a click position maps to its FeedItem. Stays null
     * until a non-empty result arrives.
     */
    private List<FeedItem> items;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Same layout as the questions list; the banner view it contains is not used here.
        View view = inflater.inflate(R.layout.fragment_user_list, container, false);

        progress = (ProgressBar) view.findViewById(R.id.fragment_user_list_pb);
        tvError = (TextView) view.findViewById(R.id.fragment_user_list_error_text);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();


        // Loads once, or again when REFRESH is on. Returning to the fragment otherwise keeps the
        // current list.
        if (getListAdapter() == null || REFRESH) {
            List<NameValuePair> pairs = new ArrayList<>();
            String id = RobinLocalManager.getUserId(getActivity());
            // A fragment the system recreated had no setCallback: its host is the profile.
            if (callback == null) callback = (UserProfileActivity) getActivity();
            if (TextUtils.isEmpty(userId) && callback != null) userId = callback.userId;

            // Without a userId no query is sent, and progress and error text keep their current
            // state.
            if (!TextUtils.isEmpty(userId)) {

                // The signed-in user's own bookmarks are asked for with the session alone; for
                // anyone else the userId is added.
                if (!userId.equals(id))
                    pairs.add(new BasicNameValuePair("userId", userId));
                pairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getActivity())));
                pairs.add(new BasicNameValuePair("saved", "1"));

                RobinClient.call(Endpoint.QUERY, this, "receiveResults", getActivity(), pairs);
                progress.setVisibility(View.VISIBLE);
                tvError.setVisibility(View.GONE);
                REFRESH = false;
            }
        }

        // Re-attached on each resume, replacing the previous listener. A tap before any items
        // arrive throws inside the try and is only printed.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    callback.sendToPost(false, items.get(position));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * RobinClient callback for the QUERY. It handles three outcomes: data with code 200, data with
     * another code, and no data array at all.
     */
    public void receiveResults(JSONObject json) {
        int code = json.optInt("code");
        final JSONArray data = json.optJSONArray("data");
        if (data != null) {
            if (code == HttpURLConnection.HTTP_OK) {
                final int size = data.length();
                if (data.length() > 0) {
                    List<FeedItem> objs = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jObj = data.optJSONObject(i);
                        FeedItem obj = new FeedItem();
                        // Posts of type "content" or "question" take their url from "image"; any
                        // other type stores its "color" in the same field.
                        String contentType = jObj.optString("type");
                        obj.setId(jObj.optString("_id"));
                        obj.setAuthor(jObj.optString("authorName"));
                        obj.setTitle(jObj.optString("title"));
                        if (contentType.equals("content") || contentType.equals("question")) {
                            obj.setUrl(jObj.optString("image"));
                        } else {
                            obj.setUrl(jObj.optString("color"));
                        }
                        obj.setContentType(contentType);
                        JSONArray array = jObj.optJSONArray("comments");
                        // The comment count is the length of the comments array and is left unset
                        // when the array is absent.
                        if (array != null) obj.setCommentAmount(array.length());
                        objs.add(obj);
                    }
                    items = objs;
                    // The adapter is installed through post so that it runs on the UI thread.
                    progress.post(new Runnable() {
                        @Override
                        public void run() {
                            UserBookmarkAdapter adapter = new UserBookmarkAdapter(getActivity(), R.layout.list_saved_user, objs);
                            setListAdapter(adapter);
                        }
                    });

                }
                // An empty result keeps the previous adapter. The empty message depends on whose
                // profile is shown and appears only when the size is 0.
                progress.post(new Runnable() {
                    @Override
                    public void run() {
                        if (userId.equals(RobinLocalManager.getUserId(getActivity()))) {
                            tvError.setText("You have not any bookmarks.");
                        } else {
                            tvError.setText("This member does not have any bookmarks.");
                        }

                        if (size > 0) tvError.setVisibility(View.INVISIBLE);
                        else tvError.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                progress.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "Error receiving bookmarks", Toast.LENGTH_SHORT).show();
                        tvError.setText("Error receiving bookmarks");
                        tvError.setVisibility(View.VISIBLE);
                    }
                });
            }
            // Progress is hidden for both code branches whenever a data array came back.
            progress.post(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });

        } else {
            // No data array: the toast and the "Unable to grab bookmarks" text are shown.
            progress.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "Error receiving bookmarks", Toast.LENGTH_SHORT).show();
                    progress.setVisibility(View.GONE);
                    tvError.setVisibility(View.VISIBLE);
                    tvError.setText("Unable to grab bookmarks");
                }
            });
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public UserProfileActivity getCallback() {
        return callback;
    }

    /**
     * Must be called before the first resume; otherwise the host activity is cast and used
     * instead.
     */
    public void setCallback(UserProfileActivity callback) {
        this.callback = callback;
    }
}
