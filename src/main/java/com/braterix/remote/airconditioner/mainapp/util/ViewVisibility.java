/*
 * Fades views in and out over 300 ms with the view's property animator. Each call first cancels
 * whatever animation the view is running, so a new fade starts from the view's current alpha.
 */
package com.braterix.remote.airconditioner.mainapp.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Short alpha fades. Hidden views stay INVISIBLE, so they keep their place in the layout.
 */
public class ViewVisibility {
    private static final long DURATION_MS = 300;

    public static void fadeIn(final View view) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        // Only a hidden view restarts from alpha 0; a view caught in the middle of a fade-out goes
        // back up to 1 from where it is.
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        // The view's animator keeps its listener from one animate() call to the next, so clearing
        // it stops a fade-out's end listener from hiding the view when this fade-in ends.
        view.animate().alpha(1f).setDuration(DURATION_MS).setListener(null);
    }

    public static void fadeOut(final View view) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(DURATION_MS).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After reaching alpha 0 the view is made INVISIBLE and set back to alpha 1, so a
                // later setVisibility(VISIBLE) shows it fully opaque.
                view.setVisibility(View.INVISIBLE);
                view.setAlpha(1f);
            }
        });
    }

    public static void hide(View view) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(1f);
    }
}
