/*
 * Shows one text field for a comment, an answer or an edit, with an optional title above it. The
 * host activity sets the title, the initial response text and the editing flag through setters
 * before adding the fragment. onResume applies them once the views exist, and getResponse reads
 * back what the user typed.
 */
package com.quarevik.businessontapp.ui.commentsquestion;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quarevik.businessontapp.R;

public class ResponseFragment extends Fragment {

    private EditText etResponse;
    private TextView tvTitle;
    private String titleText;
    private String responseText;

    private boolean answering;
    private boolean editing;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_response, container, false);

        bindView(view);

        return view;
    }

    private void bindView(View view) {
        tvTitle = (TextView) view.findViewById(R.id.response_title);
        etResponse = (EditText)view.findViewById(R.id.response_content);

        // The font is loaded from assets each time the view is created; the title and the text
        // field use the same typeface.
        Typeface lato = Typeface.createFromAsset(getResources().getAssets(), "fonts/Lato-Reg.ttf");
        etResponse.setTypeface(lato);
        tvTitle.setTypeface(lato);
    }

    /**
     * Values passed through the setters are applied here, because they may be set before the views
     * exist. Editing hides the title entirely. The response text is put in once, so a later resume
     * keeps what the user has typed since.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A null or empty title leaves the layout's default title text unchanged.
        if(!TextUtils.isEmpty(titleText)){
            tvTitle.setText(titleText);
        }
        if(editing){
            tvTitle.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(responseText)){
            etResponse.setText(responseText);
            responseText = null;
        }

    }

    public boolean isAnswering() {
        return answering;
    }

    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    /**
     * Valid only after onCreateView has run, because etResponse is assigned in bindView.
     */
    public String getResponse(){
        return etResponse.getText().toString();
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    /**
     * Consumed once by onResume, which then clears it; setting it again applies on the next
     * resume.
     */
    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }

}
