/*
 * Draws a quiz as an offset stack of square cards, one card for each unanswered SlideshowDragDrop,
 * and puts a DragDropTouchListener on each card. The owner sets the item list, the box width and
 * height and the choice views, then calls updateView, which clears the stack and rebuilds it from
 * the answered flags. The current card is the last unanswered item in the list, which
 * getCurrentPlace and getCurrentItem find by scanning backwards. isDone reports when every item is
 * answered, and redoQuiz clears all flags so the next updateView draws the full stack again.
 */
package com.quarevik.businessontapp.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.listeners.DragDropTouchListener;
import com.quarevik.businessontapp.model.listmodel.SlideshowDragDrop;
import com.quarevik.businessontapp.views.viewmanager.SlideshowManager;

import java.util.List;

public class StackDragDropView extends RelativeLayout {
	/**
	 * Pixel offsets: every card moves down by topPadding, and each deeper level of the stack moves
	 * a card stackDifference further right and down.
	 */
	private static final int topPadding = 30;
	private static final int stackDifference = 10;
	public static final int NUM_OF_SLIDES = 5;
	/**
	 * The card side is the larger of the box height and width divided by this.
	 */
	public static final int DRAG_DROP_BOX_DIVID = 4;

	/**
	 * boxHeight and boxWidth come from the setters and must be set before updateView; dragDropBox
	 * is the card side that updateView computes from them.
	 */
	private int boxHeight, boxWidth, dragDropBox;

	private Paint mDragDropPaint;
	private Paint mDragDropStroke;
	private Paint mTextFace;

	private TextView tvChoiceOne;
	private TextView tvChoiceTwo;
	private TextView tvChoiceThree;

	private View choiceOne;
	private View choiceTwo;
	private View choiceThree;


	private List<SlideshowDragDrop> slideshowDragDropList;
	private SlideshowManager manager;

	public StackDragDropView(Context context) {
		super(context);
		init();
	}

	public StackDragDropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StackDragDropView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		// Loads the font from the app assets and uses it for the centred text paint, next to a
		// fill paint and a stroke paint.
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Montserrat-Regular.ttf");

		mDragDropPaint = new Paint();
		mDragDropPaint.setColor(getContext().getResources().getColor(R.color.white));
		mDragDropPaint.setAntiAlias(true);
		mDragDropPaint.setStyle(Paint.Style.FILL);

		mDragDropStroke = new Paint();
		mDragDropStroke.setColor(getContext().getResources().getColor(R.color.black));
		mDragDropStroke.setAntiAlias(true);
		mDragDropStroke.setStrokeWidth(2);
		mDragDropStroke.setStyle(Paint.Style.STROKE);
		
