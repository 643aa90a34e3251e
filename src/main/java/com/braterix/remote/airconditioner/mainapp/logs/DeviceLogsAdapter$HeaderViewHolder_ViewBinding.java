/*
 * Fills DeviceLogsAdapter.HeaderViewHolder's header_textview with the AutoResizeTextView found
 * under id header_textview in the source view. On unbind it clears that field and drops the holder
 * reference.
 */
package com.braterix.remote.airconditioner.mainapp.logs;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;

public class DeviceLogsAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  private DeviceLogsAdapter.HeaderViewHolder target;

  @UiThread
  public DeviceLogsAdapter$HeaderViewHolder_ViewBinding(DeviceLogsAdapter.HeaderViewHolder target,
      View source) {
    this.target = target;

    target.header_textview = Utils.findRequiredViewAsType(source, R.id.header_textview, "field 'header_textview'", AutoResizeTextView.class);
  }

  @Override
  public void unbind() {
    DeviceLogsAdapter.HeaderViewHolder target = this.target;
    // Unbinding twice is an error: the first call nulls target, so the second throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.header_textview = null;
  }
}
