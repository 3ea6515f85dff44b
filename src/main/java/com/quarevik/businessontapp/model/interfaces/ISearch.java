package com.quarevik.businessontapp.model.interfaces;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.quarevik.businessontapp.views.FeedList;

import org.json.JSONArray;

/**
 * What the feed rows (FeedArrayAdapter, FeedArrayOnCLick, RobinWebViewClient) ask of the screen that
 * holds the feed list: FeedActivity or ViewPostActivity.
 */
public interface ISearch {

    /**
     * Applies the scroll effects and returns the position to snap to.
     */
    int runScrolls(boolean forceInit);

    void scrollToSelection(int position);

    /**
     * A card at position was opened.
     */
    void itemizeList(int position);

    /**
     * The open card was closed.
     */
    void deitemizeList();

    FeedList getFeedList();

    void askAQuestion();

    boolean isLoadingPosts();

    /**
     * Loads the next page of posts, leaving out those already shown.
     */
    void getPostsWithExcludes();

    void goToChannel(String id);

    /**
     * Filters the feed by a tag.
     */
    void search(String tagId, String label);

    void backPressed();

    JSONArray getContentTypes();

    boolean isKeyboardShown();

    void removeItem(int position);

    View getFocus();

    void showYoutubeVideo(String code);

    void viewModeChange(boolean collapse);

    FragmentManager getManager();
}
