/*
 * Binds GeolocationActivity's scroll view and progress bar fields to views found by id inside the
 * given source view, failing if either is missing or of the wrong type. unbind nulls both fields
 * and forgets the target, so a second call throws.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;

public class GeolocationActivity_ViewBinding implements Unbinder {
  private GeolocationActivity target;

  @UiThread
  public GeolocationActivity_ViewBinding(GeolocationActivity target, View source) {
    this.target = target;

    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.geolocation_main_scrollview, "field 'mScrollView'", ScrollView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.geolocation_progressbar, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    GeolocationActivity target = this.target;
    // Target is null only after an earlier unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mScrollView = null;
    target.mProgressBar = null;
  }
}
