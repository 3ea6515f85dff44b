/*
 * Manages an editable list of choice rows inside a vertical LinearLayout, with an "add" row that
 * always stays last. Rows are inserted just before that add row, and getCount and
 * showOrHideAddView rely on the add row being the final child. Each row has a text field, a
 * remaining-characters counter and a close button whose tag holds the row's index, and the tags
 * are renumbered after every removal. reInit rebinds the manager to freshly inflated views and
 * rebuilds the rows from strings.
 */
package com.quarevik.businessontapp.views.viewmanager;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevik.businessontapp.R;

import java.util.ArrayList;
import java.util.List;

public class MultipleChoiceManager {
	/**
	 * Texts for reInit to rebuild rows from, and only when the new area has no children.
	 */
	public List<String> strings;
	public static final int MAX_COUNT = 45;
	/**
	 * Counts the add row too, so at most four choice rows exist alongside it.
	 */
	public static final int MAX_CHILD_COUNT = 5;
	// The container for the choice area
	private View container;
	private Context ctx;
	private ScrollView scroll;
	public LinearLayout multipleChoiceArea;
	public View addItemView;
	/**
	 * Overwritten by each new row's counter color and restored when a row's text is back within
	 * MAX_COUNT.
	 */
	private int defaultColor;

	public MultipleChoiceManager(Context ctx, ScrollView scroll, View container, LinearLayout area) {
		this.ctx = ctx;
		this.scroll = scroll;
		this.container = container;
		this.multipleChoiceArea = area;
		init();
	}
	
