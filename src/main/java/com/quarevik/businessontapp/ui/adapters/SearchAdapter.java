/*
 * Shows search results passed in as a fixed array of JSON objects, each row reading a title,
 * tagline and image by key. Rows are built once per position and stored in an array sized to the
 * results, so convertView is ignored and each row's click listener is attached only when the row
 * is built. Tapping a row logs a content-view event with Answers and then opens ViewPostActivity
 * with the row's post id. Any logging failure is swallowed, and a failure to start the activity
 * shows a short toast.
 */
package com.quarevik.businessontapp.ui.adapters;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.RobinApp;
import com.quarevik.businessontapp.images.ImageLoader;
import com.quarevik.businessontapp.images.ImageOptions;
import com.quarevik.businessontapp.ui.SearchActivity;
import com.quarevik.businessontapp.ui.ViewPostActivity;
import com.quarevik.businessontapp.utils.Utils;

import org.json.JSONObject;

public class SearchAdapter extends ArrayAdapter<JSONObject> {
    private final SearchActivity myContext;
    private final JSONObject[] values;
    private Typeface titleType;
    private View[] views;
    
    public SearchAdapter(SearchActivity context, JSONObject[] values) {
        // list_feed_poll is only handed to the superclass; getView inflates list_recommended_posts
        // itself.
        super(context, R.layout.list_feed_poll, values);
        myContext = context;
        this.values = values;
        
        titleType = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Bol.ttf");
        
        views = new View[values.length];
    }
    
    /**
     * Multiplies by the display density and adds 0.5 before the int cast truncates, which rounds
     * to the nearest pixel; for example, 60 at density 1.5 gives 90.5, which becomes 90.
     */
    private int pointsToPixels(int dps) {
        float scale = myContext.getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        if (views[position] != null) {
            
            return views[position];
        }
        
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_recommended_posts, parent, false);
        ImageView iv = (ImageView) view.findViewById(R.id.list_recommended_posts_image);
        TextView tvTitle = (TextView) view.findViewById(R.id.list_recommended_posts_title);
        TextView tvTagline = (TextView) view.findViewById(R.id.list_recommended_posts_tagline);
        
        // optString returns an empty string for an absent key, so a result with missing fields
        // still produces a row with blank text.
        String title = values[position].optString("title");
        String tagline = values[position].optString("tagline");
        String image = values[position].optString("image");
        
        title = Utils.cleanUpText(title);
        tagline = Utils.cleanUpText(tagline);
        
        tvTitle.setText(title);
        tvTagline.setText(tagline);
        
        ImageOptions options = new ImageOptions(getContext());
        options.setQuery(image);
        options.setImageView(iv);
        // Uses the feed's collapsed-mode quality, falls back to the loader's error image, and
        // fades the image in once it loads.
        options.setImageQuality(FeedArrayAdapter.COLLAPSED_MODE_IMAGE_QUALITY);
        options.setDefaultImageRes(ImageLoader.ERROR_DEFAULT_IMAGE_RES);
        options.setFadeIn(true);
        
        RobinApp.getLoader().loadImage(options);
        
        // Alternates the row background between two colours by even and odd position, so
        // neighbouring rows differ.
        if (position % 2 == 0) {
            view.setBackgroundColor(0x33000000);
        } else {
            view.setBackgroundColor(0x66000000);
        }
        
        // The post id is stored in the tag, so the listener reads it from the clicked view instead
        // of capturing the position.
        view.setTag(values[position].optString("_id"));
        
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String postId = (String) v.getTag();
                try {
                    // Logging sits in its own try block, so any exception from it is ignored and
                    // never blocks navigation.
                    Answers.getInstance().logContentView(new ContentViewEvent()
                            .putContentId(postId)
                            .putContentType("Search Post"));
                } catch (Exception e) {}
                
                try {
                    Intent i = new Intent(getContext(), ViewPostActivity.class);
                    i.putExtra("post_id", postId);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(i);
                } catch (Exception e) {
                    // Any exception while building or starting the intent is reported with this
                    // toast instead of being propagated.
                    Toast.makeText(v.getContext(), "Invalid Post Id", Toast.LENGTH_SHORT).show();
                    
                }
            }
        });
        
        return view;
    }
}
