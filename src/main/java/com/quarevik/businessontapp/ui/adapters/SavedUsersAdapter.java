/*
 * Builds rows for saved users, each showing a rounded photo, the name in Lato regular, the job
 * title and the business name. Each position's row is inflated and bound once, then stored in an
 * array sized from the list passed to the constructor. Later calls return the stored view and
 * never use convertView. Images load through the app's shared loader, and every row's phone and
 * email buttons are hidden.
 */
package com.quarevik.businessontapp.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.RobinApp;
import com.quarevik.businessontapp.images.ImageOptions;
import com.quarevik.businessontapp.model.listmodel.SavedUserObj;
import com.quarevik.businessontapp.utils.Utils;

import java.util.List;

public class SavedUsersAdapter extends ArrayAdapter<SavedUserObj> {

  /**
   * Built rows, indexed by position; a slot stays null until getView first builds that position.
   */
  private View[] views;
  /**
   * Loaded once from assets and applied only to the name text.
   */
  private Typeface mTypeFace;
  
  public SavedUsersAdapter(Context context, int resource, List<SavedUserObj> objects) {
    super(context, resource, objects);
  
    views = new View[ objects.size() ];
    mTypeFace = Typeface.createFromAsset( context.getAssets(), "fonts/Lato-Reg.ttf");
    
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    
    if ( views[position] != null ) {
      
      return views[position];
    }
    
    View itemView = LayoutInflater.from( getContext() ).inflate( R.layout.list_saved_user, parent, false );
    ImageView image = (ImageView) itemView.findViewById( R.id.list_saved_user_image );
    TextView name = (TextView) itemView.findViewById( R.id.list_saved_user_name );
    TextView description = (TextView) itemView.findViewById( R.id.list_saved_user_description );
    TextView description2 = (TextView) itemView.findViewById( R.id.list_saved_user_description2 );
    
    ImageButton phone = (ImageButton) itemView.findViewById( R.id.list_saved_user_phone );
    ImageButton email = (ImageButton) itemView.findViewById( R.id.list_saved_user_email );
  
    name.setTypeface( mTypeFace );
    
    SavedUserObj obj = getItem( position );
    name.setText( Utils.cleanUpText( obj.getName() ) );
    description.setText( Utils.cleanUpText( obj.getJobTitle() ) );
    description2.setText( Utils.cleanUpText( obj.getBusinessName() ) );
    
    ImageOptions options = new ImageOptions( getContext() );
    options.setQuery( obj.getImage() );
    options.setImageView( image );
    // The value 60 goes through Utils.pointsToPixels with the context, and the result is used as
    // the rounded image's size.
    options.setUpRoundedImage( Utils.pointsToPixels(60, getContext() ), false);
    RobinApp.getLoader().loadImage(options);
  
    
    // Both action buttons are hidden on every row, so this list shows no call or email controls.
    phone.setVisibility( View.GONE );
    email.setVisibility( View.GONE );
    
    // The tag carries the SavedUserObj, so code holding the row can read back its item.
    itemView.setTag( obj );
    
    views[position] = itemView;
    return views[position];
  }
}
