/*
 * Fills DemoIntroFragment's three view fields from its inflated layout and clears them again on
 * unbind. Each lookup is required, so a missing id or a view of another type throws at bind time,
 * and the message names the field.
 */
package com.braterix.remote.airconditioner.mainapp.demo;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;

public class DemoIntroFragment_ViewBinding implements Unbinder {
    private DemoIntroFragment target;

    /**
     * Keeps the target so unbind can clear the same fields later; it must run on the UI thread.
     */
    @UiThread
    public DemoIntroFragment_ViewBinding(DemoIntroFragment target, View source) {
        this.target = target;

        target.mListView = Utils.findRequiredViewAsType(source, R.id.main_list, "field 'mListView'", ListView.class);
        target.mWebViewLayout = Utils.findRequiredViewAsType(source, R.id.demo_webview_layout, "field 'mWebViewLayout'", RelativeLayout.class);
        target.mWebView_Progress = Utils.findRequiredViewAsType(source, R.id.webview_progressbar, "field 'mWebView_Progress'", ProgressBar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DemoIntroFragment target = this.target;
        // The target is set to null before the fields are cleared, so a second unbind finds null
        // and throws instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields drops the fragment's references to its views, so they can be freed
        // once its view is gone.
        target.mListView = null;
        target.mWebViewLayout = null;
        target.mWebView_Progress = null;
    }
}
