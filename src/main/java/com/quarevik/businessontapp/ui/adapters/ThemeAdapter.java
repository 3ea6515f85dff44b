/*
 * Shows theme choices, each row showing a loaded background image and a slash in the theme's
 * color. Rows are built once and cached in views by position. Each getView call reapplies the
 * selection mark and frame, so setSelectedPos only needs to store the index and request a redraw.
 * cullItems, given the visible range, clears the images of cached rows outside it and drops them
 * from the cache, so they are rebuilt and reloaded when they scroll back.
 */
package com.quarevik.businessontapp.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.RobinApp;
import com.quarevik.businessontapp.images.ImageOptions;
import com.quarevik.businessontapp.model.SchemaObj;
import com.quarevik.businessontapp.views.FeedSlash;

import java.util.List;

public class ThemeAdapter extends ArrayAdapter<SchemaObj> {

    /**
     * Cached rows by position, with one slot more than the item count.
     */
    private View[] views;
    /**
     * Defaults to 0, so the first theme shows as selected until setSelectedPos is called.
     */
    private int selectedPos;

    public ThemeAdapter(Context context, int resource, List<SchemaObj> objects) {
        super(context, resource, objects);
        views = new View[objects.size() + 1];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SchemaObj obj = getItem(position);
        ImageView selected;
        ImageView backgroundWrap;
        if (views[position] == null) {
            View v = LayoutInflater.from(getContext()).inflate(
                    R.layout.list_theme, parent, false);
            ImageView background = (ImageView) v
                    .findViewById(R.id.list_theme_iv);
            backgroundWrap = (ImageView) v.findViewById(R.id.list_theme_iv_wrap);
            FeedSlash slash = (FeedSlash) v.findViewById(R.id.list_theme_slash);
            selected = (ImageView) v.findViewById(R.id.list_theme_selected);
            ImageOptions options = new ImageOptions(getContext());
            options.setImageView(background);
            options.setQuery(obj.getImage());
            RobinApp.getLoader().loadImage(options);
            // Color.parseColor throws IllegalArgumentException if the color string cannot be
            // parsed.
            slash.setSlashColor(Color.parseColor(obj.getColor()));
            slash.init();
            views[position] = v;
        } else {
            selected = (ImageView) views[position]
                    .findViewById(R.id.list_theme_selected);
            backgroundWrap = (ImageView) views[position].findViewById(R.id.list_theme_iv_wrap);
        }

        // Applied for both new and cached rows, so a change of selection shows on the next redraw.
        if (position == selectedPos) {
            selected.setVisibility(View.VISIBLE);
            backgroundWrap.setImageResource(R.drawable.white_stroke_selected);
        } else {
            selected.setVisibility(View.GONE);
            backgroundWrap.setImageResource(R.drawable.white_stroke);
        }
        // cullItems reads this tag to decide whether the row is visible.
        views[position].setTag(position);
        return views[position];
    }

    public void setSelectedPos(int selectedPos) {
        this.selectedPos = selectedPos;
        notifyDataSetChanged();
    }
    
    // Releases cached views that lie outside the visible range
    public void cullItems(int firstVisiblePosition, int lastVisiblePosition){
        // For a visible range of 3 to 7, cached rows tagged 0 to 2 and 8 onward are detached, and
        // 3 to 7 stay.
        int len = views.length;
        for(int i =0; i < len; i++){
            if(views[i] != null){
            int position = (Integer) views[i].getTag();
               boolean outsideVisible = position > lastVisiblePosition;
               outsideVisible |= position < firstVisiblePosition;
                if(outsideVisible){
                    detachView(views[i],i);
                }
            }
        }
    }
    
    private void detachView(View view, int i){
        ImageView background = (ImageView) view
                .findViewById(R.id.list_theme_iv);
        
        // Drops the bitmap reference held by the image view before the row leaves the cache.
        background.setImageBitmap(null);
        if(i >= 0 && i<= views.length-1){
            views[i] = null;
        }
    }

}
