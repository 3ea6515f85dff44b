/*
 * Supplies the five pages of a user profile pager (awards, people, interests, bookmarks,
 * questions) with their tab titles. The owner first hands over the data through the setters, and
 * getItem builds a fresh page fragment and copies the relevant fields into it.
 * FragmentPagerAdapter calls getItem only for a position whose fragment is not already in the
 * FragmentManager. So values set after a page exists do not reach it, and the setters should run
 * before the pager is attached.
 */
package com.quarevik.businessontapp.ui.adapters.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.quarevik.businessontapp.model.listmodel.TagStatObj;
import com.quarevik.businessontapp.ui.users.profile.UserBookmarksFragment;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;
import com.quarevik.businessontapp.ui.users.profile.UserQuestionsFragment;
import com.quarevik.businessontapp.ui.users.profile.UserSavedUsersFragment;
import com.quarevik.businessontapp.ui.users.profile.UserStatsFragment;
import com.quarevik.businessontapp.ui.users.profile.UserTrophyFragment;

import java.util.List;

import org.json.JSONArray;

public class UserProfileBackPager extends FragmentPagerAdapter {

    /**
     * Data passed through to page fragments; each field is read only when getItem builds the page
     * that needs it.
     */
    private List<TagStatObj> tags;
    private String userId;
    private JSONArray myContacts;
    private UserProfileActivity callback;
    private JSONArray trophyItems;

    public UserProfileBackPager(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment frag;
        if (position == 0) {
            // The awards page gets only the trophy array, with no user id or callback.
            UserTrophyFragment f = new UserTrophyFragment();
            f.setItems(trophyItems);
            frag = f;
        } else if (position == 1) {
            UserSavedUsersFragment f = new UserSavedUsersFragment();
            f.setContacts(myContacts);
            f.setUserId(userId);
            f.setCallback(callback);
            frag = f;
        } else if (position == 2) {
            UserStatsFragment f = new UserStatsFragment();
            f.setTags(tags);
            f.setCallback(callback);
            frag = f;
        } else if (position == 3) {
            UserBookmarksFragment f = new UserBookmarksFragment();
            f.setUserId(userId);
            f.setCallback(callback);
            frag = f;
        } else {
            UserQuestionsFragment f = new UserQuestionsFragment();
            f.setUserId(userId);
            f.setCallback(callback);
            frag = f;
        }
        return frag;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside 0 to 4 get an empty title rather than null.
        String text = "";
        if (position == 0) {
            text = "Awards";
        } else if (position == 1) {
            text = "My People";
        } else if (position == 2) {
            text = "My Interests";
        } else if (position == 3) {
            text = "My Bookmarks";
        } else if (position == 4) {
            text = "My Questions";
        }
        return text;
    }

    @Override
    public int getCount() {
        // Must agree with the branches above; a larger count would add extra questions pages with
        // empty titles.
        return 5;
    }

    public void setTags(List<TagStatObj> tags) {
        this.tags = tags;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setMyContacts(JSONArray myContacts) {
        this.myContacts = myContacts;
    }

    /**
     * The activity is handed to every page except the awards page.
     */
    public void setCallback(UserProfileActivity callback) {
        this.callback = callback;
    }

    public void setTrophyItems(JSONArray trophyItems) {
        this.trophyItems = trophyItems;
    }
}
