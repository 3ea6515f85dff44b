/*
 * Runs a multiple-choice quiz one question at a time, with the list rows being the choices of the
 * current question. Each row is inflated once per question and cached in views, and tapping a row
 * colors it green or red and records the result on the question. One second later next() moves to
 * the following question: it swaps in a fresh cache, updates tvQuestion and redraws the list, or,
 * on the last question, hands the whole list to manager.quizDone. back() and redoQuiz() reposition
 * the quiz the same way. setTvQuestion must be called before any navigation, and setManager before
 * the last question is answered.
 */
package com.quarevik.businessontapp.ui.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.RobinApp;
import com.quarevik.businessontapp.images.ImageOptions;
import com.quarevik.businessontapp.model.listmodel.SlideshowDragDrop;
import com.quarevik.businessontapp.views.viewmanager.SlideshowManager;

import java.util.List;

/**
 * Shows the choices of one quiz question at a time: objects is the whole quiz and question is
 * the one on screen.
 */
public class SlideshowMCAdapter extends ArrayAdapter<SlideshowDragDrop> {

    /**
     * The same list passed to the superclass; answered and correct flags are written back into its
     * items.
     */
    public List<SlideshowDragDrop> objects;
    /**
     * One cached row per choice of the current question, indexed by position; replaced with an
     * empty array whenever the question changes.
     */
    public View[] views;
    private TextView tvQuestion;
    public SlideshowDragDrop question;
    private SlideshowManager manager;
    /**
     * Index of question within objects; next() and back() keep it between 0 and objects.size() -
     * 1.
     */
    private int questionPosition;

    public SlideshowMCAdapter(Context context, int resource,
            List<SlideshowDragDrop> objects) {
        super(context, resource, objects);
        this.objects = objects;
        // An empty list makes get(0) throw, so at least one question is required.
        this.question = objects.get(0);
        questionPosition = 0;
        views = new View[question.getChoices().size()];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A cached row is returned as is and convertView is ignored, because each row keeps its
        // own listener and answer color.
        if (views[position] != null) {
            return views[position];
        } else {
            views[position] = LayoutInflater.from(getContext()).inflate(
                    R.layout.list_slideshow_multiple_choice, parent, false);
            ImageView icon = (ImageView) views[position]
                    .findViewById(R.id.list_slideshow_mc_icon);
            TextView text = (TextView) views[position]
                    .findViewById(R.id.list_slideshow_mc_text);
            // Choices and icons are read with the same index, so icons needs at least as many
            // entries as choices.
            text.setText(Html.fromHtml(question.getChoices().get(position)));
            ImageOptions options = new ImageOptions(getContext());
            options.setQuery(question.getIcons().get(position));
            options.setImageView(icon);
            options.setDefaultImageRes(R.color.transparent);
            RobinApp.getLoader().loadImage(options);
            // The tag lets the shared click logic learn which choice was tapped.
            views[position].setTag(position);
            views[position].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A question takes one answer; later taps wait for the next question.
                    if (question.isAnwsered()) {
                        return;
                    }
                    int pos = (Integer) v.getTag();
                    String choice = question.getChoices().get(pos);
                    String answer = question.getAnswer();
                    // Exact string match, so the answer text must equal one choice text for any
                    // tap to count as correct.
                    if (choice.equals(answer)) {
                        v.setBackgroundResource(R.drawable.box_green_black_stroke);
                        question.setCorrect(true);
                    } else {
                        v.setBackgroundResource(R.drawable.box_red_black_stroke);
                        question.setCorrect(false);
                    }
                    // Set before the delay so taps during the following second are rejected by the
                    // check above.
                    question.setAnwsered(true);
                    // Show the result briefly before moving to the next question
                    v.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            next();
                        }
                    }, 1000);

                }
            });
            return views[position];
        }

    }

    @Override
    public int getCount() {
        // Yields 0 rows when the question or its choices are missing instead of failing.
        int len = 0;
        try {
            len = question.getChoices().size();
        } catch (Exception e) {
        }
        return len;
    }

    public void next() {
        // With 3 questions, positions 0 and 1 advance; at position 2 the quiz ends and the manager
        // receives all answers.
        if (questionPosition < objects.size() - 1) {
            SlideshowDragDrop dd = objects.get(questionPosition);
            dd.setAnwsered(question.isAnwsered());
            dd.setCorrect(question.isCorrect());
            objects.set(questionPosition,dd);
            questionPosition++;
            question = objects.get(questionPosition);
            // A new, empty cache sized for the new question makes getView inflate fresh rows
            // instead of returning the previous question's.
            views = new View[question.getChoices().size()];
            // Throws if setTvQuestion was never called.
            tvQuestion.setText(question.getQuestion());
            notifyDataSetChanged();
        } else {
            manager.quizDone(objects);
        }
    }

    /**
     * Returns false at the first question and changes nothing; the answered flag stays set, so
     * taps on an earlier question are ignored.
     */
    public boolean back() {
        boolean movedBack = false;
        if (questionPosition > 0) {
            questionPosition--;
            question = objects.get(questionPosition);
            tvQuestion.setText(question.getQuestion());
            views = new View[question.getChoices().size()];
            notifyDataSetChanged();
            movedBack = true;
        } else {
            movedBack = false;
        }
        return movedBack;
    }



    /**
     * True only when every question is answered, and also for an empty list; the scan stops at the
     * first unanswered item from the end.
     */
    public boolean isDone() {
        boolean isDone = true;
        for (int i = objects.size() - 1; i >= 0; i--) {
            SlideshowDragDrop item = objects.get(i);
            if (!item.isAnwsered()) {
                isDone = false;
                break;
            }
        }
        return isDone;
    }

    /**
     * Clears both flags on every question and restarts at the first one with a fresh row cache.
     */
    public void redoQuiz() {
        for (int i = 0; i < objects.size(); i++) {
            SlideshowDragDrop item = objects.get(i);
            item.setAnwsered(false);
            item.setCorrect(false);
            objects.set(i, item);
        }
        question = objects.get(0);
        questionPosition = 0;
        views = new View[question.getChoices().size()];
        tvQuestion.setText(question.getQuestion());
        notifyDataSetChanged();
    }

    
    public SlideshowManager getManager() {
        return manager;
    }

    public void setManager(SlideshowManager manager) {
        this.manager = manager;
    }

    public void setTvQuestion(TextView tvQuestion) {
        this.tvQuestion = tvQuestion;
    }

}
