/*
 * Shows a user's tag statistics in a list, with a dismissable info panel above it. The list is
 * built in onResume from whatever setTags supplied, so setTags must run before the fragment
 * resumes for rows to appear. The panel's visibility follows the shownInterestInfoPanel
 * preference, checked in both onCreateView and onResume. The panel's button sets that preference,
 * so the panel stays hidden afterwards.
 */
package com.quarevik.businessontapp.ui.users.profile;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.model.listmodel.TagStatObj;
import com.quarevik.businessontapp.ui.adapters.UserStatsAdapter;
import com.quarevik.businessontapp.utils.Prefs;

import java.util.List;

public class UserStatsFragment extends Fragment {

    ListView grid;
    private View topArea;
    private TextView topText;
    private Button topButton;

    private UserProfileActivity callback;
    private List<TagStatObj> tags;
    private UserStatsAdapter adapter;

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_user_stats, container, false);

        grid = (ListView) view.findViewById(R.id.fragment_user_stats_grid);
        topText = (TextView) view.findViewById(R.id.fragment_user_stats_top_text);
        topArea = view.findViewById(R.id.fragment_user_stats_top_area);
        topButton = (Button) view.findViewById(R.id.fragment_user_stats_top_button);

        // The Lato font is loaded from assets each time the view is created and applied to the
        // panel text and button.
        Typeface lato = Typeface.createFromAsset(getResources().getAssets(), "fonts/Lato-Reg.ttf");
        topText.setTypeface(lato);
        topButton.setTypeface(lato);

        if(new Prefs(getActivity()).getBoolean("shownInterestInfoPanel", false))
        {
            topArea.setVisibility(View.GONE);
        }
        else
        {
            topArea.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public void onResume() {
        super.onResume();

        if(tags != null) {
            // A fresh adapter is made on every resume, and it is handed this fragment, whose
            // getCallback exposes the activity.
            adapter = new UserStatsAdapter(getActivity(), R.layout.list_user_stats, tags);
            adapter.setFragment(this);
            grid.setAdapter(adapter);
        }

        // Checked again on resume, so the panel follows the stored preference each time the
        // fragment comes back.
        if(new Prefs(getActivity()).getBoolean("shownInterestInfoPanel", false))
        {
            topArea.setVisibility(View.GONE);
        }
        else
        {
            topArea.setVisibility(View.VISIBLE);
        }

        topButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hides the panel at once and saves the flag, so later views of this fragment
                // start with it hidden.
                topArea.setVisibility(View.GONE);
                new Prefs(getActivity()).setBoolean("shownInterestInfoPanel", true);
            }
        });
    }

    public UserProfileActivity getCallback() {
        return callback;
    }

    public void setCallback(UserProfileActivity callback) {
        this.callback = callback;
    }

    public void setTags(List<TagStatObj> tags) {
        this.tags = tags;
    }
}
