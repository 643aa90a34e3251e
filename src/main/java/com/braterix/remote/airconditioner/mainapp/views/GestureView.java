/*
 * Builds a vertical pop-up menu inside a RelativeLayout: one square item per icon, each holding
 * the icon and an upper-case two-line label. Collapsed, only the selected item is visible, sitting
 * in the selected slot; tapping it calls expand, which animates every item from there to its own
 * slot and starts a 3-second auto-collapse timer. Tapping an item while expanded selects it and
 * runs collapse, which animates all items back to the selected slot, fades out the rest and then
 * reports the index to the click listener. The expanded and idle flags gate these transitions, and
 * the collapse listener fires once every item has landed.
 */
package com.braterix.remote.airconditioner.mainapp.views;

import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

import java.util.ArrayList;

public class GestureView {
    /**
     * Sizes and offsets are in dp and times in ms: items are 58 dp squares, animations last 300
     * ms, and an expanded menu collapses by itself 3000 ms after the expand ends or after the last
     * resetAutoCollapse.
     */
    static int itemSize = 58;
    static int animDuration = 300;
    static int autoCollapseDelay = 3000;
    static int topOffset = 10;

    /**
     * Tags set on each item's icon and label; findViewWithTag compares tags with equals, so the
     * boxed integers find the views again.
     */
    public static int iconTag = 2;
    public static int labelTag = 3;

    ViewGroup container;
    int[] icons;
    String[] labels;
    ArrayList<View> items = new ArrayList<>();
    /**
     * The strip of topOffset dp above the first slot, added after the items; a host may hide it.
     */
    View headerView;
    /**
     * Starts at 3, so the fourth item is the one shown before any selection; getSelectedView
     * returns null whenever the index is out of range.
     */
    int selectedIndex = 3;
    /**
     * expanded becomes true only when an expand animation ends; idle is true at first and again
     * once a collapse animation ends, and false from any animation start until then.
     */
    boolean expanded = false;
    boolean idle = true;
    AdapterView.OnItemClickListener itemClickListener = null;
    Listener collapseListener = null;
    Handler handler = new Handler();

    /**
     * Posted when an expand finishes and by resetAutoCollapse; collapse removes it, so a
     * tap-triggered collapse is not followed by a second one.
     */
    Runnable collapseRunnable = new Runnable() {
        @Override
        public void run() {
            collapse();
        }
    };

    public GestureView(RelativeLayout container, int[] icons, String[] labels, AdapterView.OnItemClickListener itemClickListener, Listener collapseListener) {
        this.icons = icons;
        this.labels = labels;
        this.itemClickListener = itemClickListener;
        this.container = container;
        this.collapseListener = collapseListener;

        createItems();
    }

    public View getContainer() {
        return container;
    }

    public void resetAutoCollapse() {
        // Restarts the 3000 ms timer only while expanded, so calling it on user activity keeps the
        // menu open; when collapsed nothing is posted.
        if (handler != null && collapseRunnable != null && isExpanded()) {
            handler.removeCallbacks(collapseRunnable);
            handler.postDelayed(collapseRunnable, autoCollapseDelay);
        }
    }

