/*
 * Hosts the screen where multiple-choice options are edited, delegating the option rows to a
 * MultipleChoiceManager bound to this fragment's scroll view and containers. The manager is
 * created on the first resume and rebound to fresh views on later ones, so it outlives view
 * recreation. On pause the non-empty choice texts are saved into the manager's strings. A soft
 * keyboard helper pads the bottom text by the keyboard height.
 */
package com.quarevik.businessontapp.ui.commentsquestion;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.views.treeobserver.SoftKeyboardStateHelper;
import com.quarevik.businessontapp.views.viewmanager.MultipleChoiceManager;

import java.util.ArrayList;
import java.util.List;

public class MultipleChoiceFragment extends Fragment implements SoftKeyboardStateHelper.SoftKeyboardStateListener {

    private ScrollView scroll;
    private LinearLayout container;
    private View bottomText;
    private View totalArea;
    private MultipleChoiceManager manager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multiple_choice, container, false);
        bindView(view);
        return view;
    }

    private void bindView(View view) {
        scroll = (ScrollView) view.findViewById(R.id.multiple_choice_scroll);
        container = (LinearLayout) view.findViewById(R.id.multiple_choice_area);
        totalArea = view.findViewById(R.id.multiple_choice_total_area);
        bottomText = view.findViewById(R.id.multiple_choice_bottom_text);
        // The fragment listens for keyboard open and close to adjust bottomText; the helper
        // instance itself is not stored.
        new SoftKeyboardStateHelper(scroll, false).addSoftKeyboardStateListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeping one manager means the strings saved in onPause survive when onCreateView builds
        // new views; reInit points it at them.
        if (manager == null) {
            manager = new MultipleChoiceManager(container.getContext(), scroll, totalArea, container);
        } else {
            manager.reInit(container.getContext(), scroll, totalArea, container);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (manager != null) {
            // Snapshot the current texts before manager.strings is replaced, then keep only
            // non-empty ones; texts "A", "" and "B" leave strings as ["A", "B"], and null entries
            // are dropped too.
            List<String> strings = manager.getChoiceTexts();
            manager.strings = new ArrayList<>();
            for (int i = 0; i < strings.size(); i++) {
                if (!TextUtils.isEmpty(strings.get(i))) {
                    manager.strings.add(strings.get(i));
                }
            }
        }
    }

    /**
     * Null until the first onResume.
     */
    public MultipleChoiceManager getManager() {
        return manager;
    }

    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        // Only bottom padding changes; a 700 px keyboard gives 700 px of bottom padding, reset to
        // 0 on close.
        bottomText.setPadding(bottomText.getPaddingLeft(), bottomText.getPaddingTop(), bottomText.getPaddingRight(), keyboardHeightInPx);
    }

    @Override
    public void onSoftKeyboardClosed() {
        bottomText.setPadding(bottomText.getPaddingLeft(), bottomText.getPaddingTop(), bottomText.getPaddingRight(), 0);
    }
}
