/*
 * Shows a seek bar vertically by drawing a normal horizontal AppCompatSeekBar rotated -90 degrees
 * and swapping width and height in measuring and sizing, so the superclass lays its track along
 * the view's height. Touch handling is replaced: a drag starts only when ACTION_DOWN lands near
 * the thumb, and each move maps Y to progress with the top meaning maximum. The change listener is
 * kept in a local field and fed only from onTouchEvent, so setProgress calls made in code never
 * notify it. Thumb offset and padding are derived once from a drawable's pixel size.
 */
package com.braterix.remote.airconditioner.mainapp.sensorcompensation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.braterix.remote.airconditioner.R;

public class SensorCompensationVerticalSeekBar extends AppCompatSeekBar {

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener;
    /**
     * Zero means the thumb bitmap has not been measured yet; initThumb() fills both.
     */
    private int thumbHeight = 0, thumbWidth = 0;
    /**
     * Set afresh on every ACTION_DOWN and kept for the rest of that gesture.
     */
    private boolean dragging = false;

    public SensorCompensationVerticalSeekBar(Context context) {
        super(context);
        initThumb();
    }

    public SensorCompensationVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initThumb();
    }

    public SensorCompensationVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initThumb();
    }

    // Width and height are swapped because the bar is drawn rotated
    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        super.onSizeChanged(height, width, oldheight, oldwidth);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures as if horizontal, then the result is swapped back: a 600 by 40
        // horizontal measurement is reported as 40 wide and 600 tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-running the swapped size pass makes the superclass reposition the thumb for the
        // rotated geometry.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    protected void onDraw(Canvas c) {
        // After the rotation x runs upward, and shifting by the height moves the drawing back
        // inside the view, so progress 0 sits at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Start dragging only when the touch lands on (or near) the thumb
            Rect rect = getThumb().getBounds();
            int height = getHeight();
            // Thumb bounds are in the unrotated frame, so left and right are compared with the
            // distance from the bottom and top and bottom with X. Left and right are widened by
            // half the thumb's length: bounds 100 to 140 accept distances 80 to 160.
            if (rect.left - (rect.right - rect.left) / 2 < Math.abs(height - event.getY())
                    && rect.right + (rect.right - rect.left) / 2
                    > Math.abs(height - event.getY())
                    && rect.top < event.getX() && rect.bottom > event.getX()) {
                dragging = true;
            } else {
                dragging = false;
            }
        }
        if (dragging) {
            int i;
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Y is mapped linearly and then inverted: with max 100 and height 500, y 100
                    // gives 20, then progress 80. The clamp covers fingers dragged past either
                    // end.
                    i = (int) (getMax() * event.getY() / getHeight());
                    i = getMax() - i;
                    if (i < 0) {
                        i = 0;
                    } else if (i > getMax()) {
                        i = getMax();
                    }
                    setProgress(i);
                    onSizeChanged(getWidth(), getHeight(), 0, 0);
                    if (seekBarChangeListener != null) {
                        seekBarChangeListener.onProgressChanged(this, i, true);
                    }
                    break;
                // Reached only after a hit on the thumb, so tracking callbacks fire just for drags
                // that started on it.
                case MotionEvent.ACTION_DOWN:
                    if (seekBarChangeListener != null) {
                        seekBarChangeListener.onStartTrackingTouch(this);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (seekBarChangeListener != null) {
                        seekBarChangeListener.onStopTrackingTouch(this);
                    }
                    break;
                default:
                    break;
            }
        }

        // Returns true for every event while enabled, so the view takes the whole gesture even
        // when it misses the thumb.
        return true;
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener seekBarChangeListener) {
        // Not handed to super, so the superclass's own change callbacks never reach this listener.
        this.seekBarChangeListener = seekBarChangeListener;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    private void initThumb() {

        if (thumbWidth == 0 && thumbHeight == 0) {
            // Decoded only to read its size, then recycled at once.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sensor_control_sliderbutton_40x);
            thumbWidth = bitmap.getWidth();
            thumbHeight = bitmap.getHeight();
            bitmap.recycle();

            // Offsetting by half the thumb and padding the superclass's horizontal ends (the top
            // and bottom once rotated) keeps the thumb unclipped at both limits.
            setThumbOffset(thumbHeight / 2);
            setPadding(getThumbOffset(), 0, getThumbOffset(), 0);
        }
    }


}
