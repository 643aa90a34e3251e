/*
 * Copies four views of a LogsActivity layout into the activity's fields and clears them again. The
 * constructor looks each view up by id in the source view and checks its type. unbind sets the
 * same four fields back to null and can run only once per binding.
 */
package com.braterix.remote.airconditioner.mainapp.logs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;

public class LogsActivity_ViewBinding implements Unbinder {
  private LogsActivity target;

  @UiThread
  public LogsActivity_ViewBinding(LogsActivity target, View source) {
    this.target = target;

    target.mLogsList = Utils.findRequiredViewAsType(source, R.id.new_device_logs_dialog_list, "field 'mLogsList'", RecyclerView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.new_device_logs_progress_linearlayout, "field 'mProgressBar'", LinearLayout.class);
    target.mActionBar = Utils.findRequiredViewAsType(source, R.id.new_device_actionbar, "field 'mActionBar'", ViewGroup.class);
    target.mDropdown = Utils.findRequiredViewAsType(source, R.id.dropdown, "field 'mDropdown'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LogsActivity target = this.target;
    // The first unbind sets target to null, so a second call ends here with an exception before
    // touching any field.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLogsList = null;
    target.mProgressBar = null;
    target.mActionBar = null;
    target.mDropdown = null;
  }
}
