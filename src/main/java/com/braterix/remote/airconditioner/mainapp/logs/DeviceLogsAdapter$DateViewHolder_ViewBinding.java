/*
 * Binds DeviceLogsAdapter.DateViewHolder's date field to the TextView with id date_textview when
 * built with the holder and its root view, and unbind detaches it again.
 */
package com.braterix.remote.airconditioner.mainapp.logs;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;

public class DeviceLogsAdapter$DateViewHolder_ViewBinding implements Unbinder {
  private DeviceLogsAdapter.DateViewHolder target;

  @UiThread
  public DeviceLogsAdapter$DateViewHolder_ViewBinding(DeviceLogsAdapter.DateViewHolder target,
      View source) {
    this.target = target;

    target.date = Utils.findRequiredViewAsType(source, R.id.date_textview, "field 'date'", TextView.class);
  }

  @Override
  public void unbind() {
    DeviceLogsAdapter.DateViewHolder target = this.target;
    // The first unbind nulls target, so a second call fails here instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.date = null;
  }
}
