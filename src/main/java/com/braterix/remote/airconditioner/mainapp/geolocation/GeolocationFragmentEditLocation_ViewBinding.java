/*
 * Binds the reset and confirm buttons of GeolocationFragmentEditLocation to views found by id, and
 * unbind sets both fields back to null.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;

public class GeolocationFragmentEditLocation_ViewBinding implements Unbinder {
  private GeolocationFragmentEditLocation target;

  @UiThread
  public GeolocationFragmentEditLocation_ViewBinding(
      GeolocationFragmentEditLocation target, View source) {
    this.target = target;

    // Each lookup is required. A missing id or a view that is not a Button throws here, naming the
    // field.
    target.mResetButton = Utils.findRequiredViewAsType(source, R.id.reset_button, "field 'mResetButton'", Button.class);
    target.mConfirmButton = Utils.findRequiredViewAsType(source, R.id.confirm_button, "field 'mConfirmButton'", Button.class);
  }

  @Override
  public void unbind() {
    GeolocationFragmentEditLocation target = this.target;
    // unbind works once. A second call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mResetButton = null;
    target.mConfirmButton = null;
  }
}
