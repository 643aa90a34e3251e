/*
 * Fills LogsViewHolder's three view fields from a source view by id and nulls them in unbind.
 * mParent and mProgressBar are looked up with a type check. mProgressBarFail is fetched as a plain
 * View, so any view type is accepted there. Calling unbind a second time throws, because target
 * has already been set to null.
 */
package com.braterix.remote.airconditioner.mainapp.logs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;

public class LogsViewHolder_ViewBinding implements Unbinder {
  private LogsViewHolder target;

  @UiThread
  public LogsViewHolder_ViewBinding(LogsViewHolder target, View source) {
    this.target = target;

    target.mParent = Utils.findRequiredViewAsType(source, R.id.logs, "field 'mParent'", LinearLayout.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
    target.mProgressBarFail = Utils.findRequiredView(source, R.id.progressBarFail, "field 'mProgressBarFail'");
  }

  @Override
  @CallSuper
  public void unbind() {
    LogsViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mParent = null;
    target.mProgressBar = null;
    target.mProgressBarFail = null;
  }
}
