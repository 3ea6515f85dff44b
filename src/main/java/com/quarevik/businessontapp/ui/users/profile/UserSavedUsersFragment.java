/*
 * Shows the list of contacts a user has saved, fetched from the backend whenever the list has no
 * adapter or the static REFRESH flag is set. onResume picks the user id, sends a USER_MY_CONTACT
 * request naming receiveResults as the reply handler, and shows the spinner. receiveResults turns
 * the JSON array into SavedUserObj rows and posts every view change through the progress bar.
 * Tapping a row opens UserProfileActivity for that contact.
 */
package com.quarevik.businessontapp.ui.users.profile;

import android.content.Intent;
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

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.listmodel.SavedUserObj;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.adapters.SavedUsersAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserSavedUsersFragment extends ListFragment{

    /**
     * Static, so every instance shares it; setting it true forces the next onResume to reload, and
     * onResume clears it once the request is sent.
     */
    public static boolean REFRESH = false;
    private UserProfileActivity callback;
    private TextView tvError;
    private ProgressBar progress;
    //list
    private JSONArray contacts;

    private String userId;

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_user_list, container, false);

        progress = (ProgressBar) view.findViewById(R.id.fragment_user_list_pb);
        tvError = (TextView) view.findViewById(R.id.fragment_user_list_error_text);

        return view;
    }

    public void onResume() {
        super.onResume();

        // An id given through setUserId is kept and the activity's userId is only a fallback; if
        // both are missing, the request goes out with that missing value as _id.
        if(TextUtils.isEmpty(userId))
        {
            if(callback != null) {
                userId = callback.userId;
            }
        }

        // Requesting only when no adapter exists means a return to this fragment reuses the loaded
        // list instead of calling the backend again.
        if(this.getListAdapter() == null || REFRESH)
        {
            List<NameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("_id", userId));
            pairs.add(new BasicNameValuePair("token", RobinLocalManager.findAccessToken(getActivity())));
            // The handler is named by a string, so the compiler does not catch a rename of
            // receiveResults.
            RobinClient.call(Endpoint.USER_MY_CONTACT, this, "receiveResults", getActivity(), pairs);

            progress.setVisibility(View.VISIBLE);
            tvError.setVisibility(View.GONE);

            REFRESH = false;
        }

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Expects the row view's tag to hold a SavedUserObj; any other tag fails the cast.
                SavedUserObj obj = (SavedUserObj) view.getTag();

                CustomEvent event = new CustomEvent("Saved User Clicked");
                Answers.getInstance().logCustom(event);

                Intent i = new Intent(getActivity(), UserProfileActivity.class);
                i.putExtra("username", obj.getName());
                i.putExtra("UserId", obj.getId());
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(i);
            }
        });
    }

    /**
     * With code 200 and a data array of, say, 3 entries, the error text turns INVISIBLE and a
     * 3-row adapter is set. With 0 entries, the error text shows and the adapter is cleared. With
     * data but another code, only a toast appears and the error text is left as it was. With no
     * data array, a toast and the "Unable to grab contact list" text both appear. The spinner is
     * hidden in every case.
     */
    public void receiveResults(JSONObject obj)
    {
        JSONArray data = obj.optJSONArray("data");
        final int code = obj.optInt("code");

        if(data != null) {
            if (code == 200) {
                final int size = data.length();
                // View.post queues the work on the UI thread, so the views can be touched
                // whichever thread delivers the reply.
                progress.post(new Runnable() {
                    public void run() {
                        if (size > 0) {
                            // INVISIBLE rather than GONE keeps the error text's space in the
                            // layout.
                            tvError.setVisibility(View.INVISIBLE);
                        } else {
                            tvError.setVisibility(View.VISIBLE);
                        }
                    }
                });

                if (data.length() > 0) {
                    List<SavedUserObj> objs = new ArrayList<>();

                    for (int i = 0; i < data.length(); i++) {
                        // optJSONObject returns null for an entry that is not an object, and the
                        // optString calls below would then throw.
                        JSONObject jObj = data.optJSONObject(i);
                        SavedUserObj savedUser = new SavedUserObj();

                        // optString gives an empty string for a missing key, so absent fields
                        // become blank rather than null.
                        savedUser.setId(jObj.optString("_id"));
                        savedUser.setEmail(jObj.optString("email"));
                        savedUser.setName(jObj.optString("name"));
                        savedUser.setImage(jObj.optString("image"));
                        savedUser.setPhone(jObj.optString("businessPhone"));
                        savedUser.setBusinessName(jObj.optString("businessName"));
                        savedUser.setJobTitle(jObj.optString("jobTitle"));

                        objs.add(savedUser);
                    }

                    progress.post(new Runnable() {
                        public void run() {
                            SavedUsersAdapter adapter = new SavedUsersAdapter(getActivity(), R.layout.list_saved_user, objs);
                            setListAdapter(adapter);
                        }
                    });
                }
                else
                {
                    progress.post(new Runnable() {
                        public void run()
                        {
                            setListAdapter(null);     // clear adapter as nothing there (no saved people)
                        }
                    });
                }
            }
            else
            {
                progress.post(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), "Error receiving contact list", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            progress.post(new Runnable() {
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        }
        else
        {
            progress.post(new Runnable() {
                public void run() {
                    Toast.makeText(getActivity(), "Error receiving contact list", Toast.LENGTH_SHORT).show();
                    progress.setVisibility(View.GONE);
                    tvError.setVisibility(View.VISIBLE);
                    tvError.setText("Unable to grab contact list");
                }
            });
        }
    }

    public void setUserId (String id) {
        this.userId = id;
    }

    public void setContacts (JSONArray arr)
    {
        this.contacts = arr;
    }

    public void setCallback (UserProfileActivity callback){this.callback = callback;}
}
