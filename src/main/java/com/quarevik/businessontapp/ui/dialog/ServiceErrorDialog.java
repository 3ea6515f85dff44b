/*
 * Holds a failed server response together with the request parameters and a click handler, and
 * shows the response's error message in a full-screen translucent dialog with one button.
 * createDialog builds and shows the dialog. The button carries this object as its tag, so the
 * shared listener can reach the response, parameters and dialog through the getters. The options
 * and parameter fields are only stored and read back here.
 */
package com.quarevik.businessontapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.images.ImageOptions;
import com.quarevik.businessontapp.model.ServerResponse;

import java.util.List;

import org.apache.http.NameValuePair;

public class ServiceErrorDialog {

	private ServerResponse response;
	private ImageOptions options;
	private List<NameValuePair> nameValuePairs; 
	private Context mCtx;
	private View.OnClickListener onClick;
	private Dialog dialog;

	public ServiceErrorDialog(ServerResponse response,
			List<NameValuePair> nameValuePairs, Context mCtx, View.OnClickListener onClick) {
		super();
		this.response = response;
		this.nameValuePairs = nameValuePairs;
		this.mCtx = mCtx;
		this.onClick = onClick;
	}
	
	/**
	 * Must be called after the response is set, since the message text comes from it; each call
	 * builds a new Dialog and replaces the stored one.
	 */
	public void createDialog() {
		dialog = new Dialog(mCtx, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		View v = LayoutInflater.from(mCtx).inflate(R.layout.dialog_connection_failed, null, false);
		Button b = (Button) v.findViewById(R.id.dialog_connection_failed_button);
		
		TextView text = (TextView) v.findViewById(R.id.dialog_connection_failed_text);
		text.setText(response.getErrorMessage());
		Typeface type = Typeface.createFromAsset(mCtx.getAssets(), "fonts/Lato-Bol.ttf");
		text.setTypeface(type);

		b.setTypeface(type);
		dialog.addContentView(v, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT));
		// The tag lets a listener that is given only the clicked View recover this object and,
		// through its getters, the dialog, response and parameters.
		b.setTag(this);
		
		// If showing fails, the same error message appears as a short Toast instead; the listener
		// is still attached afterwards.
		try {
			dialog.show();
		}catch(Exception e){
			Toast.makeText(mCtx, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
		}
		b.setOnClickListener(onClick);
		
	}

	public ServerResponse getResponse() {
		return response;
	}

	public void setResponse(ServerResponse response) {
		this.response = response;
	}

	public List<NameValuePair> getNameValuePairs() {
		return nameValuePairs;
	}

	public void setNameValuePairs(List<NameValuePair> nameValuePairs) {
		this.nameValuePairs = nameValuePairs;
	}

	public Context getContext() {
		return mCtx;
	}

	public void setContext(Context mCtx) {
		this.mCtx = mCtx;
	}

	public View.OnClickListener getOnClick() {
		return onClick;
	}

	public void setOnClick(View.OnClickListener onClick) {
		this.onClick = onClick;
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public ImageOptions getOptions() {
		return options;
	}

	public void setOptions(ImageOptions options) {
		this.options = options;
	}
	
	

}
