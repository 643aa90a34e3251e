package com.braterix.remote.airconditioner.mainapp.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.braterix.remote.airconditioner.mainapp.util.RecyclableDrawable;

/** ImageView that tells recyclable drawables whether they are currently displayed. */
public class RecyclingImageView extends ImageView {
    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        // This has been detached from Window, so clear the drawable
        setImageDrawable(null);

        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Keep hold of previous Drawable
        final Drawable previousDrawable = getDrawable();

        // Call super to set new Drawable
        super.setImageDrawable(drawable);

        // Mark new Drawable as being displayed on screen
        setRecyclingFlag(drawable, true);


        // Mark old drawable as NOT being displayed on screen
        setRecyclingFlag(previousDrawable, false);
    }

    /**
     * Recurses into every layer of a LayerDrawable. Null and other drawable types are ignored.
     */
    private static void setRecyclingFlag(Drawable d, boolean flag) {
        if (d instanceof RecyclableDrawable) {
            ((RecyclableDrawable) d).setRecyclingFlag(flag);
        } else if (d instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) d;

            int n = ld.getNumberOfLayers();

            for (int i = 0; i < n; i++) {
                setRecyclingFlag(ld.getDrawable(i), flag);
            }
        }
    }
}
