/*
 * A RelativeLayout menu whose hideNav detaches it from its parent, which must be a RelativeLayout.
 */
package com.quarevik.businessontapp.views;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class NavMenu extends RelativeLayout{

	public NavMenu(Context context) {
		super(context);
	}

	public void hideNav(View view){
		((RelativeLayout)this.getParent()).removeView(NavMenu.this);
	}
}
