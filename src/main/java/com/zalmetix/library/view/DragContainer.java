/*
 * A frame that holds one content view and lets the user move it by long-pressing and dragging a
 * separate handle view. Call setDragViews first: it replaces all children with the content and
 * puts a touch listener on the handle. The listener passes every event to a gesture detector. A
 * long press starts the drag and outlines the highlight view. After that, each event's
 * screen-coordinate delta goes to moveHorizontal and moveVertical. Up or cancel ends the drag and
 * restores the background. The move methods keep the content inside the container and not above
 * minY.
 */
package com.zalmetix.library.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zalmetix.library.R;

public class DragContainer extends FrameLayout {

    private View    dragTarget;
    private View    highlightView;
    /**
     * Smallest y the content may take; moveVertical raises lower values to this.
     */
    private int     minY = 0;
    /**
     * Background resource set on the highlight view when a drag ends.
     */
    private int     unhighlightedBackground = android.R.color.transparent;

    public DragContainer(Context context,int minY) {
        super(context);
        this.minY = minY;
    }

    /**
     * A step that would put any edge on or past the container's edge is dropped, not clamped. E.g.
     * x=10, dx=-15 gives -5, so the view stays at 10.
     */
    public void moveHorizontal(float dx){
        int newX =  (int)(dragTarget.getX() + dx);
        if ((newX > 0) && ( (newX + dragTarget.getWidth()) < getWidth())) {
            dragTarget.setX(newX);
        }
    }

    /**
     * Must run before any touch, since both move methods use dragTarget.
     */
    public void setDragViews(View dragContent,View highlightView,View dragHandle) {
        this.highlightView = highlightView;
        this.dragTarget    = dragContent;

        dragHandle.setOnTouchListener(new DragTouchListener());
        this.removeAllViews();
        this.addView(dragTarget);
    }

    /**
     * E.g. minY=50, y=60, dy=-20: newY is 40, raised to 50, and the content moves to 50 if its
     * bottom still fits.
     */
    public void moveVertical(float dy){
        int newY =  (int)(dragTarget.getY() + dy);
        if (newY<minY){
            newY = minY;
        }
        if ((newY>0) && ((newY+dragTarget.getHeight()) < getHeight())) {
            dragTarget.setY(newY);
        }
    }

    public class DragTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

        private float lastRawX;
        private float lastRawY;
        private boolean dragging = false;

        GestureDetector detector;

        public DragTouchListener(){
           super();
           // The detector reports long presses back to this same object through onLongPress.
           detector = new GestureDetector(getContext(),this);
        }

        public void unhighlight(){
            dragging = false;
            if (highlightView != null){
                highlightView.setBackgroundResource(unhighlightedBackground);
            }
        }

        @Override
        public void onLongPress(MotionEvent e) {
            dragging = true;

            // Raw screen coordinates are not affected by views moving during the drag.
            lastRawX =  e.getRawX();
            lastRawY =  e.getRawY();

            if (highlightView != null){
                highlightView.setBackgroundResource(R.drawable.shape_dotted_outline);
            }

        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Events are forwarded before any other check, so the detector can track the press
            // that may become a long press.
            detector.onTouchEvent(event);

            // Lifting the finger or a cancel always ends the drag and clears the highlight.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                unhighlight();
                return true;
            }

            if (dragging) {

                float dx = event.getRawX() - lastRawX;
                float dy = event.getRawY() - lastRawY;

                moveHorizontal(dx);
                moveVertical(dy);

                // Updated even when a move was rejected, so a blocked step is lost rather than
                // added to the next one.
                lastRawX  = event.getRawX();
                lastRawY  = event.getRawY();

            }
            return true;
        }
    }

    public void setUnhighlightedBackground(int unhighlightedBackground) {
        this.unhighlightedBackground = unhighlightedBackground;
    }
}
