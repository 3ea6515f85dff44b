/*
 * Shows trophies grouped into sections, marking each one earned or not by checking its id against
 * the list given to setItems. If TrophyManager already reports trophies for this context, onResume
 * builds the list at once. Otherwise it requests up to 100 trophies from the TROPHY_ALL endpoint,
 * and onReceive builds a TrophyManager from the reply's records. Both paths need items to be set
 * first, and both set the adapter only when none exists yet.
 */
package com.quarevik.businessontapp.ui.users.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.model.Trophy;
import com.quarevik.businessontapp.model.TrophyInfo;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.listmodel.TrophyListItem;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.model.managers.TrophyManager;
import com.quarevik.businessontapp.ui.adapters.UserTrophyAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserTrophyFragment extends ListFragment {

    public static boolean REFRESH = false;
    private TextView tvError;
    private ProgressBar progress;
    private View bannerArea;
    private UserProfileActivity callback;
    //list
    private List<String> items;

    private String userId;

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_list, container, false);

        progress = (ProgressBar) view.findViewById(R.id.fragment_user_list_pb);
        tvError = (TextView) view.findViewById(R.id.fragment_user_list_error_text);
        bannerArea = view.findViewById(R.id.fragment_user_list_banner);

        return view;
    }

    public void onResume() {

        super.onResume();
        bannerArea.setVisibility(View.GONE);
        // When trophies are already available, the manager is created without records and no
        // request is sent.
        if(TrophyManager.hasTrophies(getActivity()))
        {
            progress.setVisibility(View.GONE);
            TrophyManager manager = new TrophyManager(getActivity(), null);
            manager.init();
            if(items != null)
            {
                tvError.setVisibility(View.GONE);

                // The adapter is built once; later resumes keep the existing list even if setItems
                // was called again.
                if(this.getListAdapter() == null)
                {
                    List<TrophyListItem> trophies = getTrophyListItems(manager);
                    UserTrophyAdapter adapter = new UserTrophyAdapter(getActivity(), R.layout.list_trophy, trophies);
                    setListAdapter(adapter);
                }
            }
            else
            {
                progress.setVisibility(View.GONE);
                tvError.setText("No Trophies available");
                tvError.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            List<NameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getActivity())));
            pairs.add(new BasicNameValuePair("limit", "100"));
            // The reply is routed to onReceive by this string name, so that method's name must
            // stay in step.
            RobinClient.call(Endpoint.TROPHY_ALL, this, "onReceive", getActivity(), pairs);
        }
    }

    /**
     * Builds one TrophyListItem per TrophyInfo group, copying its title and description and
     * re-creating each trophy with an earned flag. For example, with items ["t1","t3"] and a group
     * holding t1 and t2, t1 is created as earned and t2 as not. items must be non-null, and both
     * callers check this first.
     */
    private List<TrophyListItem> getTrophyListItems(TrophyManager manager)
    {
        List<TrophyListItem> trophies = new ArrayList<TrophyListItem>();
        List<TrophyInfo> trophyInfos = manager.getList();

        for(TrophyInfo info : trophyInfos)
        {
            TrophyListItem item = new TrophyListItem();
            item.setTitle(info.getTitle());
            item.setDescription(info.getDescription());
            item.setTrophies(new ArrayList<Trophy>());
            for(Trophy trophy : info.getTrophies())
            {
                // contains compares the trophy id with each stored string using equals, a linear
                // scan for every trophy.
                boolean hasTrophy = items.contains(trophy.getId());
                item.getTrophies().add(Trophy.create(trophy, hasTrophy));
            }

            trophies.add(item);
        }

        return trophies;
    }

    /**
     * Code 200 with a data object builds the manager from data.records and the list as in
     * onResume. Code 200 without data shows a load failure, and any other code shows a fetch
     * failure. The spinner is hidden in all three cases.
     */
    public void onReceive(JSONObject obj)
    {
        if(obj.optInt("code") == 200)
        {
            final JSONObject data = obj.optJSONObject("data");

            // All view work is posted to the UI thread through the progress bar, whose context
            // also builds the manager.
            progress.post(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);

                    if (data != null) {
                        TrophyManager manager = new TrophyManager(progress.getContext(), data.optJSONArray("records"));
                        manager.init();
                        if (items != null) {
                            tvError.setVisibility(View.GONE);

                            if (UserTrophyFragment.this.getListAdapter() == null) {
                                List<TrophyListItem> trophies = getTrophyListItems(manager);
                                UserTrophyAdapter adapter = new UserTrophyAdapter(getActivity(), R.layout.list_trophy, trophies);
                                setListAdapter(adapter);
                            }
                        } else {
                            tvError.setText("No Trophies available");
                            tvError.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        tvError.setText("Loading trophies failed. Try again later.");
                        tvError.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        else
        {
            progress.post(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                    tvError.setText("Failed to grab trophy information");
                    tvError.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Replaces any earlier ids with the array's entries, each read with optString; a null array
     * throws at items.length().
     */
    public void setItems(JSONArray items)
    {
        this.items = new ArrayList<String>();

        for(int i = 0; i < items.length(); i ++)
        {
            this.items.add(items.optString(i));
        }
    }
}
