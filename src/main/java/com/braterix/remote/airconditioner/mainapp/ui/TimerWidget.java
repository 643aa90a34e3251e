/*
 * Frame layout prepared to draw its own content. The constructors set up a fill paint and a white
 * anti-aliased text paint in the app's font and normal text size. setDeviceId stores an id and
 * schedules a redraw, and onDraw runs the base drawing, then returns early while drawingEnabled is
 * false.
 */
package com.braterix.remote.airconditioner.mainapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.braterix.remote.airconditioner.R;

public class TimerWidget extends FrameLayout {

    Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int digitCount = 5;
    String deviceId = "";

    public TimerWidget(final Context context) {
        super(context);
        // The field must be set before initView, which reads it to load the font; the other
        // constructors keep the same order.
        this.context = context;
        initView();
    }

    public TimerWidget(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public TimerWidget(final Context context, final AttributeSet attrs,
            final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    void initView() {
        // Layouts skip onDraw by default, and clearing this flag lets onDraw run.
        setWillNotDraw(false);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(1);

        textPaint.setColor(Color.WHITE);
        // getDimension gives the resource size in pixels, and the cast drops the fraction.
        textPaint.setTextSize((int) getResources().getDimension(R.dimen.ambi_text_normal));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(0);

        Typeface font = ResourcesCompat.getFont(context, R.font.avenirnext_medium);

        textPaint.setTypeface(font);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        // postInvalidate queues a redraw and may be called from a thread other than the UI thread.
        postInvalidate();
    }

    private boolean drawingEnabled = false;
    Context context;

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if(!drawingEnabled) return;
    }
}
