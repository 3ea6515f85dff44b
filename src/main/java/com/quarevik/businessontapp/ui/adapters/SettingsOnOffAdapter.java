/*
 * Lists on/off settings, each row showing its cleaned-up text in a condensed Roboto typeface and
 * an icon that reflects whether the setting is enabled. Tapping the icon flips the SettingOnOff
 * stored in the icon's tag and swaps the icon. When a callback has been set, the tap also reports
 * the setting id and its new state through IOnOff.alertServerOfChange. Views are recycled through
 * convertView, so every call rebinds the text, icon, tag, listener and bottom border.
 */
package com.quarevik.businessontapp.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.model.interfaces.IOnOff;
import com.quarevik.businessontapp.model.listmodel.SettingOnOff;
import com.quarevik.businessontapp.utils.Utils;

import java.util.List;

public class SettingsOnOffAdapter extends ArrayAdapter<SettingOnOff> {

  /**
   * Optional; while it is null, a toggle changes only the local item and its icon.
   */
  private IOnOff callback;
  private Typeface roboto;
  
  public SettingsOnOffAdapter(Context context, int resource, List<SettingOnOff> objects) {
    super(context, resource, objects);
  
    roboto = Typeface.createFromAsset( context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    
    if ( convertView == null ) {
      
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_settings_on_off, parent, false );
    }
    
    SettingOnOff setting = getItem(position);
    
    TextView text = (TextView) convertView.findViewById( R.id.list_settings_enable_text );
    ImageView button = (ImageView) convertView.findViewById( R.id.list_settings_enable_notifications );
    
    View bottom = convertView.findViewById( R.id.list_settings_bottom_border );
    
    text.setText( Utils.cleanUpText( setting.getText() ) );
    text.setTypeface( roboto );
    
    if ( setting.isEnabled() ) {
      
      button.setImageResource( R.drawable.ic_settings_on );
    } else {
      
      button.setImageResource( R.drawable.ic_settings_off );
    }
    
    // The tag is set again on every getView call, so a recycled view's listener acts on the
    // current row's setting and not on the one it first showed.
    button.setTag( setting );
    button.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        
        ImageView button = (ImageView) v;
        SettingOnOff setting = (SettingOnOff) v.getTag();
        // The old state is read first, the icon is set to its opposite, and then the item is
        // flipped, so the icon and the item stay in step.
        boolean isEnabled = setting.isEnabled();
        
        if ( !isEnabled ) {
          
          button.setImageResource( R.drawable.ic_settings_on );
          
        } else {
          
          button.setImageResource( R.drawable.ic_settings_off );
        }
        setting.setEnabled( !isEnabled );
        // This runs after the flip, so the reported value is the new state; for example, a setting
        // that was off reports true.
        if ( callback != null ) callback.alertServerOfChange( setting.getId(), setting.isEnabled());
      }
    });
    
    // Only the last row hides its bottom border; with a single item, position 0 equals getCount()
    // - 1, so no border is shown.
    if ( position != getCount() - 1 ) {
      
      bottom.setVisibility( View.VISIBLE );
    } else {
      
      bottom.setVisibility( View.GONE );
    }
    
    return convertView;
  }

  public IOnOff getCallback() {
    return callback;
  }

  public void setCallback(IOnOff callback) {
    this.callback = callback;
  }
}
