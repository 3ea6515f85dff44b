/*
 * Supplies intro slides for FirstLaunchHelpActivity, one per drawable resource id in the values
 * list. Each slide is a SlideItem inflated once per position and cached in items until
 * resetListItem clears that slot. cullItems calls detachView on built slides that fall outside a
 * given position range. Every slide gets its decoded bitmap and a fixed height for its first
 * child. Only the slide at position 2 shows its button area, which offers a profile update to
 * logged-in users, or sign-in and account creation otherwise, and each button calls back into the
 * activity.
 */
package com.quarevik.businessontapp.ui.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.FirstLaunchHelpActivity;
import com.quarevik.businessontapp.views.SlideItem;

import java.util.ArrayList;
import java.util.List;

public class SlideAdapter extends ArrayAdapter<Integer> {

  /**
   * Decode options shared by every slide: a sample size of 1 decodes each drawable without
   * downscaling.
   */
  private BitmapFactory.Options options;

  /**
   * Pixel height applied to each slide and its first child; 200 holds only until the constructor
   * replaces it with useH.
   */
  private int useHeight = 200;

  /**
   * Cached slide per position; a null entry means that slide has not been built or has been reset.
   */
  private List<SlideItem> items;

  private final FirstLaunchHelpActivity myContext;
  private final List<Integer> values;

  private Typeface titleTypeface;
  private Typeface regTypeface;

  private LayoutInflater inflater;

  public SlideAdapter(FirstLaunchHelpActivity context, List<Integer> values, int useH) {
    super(context, R.layout.list_feed_poll, values);
    myContext = context;
    this.values = values;

    useHeight = useH;
    
    options = new BitmapFactory.Options();
    options.inPurgeable = true;
    options.inSampleSize = 1;
    
    items = new ArrayList<>();

    // Pre-filling with nulls gives the list one entry per value, so items.set(position, ...) and
    // items.get(position) are valid for every index.
    for (int i = 0; i < values.size(); i++) {

      items.add(null);
    }

    titleTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Bol.ttf");
    regTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Reg.ttf");

    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public RelativeLayout getView(int position, View convertView, ViewGroup parent) {

    // A built slide is returned as is, so its bitmap and listeners are not recreated on later
    // calls.
    if (items.get(position) != null) {

      return items.get(position);
    }

    // The root of list_intro_slide is cast to SlideItem, so the layout's root must be that view
    // type.
    items.set(position, (SlideItem) inflater.inflate(R.layout.list_intro_slide, parent, false));

    // Hands the slide its image view; getImg() is used further down to show the decoded bitmap.
    items.get(position).init((ImageView) items.get(position).findViewById(R.id.list_slide_image));
    
    LinearLayout btnHolder = (LinearLayout) items.get(position).findViewById(R.id.list_slide_btns);
    
    Button createAccountBtn = (Button) btnHolder.findViewById(R.id.list_slide_toggle);
    Button closeBtn = (Button) btnHolder.findViewById(R.id.list_slide_close);

    View middle = btnHolder.findViewById(R.id.list_slide_middle);

    TextView titleText = (TextView) btnHolder.findViewById(R.id.list_slide_top_text);
    TextView middleText = (TextView) btnHolder.findViewById(R.id.list_intro_slide_middle_text);
    TextView bottomText = (TextView) btnHolder.findViewById(R.id.list_slide_bottom_text);
    
    // Every slide except position 2 hides the whole button holder, so its buttons and texts are
    // not configured.
    if (position != 2) {

      btnHolder.setVisibility(View.GONE);
    } else {

      if (RobinLocalManager.isLoggedIn(myContext)) {

        createAccountBtn.setText("Update your Profile");

        titleText.setText("Awesome! You're already Tapped In");

        // INVISIBLE rather than GONE keeps these views' space in the layout while hiding them.
        closeBtn.setVisibility(View.INVISIBLE);
        middle.setVisibility(View.INVISIBLE);

        middleText.setVisibility(View.INVISIBLE);
        bottomText.setVisibility(View.INVISIBLE);

        createAccountBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

            myContext.goToProfile();
          }
        });
      } else {

        createAccountBtn.setText("Sign In");
        
        closeBtn.setVisibility(View.VISIBLE);
        middle.setVisibility(View.VISIBLE);

        middleText.setVisibility(View.VISIBLE);
        bottomText.setVisibility(View.VISIBLE);

        createAccountBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

            myContext.login();
          }
        });
      }

      // Set in both login states, but while logged in the close button is invisible, so this
      // listener only takes effect for users who are signed out.
      closeBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          myContext.goCreateAccount();
        }
      });

      titleText.setTypeface(titleTypeface);
      middleText.setTypeface(regTypeface);
      bottomText.setTypeface(regTypeface);
      createAccountBtn.setTypeface(regTypeface);
      closeBtn.setTypeface(regTypeface);
    }
    // The recorded position is what cullItems compares against its visible range.
    items.get(position).setMyPosition(position);
    items.get(position).setParentAdapter(this);
    // The value at this position is treated as a drawable resource id and decoded with the shared
    // options each time the slide is built.
    items.get(position).setMyBitmap( BitmapFactory.decodeResource(myContext.getResources(), values.get(position), options));
    
    items.get(position).getImg().setImageBitmap(items.get(position).getMyBitmap());
    
    items.get(position).setMinimumHeight(useHeight);
    // The first child's layout params are cast to RelativeLayout.LayoutParams, and its height is
    // forced to useHeight to match the slide's minimum height.
    RelativeLayout.LayoutParams firstChildParams = (RelativeLayout.LayoutParams) items.get(position).getChildAt(0).getLayoutParams();
    firstChildParams.height = useHeight;
    items.get(position).getChildAt(0).setLayoutParams(firstChildParams);
    
    return items.get(position);
  }

  /**
   * Out-of-range positions are ignored. Clearing a slot makes the next getView call rebuild that
   * slide and decode its bitmap again.
   */
  public void resetListItem(int resetPos) {
    
    if (resetPos >= 0 && resetPos < items.size()) {
      
      items.set(resetPos, null);
    }
  }
  
  /**
   * Calls detachView on each built slide whose recorded position lies outside firstViewPos to
   * secondViewPos, inclusive; with a range of 2 to 3, built slides at 0, 1 and 4 are detached.
   * Detached slides stay in items, so getView still returns them afterwards.
   */
  public void cullItems(int firstViewPos, int secondViewPos) {
    
    final int len = items.size();
    for (int i = 0; i < len; i++) {
      
      if (items.get(i) != null) {
        
        // The non-short-circuit | evaluates both comparisons, which on booleans gives the same
        // result as ||.
        if (items.get(i).getMyPosition() < firstViewPos |
            items.get(i).getMyPosition() > secondViewPos) {

          items.get(i).detachView();
        }
      }
    }
  }
}
