/*
 * Builds a tooltip view that pairs a content view with a triangular ArrowView on one side, chosen
 * by gravity, and holds the anchor and content only through weak references. The Builder collects
 * content, anchor, gravity, color and arrow size. The private constructor copies them through the
 * setters, then calls createView and stores the resulting layout as the overlay. Because the
 * overlay layout keeps the content as a child, the content stays reachable for as long as the
 * overlay does.
 */
package com.braterix.remote.airconditioner.mainapp.tooltip;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class ArrowTooltip {

    private View overlay;
    private WeakReference<View> anchorRef;
    private WeakReference<View> contentRef;
    private int gravity;
    private int color;
    private int arrowSize;
    private boolean showing;

    private ArrowView arrow;

    public View getOverlay() {
        return overlay;
    }

    public void setOverlay(View overlay) {
        this.overlay = overlay;
    }

    /**
     * Returns null if no anchor was set or once the anchor view has been garbage collected;
     * getContent below behaves the same way.
     */
    public View getAnchor() {
        return anchorRef != null ? anchorRef.get() : null;
    }

    public void setAnchor(View anchor) {
        this.anchorRef = new WeakReference<>(anchor);
    }

    public View getContent() {
        return contentRef != null ? contentRef.get() : null;
    }

    public void setContent(View content) {
        this.contentRef = new WeakReference<>(content);
    }

    /**
     * Null only until createView runs; the constructor always calls createView, so every built
     * tooltip has an arrow.
     */
    public ArrowView getArrow() {
        return this.arrow;
    }

    public int getGravity() {
        return this.gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setArrowSize(int arrowSize) {
        this.arrowSize = arrowSize;
    }

    public boolean isShowing() {
        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    /**
     * A horizontal gravity gives a horizontal row whose arrow is arrowSize wide and twice as tall,
     * so size 30 gives 30 by 60 px. Any other gravity gives a vertical column whose arrow is twice
     * as wide as it is tall. A gravity with both horizontal and vertical bits takes the horizontal
     * case.
     */
    public View createView(Context context) {
        LinearLayout layout = new LinearLayout(context);

        // Only vertical gravities get full-width layout params; other gravities leave this
        // layout's params unset.
        if (Gravity.isVertical(gravity))
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        arrow = new ArrowView(context, color, gravity);
        if (Gravity.isHorizontal(gravity)) {
            arrow.setLayoutParams(new ViewGroup.LayoutParams(arrowSize, 2 * arrowSize));
            layout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            arrow.setLayoutParams(new ViewGroup.LayoutParams(2 * arrowSize, arrowSize));
            layout.setOrientation(LinearLayout.VERTICAL);
        }

        // The arrow goes before the content for right/bottom gravity and after it for left/top.
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT || (gravity & Gravity.BOTTOM) == Gravity.BOTTOM)
            layout.addView(arrow);

        // Reads the weak reference, so setContent must run before this call, as the private
        // constructor ensures.
        layout.addView(contentRef.get());

        // With ArrowView's drawing, a single-side gravity puts the triangle's tip away from the
        // content: with TOP the arrow sits below the content and points down.
        if ((gravity & Gravity.LEFT) == Gravity.LEFT || (gravity & Gravity.TOP) == Gravity.TOP)
            layout.addView(arrow);

        return layout;
    }

    /**
     * Unset fields keep Java defaults, so a missing arrow size is zero and missing views are null.
     */
    public static class Builder {
        private Context context;
        private View content;
        private View anchor;
        private int gravity;
        private int color;
        private int arrowSize;
        private boolean showing;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContent(View view) {
            this.content = view;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setArrowSize(int arrowSize) {
            this.arrowSize = arrowSize;
            return this;
        }

        public Builder setAnchor(View view) {
            this.anchor = view;
            return this;
        }

        public ArrowTooltip build() {
            return new ArrowTooltip(this);
        }
    }

    /**
     * Gravity, color and arrow size must be set before createView reads them, which is why the
     * overlay is created after the setters.
     */
    private ArrowTooltip(Builder builder) {
        setContent(builder.content);
        setGravity(builder.gravity);
        setColor(builder.color);
        setArrowSize(builder.arrowSize);
        setAnchor(builder.anchor);

        setOverlay(createView(builder.context));

        setShowing(builder.showing);
    }
}
