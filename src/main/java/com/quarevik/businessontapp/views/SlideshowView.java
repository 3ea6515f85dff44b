/*
 * Hosts one slideshow slide, shows or hides its parts by slide type as the slide is entered and
 * left, and renders the item's HTML content in a WebView. The code that builds the slide fills the
 * public view fields and calls setItem and setWebView before onEnter. onEnter, onExit and
 * initWebView all read item, and initWebView does nothing until a WebView is set. onReceive takes
 * a JSON reply, puts the returned message into the item content and reloads the WebView on the UI
 * thread.
 */
package com.quarevik.businessontapp.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.model.enums.SlideshowType;
import com.quarevik.businessontapp.model.listmodel.SlideshowItem;
import com.quarevik.businessontapp.ui.adapters.SlideshowMCAdapter;

import org.json.JSONObject;

public class SlideshowView extends RelativeLayout {
	public View celebrationImage;
	public ImageView icon;
	public boolean perfectScore;
	public StackDragDropView ddStackView;
	public RelativeLayout ddContainer;
	/**
	 * ddDoneView is shared: onEnter shows it both for a finished drag-drop stack and for a
	 * finished multiple-choice list.
	 */
	public View ddDoneView, lastProgress, contentMainArea, ddFirstArea, ddSecondArea, ddThirdArea;
	public ListView mcListView;

	public static final String METHOD_NAME =  "onReceive";

	private SlideshowItem item;
	private WebView webView;

	public SlideshowView(Context context) {
		super(context);
	}

	public SlideshowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlideshowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Wraps item.getContent() in a full HTML page and loads it, so an item must be set before this
	 * runs.
	 */
	public void initWebView() {
		if (webView != null) {
			boolean isXLarge = getResources().getBoolean(R.bool.xlarge_tablet);
			boolean isLarge = getResources().getBoolean(R.bool.large_tablet);
			String additonalCSS = "";
			// The extra-large check comes first, so a device flagged both large and extra-large
			// gets 135% zoom and 400px iframes.
			if(isXLarge)
				additonalCSS = "<style>body{zoom:135%;} iframe{height:400px;}</style>";
			else if(isLarge)
				additonalCSS = "<style>body{zoom:115%;} iframe{height:250px;}</style>";

			String htmlStr;
			// The last slide skips content.css and centres every image instead; every other slide
			// links the stylesheet.
			if(item.isLast()){
				htmlStr = "<html><head><meta name='viewport' content='initial-scale=1.0, maximum-scale=1.0, user-scalable=no; target-densitydpi=device-dpi' />" +additonalCSS+ "</head><body>" + item.getContent() +
						"<style>img{display:block !important; margin:auto !important;}</style></body></html>";
			}else {
				htmlStr = "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"./css/content.css\"/>" +
						"<meta name='viewport' content='initial-scale=1.0, maximum-scale=1.0, user-scalable=no; target-densitydpi=device-dpi'/>" + additonalCSS+
						"</head><body>" + item.getContent() + "</body></html>";
			}
			webView.loadDataWithBaseURL("file:///android_asset/", htmlStr, "text/html; charset=UTF-8", "utf-8", null);
		}
	}

