/*
 * Shows a full-screen interstitial whose title, text, button labels and yes-button action all come
 * from an InterstitialInfo given through setInfo. onCreateView inflates and styles the layout and
 * restores the info after recreation. onSaveInstanceState stores the info again, and onResume
 * fills the views and wires the buttons from it. setInfo has to be called before the fragment
 * resumes; with no info, the fragment removes itself by popping the back stack.
 */
package com.quarevik.businessontapp.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.model.InterstitialInfo;
import com.quarevik.businessontapp.utils.Prefs;

/**
 * Fragment used to inform the user
 * of certain situations.
 */

public class MessageFragment extends Fragment {
    private ImageView ivBackground;
    private TextView tvTitle;
    private TextView tvMessage;
    private Button bYes;
    private Button bNo;
    private View backbtn;
    /**
     * Drives everything onResume shows; it is saved under the "info" key so it survives
     * recreation.
     */
    private InterstitialInfo info;
    private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        // Both fonts are loaded from assets on every view creation and shared by the title,
        // message and buttons.
        Typeface latoReg = Typeface.createFromAsset(getResources().getAssets(), "fonts/Lato-Reg.ttf");
        Typeface latoBol = Typeface.createFromAsset(getResources().getAssets(), "fonts/Lato-Bol.ttf");

        bindView(view);
        tvTitle.setTypeface(latoBol);
        tvMessage.setTypeface(latoReg);
        bYes.setTypeface(latoBol);
        bNo.setTypeface(latoReg);


        // Multiplying by this colour tints the background image.
        int color = (getResources().getColor(R.color.deep_filter));
        ivBackground.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        // Replaces info only when restoring; on first creation the value from setInfo is kept.
        if(savedInstanceState!=null){
            info = (InterstitialInfo) savedInstanceState.getSerializable("info");
        }


        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // InterstitialInfo is stored with putSerializable and read back with a cast in
        // onCreateView, so it must stay Serializable.
        outState.putSerializable("info", info);
    }

    /**
     * Must run before the typeface calls in onCreateView, which use these fields.
     */
    private void bindView(View view) {
        backbtn = view.findViewById(R.id.fragment_message_back);
        ivBackground = (ImageView) view.findViewById(R.id.fragment_message_background);
        bYes = (Button) view.findViewById(R.id.fragment_message_yes_button);
        bNo = (Button) view.findViewById(R.id.fragment_message_no_button);
        tvTitle = (TextView) view.findViewById(R.id.fragment_message_title);
        tvMessage = (TextView) view.findViewById(R.id.fragment_message_text);
    }

    @Override
    public void onResume() {
        super.onResume();
        ///  Sets the correct message from the message object
        if (getInfo() != null) {
            tvTitle.setText(getInfo().getTitle());
            tvMessage.setText(getInfo().getContent());
            bYes.setText(getInfo().getLabelYes());
            bNo.setText(getInfo().getLabelNo());
            // showCancel decides whether the no button is visible, but the "none" type below hides
            // it anyway.
            if (info.isShowCancel()) {
                bNo.setVisibility(View.VISIBLE);
            } else {
                bNo.setVisibility(View.INVISIBLE);
            }
            // The type selects the yes action. "none" only closes. "card" closes, then opens the
            // post named by getPostId. "rate" closes, records "shownRate" in Prefs and opens the
            // app's store page. "update" closes and opens the same page. Any other type leaves
            // bYes without a listener from here.
            if (info.getType().equals("none")) {
                bNo.setVisibility(View.INVISIBLE);
                bYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });
            } else if (info.getType().equals("card")) {
                bYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back is pressed first to dismiss this fragment, then the post screen
                        // starts on top with the id under "post_id".
                        getActivity().onBackPressed();
                        String id = info.getPostId();
                        Intent i = new Intent(getActivity(), ViewPostActivity.class);
                        i.putExtra("post_id", id);
                        startActivity(i);
                    }
                });
            } else if (info.getType().equals("rate")) {
                bYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.quarevik.businessontapp"));
                        Prefs prefs = new Prefs(v.getContext());
                        // The flag is set only on this accept path; the no button leaves it
                        // unchanged.
                        prefs.setBoolean("shownRate", true);
                        getActivity().startActivity(i);
                    }
                });
            } else if (info.getType().equals("update")) {
                bYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.quarevik.businessontapp"));
                        getActivity().startActivity(i);
                    }
                });
            }
            // The no button only goes back, whatever the type.
            bNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        } else {
            // With no info there is nothing to show, so the top back stack entry is removed
            // instead.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    public InterstitialInfo getInfo() {
        return info;
    }

    public void setInfo(InterstitialInfo info) {
        this.info = info;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

}
