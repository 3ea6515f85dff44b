package com.quarevik.businessontapp.listeners;

import android.content.Intent;
import android.view.View;

import com.quarevik.businessontapp.model.interfaces.ISearch;
import com.quarevik.businessontapp.ui.ViewPostActivity;
import com.quarevik.businessontapp.ui.adapters.FeedArrayAdapter;
import com.quarevik.businessontapp.views.FeedView;

/**
 *
 * Used when a view of the FeedList is clicked
 */
public class FeedArrayOnCLick implements View.OnClickListener {

    //Properties
    private int listPos;
    private int valuesPos;
    private FeedView view;
    private ISearch callback;
    private FeedArrayAdapter adapter;

    /**
     * Constructs a new FeedOnClick listener, used by the FeedArrayAdapter, meant to keep track of
     * a view that is a part of the FeedList, when that view is clicked it handles whether the
     * view should be selected
     *
     * @param listPos list position of the view
     * @param valuesPos position in the array of values
     * @param view the adapters view
     * @param callback an interface to interact with the view that uses the ArrayAdapter
     * @param adapter the adapter that owns the view
     */
    public FeedArrayOnCLick(int listPos, int valuesPos, FeedView view, ISearch callback, FeedArrayAdapter adapter) {
        this.listPos = listPos;
        this.valuesPos = valuesPos;
        this.view = view;
        this.callback = callback;
        this.adapter = adapter;
    }

    /**
     * If data isn't set to be deleted, wasn't selected and the view is not animating, the click
     * either itemizes the view, scrolls to it, or (in collapse mode) opens the post.
     *
     * @param v view that was clicked
     */
    @Override
    public void onClick(View v) {
        // Clicks are ignored while the view is pending deletion, already selected, or animating.
        if(!view.checkForDelete && !view.wasSelected && !view.animating) {
            // With skipAnimation set, the click itemizes the view directly, without scrolling or
            // any position check.
            if(!adapter.skipAnimation) {
                try {
                    //if you are not in collapse mode
                    if (!adapter.collapseMode) {
                        //if the view is the last view or the current item
                        //then itemize if it is possible
                        int lastVisItem = callback.getFeedList().getLastVisiblePosition() - 1;
                        if(lastVisItem == listPos) {
                            if (view.canBeSelected) {
                                if (callback != null) {
                                    callback.itemizeList(listPos);
                                }
                                callback.scrollToSelection(listPos);
                                adapter.itemize(view, false);
                            }
                        } else {
                            callback.scrollToSelection(listPos);
                            view.canBeSelected = true;

                        }
                    } else {

                        // sends the post id from the data source as payload to the ViewPostActivity

                        Intent i = new Intent(adapter.getContext(), ViewPostActivity.class);
                        // startActivity from a context that is not an Activity requires
                        // FLAG_ACTIVITY_NEW_TASK, and the adapter's context is used here.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // optString gives an empty string when the data has no "_id".
                        i.putExtra("post_id", view.dataSource.optString("_id"));

                        adapter.getContext().startActivity(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                adapter.itemize(view, false);
            }
        }


    }
}