	public void onEnter() {
		if (item.getType() == SlideshowType.DRAG_DROP) {
			ddContainer.setVisibility(GONE);
			// A finished stack shows only the done view; otherwise the three drop areas and the
			// stack are shown again.
			if (ddStackView.isDone()) {
				ddDoneView.setVisibility(VISIBLE);
				ddStackView.setVisibility(GONE);
				ddFirstArea.setVisibility(GONE);
				ddSecondArea.setVisibility(GONE);
				ddThirdArea.setVisibility(GONE);
			}else{
				ddFirstArea.setVisibility(VISIBLE);
				ddSecondArea.setVisibility(VISIBLE);
				ddThirdArea.setVisibility(VISIBLE);
				ddDoneView.setVisibility(GONE);
				ddStackView.setVisibility(VISIBLE);
			}

		}else if(item.getType() == SlideshowType.HEADING){
			if(perfectScore){
				// Both delays count from this call, so the image appears after 500 ms and hides at
				// 2500 ms, which leaves it up for about 2 seconds.
				celebrationImage.postDelayed(new Runnable() {
					@Override
					public void run() {
						celebrationImage.setVisibility(VISIBLE);
					}
				}, 500);

				celebrationImage.postDelayed(new Runnable() {
					@Override
					public void run() {
						celebrationImage.setVisibility(GONE);
					}
				}, 2500);
			}else{
				celebrationImage.setVisibility(GONE);
			}
		} else if (item.getType() == SlideshowType.STORY){
			contentMainArea.setVisibility(VISIBLE);
		} else if (item.getType() == SlideshowType.MULTI_CHOICE){
			// With no adapter yet the list is shown as unanswered; the adapter is cast to
			// SlideshowMCAdapter to read its isDone flag.
			if(mcListView.getAdapter() != null) {
				SlideshowMCAdapter adapter = ((SlideshowMCAdapter) mcListView.getAdapter());
				if (adapter.isDone()) {
					ddDoneView.setVisibility(VISIBLE);
					mcListView.setVisibility(GONE);
				}else {
					ddDoneView.setVisibility(GONE);
					mcListView.setVisibility(VISIBLE);
				}
			}else{
				ddDoneView.setVisibility(GONE);
				mcListView.setVisibility(VISIBLE);
			}
		}
		// Runs for every type, including types that have no branch above.
		initWebView();
	}

	public void onReceive(JSONObject json){
		// Only a reply whose code is 200 is used; any other code leaves the content unchanged.
		if(json.optInt("code") == 200){
			JSONObject data = json.optJSONObject("data");
			String message = data.optString("message");
			// force image to be small in height
			boolean isXLarge = getResources().getBoolean(R.bool.xlarge_tablet);
			boolean isLarge = getResources().getBoolean(R.bool.large_tablet);
			// The large check comes first, so a device flagged both large and extra-large gets
			// 200, not 250; on a large tablet, for example, <style>img{height:200px}</style> is
			// put in front of the message.
			int heightInPixel = 100;
			if(isLarge)
				heightInPixel = 200;
			else if(isXLarge)
				heightInPixel = 250;
			String style = "<style>img{height:" + heightInPixel + "px}</style>";
			// An empty or missing message keeps the current content and skips the reload.
			if(!TextUtils.isEmpty(message)){
				item.setContent(style+message);
				// post queues the reload on this view's UI thread, where WebView calls have to
				// run.
				post(new Runnable() {
					@Override
					public void run() {
						initWebView();
					}
				});
			}
		}
	}

	/**
	 * Hides the drag-drop and story parts with INVISIBLE so they keep their layout space, while
	 * ddContainer goes GONE; other types are left as they are.
	 */
	public void onExit() {
		if (item.getType() == SlideshowType.DRAG_DROP) {
			ddContainer.setVisibility(GONE);
			ddStackView.setVisibility(INVISIBLE);
			ddFirstArea.setVisibility(INVISIBLE);
			ddSecondArea.setVisibility(INVISIBLE);
			ddThirdArea.setVisibility(INVISIBLE);
		} else if (item.getType() == SlideshowType.STORY){
			contentMainArea.setVisibility(INVISIBLE);
		}
	}

	public SlideshowItem getItem() {
		return item;
	}

	public void setItem(SlideshowItem item) {
		this.item = item;
	}

	public WebView getWebView() {
		return webView;
	}

	/**
	 * Configures the WebView with JavaScript on, zoom off and a plain WebChromeClient; nothing is
	 * loaded until initWebView runs.
	 */
	public void setWebView(WebView webView) {
		this.webView = webView;
		this.webView.setLayerType(View.LAYER_TYPE_NONE, null);
		this.webView.setWebChromeClient(new WebChromeClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setLoadsImagesAutomatically(true);
		this.webView.getSettings().setSupportZoom(false);
		this.webView.setVerticalScrollBarEnabled(true);
	}
}
