/*
 * Claims a touch at its down event when it lands on a visible handle, so the children under the
 * handles never see that gesture. startDrag records where the finger and both handles started.
 * onTouchEvent places the handle by the finger's total offset from that record, not by the step
 * since the last move. The dragging flag links the two touch methods. setDragHandle must be called
 * before any touch, or no drag can start.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Holds the dashboard slider. A touch that starts on the drag handle or on the move handle drags
 * the drag handle vertically, kept inside this view; the move handle follows it. The listener gets
 * the events in this view's coordinates: onDragStart at touch down, onDragMove for each move, and
 * at the lift onDragEnd, followed by one more onDragMove at the lift position when the handle was
 * moved.
 */
public class ConstrainedDragAndDropView extends RelativeLayout {

    public interface DragListener {
        void onDragStart(MotionEvent event);

        void onDragMove(MotionEvent event);

        void onDragEnd(MotionEvent event);
    }

    private View dragHandle;
    private View moveHandle;
    private boolean allowVerticalDrag = true;
    private DragListener listener;

    private boolean dragging = false;
    private boolean moved = false;
    private float downY;
    private float handleStartY;
    private float moveHandleStartY;

    public ConstrainedDragAndDropView(Context context) {
        super(context);
    }

    public ConstrainedDragAndDropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstrainedDragAndDropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDragHandle(View dragHandle) {
        this.dragHandle = dragHandle;
    }

    public void setMoveHandle(View moveHandle) {
        this.moveHandle = moveHandle;
    }

    public void setAllowVerticalDrag(boolean allowVerticalDrag) {
        this.allowVerticalDrag = allowVerticalDrag;
        // Turning dragging off ends a drag in progress without calling onDragEnd.
        if (!allowVerticalDrag) {
            dragging = false;
        }
    }

    public void setConstrainedDragAndDropListener(DragListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the drag in progress; the rest of that gesture is ignored.
     */
    public void resetDrag() {
        dragging = false;
    }

    /**
     * The bounds are inclusive. getX and getY include translation, so a handle already moved by
     * setY is hit-tested where it is drawn.
     */
    private boolean isOver(View view, MotionEvent event) {
        return view != null && view.getVisibility() == View.VISIBLE
                && event.getX() >= view.getX() && event.getX() <= view.getX() + view.getWidth()
                && event.getY() >= view.getY() && event.getY() <= view.getY() + view.getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only a down event can start a drag, and only when dragHandle is set, even if the touch
        // is on moveHandle. Returning true sends the rest of the gesture to onTouchEvent.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && allowVerticalDrag && dragHandle != null
                && (isOver(dragHandle, event) || isOver(moveHandle, event))) {
            startDrag(event);
            return true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // For example, with the handle starting at 40 and a down at 100, a move to 30
                    // gives 40 + 30 - 100 = -30, which is clamped to 0. The upper bound keeps the
                    // handle's bottom inside this view.
                    float top = handleStartY + event.getY() - downY;
                    top = Math.max(0, Math.min(top, getHeight() - dragHandle.getHeight()));
                    dragHandle.setY(top);
                    moved = true;
                    if (moveHandle != null) {
                        // The move handle shifts by the same clamped distance, so the gap between
                        // the two handles stays fixed.
                        moveHandle.setY(moveHandleStartY + top - handleStartY);
                    }
                    if (listener != null) {
                        listener.onDragMove(event);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (listener != null) {
                        listener.onDragEnd(event);
                        // A plain tap leaves moved false, so it reports only start and end.
                        if (moved) {
                            listener.onDragMove(event);
                        }
                    }
                }
                return true;
        }
        // The claimed down event lands here while dragging is true. Returning true keeps the rest
        // of the gesture coming to this view.
        return dragging;
    }

    private void startDrag(MotionEvent event) {
        dragging = true;
        // Cleared so that movement from an earlier drag cannot trigger the extra onDragMove at the
        // next lift.
        moved = false;
        downY = event.getY();
        handleStartY = dragHandle.getY();
        moveHandleStartY = moveHandle != null ? moveHandle.getY() : 0;
        if (listener != null) {
            listener.onDragStart(event);
        }
    }
}
