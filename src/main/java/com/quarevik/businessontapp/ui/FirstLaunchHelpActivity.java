/*
 * Shows a full-screen vertical list of three help slides over a darkened copy of the background
 * bitmap passed in the launching intent, and snaps the list to a whole slide when the user lets
 * go. A touch listener records the drag direction into shared fields. runScrolls turns the first
 * visible position plus that direction into a target slide index. The scroll listener stores that
 * index on every scroll and animates to it once a touch-driven scroll goes idle or flings. The
 * navigation methods hand the same background bitmap to the next screen and finish this one.
 */
package com.quarevik.businessontapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.adapters.SlideAdapter;
import com.quarevik.businessontapp.ui.users.LoginActivity;
import com.quarevik.businessontapp.ui.users.account.CreateAccountActivity;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;
import com.quarevik.businessontapp.utils.Utils;
import com.quarevik.businessontapp.views.SlideItem;

import java.util.ArrayList;
import java.util.List;

public class FirstLaunchHelpActivity extends Activity{

    private SlideAdapter adapter;
    /**
     * Background read from the launching intent in onCreate; it is shown here and passed on to
     * every screen this activity starts.
     */
    private Bitmap bgBmp;
    private Button close;
    private Button createAccount;
    private ListView slideList;
    /**
     * Raw screen Y where the current drag began; it is valid only after the first ACTION_MOVE of a
     * gesture.
     */
    private float initY = 0;
    /**
     * Written by the touch listener and read by runScrolls; true when the finger has moved down
     * from where the drag began.
     */
    private Boolean isScrollingUp = false;
    /**
     * True until the first move of a gesture records initY; ACTION_UP sets it back so the next
     * drag records a fresh start.
     */
    private Boolean startYCheck = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_slides);
        // Must run before init, which displays this bitmap.
        bgBmp = Utils.getBackgroundFromIntent(getIntent());
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.onPause(this);
    }

    public void init() {
        ImageView bgImage = (ImageView) findViewById(R.id.intro_slides_background);

        try{
            bgImage.setImageBitmap(bgBmp);
        } catch (Exception e) {}

        // Multiplies every pixel by a uniform grey, darkening the background behind the slides;
        // the filter is applied even when setting the bitmap threw.
        bgImage.setColorFilter(0xff666666, PorterDuff.Mode.MULTIPLY);

        ListView listView = (ListView) findViewById(R.id.intro_slides_listview);
        View backBtn = findViewById(R.id.intro_slides_back_btn);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        listView.setItemsCanFocus(true);
        listView.setDividerHeight(1);

        List<Integer> slideImages = new ArrayList<Integer>();

        slideImages.add(R.drawable.ic_help001);
        slideImages.add(R.drawable.ic_help002);
        slideImages.add(R.drawable.ic_help003);

        // The display's pixel height in size.y is passed to the adapter along with the three
        // drawable ids.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        // Kept in a field because runScrolls reads the list's first visible position and first
        // child outside init.
        this.slideList = listView;

        listView.setVerticalScrollBarEnabled(false);

        adapter = new SlideAdapter(this, slideImages, height);
        listView.setAdapter(adapter);

        setListViewListeners(listView);
    }

    /**
     * The user id is turned into a string by concatenation, and editMode is sent as true. Like the
     * other navigation methods, this finishes the activity so Back does not return to the help
     * slides.
     */
    public void goToProfile() {
        Intent detailIntent = new Intent(getApplicationContext(), UserProfileActivity.class);

        detailIntent.putExtra("UserId", "" + RobinLocalManager.getUserId(getApplicationContext()));
        detailIntent.putExtra("username", RobinLocalManager.getUserName(getApplicationContext()));
        detailIntent.putExtra("editMode", true);

        Utils.setBitmapToIntent(bgBmp, detailIntent);

        startActivity(detailIntent);
        finish();
    }

    public void goCreateAccount() {
        Intent detailIntent = new Intent(getApplicationContext(), CreateAccountActivity.class);

        Utils.setBitmapToIntent(bgBmp, detailIntent);
        startActivity(detailIntent);
        finish();
    }

    public void login() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);

        Utils.setBitmapToIntent(bgBmp, intent);
        startActivity(intent);
        finish();
    }

    public void closeHelp() {
        // Empties the adapter before the activity finishes.
        adapter.clear();

        finish();
    }

    private void setListViewListeners(ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Slide index the list snaps to; it is refreshed from runScrolls on every onScroll
            // callback, including those during a snap animation.
            private int lastItem = 0;
            // Set only on SCROLL_STATE_TOUCH_SCROLL, so a snap follows only a user drag and never
            // the end of the list's own smooth scroll.
            private boolean isScrolling = false;

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
                lastItem = runScrolls(false);
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {
                switch (state) {
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        if (isScrolling()) {
                            // snap to the slide chosen while scrolling
                            listView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listView.smoothScrollToPositionFromTop(lastItem, 0, 200);
                                }
                            }, 1);
                            // Clearing the flag keeps the idle state that follows the snap
                            // animation from scheduling another snap.
                            this.isScrolling = false;
                        }
                        break;
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        this.isScrolling = true;
                        break;
                    case OnScrollListener.SCROLL_STATE_FLING:
                        // A fling after a drag snaps at once instead of waiting for idle, so the
                        // fling is cut short at the chosen slide.
                        if (isScrolling()) {
                            listView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listView.smoothScrollToPositionFromTop(lastItem, 0, 200);
                                }
                            }, 1);
                            this.isScrolling = false;
                        }
                        break;
                }
            }

            public boolean isScrolling() {
                return isScrolling;
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_UP:
                        startYCheck = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // remember where the drag started to tell the scroll direction
                        if(startYCheck){
                            initY = motionEvent.getRawY();
                            startYCheck = false;
                        }

                        // Example: a drag starting at raw Y 500 that reaches 600 gives 500 - 600 =
                        // -100, so isScrollingUp becomes true; reaching 400 gives 100 and false.
                        if((initY - motionEvent.getRawY()) < 0){
                            isScrollingUp = true;
                        } else {
                            isScrollingUp = false;
                        }
                        break;
                }

                // Returning false leaves the event unconsumed, so the ListView still scrolls as
                // usual.
                return false;
            }
        });
    }

    /**
     * Picks the slide to snap to: the first visible position, plus one when a child is laid out
     * and the finger has not moved down. Example: with slide 0 partly scrolled off and the finger
     * moving up, this returns 1 and the list advances to the second slide. With the finger moving
     * down it returns 0 and the list goes back to the first slide.
     */
    public int runScrolls(Boolean forceInit){
        int lastItem = slideList.getFirstVisiblePosition();
        // getChildAt(0) is null when no rows are laid out, and then the first visible position is
        // returned unchanged.
        SlideItem slide = (SlideItem) slideList.getChildAt(0);

        if((slide)!= null && !isScrollingUp){
            lastItem++;
        }

        return lastItem;
    }
}
