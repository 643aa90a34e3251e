/*
 * Wires the three text views of one log row into DeviceLogsAdapter.LogsViewHolder: log_time into
 * date, log_value into type and log_source into origin. unbind reverses this once by nulling all
 * three fields and the target, and throws if called again.
 */
package com.braterix.remote.airconditioner.mainapp.logs;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;

public class DeviceLogsAdapter$LogsViewHolder_ViewBinding implements Unbinder {
  private DeviceLogsAdapter.LogsViewHolder target;

  @UiThread
  public DeviceLogsAdapter$LogsViewHolder_ViewBinding(DeviceLogsAdapter.LogsViewHolder target,
      View source) {
    this.target = target;

    // Each lookup fails if the id is missing from the row layout or the view found is not of the
    // requested class.
    target.date = Utils.findRequiredViewAsType(source, R.id.log_time, "field 'date'", AutoResizeTextView.class);
    target.type = Utils.findRequiredViewAsType(source, R.id.log_value, "field 'type'", TextView.class);
    target.origin = Utils.findRequiredViewAsType(source, R.id.log_source, "field 'origin'", TextView.class);
  }

  @Override
  public void unbind() {
    DeviceLogsAdapter.LogsViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.date = null;
    target.type = null;
    target.origin = null;
  }
}