	// Initialize the add button view
	private void init() {
		addItemView = LayoutInflater.from(ctx).inflate(R.layout.list_mc_add_item, multipleChoiceArea, false);
		addItemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				// Example: with 4 children (3 choices plus the add row) a fourth choice is added,
				// the count reaches 5 and the add row is hidden.
				if (multipleChoiceArea.getChildCount() < MAX_CHILD_COUNT) {
					add(null);
					if (multipleChoiceArea.getChildCount() >= MAX_CHILD_COUNT) {
						v.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		multipleChoiceArea.addView(addItemView);
	}
	
	// Add a multiple choice view
	private void add(String string) {
		final View itemView = LayoutInflater.from(ctx).inflate(R.layout.list_mc_item, multipleChoiceArea, false);
		final View close = itemView.findViewById(R.id.mc_close);
		// Defaults to the end, but the loop picks the add row's index, so the new row lands just
		// before it.
		int position = multipleChoiceArea.getChildCount();
		// Search for the correct position to add at
		for (int i = 0; i < multipleChoiceArea.getChildCount(); i++) {
			View v = multipleChoiceArea.getChildAt(i);
			if (v.findViewById(R.id.mc_text) == null) {
				position = i;
				break;
			}
		}
		// The tag is the index at insertion time; the remove handler renumbers every close tag so
		// removeViewAt stays correct.
		close.setTag(position);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int position = (int) v.getTag();
					multipleChoiceArea.removeViewAt(position);
					if (position > 0) {
						multipleChoiceArea.getChildAt(position - 1).findViewById(R.id.mc_text).requestFocus();
					}
					// The add row has no close button, so it takes the else branch and is made
					// visible again now that there is room.
					for (int i = 0; i < multipleChoiceArea.getChildCount(); i++) {
						View view = multipleChoiceArea.getChildAt(i);
						View close = view.findViewById(R.id.mc_close);
						if (close != null) {
							close.setTag(i);
						}
						else {
							view.setVisibility(View.VISIBLE);
						}
					}
				} catch(Exception e) { }
			}
		});
		final EditText et = (EditText) itemView.findViewById(R.id.mc_text);
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Returning true consumes the Next action, so pressing Next adds a row instead of
				// moving focus.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					// Validate
					if (multipleChoiceArea.getChildCount() < MAX_CHILD_COUNT) {
						add(null);
						if (multipleChoiceArea.getChildCount() >= MAX_CHILD_COUNT) {
							// Hide the add view
							multipleChoiceArea.getChildAt(getCount()).setVisibility(View.INVISIBLE);
						}
					}
					else {
						Toast.makeText(ctx, "There can only be five choices", Toast.LENGTH_SHORT).show();
					}
					return true;
				}
				return false;
			}
		});
		et.setHorizontallyScrolling(false);
		et.setLines(2);
		
		final TextView tv = (TextView) itemView.findViewById(R.id.mc_text_count);
		defaultColor = tv.getTextColors().getDefaultColor();
		// The field is still empty here, so this shows "45/45"; a later setText fires the watcher
		// to correct it.
		tv.setText(MAX_COUNT - et.getText().toString().length() + "/" + MAX_COUNT);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Remaining count may go negative: 50 characters shows "-5/45" in red.
				tv.setText(MAX_COUNT - s.length() + "/" + MAX_COUNT);
				if (s.length() > MAX_COUNT) {
					tv.setTextColor(ctx.getResources().getColor(R.color.red));
				}
				else {
					tv.setTextColor(defaultColor);
				}
				
				// Hide the add view if necessary
				showOrHideAddView();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});
		if (string != null) {
			et.setText(string);
		}
		// Inserted only after setText, so the watcher's showOrHideAddView already sees the new
		// row.
		multipleChoiceArea.addView(itemView, position);
		if (scroll != null) {
			scroll.postDelayed(new Runnable() {
				@Override
				public void run() {
					// getCount() indexes the last child, the add row, so the scroll brings it into
					// view after layout.
					View child = multipleChoiceArea.getChildAt(getCount());
					scroll.smoothScrollTo(0, child.getBottom());
					showOrHideAddView();
				}
			}, 250);
		}
		// Switch focus if necessary
		et.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The last choice row is at getCount() - 1, just before the add row.
				EditText et = (EditText) multipleChoiceArea.getChildAt(getCount() - 1).findViewById(R.id.mc_text);
				if (et != null) {
					et.requestFocus();
				}
			}
		}, 400);
	}
	
	/**
	 * Gets the number of multiple choice items (not including the add choice button)
	 */
	public int getCount() {
		return multipleChoiceArea.getChildCount() - 1;
	}
	
	/**
	 * Collects texts in display order, skipping the add row because it has no mc_text.
	 */
	public List<String> getChoiceTexts() {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < multipleChoiceArea.getChildCount(); i++) {
			View view = multipleChoiceArea.getChildAt(i);
			EditText editText = (EditText) view.findViewById(R.id.mc_text);
			if (editText != null) {
				String text = editText.getText().toString();
				items.add(text);
			}
		}
		return items;
	}

	/**
	 * Call when a new view has been inflated
	 * @param ctx
	 * @param scroll
	 * @param container
	 * @param multipleChoiceArea
	 */
	public void reInit(Context ctx, ScrollView scroll, View container, LinearLayout multipleChoiceArea) {
		this.ctx = ctx;
		this.scroll = scroll;
		this.container = container;
		this.multipleChoiceArea = multipleChoiceArea;
		if (strings != null) {
			if (multipleChoiceArea.getChildCount() == 0) {
				init();
				for (int i = 0; i < strings.size(); i++) {
					add(strings.get(i));
				}
			}
		} else if (multipleChoiceArea.getChildCount() == 0) {
			// With no saved strings, an empty new area still gets its add view.
			init();
		}
		showOrHideAddView();
	}

	/**
	 * Valid only when every choice has between 1 and MAX_COUNT characters; once one fails, the
	 * rest are skipped.
	 */
	public boolean validate() {
		boolean valid = true;
		for (int i = 0; i < multipleChoiceArea.getChildCount(); i++) {
			if (valid) {
				View view = multipleChoiceArea.getChildAt(i);
				EditText editText = (EditText) view.findViewById(R.id.mc_text);
				if (editText != null) {
					String text = editText.getText().toString();
					if (text.length() > MAX_COUNT || text.length() == 0) {
						valid = false;
					}
				}
			}
		}	
		return valid;
	}
	
	/**
	 * Sets the add row's visibility: it is hidden while any choice is empty or the child limit is
	 * reached.
	 */
	private void showOrHideAddView() {
		boolean show = true;
		// A lone child is just the add row, so no emptiness check is needed.
		if (multipleChoiceArea.getChildCount() > 1) {
			for (int i = 0; i < multipleChoiceArea.getChildCount(); i++) {
				View v = multipleChoiceArea.getChildAt(i);
				EditText et = (EditText) v.findViewById(R.id.mc_text);
				if (et != null) {
					if (TextUtils.isEmpty(et.getText())) {
						show = false;
						break;
					}
				}
			}
		}
		if (multipleChoiceArea.getChildCount() >= MultipleChoiceManager.MAX_CHILD_COUNT) {
			show = false;
		}
		// The add row is assumed to be the last child, at index getCount().
		View addView = multipleChoiceArea.getChildAt(getCount());
		if (show) {
			addView.setVisibility(View.VISIBLE);
		}
		else {
			addView.setVisibility(View.INVISIBLE);
		}
	}

}
