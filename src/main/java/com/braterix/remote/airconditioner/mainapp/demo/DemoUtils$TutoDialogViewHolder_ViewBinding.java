/*
 * Binds the image and text views of DemoUtils.TutoDialogViewHolder by id and clears them on
 * unbind; a missing view or one of the wrong type throws at bind time.
 */
package com.braterix.remote.airconditioner.mainapp.demo;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;

public class DemoUtils$TutoDialogViewHolder_ViewBinding implements Unbinder {
    private DemoUtils.TutoDialogViewHolder target;

    /**
     * Holds the target for unbind; it must run on the UI thread.
     */
    @UiThread
    public DemoUtils$TutoDialogViewHolder_ViewBinding(DemoUtils.TutoDialogViewHolder target, View source) {
        this.target = target;

        target.img = Utils.findRequiredViewAsType(source, R.id.img, "field 'img'", ImageView.class);
        target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DemoUtils.TutoDialogViewHolder target = this.target;
        // The target is nulled first, so a repeated unbind throws instead of clearing again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.img = null;
        target.text = null;
    }
}
