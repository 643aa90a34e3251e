/*
 * Seek bar that responds only to gestures starting on or near its thumb, so tapping elsewhere on
 * the track does not move the progress. A touch-down is accepted only inside the thumb bounds
 * widened by one thumb width on each side and one thumb height above and below. Later events of
 * that gesture reach the base seek bar only when the down was accepted.
 */
package com.braterix.remote.airconditioner.mainapp.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class OnlySeekableSeekBar extends AppCompatSeekBar {

    public OnlySeekableSeekBar(Context context) {
        super(context);
    }

    public OnlySeekableSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlySeekableSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Whether the current gesture began near the thumb; set or cleared on down, cleared on up.
     */
    private boolean thumbTouched = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float thumbWidth = getThumb().getBounds().right - getThumb().getBounds().left;
        float thumbHeight = getThumb().getBounds().bottom - getThumb().getBounds().top;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Example: thumb bounds left 100 and right 130 give width 30, so x from 70 to 160 is
            // accepted.
            if (event.getX() >= getThumb().getBounds().left - thumbWidth
                    && event.getX() <= getThumb().getBounds().right + thumbWidth
                    && event.getY() <= getThumb().getBounds().bottom + thumbHeight
                    && event.getY() >= getThumb().getBounds().top - thumbHeight) {
                thumbTouched = true;
                return super.onTouchEvent(event);
            } else {
                thumbTouched = false;
                // Returning false on down tells the framework not to send this view the rest of
                // the gesture.
                return false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (thumbTouched) {
                thumbTouched = false;
                return super.onTouchEvent(event);
            } else {
                return false;
            }
        } else {
            // Moves and other actions, cancel included, pass through only for an accepted gesture;
            // cancel leaves the flag set until the next down resets it.
            if (thumbTouched) {
                return super.onTouchEvent(event);
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
