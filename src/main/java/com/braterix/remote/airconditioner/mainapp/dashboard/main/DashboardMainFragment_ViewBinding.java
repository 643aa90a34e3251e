/*
 * Assigns the dashboard fragment's twelve view fields from views found by id under its root view,
 * and unbind clears them. Every lookup is a required one: the layout must contain each id with a
 * view of the declared type, or construction throws and the fields after the failing one are not
 * set. The fields are written directly, so after unbind they are null and the fragment must not
 * use them.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.main;

import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.dashboard.views.ConstrainedDragAndDropView;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;

public class DashboardMainFragment_ViewBinding implements Unbinder {
  private DashboardMainFragment target;

  @UiThread
  public DashboardMainFragment_ViewBinding(DashboardMainFragment target, View source) {
    this.target = target;

    target.mTopTemp = Utils.findRequiredViewAsType(source, R.id.main_ui_top_temperature, "field 'mTopTemp'", TextView.class);
    target.mBottomTemp = Utils.findRequiredViewAsType(source, R.id.main_ui_bottom_temperature, "field 'mBottomTemp'", TextView.class);
    target.mOff = Utils.findRequiredViewAsType(source, R.id.main_ui_off_text, "field 'mOff'", AutoResizeTextView.class);
    target.mTemperatureText = Utils.findRequiredViewAsType(source, R.id.main_ui_temperature_text, "field 'mTemperatureText'", TextView.class);
    target.mTemperatureIcon = Utils.findRequiredViewAsType(source, R.id.main_ui_temperature_icon, "field 'mTemperatureIcon'", ImageView.class);
    target.mTemperatureDrag = Utils.findRequiredViewAsType(source, R.id.main_ui_temperature_drag, "field 'mTemperatureDrag'", FrameLayout.class);
    // Only ViewGroup is required here, so any container type in the layout satisfies this lookup.
    target.mTemperatureCircle = Utils.findRequiredViewAsType(source, R.id.main_ui_temperature_drag_pager, "field 'mTemperatureCircle'", ViewGroup.class);
    // The view at this id must be a ConstrainedDragAndDropView or a subclass, or the cast check
    // fails.
    target.mVerticalContainer = Utils.findRequiredViewAsType(source, R.id.main_ui_constraint, "field 'mVerticalContainer'", ConstrainedDragAndDropView.class);
    // This is an untyped lookup, so any view with this id is accepted and stored as a plain View.
    target.mSwipeZone = Utils.findRequiredView(source, R.id.main_ui_moveable, "field 'mSwipeZone'");
    target.mLoading = Utils.findRequiredViewAsType(source, R.id.main_ui_temperature_loading, "field 'mLoading'", ProgressBar.class);
    target.mDeviceStatusIcon = Utils.findRequiredViewAsType(source, R.id.main_ui_device_status, "field 'mDeviceStatusIcon'", ImageView.class);
    target.mDeviceStatusText = Utils.findRequiredViewAsType(source, R.id.main_ui_device_status_text, "field 'mDeviceStatusText'", TextView.class);
  }

  /**
   * Nulls the same twelve fields in the same order the constructor set them.
   */
  @Override
  public void unbind() {

    target.mTopTemp = null;
    target.mBottomTemp = null;
    target.mOff = null;
    target.mTemperatureText = null;
    target.mTemperatureIcon = null;
    target.mTemperatureDrag = null;
    target.mTemperatureCircle = null;
    target.mVerticalContainer = null;
    target.mSwipeZone = null;
    target.mLoading = null;
    target.mDeviceStatusIcon = null;
    target.mDeviceStatusText = null;
  }
}
