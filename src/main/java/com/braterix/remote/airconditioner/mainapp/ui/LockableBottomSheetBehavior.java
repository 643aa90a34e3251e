/*
 * Bottom-sheet behaviour whose user dragging can be switched off. While locked, the overridden
 * touch and nested-scroll hooks either return false or skip the base handling, so gestures neither
 * drag nor fling the sheet. Unlocked, every hook defers to the base class.
 */
package com.braterix.remote.airconditioner.mainapp.ui;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LockableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * Read on each event, so a change takes effect from the next touch or scroll event.
     */
    private boolean locked = false;

    public LockableBottomSheetBehavior() { }

    public LockableBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child,
            MotionEvent event) {
        // Returning false keeps the sheet from taking the gesture over from its children.
        return !locked && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override public boolean onTouchEvent(CoordinatorLayout parent, V child,
            MotionEvent event) {
        return !locked && super.onTouchEvent(parent, child, event);
    }

    @Override public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child,
            View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Declining the nested scroll at its start normally keeps the later calls for that gesture
        // away; their own checks cover a lock set mid-gesture.
        return !locked && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild,
                target, nestedScrollAxes, type);
    }

    @Override public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child,
            View target, int dx, int dy, int[] consumed, int type) {
        // Leaving consumed untouched hands the whole scroll distance back to the scrolling child.
        if (!locked) {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        }
    }

    @Override public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child,
            View target, int type) {
        if (!locked) {
            super.onStopNestedScroll(coordinatorLayout, child, target, type);
        }
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target,
            float velocityX, float velocityY) {
        return !locked && super.onNestedPreFling(coordinatorLayout, child, target, velocityX,
                velocityY);
    }
}
