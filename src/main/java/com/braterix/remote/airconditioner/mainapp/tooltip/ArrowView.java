/*
 * Draws a filled, anti-aliased triangle over the whole view, with its tip on the side named by the
 * gravity given to the constructor.
 */
package com.braterix.remote.airconditioner.mainapp.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;

public class ArrowView extends View {
    private int gravity;
    private Paint paint;

    public ArrowView(Context context, int color, int gravity) {
        super(context);
        this.gravity = gravity;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Rebuilds the path on every draw from the current size. Vertical gravity is checked first, so
     * TOP|LEFT draws a downward tip. A gravity that matches no branch leaves the path empty, and
     * nothing is drawn. The tip sits at half the width or height by integer division, so width 60
     * puts it at x 30.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Path path = new Path();

        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            path.moveTo(0, 0);
            path.lineTo(getWidth() / 2, getHeight());
            path.lineTo(getWidth(), 0);
            path.lineTo(0, 0);
        } else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            path.moveTo(0, getHeight());
            path.lineTo(getWidth() / 2, 0);
            path.lineTo(getWidth(), getHeight());
            path.lineTo(0, getHeight());
        } else if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            path.moveTo(0, 0);
            path.lineTo(getWidth(), getHeight() / 2);
            path.lineTo(0, getHeight());
            path.lineTo(0, 0);
        } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            path.moveTo(getWidth(), 0);
            path.lineTo(0, getHeight() / 2);
            path.lineTo(getWidth(), getHeight());
            path.lineTo(getWidth(), 0);
        }
        canvas.drawPath(path, paint);
    }
}
