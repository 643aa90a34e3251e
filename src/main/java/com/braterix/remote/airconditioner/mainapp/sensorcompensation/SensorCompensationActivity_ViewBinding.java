/*
 * Binds the views of a SensorCompensationActivity's layout into that activity's fields, and clears
 * them again. The constructor looks up each view by id under the given source view and assigns it
 * straight into the target's fields. unbind() then nulls those same fields. unbind() is meant to
 * run once per binding: a second call throws.
 */
package com.braterix.remote.airconditioner.mainapp.sensorcompensation;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;

public class SensorCompensationActivity_ViewBinding implements Unbinder {
  /**
   * Held only until unbind(); null here marks bindings as already cleared, which is how a repeated
   * unbind() is detected.
   */
  private SensorCompensationActivity target;

  @UiThread
  public SensorCompensationActivity_ViewBinding(SensorCompensationActivity target, View source) {
    this.target = target;

    // Required lookups throw, with the quoted field description in the message, when the id is not
    // found under source, so a field is never left silently null.
    target.mProgressBar = Utils.findRequiredView(source, R.id.compensation_progressbar, "field 'mProgressBar'");
    target.mScrollView = Utils.findRequiredView(source, R.id.compensation_scrollview, "field 'mScrollView'");
    target.rootView = Utils.findRequiredView(source, R.id.compensation_layout, "field 'rootView'");
    // The AsType variant also casts to the given class, so a layout element of the wrong widget
    // type fails here at bind time rather than later in the activity.
    target.mContentText = Utils.findRequiredViewAsType(source, R.id.content_textview, "field 'mContentText'", TextView.class);
    // The layout must declare the custom vertical seek bar class for this id, or the typed lookup
    // fails.
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.compensation_seekbar, "field 'mSeekBar'", SensorCompensationVerticalSeekBar.class);
    target.mSeekText = Utils.findRequiredViewAsType(source, R.id.compensation_seektext, "field 'mSeekText'", TextView.class);
    target.mSeekBarMaxText = Utils.findRequiredViewAsType(source, R.id.seekbar_max_textview, "field 'mSeekBarMaxText'", TextView.class);
    target.mSeekBarMinText = Utils.findRequiredViewAsType(source, R.id.seekbar_min_textview, "field 'mSeekBarMinText'", TextView.class);
    target.mTemperatureImage = Utils.findRequiredViewAsType(source, R.id.compensation_temperature_imageview, "field 'mTemperatureImage'", ImageView.class);
    target.mHumidityImage = Utils.findRequiredViewAsType(source, R.id.compensation_humidity_imageview, "field 'mHumidityImage'", ImageView.class);
    target.mResetButton = Utils.findRequiredViewAsType(source, R.id.compensation_reset_default_button, "field 'mResetButton'", Button.class);
    target.mOKButton = Utils.findRequiredViewAsType(source, R.id.compensation_ok_button, "field 'mOKButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copying to a local and clearing this.target before nulling the fields makes any later
    // unbind() call reach the IllegalStateException.
    SensorCompensationActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping every view reference lets the view hierarchy be released even if the activity
    // object outlives its layout.
    target.mProgressBar = null;
    target.mScrollView = null;
    target.rootView = null;
    target.mContentText = null;
    target.mSeekBar = null;
    target.mSeekText = null;
    target.mSeekBarMaxText = null;
    target.mSeekBarMinText = null;
    target.mTemperatureImage = null;
    target.mHumidityImage = null;
    target.mResetButton = null;
    target.mOKButton = null;
  }
}
