/*
 * Shows each ArrowTooltip's overlay as a child of this FrameLayout and moves it beside its anchor
 * with translations. show first detaches the overlay from any earlier parent and adds it
 * invisible. It then defers placement to a posted runnable so that the overlay and arrow have real
 * sizes. position converts the anchor's bounds into this layout's coordinates, offsets and clamps
 * the overlay inside the layout, and shifts the arrow onto the anchor's centre.
 */
package com.braterix.remote.airconditioner.mainapp.tooltip;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Empty overlay laid over a screen that shows ArrowTooltips next to their anchors. It holds
 * nothing else, since dismissing a tooltip removes all of its children.
 */
public class ToolTipLayout extends FrameLayout {

    public ToolTipLayout(Context context) {
        super(context);
    }

    public ToolTipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolTipLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Adds the tooltip's view and, once laid out, places it on the side of the anchor its gravity
     * names (BOTTOM: below the anchor), with the arrow pointing at the anchor's centre. With
     * animate, the tooltip fades in.
     */
    public void show(final ArrowTooltip tooltip, boolean animate) {
        final View overlay = tooltip.getOverlay();
        // A view can have only one parent, and addView throws IllegalStateException if the overlay
        // is still attached, for example from an earlier show.
        if (overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        int gravity = tooltip.getGravity();
        // Tooltips above or below the anchor span the full width, because position leaves x at 0
        // for them; side tooltips wrap their content.
        LayoutParams params = Gravity.isVertical(gravity)
                ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The overlay stays hidden until the posted runnable has translated it, so it never
        // flashes at the layout's top-left corner.
        overlay.setVisibility(INVISIBLE);
        addView(overlay, params);
        tooltip.setShowing(true);

        final boolean fade = animate;
        // The runnable runs after the pending layout pass; before that, getWidth and getHeight of
        // the overlay and arrow would still be 0.
        overlay.post(new Runnable() {
            @Override
            public void run() {
                position(tooltip);
                if (fade) {
                    overlay.setAlpha(0f);
                    overlay.setVisibility(VISIBLE);
                    overlay.animate().alpha(1f).setDuration(200);
                } else {
                    overlay.setVisibility(VISIBLE);
                }
            }
        });
    }

    private void position(ArrowTooltip tooltip) {
        View overlay = tooltip.getOverlay();
        View anchor = tooltip.getAnchor();
        // With no anchor the overlay keeps no translation, yet the runnable still makes it
        // visible.
        if (anchor == null) {
            return;
        }
        Rect anchorRect = getRectInThis(anchor);
        int gravity = tooltip.getGravity();
        // Any vertical value other than TOP or BOTTOM falls through to the side cases below.
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;

        float x;
        float y;
        if (vertical == Gravity.BOTTOM) {
            x = 0;
            y = anchorRect.bottom;
        } else if (vertical == Gravity.TOP) {
            x = 0;
            y = anchorRect.top - overlay.getHeight();
        } else if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            x = anchorRect.left - overlay.getWidth();
            y = anchorRect.centerY() - overlay.getHeight() / 2f;
        } else {
            x = anchorRect.right;
            y = anchorRect.centerY() - overlay.getHeight() / 2f;
        }
        // clamp keeps the overlay inside the layout; with a width of 1080 and an overlay of 400, x
        // = -50 becomes 0 and x = 900 becomes 680.
        overlay.setTranslationX(clamp(x, getWidth() - overlay.getWidth()));
        overlay.setTranslationY(clamp(y, getHeight() - overlay.getHeight()));

        ArrowView arrow = tooltip.getArrow();
        if (arrow != null) {
            if (Gravity.isVertical(gravity)) {
                // This is the anchor centre minus the overlay offset, minus the arrow's left edge
                // and half its width; with centreX 540, offset 0, left 20 and width 40 the
                // translation is 500.
                arrow.setTranslationX(anchorRect.centerX() - overlay.getTranslationX() - arrow.getLeft() - arrow.getWidth() / 2f);
            } else {
                arrow.setTranslationY(anchorRect.centerY() - overlay.getTranslationY() - arrow.getTop() - arrow.getHeight() / 2f);
            }
        }
    }

    private static float clamp(float value, float max) {
        // An overlay larger than the layout gives a negative max, which becomes 0, so the value is
        // pinned at 0.
        return Math.max(0, Math.min(value, Math.max(0, max)));
    }

    /** The view's bounds in this layout's coordinates. */
    private Rect getRectInThis(View view) {
        int[] own = new int[2];
        int[] other = new int[2];
        getLocationInWindow(own);
        view.getLocationInWindow(other);
        // Subtracting the two window positions gives the offset whatever scrolling lies between
        // the views, as long as both are in the same window.
        int left = other[0] - own[0];
        int top = other[1] - own[1];
        return new Rect(left, top, left + view.getWidth(), top + view.getHeight());
    }
}
