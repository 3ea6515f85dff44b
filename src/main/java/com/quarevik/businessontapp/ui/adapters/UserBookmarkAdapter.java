/*
 * Lists a user's bookmarks, each row with an image, a cleaned title and an author line in a shared
 * typeface. Rows are built the first time a position is shown and then kept in views. Cached rows
 * are returned as they are, so later changes to an item do not appear.
 */
package com.quarevik.businessontapp.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.RobinApp;
import com.quarevik.businessontapp.images.ImageOptions;
import com.quarevik.businessontapp.model.listmodel.FeedItem;
import com.quarevik.businessontapp.ui.users.profile.UserBookmarksFragment;
import com.quarevik.businessontapp.utils.Utils;

import java.util.List;

public class UserBookmarkAdapter extends ArrayAdapter<FeedItem> {

    private View[] views;
    private UserBookmarksFragment fragment;
    private Typeface mTypeFace;

    public UserBookmarkAdapter(Context context, int resource,
            List<FeedItem> objects) {
        super(context, resource, objects);
        // One cache slot per item in the list given to the constructor.
        views = new View[objects.size()];
        // Loaded once per adapter and shared by every row.
        mTypeFace = Typeface.createFromAsset(context.getAssets(),
                "fonts/Lato-Reg.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = views[position];
        FeedItem item = getItem(position);
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(
                    R.layout.list_user_bookmarks, null, false);
            ImageView image = (ImageView) view
                    .findViewById(R.id.list_user_bookmarks_image);
            TextView title = (TextView) view
                    .findViewById(R.id.list_user_bookmarks_title);
            TextView subText = (TextView) view
                    .findViewById(R.id.list_user_bookmarks_sub_text);
            // Only these two types load an image from the url; for any other type the url is
            // parsed as a color.
            if(item.getContentType().equals("question") || item.getContentType().equals("content")){
                ImageOptions options = new ImageOptions(getContext());
                options.setImageView(image);
                options.setQuery(item.getUrl());
                RobinApp.getLoader().loadImage(options);
            }else{
                // For other content types the url field holds a color string
                String c = item.getUrl();
                // A string such as "#FF0000" gives red; an unparseable string makes
                // Color.parseColor throw.
                int color = Color.parseColor(c);
                image.setBackgroundColor(color);
            }
            title.setText(Utils.cleanUpText(item.getTitle()));
            subText.setText(item.getAuthor());
            
            title.setTypeface(mTypeFace);
            subText.setTypeface(mTypeFace);
            
            
            views[position] = view;
        }

        return view;
    }

}
