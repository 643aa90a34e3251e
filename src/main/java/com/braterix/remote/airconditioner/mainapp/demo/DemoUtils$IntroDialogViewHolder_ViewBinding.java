/*
 * Binds the four button views of DemoUtils.IntroDialogViewHolder by id and clears them on unbind.
 * Their fields are plain View, so only presence is checked, not type; a missing id throws when
 * binding.
 */
package com.braterix.remote.airconditioner.mainapp.demo;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;

public class DemoUtils$IntroDialogViewHolder_ViewBinding implements Unbinder {
    private DemoUtils.IntroDialogViewHolder target;

    /**
     * Keeps the holder so unbind can clear it; it must run on the UI thread.
     */
    @UiThread
    public DemoUtils$IntroDialogViewHolder_ViewBinding(DemoUtils.IntroDialogViewHolder target, View source) {
        this.target = target;

        target.button1 = Utils.findRequiredView(source, R.id.button1, "field 'button1'");
        target.button2 = Utils.findRequiredView(source, R.id.button2, "field 'button2'");
        target.button3 = Utils.findRequiredView(source, R.id.button3, "field 'button3'");
        target.button4 = Utils.findRequiredView(source, R.id.button4, "field 'button4'");
    }

    @Override
    @CallSuper
    public void unbind() {
        DemoUtils.IntroDialogViewHolder target = this.target;
        // A second unbind throws, because the first one sets the target to null before clearing
        // the fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.button1 = null;
        target.button2 = null;
        target.button3 = null;
        target.button4 = null;
    }
}
