/*
 * Shows one text field with a live remaining-characters counter, used either as a short title (70
 * characters) or a longer description (400). The owner must call setIsTitle before the view is
 * created, because bindView and the watcher read the flag to pick the limit, and onResume reads it
 * to pick the hint and line count. The counter turns red once the limit is passed, but input is
 * not cut off, and getText returns whatever was typed.
 */
package com.quarevik.businessontapp.ui.commentsquestion;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quarevik.businessontapp.R;

public class SingleTextFragment extends Fragment {
	public static final int MAX_DESCRIPTION_COUNT = 400;
	public static final int MAX_TITLE_COUNT = 70;
	private EditText etText;
	private TextView tvCount;
	private boolean isTitle;
	int defaultColor;

	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_single_text, container, false);
		bindView(view);
		return view;
	}

	private void bindView(View view) {
		Typeface lato = Typeface.createFromAsset(getResources().getAssets(), "fonts/Lato-Reg.ttf");
		etText = (EditText)view.findViewById(R.id.single_text);
		tvCount = (TextView)view.findViewById(R.id.single_text_count);
		etText.setTypeface(lato);
		tvCount.setTypeface(lato);
		// Saved so the counter can go back to its layout color after it has been turned red.
		defaultColor = tvCount.getTextColors().getDefaultColor();
		etText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (isTitle()) {
					// Shows the limit minus the length over the limit, so a 75-character title
					// gives "-5/70", and the check below colors it red.
					tvCount.setText((MAX_TITLE_COUNT - s.length()) + "/" + MAX_TITLE_COUNT);
					if (s.length() > MAX_TITLE_COUNT) {
						tvCount.setTextColor(etText.getContext().getResources().getColor(R.color.red));
					} else {
						tvCount.setTextColor(defaultColor);
					}
				} else {
					tvCount.setText((MAX_DESCRIPTION_COUNT - s.length()) + "/" + MAX_DESCRIPTION_COUNT);
					if (s.length() > MAX_DESCRIPTION_COUNT) {
						tvCount.setTextColor(etText.getContext().getResources().getColor(R.color.red));
					} else {
						tvCount.setTextColor(defaultColor);
					}
				}
			}
			@Override
			public void afterTextChanged(Editable s) { }
		});
		// Sets the counter once at bind time, since the watcher only fires on later edits; an
		// empty field shows "70/70" or "400/400".
		if (isTitle()) {
			tvCount.setText((MAX_TITLE_COUNT - etText.getText().length()) + "/" + MAX_TITLE_COUNT);
		} else {
			tvCount.setText((MAX_DESCRIPTION_COUNT - etText.getText().length()) + "/" + MAX_DESCRIPTION_COUNT);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(isTitle)
			etText.setHint("Type your Question");
		else{
			etText.setMinLines(3);
			etText.setHint("Add more detail (Optional)");
		}
		// Focusing and placing the cursor at the end lets the user keep typing after any text
		// already present.
		etText.requestFocus();
		etText.setSelection(etText.getText().length());
	}

	public String getText() {
		return etText.getText().toString();
	}

	public boolean isTitle() {
		return isTitle;
	}

	public void setIsTitle(boolean isTitle) {
		this.isTitle = isTitle;
	}
	
}
