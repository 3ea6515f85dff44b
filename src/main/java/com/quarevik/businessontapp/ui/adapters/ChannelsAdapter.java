/*
 * Binds Channel objects into the list_channel layout for both the collapsed view and the drop-down
 * rows. The collapsed view gets a Lato regular typeface from assets and white text. Drop-down rows
 * get white text on a black background and keep the layout's own typeface. Both methods reuse
 * convertView when one is given, fill the single text view with the channel's cleaned-up label,
 * and tag the row with its Channel.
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
import com.quarevik.businessontapp.model.listmodel.Channel;
import com.quarevik.businessontapp.utils.Utils;

import java.util.List;

public class ChannelsAdapter extends ArrayAdapter<Channel> {

  public ChannelsAdapter(Context context, int resource, List<Channel> objects) {
    super(context, resource, objects);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    
    // Inflates only when no recycled view is passed in; a reused view keeps its layout and is
    // rebound below.
    if (convertView == null) {
      
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_channel, parent, false);
    }
    
    TextView text = (TextView) convertView.findViewById(R.id.list_channel_text);
    
    Channel c = getItem(position);
    
    // The typeface is created from assets on every getView call rather than held in a field.
    Typeface lato = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Reg.ttf" );
    
    text.setTypeface(lato);
    text.setText( Utils.cleanUpText( c.getLabel() ) );
    
    text.setTextColor( getContext().getResources().getColor(R.color.white) );
    
    convertView.setTag( c );
    
    return convertView;
  }
  
  @Override 
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    
    // Drop-down rows use the same layout as the collapsed view and differ only in the colours set
    // below.
    if (convertView == null) {
      
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_channel, parent, false);
    }
    
    TextView text = (TextView) convertView.findViewById(R.id.list_channel_text);
    
    Channel c = getItem(position);
    
    // No typeface is applied here, so drop-down text keeps whatever the layout defines.
    text.setText( Utils.cleanUpText( c.getLabel() ) );
    
    text.setTextColor( getContext().getResources().getColor(R.color.white) );
    text.setBackgroundColor( getContext().getResources().getColor(R.color.black) );
    
    convertView.setTag( c );
    
    return convertView;
  }
}
