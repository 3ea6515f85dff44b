/*
 * Fills leaderboard rows with a position number and a cleaned-up name. Both texts use a bold Lato
 * typeface that is loaded once in the constructor and shared by every row. Recycled views are
 * reused, so each call sets both texts and both typefaces again.
 */
package com.quarevik.businessontapp.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.model.listmodel.LeaderboardPosition;
import com.quarevik.businessontapp.utils.Utils;

import java.util.List;

public class LeaderboardAdapter extends ArrayAdapter<LeaderboardPosition> {

  private Typeface typeface;
  
  public LeaderboardAdapter(Context context, int resource, List<LeaderboardPosition> objects) {
    super(context, resource, objects);
    // Loaded a single time here so that getView does not read the asset for each row.
    typeface = Typeface.createFromAsset( context.getAssets(), "fonts/Lato-Bol.ttf");
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    
    if ( convertView == null ) {
      
      convertView = LayoutInflater.from( getContext() ).inflate(R.layout.list_leaderboard_pos, parent, false );
    }
    
    LeaderboardPosition pos = getItem( position );
    
    TextView posText = (TextView) convertView.findViewById( R.id.list_leaderboard_pos_text );
    TextView name = (TextView) convertView.findViewById( R.id.list_leaderboard_name_text );
    
    // Concatenating with an empty string turns the position into its String form before it is
    // passed to setText.
    posText.setText( "" + pos.getPos() );
    name.setText( Utils.cleanUpText( pos.getName() ) );
    
    posText.setTypeface( typeface );
    name.setTypeface( typeface );
    
    return convertView;
  }
}
