/*
 * Starts a drag when the answer view is first touched. The current item's answer travels as
 * plain-text clip data, which DDOnDragListener compares with the drop target's tag.
 */
package com.quarevik.businessontapp.listeners;

import android.content.ClipData;
import android.view.MotionEvent;
import android.view.View;

import com.quarevik.businessontapp.views.StackDragDropView;

public class DragDropTouchListener implements View.OnTouchListener {
    private StackDragDropView sddv;

    public DragDropTouchListener(StackDragDropView sddv) {
        this.sddv = sddv;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN){
            ClipData data = ClipData.newPlainText("",sddv.getCurrentItem().getAnswer());
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);

            v.startDrag(data, shadowBuilder, v, 0);
            // Hiding the source leaves only the drag shadow on screen while the finger moves.
            v.setVisibility(View.INVISIBLE);

            return true;
        } else {

            // Moves and lifts are not consumed, since the drag itself now delivers the events.
            return false;
        }
    }
}
