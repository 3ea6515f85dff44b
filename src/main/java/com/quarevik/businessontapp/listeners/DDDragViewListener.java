/*
 * Refreshes a StackDragDropView after each drag ends by posting its updateView call to the view's
 * message queue, so it runs after the current drag event has been handled.
 */
package com.quarevik.businessontapp.listeners;

import android.view.DragEvent;
import android.view.View;

import com.quarevik.businessontapp.views.StackDragDropView;

public class DDDragViewListener implements View.OnDragListener {
    private StackDragDropView sddv;

    public DDDragViewListener(StackDragDropView sddv) {
        this.sddv = sddv;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        // Drag-ended is sent whether or not the drop landed on a target, so the view is also
        // redrawn after a cancelled drag.
        if(event.getAction() == DragEvent.ACTION_DRAG_ENDED){

            sddv.post(new Runnable() {
                @Override
                public void run() {
                    sddv.updateView();
                }
            });

        }

        // Accepting the drag-started event keeps this view in the drag, so it also gets
        // ACTION_DRAG_ENDED.
        return event.getAction() == DragEvent.ACTION_DRAG_STARTED;
    }
}
