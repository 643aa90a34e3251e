/*
 * Fills a status holder's eight view fields (sensor text and icons, comfort text, icon and
 * container, and status text) from the inflated status bar by resource id, and clears them on
 * unbind. Each lookup throws if its view is missing from the layout or has the wrong type. A
 * second unbind throws IllegalStateException, because the target has already been set to null.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;

public class StatusViewHolder_ViewBinding implements Unbinder {
  private StatusViewHolder target;

  @UiThread
  public StatusViewHolder_ViewBinding(StatusViewHolder target, View source) {
    this.target = target;

    target.mTextTemp = Utils.findRequiredViewAsType(source, R.id.device_sensor_data_temperature, "field 'mTextTemp'", TextView.class);
    target.mTextHumi = Utils.findRequiredViewAsType(source, R.id.device_sensor_data_humidity, "field 'mTextHumi'", TextView.class);
    target.mIconTemp = Utils.findRequiredView(source, R.id.device_sensor_icon_temperature, "field 'mIconTemp'");
    target.mIconHumi = Utils.findRequiredView(source, R.id.device_sensor_icon_humidity, "field 'mIconHumi'");
    target.mComfortText = Utils.findRequiredViewAsType(source, R.id.device_title_comfort_text, "field 'mComfortText'", AutoResizeTextView.class);
    target.mComfortIcon = Utils.findRequiredViewAsType(source, R.id.device_title_comfort_icon, "field 'mComfortIcon'", ImageView.class);
    target.mComfortView = Utils.findRequiredView(source, R.id.device_title_comfort, "field 'mComfortView'");
    target.mStatusTextView = Utils.findRequiredViewAsType(source, R.id.device_title_status_text, "field 'mStatusTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    StatusViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextTemp = null;
    target.mTextHumi = null;
    target.mIconTemp = null;
    target.mIconHumi = null;
    target.mComfortText = null;
    target.mComfortIcon = null;
    target.mComfortView = null;
    target.mStatusTextView = null;
  }
}
