/*
 * Routes links tapped in a WebView inside the app instead of letting the WebView load them. For
 * the app's own hosts, processTappLink opens a user profile, starts a tag search through the
 * adapter's callback, or asks the server to inspect a shared post. Other hosts, and tag links with
 * no adapter, open in BrowserActivity. A malformed URL only shows a toast.
 * shouldOverrideUrlLoading passes the retObj and adapter stored on the client, so both should be
 * set before pages load.
 */
package com.quarevik.businessontapp.model;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.ui.BrowserActivity;
import com.quarevik.businessontapp.ui.adapters.FeedArrayAdapter;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RobinWebViewClient extends WebViewClient {
    /**
     * Label handed to RobinClient.call alongside retObject for each post-inspect request.
     */
    public static final String SEND_TO_VIEW_POST = "sendToViewPost";

    private WebView webView;
    private Object retObj;
    private FeedArrayAdapter adapter;

    /**
     * Passes no adapter, so a tag link falls through and opens in the browser instead of running a
     * search.
     */
    public static boolean processTappLink(String url, Context ctx, Object retObject) {
        return processTappLink(url, ctx, retObject, null);
    }

    public static boolean processTappLink(String url, Context ctx, Object retObject, FeedArrayAdapter adapter) {
        URL urlObject;
        try {
            urlObject = new URL(url);
        } catch (MalformedURLException e) {
            Toast.makeText(ctx, "Could not parse the link.", Toast.LENGTH_SHORT).show();
            return true;
        }
        String host = urlObject.getHost();
        // Only these three exact hosts count as app links; any other host, subdomains included,
        // goes straight to the browser.
        if (host.equals("app.example") || host.equals("www.app.example") || host.equals("staging.app.example")) {
            // Check if they tapped on a profile or business card.
            String[] components = urlObject.getPath().replaceFirst("/", "").split("/");
            // Matches when the second-to-last segment is "profile" or "business-card". The id is
            // the last segment, so "/profile/abc" and "/en/profile/abc" both give the id "abc".
            if (components.length > 1 && (components[components.length - 2].equals("profile") || components[components.length - 2].equals("business-card"))) {
                String id = components[components.length - 1];
                Intent i = new Intent(ctx, UserProfileActivity.class);
                // The username extra is sent empty, because only the id is known from the URL.
                i.putExtra("username", "");
                i.putExtra("UserId", id);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                return true;
            } else if (components.length == 3 && components[0].equals("tag")) {
                String tagId = components[1];
                String label = components[2];
                // With no adapter this branch returns nothing, and the link drops to the browser
                // code below.
                if (adapter != null) {
                    try {
                        label = URLDecoder.decode(label, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // With an adapter but no callback, the link is still consumed and nothing else
                    // happens.
                    if (adapter.callback != null) {
                        adapter.callback.search(tagId, label);
                    }
                    return true;
                }
            } else if (components.length > 0){
                List<NameValuePair> nameValuePair = new ArrayList<>();
                // With two or more segments the first is the channel and the second the shareKey:
                // /news/abc123 sends channel news and shareKey abc123. Any later segments are
                // ignored, and a single segment is sent as the shareKey alone.
                if (components.length > 1) {
                    nameValuePair.add(new BasicNameValuePair("shareKey", components[1]));
                    nameValuePair.add(new BasicNameValuePair("channel", components[0]));
                } else {
                    nameValuePair.add(new BasicNameValuePair("shareKey", components[0]));
                }
                RobinClient.call(Endpoint.POST_INSPECT, retObject, SEND_TO_VIEW_POST,ctx, nameValuePair);
                return true;
            }
        }
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
        Intent browserIntent = new Intent(ctx, BrowserActivity.class);
        browserIntent.putExtra("url", url);
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(browserIntent);
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // processTappLink returns true on every path, so the WebView never loads a tapped link
        // itself.
        return processTappLink(url, view.getContext(), retObj, adapter);
    }

    public Object getRetObj() {
        return retObj;
    }

    public void setRetObj(Object retObj) {
        this.retObj = retObj;
    }

    public FeedArrayAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(FeedArrayAdapter adapter) {
        this.adapter = adapter;
    }
}
