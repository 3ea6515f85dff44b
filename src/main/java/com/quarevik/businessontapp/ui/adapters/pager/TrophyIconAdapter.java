/*
 * Shows trophy icons as list rows, building each row once and caching it by position instead of
 * recycling convertView. On the first request for a position it inflates the avatar layout, asks
 * the app-wide image loader to fill the ImageView from the trophy's icon, and tags the row with
 * its Trophy.
 */
package com.quarevik.businessontapp.ui.adapters.pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.RobinApp;
import com.quarevik.businessontapp.images.ImageOptions;
import com.quarevik.businessontapp.model.Trophy;

import java.util.List;

public class TrophyIconAdapter extends ArrayAdapter<Trophy> {

    /**
     * One row per position, sized from the list given to the constructor; once built, the same
     * view is returned for that position.
     */
    private View[] views;

    public TrophyIconAdapter(Context context, int resource, List<Trophy> objects) {
        super(context, resource, objects);
        views = new View[objects.size()];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored; a cached row already has its image load started, so returning it
        // skips a second inflate and load.
        if (views[position]!=null){
            return views[position];
        } else {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.list_avatar, parent, false);
            ImageView iv = (ImageView) view.findViewById(R.id.list_avatar);
            Trophy obj = getItem(position);
            ImageOptions options = new ImageOptions(getContext());
            options.setImageView(iv);
            options.setQuery(obj.getIcon());
            RobinApp.getLoader().loadImage(options);
            // The row carries its Trophy as tag so code holding the view can tell which item it
            // shows.
            view.setTag(obj);
            views[position]=view;
            return views[position];
        }
    }
}
