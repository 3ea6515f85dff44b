package com.quarevik.businessontapp.views.treeobserver;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches a view's window for the soft keyboard. On every layout it compares the window's visible
 * frame with the root view's height: when more than a quarter of the height is covered the
 * keyboard counts as open, and its height is the covered part beyond what the system bars cover
 * while it is closed. Listeners hear each change of state once.
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    private final List<SoftKeyboardStateListener> listeners = new ArrayList<>();
    private final View activityRootView;
    private boolean isSoftKeyboardOpened;
    private int closedCoveredHeight = -1;

    public SoftKeyboardStateHelper(View activityRootView) {
        this(activityRootView, false);
    }

    public SoftKeyboardStateHelper(View activityRootView, boolean isSoftKeyboardOpened) {
        this.activityRootView = activityRootView;
        this.isSoftKeyboardOpened = isSoftKeyboardOpened;
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        activityRootView.getWindowVisibleDisplayFrame(visible);
        int rootHeight = activityRootView.getRootView().getHeight();
        if (rootHeight == 0) {
            // Not laid out yet.
            return;
        }
        int covered = rootHeight - visible.height();
        boolean open = covered > rootHeight / 4;
        if (!open && (closedCoveredHeight < 0 || covered < closedCoveredHeight)) {
            closedCoveredHeight = covered;
        }
        if (open && !isSoftKeyboardOpened) {
            isSoftKeyboardOpened = true;
            int keyboardHeight = covered - Math.max(closedCoveredHeight, 0);
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardOpened(keyboardHeight);
            }
        } else if (!open && isSoftKeyboardOpened) {
            isSoftKeyboardOpened = false;
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }
}