		mTextFace = new Paint(0);
		mTextFace.setColor(getContext().getResources().getColor(R.color.black));
		mTextFace.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.default_text_medium));
		mTextFace.setTextAlign(Paint.Align.CENTER);
		mTextFace.setFlags(Paint.ANTI_ALIAS_FLAG);
		mTextFace.setTypeface(tf);
	}

	public void updateView() {
		// Rebuilds the stack from scratch on each call, so cards for items that have since been
		// answered disappear.
		removeAllViews();
		setVisibility(VISIBLE);
		// For example, height 800 and width 600 give a card side of 800/4 = 200, a half of 100,
		// and a middle of 600/2 - 600/15 = 260.
		if (boxHeight >= boxWidth) {
			dragDropBox = boxHeight/DRAG_DROP_BOX_DIVID;
		} else {
			dragDropBox = boxWidth/DRAG_DROP_BOX_DIVID;
		}
		int halfOfBoxSize = dragDropBox / 2;
		int middle = boxWidth/2 - boxWidth/15;

		// the number of slides it actually added
		int numAdded = 0;

		int currentPos = getCurrentPlace();

		// Only the current item and up to NUM_OF_SLIDES items before it are candidates; every item
		// after the current one is already answered.
		int startingPos = currentPos - NUM_OF_SLIDES;
		if (startingPos < 0) {
			startingPos = 0;
		}

		//means the current UI is the last one
		if(currentPos == slideshowDragDropList.size() -1){
			setUpChoices();
		}

		for (int i = startingPos; i < slideshowDragDropList.size(); i++) {
			SlideshowDragDrop item = slideshowDragDropList.get(i);
			// if any question is anwsered, don't draw it any more!
			if (!item.isAnwsered() && numAdded <= NUM_OF_SLIDES) {
				// The first card added sits deepest: with the numbers above it gets offset 50,
				// left 210 and top 80. Each later card moves 10 left and 10 up, so the sixth
				// reaches left 160 and top 30, and since later children draw on top, the current
				// card ends up in front.
				float stackHorizontalDif = stackDifference * (NUM_OF_SLIDES - numAdded);
				float left = middle - halfOfBoxSize + stackHorizontalDif;
				float top = stackHorizontalDif + topPadding;
				View view = LayoutInflater.from(getContext()).inflate(R.layout.view_drag_drop, this, false);
				TextView text = (TextView) view.findViewById(R.id.view_drag_drop_text);
				text.setText(item.getQuestion());

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dragDropBox, dragDropBox);
				params.leftMargin = (int) left;
				params.topMargin = (int) top;
				view.setLayoutParams(params);

				// Each card gets its own listener, which holds a reference to this view.
				view.setOnTouchListener(new DragDropTouchListener(this));
				addView(view);
				numAdded++;
			}
		}
	}

	/**
	 * Copies the current item's first three choices into the three labels and sets each one as the
	 * tag of its choice view. The item needs at least three choices, and nothing happens while
	 * tvChoiceOne is unset.
	 */
	public void setUpChoices(){
		SlideshowDragDrop currentItem = slideshowDragDropList.get(getCurrentPlace());
		if(currentItem != null && tvChoiceOne != null){
			tvChoiceOne.setText(currentItem.getChoices().get(0));
			choiceOne.setTag(currentItem.getChoices().get(0));
			tvChoiceTwo.setText(currentItem.getChoices().get(1));
			choiceTwo.setTag(currentItem.getChoices().get(1));
			tvChoiceThree.setText(currentItem.getChoices().get(2));
			choiceThree.setTag(currentItem.getChoices().get(2));
		}
	}

	/**
	 * Returns null when every item is answered, whereas getCurrentPlace returns 0 in that case.
	 */
	public SlideshowDragDrop getCurrentItem(){
		SlideshowDragDrop item;
		// last not anwsered, which will be the current
		for (int i = slideshowDragDropList.size() - 1; i >= 0; i--) {
			item = slideshowDragDropList.get(i);
			if(!item.isAnwsered()){
				return item;
			}
		}
		return null;
	}

	public int getCurrentPlace(){
		// last not anwsered, which will be the current
		for (int i = slideshowDragDropList.size() - 1; i >= 0; i--) {
			SlideshowDragDrop item = slideshowDragDropList.get(i);
			if(!item.isAnwsered()){
				return i;
			}
		}
		// Returns 0 both when all items are answered and when the list is empty.
		return 0;
	}

	public boolean isDone(){
		// done only when no item is left unanswered
		for (int i = slideshowDragDropList.size() - 1; i >= 0; i--) {
			SlideshowDragDrop item = slideshowDragDropList.get(i);
			if(!item.isAnwsered()){
				return false;
			}
		}
		// Also reached for an empty list, so an empty quiz counts as done.
		return true;
	}

	/**
	 * Resets answered and correct on every item in place; the stack is not redrawn until
	 * updateView runs again.
	 */
	public void redoQuiz(){
		for (int i = 0; i < slideshowDragDropList.size(); i++) {
			SlideshowDragDrop item = slideshowDragDropList.get(i);
			item.setAnwsered(false);
			item.setCorrect(false);
			slideshowDragDropList.set(i, item);
		}
	}

	/**
	 * Returns the card side computed by the last updateView, which is 0 before it runs, not the
	 * value passed to setBoxHeight.
	 */
	public int getBoxHeight() {
		return dragDropBox;
	}

	public void setBoxHeight(int boxHeight) {
		this.boxHeight = boxHeight;
	}

	public List<SlideshowDragDrop> getSlideshowDragDropList() {
		return slideshowDragDropList;
	}

	public void setSlideshowDragDropList(List<SlideshowDragDrop> slideshowDragDropList) {
		this.slideshowDragDropList = slideshowDragDropList;
	}

	public SlideshowManager getManager() {
		return manager;
	}

	public void setManager(SlideshowManager manager) {
		this.manager = manager;
	}

	public void setBoxWidth(int boxWidth) {
		this.boxWidth = boxWidth;
	}

	public TextView getTvChoiceOne() {
		return tvChoiceOne;
	}

	public void setTvChoiceOne(TextView tvChoiceOne) {
		this.tvChoiceOne = tvChoiceOne;
	}

	public TextView getTvChoiceTwo() {
		return tvChoiceTwo;
	}

	public void setTvChoiceTwo(TextView tvChoiceTwo) {
		this.tvChoiceTwo = tvChoiceTwo;
	}

	public TextView getTvChoiceThree() {
		return tvChoiceThree;
	}

	public void setTvChoiceThree(TextView tvChoiceThree) {
		this.tvChoiceThree = tvChoiceThree;
	}

	public View getChoiceOne() {
		return choiceOne;
	}

	public void setChoiceOne(View choiceOne) {
		this.choiceOne = choiceOne;
	}

	public View getChoiceTwo() {
		return choiceTwo;
	}

	public void setChoiceTwo(View choiceTwo) {
		this.choiceTwo = choiceTwo;
	}

	public View getChoiceThree() {
		return choiceThree;
	}

	public void setChoiceThree(View choiceThree) {
		this.choiceThree = choiceThree;
	}
}
