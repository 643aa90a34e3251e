/*
 * Assigns the five view fields of DashboardTutorialDialogFragment from the inflated layout and
 * clears them again on unbind; ButterKnife.bind in the fragment's onCreateDialog is what
 * constructs it.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;

public class DashboardTutorialDialogFragment_ViewBinding implements Unbinder {
  private DashboardTutorialDialogFragment target;

  @UiThread
  public DashboardTutorialDialogFragment_ViewBinding(DashboardTutorialDialogFragment target,
      View source) {
    this.target = target;

    // Each lookup throws if the ID is missing from the layout. The typed lookups also throw if the
    // view has a different class. The message names the field.
    target.mMainView = Utils.findRequiredView(source, R.id.dashboard_tutorial_mainview, "field 'mMainView'");
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.dashboard_tutorial_title, "field 'mTitle'", AutoResizeTextView.class);
    target.mContent = Utils.findRequiredViewAsType(source, R.id.dashboard_tutorial_content, "field 'mContent'", AutoResizeTextView.class);
    target.mBackButton = Utils.findRequiredViewAsType(source, R.id.dashboard_tutorial_back_button, "field 'mBackButton'", Button.class);
    target.mNextButton = Utils.findRequiredViewAsType(source, R.id.dashboard_tutorial_next_button, "field 'mNextButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DashboardTutorialDialogFragment target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fields are nulled so that the fragment keeps no views from a layout that is gone.
    target.mMainView = null;
    target.mTitle = null;
    target.mContent = null;
    target.mBackButton = null;
    target.mNextButton = null;
  }
}
