package com.quarevik.businessontapp.listeners;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevik.businessontapp.model.RobinWebViewClient;
import com.quarevik.businessontapp.ui.ViewPostActivity;

import org.json.JSONObject;

/**
 * Movement method for text with links (comment text). A tapped link is routed the way
 * RobinWebViewClient routes web view links: profiles open in the app, shared posts are looked up
 * and opened in ViewPostActivity, and anything else opens in BrowserActivity.
 */
public class LinkMovementMethodExt extends LinkMovementMethod {
    private static LinkMovementMethodExt instance;

    private Context appContext;

    public static LinkMovementMethodExt getInstance() {
        if (instance == null) {
            instance = new LinkMovementMethodExt();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                if (action == MotionEvent.ACTION_UP) {
                    Context ctx = widget.getContext();
                    appContext = ctx.getApplicationContext();
                    // This object receives the post lookup reply in sendToViewPost.
                    RobinWebViewClient.processTappLink(links[0].getURL(), ctx, this);
                } else {
                    Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                }
                return true;
            }
            Selection.removeSelection(buffer);
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * Reply of the POST_INSPECT lookup for a shared post link; opens the post as AlertsActivity
     * does. Called by RobinClient, on whichever thread delivers the reply.
     */
    public void sendToViewPost(JSONObject result) {
        if (result.optInt("code") == 200 && result.optJSONObject("data") != null) {
            Intent i = new Intent(appContext, ViewPostActivity.class);
            i.putExtra("values", result.toString());
            i.putExtra("homeBackButton", true);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(i);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, "Sorry, this post could not be found.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
