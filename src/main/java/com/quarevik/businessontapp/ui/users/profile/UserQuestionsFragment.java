/*
 * Shows the questions a user has posted in a list. On resume, when no adapter is set or REFRESH is
 * on, it sends a QUERY with myPosts=1 through RobinClient, and receiveResults builds FeedItems for
 * a UserQuestionAdapter. The user comes from setUserId or the host UserProfileActivity. If neither
 * supplies one, an error is shown and REFRESH is set, so the next resume tries again. A banner for
 * asking a question appears only on the signed-in user's own profile, and row taps go to
 * callback.sendToPost with true.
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
import com.quarevik.businessontapp.ui.adapters.UserQuestionAdapter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserQuestionsFragment extends ListFragment {

    /**
     * Separate from the bookmarks flag; static, so it affects every instance of this fragment.
     */
    public static boolean REFRESH = false;

    private String userId;
    private ProgressBar progress;
    private TextView tvError;
    private UserProfileActivity callback;
    /**
     * Clickable banner that starts asking a question; shown only on one's own list.
     */
    private View bannerArea;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_list, container, false);

        progress = (ProgressBar) view.findViewById(R.id.fragment_user_list_pb);
        tvError = (TextView) view.findViewById(R.id.fragment_user_list_error_text);
        bannerArea = view.findViewById(R.id.fragment_user_list_banner);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads once, or again when REFRESH is on.
        if (getListAdapter() == null || REFRESH) {
            List<NameValuePair> pairs = new ArrayList<>();
            String id = RobinLocalManager.getUserId(getActivity());
            // A fragment the system recreated had no setCallback: its host is the profile.
            if (callback == null) callback = (UserProfileActivity) getActivity();
            if (TextUtils.isEmpty(userId) && callback != null) userId = callback.userId;

            if (!TextUtils.isEmpty(userId)) {

                // Own questions are asked for with the session alone; for another member the
                // userId is added.
                if (!userId.equals(id))
                    pairs.add(new BasicNameValuePair("userId", userId));
                pairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getActivity())));
                pairs.add(new BasicNameValuePair("myPosts", "1"));

                RobinClient.call(Endpoint.QUERY, this, "receiveResults", getActivity(), pairs);
                progress.setVisibility(View.VISIBLE);
                tvError.setVisibility(View.INVISIBLE);
                REFRESH = false;
            } else {
                tvError.setVisibility(View.VISIBLE);
                tvError.setText("There has been a problem, please try again later");
                progress.setVisibility(View.INVISIBLE);
                REFRESH = true;
            }
        }
        // Any exception from askAQuestion is swallowed, including a null callback.
        bannerArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    callback.askAQuestion();
                } catch (Exception ignored) {}

            }
        });
        // Visibility is recomputed on every resume. For example, with userId equal to the
        // signed-in id the banner shows; with an empty or different userId it is gone.
        String id = RobinLocalManager.getUserId(getActivity());
        if (!TextUtils.isEmpty(userId)) {
            if (userId.equals(id)) {
                bannerArea.setVisibility(View.VISIBLE);
            } else bannerArea.setVisibility(View.GONE);
        } else bannerArea.setVisibility(View.GONE);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's tag is cast to FeedItem, so rows must carry their item as tag; no
                // position lookup is done.
                FeedItem item = (FeedItem) view.getTag();

                try {
                    callback.sendToPost(true, item);
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * RobinClient callback for the QUERY. The outcomes are data with code 200, data with another
     * code, and a missing data array.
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
                        obj.setId(jObj.optString("_id"));
                        obj.setAuthor(jObj.optString("authorName"));
                        obj.setTitle(jObj.optString("title"));
                        // Every question takes its url from "image", whatever its type.
                        obj.setUrl(jObj.optString("image"));
                        JSONArray array = jObj.optJSONArray("comments");
                        if (array != null) obj.setCommentAmount(array.length());
                        objs.add(obj);
                    }
                    progress.post(new Runnable() {
                        @Override
                        public void run() {
                            UserQuestionAdapter adapter = new UserQuestionAdapter(getActivity(), R.layout.list_saved_user, objs);
                            setListAdapter(adapter);
                        }
                    });

                }
                progress.post(new Runnable() {
                    @Override
                    public void run() {
                        // The banner is set again from the answer, using the same own-profile test
                        // as in onResume.
                        if (userId.equals(RobinLocalManager.getUserId(getActivity()))) {
                            bannerArea.setVisibility(View.VISIBLE);
                            tvError.setText("You have not asked any questions.");
                        } else {
                            bannerArea.setVisibility(View.GONE);
                            tvError.setText("This member has not asked any questions.");
                        }

                        // The empty message is shown only for a size of 0; a non-empty answer
                        // hides it but keeps its space.
                        if (size > 0) tvError.setVisibility(View.INVISIBLE);
                        else tvError.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                // Another code only toasts; the error text keeps whatever state it had.
                progress.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "Error receiving questions", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            progress.post(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });

        } else {
            // No data array: the toast and the "Unable to grab questions" text are shown.
            progress.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "Error receiving questions", Toast.LENGTH_SHORT).show();
                    progress.setVisibility(View.GONE);
                    tvError.setVisibility(View.VISIBLE);
                    tvError.setText("Unable to grab questions");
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
