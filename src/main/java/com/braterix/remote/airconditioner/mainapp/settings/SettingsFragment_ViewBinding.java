/*
 * Fills the fragment's list, web view container and progress bar fields from the inflated settings
 * layout, and unbind drops them again. The fragment reaches this class through ButterKnife.bind in
 * onCreateView.
 */
package com.braterix.remote.airconditioner.mainapp.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;

public class SettingsFragment_ViewBinding implements Unbinder {
  private SettingsFragment target;

  @UiThread
  public SettingsFragment_ViewBinding(SettingsFragment target, View source) {
    this.target = target;

    // A missing id throws at bind time and names the field.
    target.mListView = Utils.findRequiredViewAsType(source, R.id.main_list, "field 'mListView'", ListView.class);
    target.mWebViewLayout = Utils.findRequiredViewAsType(source, R.id.settings_webview_layout, "field 'mWebViewLayout'", RelativeLayout.class);
    target.mWebView_Progress = Utils.findRequiredViewAsType(source, R.id.webview_progressbar, "field 'mWebView_Progress'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsFragment target = this.target;
    // Target is nulled first, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mWebViewLayout = null;
    target.mWebView_Progress = null;
  }
}
