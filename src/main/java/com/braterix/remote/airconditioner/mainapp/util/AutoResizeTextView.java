/*
 * Fits text by shrinking its size. Changing the text, the view's size or the text size sets
 * needsResize, and onLayout then calls resizeText. resizeText measures with StaticLayout from
 * maxTextSize downward, one pixel per step, and applies the first size that fits, stopping at
 * minTextSize. The resizing flag keeps sizes set during a resize from replacing maxTextSize.
 */
package com.braterix.remote.airconditioner.mainapp.util;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, down to a minimum size, until the text fits the view's width
 * within its maximum line count and, for a view of fixed height, its height. The size last set
 * through setTextSize (or the layout) is the largest size used.
 */
public class AutoResizeTextView extends TextView {
    private static final float MIN_TEXT_SIZE_SP = 8;

    private float maxTextSize;
    private float minTextSize;
    private boolean needsResize = true;
    private boolean resizing = false;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxTextSize = getTextSize();
        // 8 sp in pixels, scaled by the display's font scale; at a scale of 2 this is 16 px.
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Only a caller's size becomes the new upper bound and starts a fresh fit.
        if (!resizing) {
            maxTextSize = getTextSize();
            needsResize = true;
            requestLayout();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // requestLayout makes sure onLayout runs again and refits the new text.
        needsResize = true;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || needsResize) {
            // Compound padding includes drawables, so this is the width actually left for the
            // text.
            int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
            resizeText(width, height);
        }
    }

    private void resizeText(int width, int height) {
        // The flag is cleared before the early return, so empty text or zero width is not retried
        // until something changes.
        needsResize = false;
        CharSequence text = getText();
        if (text == null || text.length() == 0 || width <= 0 || maxTextSize <= 0) {
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        // A non-negative height is an exact dimension; MATCH_PARENT (-1) and WRAP_CONTENT (-2) are
        // not, and then only the line count is checked.
        boolean fixedHeight = params != null && params.height >= 0 && height > 0;
        int maxLines = getMaxLines();

        // Measuring with a copy leaves the view's own paint unchanged.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        while (true) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), true);
            boolean fits = (maxLines <= 0 || layout.getLineCount() <= maxLines)
                    && (!fixedHeight || layout.getHeight() <= height);
            // With maxTextSize 40 and minTextSize 16 the loop tries 40, 39 and so on, and keeps 16
            // even if the text still does not fit.
            if (fits || size <= minTextSize) {
                break;
            }
            // Math.max makes the last step land exactly on minTextSize, so 16.5 becomes 16.
            size = Math.max(minTextSize, size - 1);
        }

        // Setting the size only when it differs avoids a needless extra layout pass.
        if (size != getTextSize()) {
            resizing = true;
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            resizing = false;
        }
    }
}
