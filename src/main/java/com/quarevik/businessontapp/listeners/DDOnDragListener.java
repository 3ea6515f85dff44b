/*
 * Grades a drop in the drag-and-drop quiz. The item at the StackDragDropView's current place is
 * marked answered, and correct or not, and the drop target turns green or red. A second later the
 * target gets its dashed box back, and the quiz either hands the whole list to its manager or
 * shows the next choices.
 */
package com.quarevik.businessontapp.listeners;

import android.view.DragEvent;
import android.view.View;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.model.listmodel.SlideshowDragDrop;
import com.quarevik.businessontapp.views.StackDragDropView;

public class DDOnDragListener implements View.OnDragListener {

    private StackDragDropView sddv;

    public DDOnDragListener(StackDragDropView sddv) {
        this.sddv = sddv;
    }

    @Override
    public boolean onDrag(final View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DROP:
                // Compares the drop target's tag with the dragged answer
                String tag = (String) v.getTag();
                // The dropped text is the first clip item, which DragDropTouchListener fills with
                // the current item's answer.
                String answer = (String) event.getClipData().getItemAt(0).getText();

                int currentPos = sddv.getCurrentPlace();
                SlideshowDragDrop item = sddv.getSlideshowDragDropList().get(currentPos);
                item.setAnwsered(true);
                // The match is exact and case-sensitive, and a target with no tag never counts as
                // correct.
                item.setCorrect(answer.equals(tag));
                sddv.getSlideshowDragDropList().set(currentPos,item);
                if(item.isCorrect()){
                    v.setBackgroundResource(R.drawable.slideshow_green_box);
                }else{
                    v.setBackgroundResource(R.drawable.slideshow_red_box);
                }

                // The one-second delay keeps the green or red box on screen before isDone picks
                // between finishing and the next question.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setBackgroundResource(R.drawable.dashed_box);
                        if(sddv.isDone()){
                            sddv.getManager().quizDone(sddv.getSlideshowDragDropList());
                        } else{
                            sddv.setUpChoices();
                        }
                    }
                }, 1000);

                break;
        }

        // Returning true for every action, drag-started included, keeps this target receiving the
        // later drop event.
        return true;
    }


}
