package com.braterix.remote.airconditioner.mainapp.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that counts the views displaying it and recycles its bitmap once it has been
 * displayed and no view shows it any more.
 */
public class RecyclableDrawable extends BitmapDrawable {
    private int displayCount = 0;
    private boolean hasBeenDisplayed = false;

    public RecyclableDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /** Called with true when a view starts showing this drawable and false when it stops. */
    public void setRecyclingFlag(boolean displayed) {
        synchronized (this) {
            if (displayed) {
                displayCount++;
                hasBeenDisplayed = true;
            } else {
                displayCount--;
            }
        }
        checkState();
    }

    private synchronized void checkState() {
        Bitmap bitmap = getBitmap();
        if (displayCount <= 0 && hasBeenDisplayed && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
