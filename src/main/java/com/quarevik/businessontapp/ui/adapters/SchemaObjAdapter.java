/*
 * Binds SchemaObj items into the list_channel layout for both the collapsed view and the drop-down
 * rows. The collapsed view gets a Lato regular typeface from assets and white text. Drop-down rows
 * get white text on black and keep the layout's own typeface. Both methods reuse convertView when
 * given, show the item's cleaned-up label in the single text view, and tag the row with its
 * SchemaObj.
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
import com.quarevik.businessontapp.model.SchemaObj;
import com.quarevik.businessontapp.utils.Utils;

import java.util.List;

public class SchemaObjAdapter extends ArrayAdapter<SchemaObj> {

  public SchemaObjAdapter(Context context, int resource, List<SchemaObj> objects) {
    super(context, resource, objects);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    
    // Inflates only when nothing is recycled; a reused view is fully rebound by the lines that
    // follow.
    if (convertView == null) {
      
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_channel, parent, false);
    }
    
    TextView text = (TextView) convertView.findViewById(R.id.list_channel_text);
    
    SchemaObj c = getItem(position);
    
    // Creates the typeface from assets on every getView call instead of keeping it in a field.
    Typeface lato = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Reg.ttf" );
    
    text.setText( Utils.cleanUpText(c.getLabel() ) );
    text.setTypeface(lato);
    
    text.setTextColor( getContext().getResources().getColor(R.color.white) );
    
    convertView.setTag( c );
    
    return convertView;
  }
  
  @Override 
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    
    if (convertView == null) {
      
      // Drop-down rows share the same layout as the collapsed view; only their colours differ.
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_channel, parent, false);
    }
    
    TextView text = (TextView) convertView.findViewById(R.id.list_channel_text);
    
    SchemaObj c = getItem(position);
    
    // No typeface is set here, so drop-down text uses whatever the layout defines.
    text.setText( Utils.cleanUpText(c.getLabel() ) );
    
    text.setTextColor( getContext().getResources().getColor(R.color.white) );
    text.setBackgroundColor( getContext().getResources().getColor(R.color.black) );
    
    convertView.setTag( c );
    
    return convertView;
  }
}
