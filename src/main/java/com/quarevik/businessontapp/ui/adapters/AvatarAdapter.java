/*
 * Supplies list rows that each show one SchemaObj's image, loaded through the app's shared loader
 * as a rounded image sized by the avatar dimension. Each position's row is built once and kept in
 * an array sized from the list given to the constructor. Later getView calls for that position
 * return the same view and never use convertView.
 */
package com.quarevik.businessontapp.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.RobinApp;
import com.quarevik.businessontapp.images.ImageOptions;
import com.quarevik.businessontapp.model.SchemaObj;

import java.util.List;

public class AvatarAdapter extends ArrayAdapter<SchemaObj> {

  /**
   * One slot per item position; a null slot means that row has not been built yet.
   */
  private View[] views;
  
  public AvatarAdapter(Context context, int resource, List<SchemaObj> objects) {
    super(context, resource, objects);
    
    views = new View[ objects.size() ];
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    
    if ( views[position] != null ) {
      
      return views[position];
    }
    
    View itemView = LayoutInflater.from( getContext() ).inflate(R.layout.list_avatar, parent, false);
    ImageView iv = (ImageView) itemView.findViewById(R.id.list_avatar);
    
    SchemaObj obj = getItem(position);
    
    // The dimension resource is resolved to pixels and used as the rounded image's size.
    int deviceSize = getContext().getResources().getDimensionPixelSize(R.dimen.user_avatar_size );
    ImageOptions options = new ImageOptions( getContext() );
    options.setImageView(iv);
    options.setQuery( obj.getImage() );
    options.setUpRoundedImage( deviceSize, false );
    RobinApp.getLoader().loadImage(options);
  
    // Tagging the row with its SchemaObj lets code that holds only the view read back the item.
    itemView.setTag( obj );
    
    views[position] = itemView;
    return views[position];
  }
}
