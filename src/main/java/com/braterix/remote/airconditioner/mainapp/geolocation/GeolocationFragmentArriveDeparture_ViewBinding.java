/*
 * Binds the four view fields of GeolocationFragmentArriveDeparture to views found by id in the
 * inflated layout, and unbind sets those fields back to null.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.ui.FakeListView;

public class GeolocationFragmentArriveDeparture_ViewBinding implements Unbinder {
  private GeolocationFragmentArriveDeparture target;

  @UiThread
  public GeolocationFragmentArriveDeparture_ViewBinding(GeolocationFragmentArriveDeparture target,
      View source) {
    this.target = target;

    // Each lookup is required. A missing id or a view of the wrong type throws here, with the
    // quoted field name in the message, instead of leaving a null field.
    target.mHeaderText = Utils.findRequiredViewAsType(source, R.id.header_textview, "field 'mHeaderText'", TextView.class);
    target.mRulesList = Utils.findRequiredViewAsType(source, R.id.rules_list, "field 'mRulesList'", FakeListView.class);
    target.mTriggerLayout = Utils.findRequiredView(source, R.id.trigger_layout, "field 'mTriggerLayout'");
    target.mTriggersList = Utils.findRequiredViewAsType(source, R.id.triggers_list, "field 'mTriggersList'", FakeListView.class);
  }

  @Override
  public void unbind() {
    GeolocationFragmentArriveDeparture target = this.target;
    // unbind works once. target is cleared first, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHeaderText = null;
    target.mRulesList = null;
    target.mTriggerLayout = null;
    target.mTriggersList = null;
  }
}
