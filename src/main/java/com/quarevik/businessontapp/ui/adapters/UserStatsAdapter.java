/*
 * Lists per-tag statistics as a circular percentile view, a cleaned label and a percent text. Rows
 * are built once per position and cached in views, with the TagStatObj stored as the row tag.
 * Tapping a row reads that tag and asks the fragment's callback to open the leaderboard for it, so
 * setFragment must be called for taps to do anything.
 */
package com.quarevik.businessontapp.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.model.listmodel.TagStatObj;
import com.quarevik.businessontapp.ui.users.profile.UserStatsFragment;
import com.quarevik.businessontapp.utils.Utils;
import com.quarevik.businessontapp.views.CircleStatView;

import java.util.List;

public class UserStatsAdapter extends ArrayAdapter<TagStatObj> {
    
    private View[] views;
    private UserStatsFragment fragment;
    private Typeface  mTypeFace;
    
    public UserStatsAdapter(Context context, int resource,
            List<TagStatObj> objects) {
        super(context, resource, objects);
        
        // Cache sized to the list given to the constructor.
        views = new View[objects.size()];
        mTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Reg.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = views[position];
        if(view == null){
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_user_stats, parent,false);
            TagStatObj obj = getItem(position);
            // The holder only groups the lookups while building the row; it is not stored on the
            // view.
            UserStatsHolder holder = new UserStatsHolder();
           holder.statView = (CircleStatView) view.findViewById(R.id.list_user_stats_image);
           holder.label = (TextView) view.findViewById(R.id.list_user_stats_label);
           holder.percent = (TextView) view.findViewById(R.id.list_user_stats_label2);
           holder.statView.setPercentile(obj.getPercentile());
           // Draws the stat view through a hardware layer.
           holder.statView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
           holder.label.setText(Utils.cleanUpText(obj.getLabel()));
           holder.label.setTypeface(mTypeFace);
           // A percentile of 75 shows as "75%".
           holder.percent.setText(obj.getPercentile()+"%");
           holder.percent.setTypeface(mTypeFace);
           
            view.setTag(obj);
            views[position] = view;
        }
        // Set on every call, so cached rows get a new listener that replaces the previous one.
        view.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                TagStatObj obj = (TagStatObj) v.getTag();
                // Any exception, such as one from a fragment that was never set, is swallowed and
                // the tap does nothing.
                try{
                    fragment.getCallback().sendToLeaderBoard(obj);
                }catch(Exception e){}
            }
        });
        return view;
    }

    class UserStatsHolder{
        CircleStatView statView;
        TextView label;
        TextView percent;
    }

    public UserStatsFragment getFragment() {
        return fragment;
    }

    public void setFragment(UserStatsFragment fragment) {
        this.fragment = fragment;
    }
    
    
}