    void createItems() {
        for (int i = 0; i < icons.length; i++) {

            Typeface typeface = ResourcesCompat.getFont(container.getContext(), R.font.avenirnext_demibold);

            RelativeLayout relativeLayout = new RelativeLayout(container.getContext());
            final TextView label = new TextView(container.getContext());
            label.setTag(labelTag);
            label.setTypeface(typeface, Typeface.BOLD);
            label.setTextColor(0xffffffff);
            String labelText = labels[i];
            String language = AmbiApplication.getInstance().getLanguage();
            if (language.equals("en")) {
                // English labels are split into two lines at the last space
                int spaceIndex = labelText.lastIndexOf(" ");
                // The label is split at its last space, so "Set Air Flow" becomes "Set Air" over
                // "Flow"; with no space lastIndexOf gives -1 and the text stays whole.
                if (spaceIndex >= 0 && spaceIndex < labelText.length()) {
                    String line1 = labelText.substring(0, spaceIndex);
                    String line2 = labelText.substring(spaceIndex + 1);
                    labelText = line1 + "\n" + line2;
                }
            }
            label.setText(labelText);
            label.setAllCaps(true);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            label.setLines(2);
            ImageView imageView = new ImageView(container.getContext());
            imageView.setTag(iconTag);

            // Each view is added before its layout params are read, because a child only receives
            // RelativeLayout.LayoutParams once it is attached, and the casts below depend on that.
            container.addView(relativeLayout);
            relativeLayout.addView(imageView);
            relativeLayout.addView(label);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) label.getLayoutParams();
            layoutParams.height = AmbiUtils.dpToPx(container.getContext(), itemSize);
            layoutParams.width = AmbiUtils.dpToPx(container.getContext(), itemSize-2);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            label.setGravity(Gravity.CENTER);
            label.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams itemLayoutParams = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
            itemLayoutParams.height = AmbiUtils.dpToPx(container.getContext(), itemSize);
            itemLayoutParams.width = AmbiUtils.dpToPx(container.getContext(), itemSize);
            // Items are only centered horizontally; their vertical place comes from topMargin,
            // which placeItem and the animations set.
            itemLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relativeLayout.setLayoutParams(itemLayoutParams);

            layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.height = AmbiUtils.dpToPx(container.getContext(), itemSize);
            layoutParams.width = AmbiUtils.dpToPx(container.getContext(), itemSize);
            imageView.setLayoutParams(layoutParams);
            imageView.setImageResource(icons[i]);

            final int index = i;
            // While collapsed, a tap on the visible item only opens the menu; while expanded, the
            // index is stored before collapse so the items animate toward the tapped slot, and the
            // listener then gets a null parent, the index as position and 0 as id.
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isExpanded()) {
                        selectedIndex = index;
                        collapse();
                        itemClickListener.onItemClick(null, v, index, 0);
                    } else {
                        expand();
                    }
                }
            });

            items.add(relativeLayout);
        }
        headerView = new View(container.getContext());
        container.addView(headerView, ViewGroup.LayoutParams.MATCH_PARENT, AmbiUtils.dpToPx(container.getContext(), topOffset));
        // Places every item at the selected slot and hides all but the selected one, giving the
        // collapsed state before any expand.
        setSelectedIndex(selectedIndex);
        layoutItems();
        setAngles(new double[]{0, 1, 2, 3, 4, 5, 6});
    }

    /**
     * Splits the container height minus the top offset evenly among the icons: with a 630 px
     * container, a 30 px offset and 6 icons each slot is 100 px, so index 2 gets 230. The height
     * is read at each call, so results taken before the container is laid out differ from later
     * ones.
     */
    int topMarginFor(int index) {
        int offset = AmbiUtils.dpToPx(container.getContext(), topOffset);
        int h = container.getHeight() - offset;
        int iconSize = h / icons.length;
        return offset + iconSize * index;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        // While expanded or animating, the new index is only stored; it takes effect when the
        // items are next placed, such as at the end of a collapse.
        if (!isExpanded() && isIdle()) {
            layoutItems();
        }
    }

    public void placeItem(int i, View view) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // Every item gets the selected slot's margin, stacking them in one place with only the
        // selected one visible; clearAnimation drops any frame kept by fill-after so the margin is
        // what shows.
        layoutParams.topMargin = topMarginFor(selectedIndex);
        view.setLayoutParams(layoutParams);

        view.setVisibility(i == selectedIndex ? View.VISIBLE : View.INVISIBLE);
        view.clearAnimation();
    }

    public void layoutItems() {
        for (int i = 0; i < items.size(); i++) {
            placeItem(i, items.get(i));
        }
    }

    public void expand() {
        // Only expands from the collapsed resting state; during any animation or while already
        // expanded idle is false and the call is ignored.
        if (!isIdle())
            return;
        handler.removeCallbacks(collapseRunnable);
        for (int i = 0; i < items.size(); i++) {
            final View item = items.get(i);
            ImageView iv = items.get(i).findViewWithTag(iconTag);
            iv.setImageResource(icons[i]);

            // Both X values of the translation come from this zeroed array, so items move only
            // vertically.
            float[] popupPivotXY = new float[2];

            // The item's current Y is the start point; topMargin is zeroed so the animation's
            // absolute Y values alone place the item, and the end listener then moves the margin
            // to the slot and removes the animation.
            float fromY = item.getY();
            float toY = topMarginFor(i);
            TranslateAnimation translateAnimation = new TranslateAnimation(
                    popupPivotXY[0], popupPivotXY[0], fromY, toY);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) item.getLayoutParams();
            layoutParams.topMargin = 0;
            item.setLayoutParams(layoutParams);
            item.setVisibility(View.VISIBLE);

            AnimationSet animationSet = new AnimationSet(true);

            translateAnimation.setDuration(animDuration);
            translateAnimation.setFillAfter(true);

            final int index  = i;
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    idle = false;
                    expanded = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    idle = false;
                    // All items start together, so each start resets expanded before any end runs;
                    // the first end posts the auto-collapse and sets expanded, and the later ends
                    // skip the post, leaving a single timer.
                    if (!expanded) {
                        handler.postDelayed(collapseRunnable, autoCollapseDelay);
                    }
                    expanded = true;
                    item.clearAnimation();
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) item.getLayoutParams();
                    layoutParams.topMargin = topMarginFor(index);
                    item.setLayoutParams(layoutParams);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // The selected item stays opaque while the others fade in from transparent.
            AlphaAnimation alphaAnimation = new AlphaAnimation(i == selectedIndex ? 1.0f : 0.0f, 1.0f);
            alphaAnimation.setDuration(animDuration);
            alphaAnimation.setFillAfter(true);

            animationSet.addAnimation(alphaAnimation);
            animationSet.addAnimation(translateAnimation);

            item.startAnimation(animationSet);
        }
    }

    void collapse() {
        // Ignored unless expanded, which also covers the time an expand animation is still
        // running.
        if (!isExpanded())
            return;
        Log.e("appmenu", "collapse");
        handler.removeCallbacks(collapseRunnable);
        // A one-element array lets the anonymous listeners count down a shared value; it starts at
        // the item count and reaches zero with the last item's end.
        final int[] remaining = {items.size()};
        for (int index = 0; index < items.size(); index++) {
            final View item = items.get(index);
            ImageView iv = items.get(index).findViewWithTag(iconTag);
            iv.setImageResource(icons[index]);
            item.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) item.getLayoutParams();
            layoutParams.topMargin = 0;
            item.setLayoutParams(layoutParams);
            
            float[] popupPivotXY = new float[2];

            AnimationSet animationSet = new AnimationSet(true);

            // Each item travels from its own slot to the selected one; with 100 px slots, a 30 px
            // offset and selection 2, item 5 goes from 530 to 230.
            float fromY = topMarginFor(index);
            float toY = topMarginFor(selectedIndex);

            TranslateAnimation translateAnimation = new TranslateAnimation(
                    popupPivotXY[0], popupPivotXY[0], fromY, toY);
            translateAnimation.setDuration(animDuration);
            translateAnimation.setFillAfter(true);
            final int i = index;
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    idle = false;
                    expanded = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // This runs once per item; onCollapse is called only after the last one.
                    idle = true;
                    expanded = false;

                    item.clearAnimation();
                    // placeItem sets the final margin and visibility, replacing the frame kept by
                    // fill-after.
                    placeItem(i, item);

                    if (--remaining[0] == 0 && collapseListener != null)
                        collapseListener.onCollapse();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Items other than the selected one fade to transparent, and placeItem then marks them
            // INVISIBLE.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, index == selectedIndex? 1.0f : 0.0f);
            alphaAnimation.setDuration(animDuration);
            alphaAnimation.setFillAfter(true);

            animationSet.addAnimation(alphaAnimation);
            animationSet.addAnimation(translateAnimation);
            item.startAnimation(animationSet);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isIdle() {
        return idle;
    }

    public View getSelectedView() {
        if (selectedIndex < 0 || selectedIndex >= items.size())
            return null;
        return items.get(selectedIndex);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public View getHeaderView() {
        return headerView;
    }

    public void setAngles(double[] angles) {
    }

    public interface Listener {
        void onCollapse();
    }
}
