/*
 * Assigns DemoTutorFragment's four view fields by id from the inflated view and nulls them again
 * on unbind. Every view is required, so one that is missing or of the wrong type throws while
 * binding, with the field's name in the message.
 */
package com.braterix.remote.airconditioner.mainapp.demo;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;

public class DemoTutorFragment_ViewBinding implements Unbinder {
    private DemoTutorFragment target;

    /**
     * Holds the target until unbind; it must run on the UI thread.
     */
    @UiThread
    public DemoTutorFragment_ViewBinding(DemoTutorFragment target, View source) {
        this.target = target;

        target.mDemoTitle = Utils.findRequiredViewAsType(source, R.id.demo_title, "field 'mDemoTitle'", TextView.class);
        target.mDemoContent = Utils.findRequiredViewAsType(source, R.id.demo_content, "field 'mDemoContent'", TextView.class);
        target.mDemoImage = Utils.findRequiredViewAsType(source, R.id.demo_image, "field 'mDemoImage'", ImageView.class);
        target.mTryNowButton = Utils.findRequiredViewAsType(source, R.id.try_now_button, "field 'mTryNowButton'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DemoTutorFragment target = this.target;
        // Only one unbind is allowed. The target is cleared before the fields, so a second call
        // sees null and throws IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing these fields lets the title, text, image and button be freed after the
        // fragment's view is destroyed.
        target.mDemoTitle = null;
        target.mDemoContent = null;
        target.mDemoImage = null;
        target.mTryNowButton = null;
    }
}
