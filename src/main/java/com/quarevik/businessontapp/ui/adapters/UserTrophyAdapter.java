/*
 * Lists trophy groups, each row showing a title, a description and a non-scrolling grid of that
 * group's trophy icons. It recycles convertView and builds a new icon adapter for the grid on
 * every bind.
 */
package com.quarevik.businessontapp.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.model.listmodel.TrophyListItem;
import com.quarevik.businessontapp.ui.adapters.pager.TrophyIconAdapter;
import com.quarevik.businessontapp.views.NonScrollableGridView;

import java.util.List;

public class UserTrophyAdapter extends ArrayAdapter<TrophyListItem> {

    public UserTrophyAdapter(Context context, int resource,
            List<TrophyListItem> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated only when no row can be recycled; the binding below runs for new and recycled
        // rows alike.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.list_trophy, parent, false);
        }
        TrophyListItem item = getItem(position);
        TextView main = (TextView) convertView.findViewById(R.id.list_trophy_main);
        TextView secondary = (TextView) convertView.findViewById(R.id.list_trophy_secondary);
        
        main.setText(item.getTitle());
        secondary.setText(item.getDescription());
        
        NonScrollableGridView area = (NonScrollableGridView) convertView.findViewById(R.id.list_trophy_area);
        
        // A new adapter per call makes a recycled row show this item's trophies instead of those
        // of the item it showed before.
        TrophyIconAdapter adapter = new TrophyIconAdapter(getContext(), R.layout.list_avatar, item.getTrophies());
        area.setAdapter(adapter);
        
        return convertView;
    }

}
