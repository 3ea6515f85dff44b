/*
 * Hides the clicked view and moves a spinner back to its first entry, so setSpinner must be called
 * before the first click.
 */
package com.quarevik.businessontapp.listeners;

import android.view.View;
import android.widget.Spinner;

public class OnClickClearListener implements View.OnClickListener {
    private Spinner spinner;

    @Override
    public void onClick(View v) {
        v.setVisibility(View.GONE);
        spinner.setSelection(0);
    }

    public Spinner getSpinner() {
        return spinner;
    }

    public void setSpinner(Spinner spinner) {
        this.spinner = spinner;
    }
}
