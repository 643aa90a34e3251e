/*
 * Fills ControlViewHolder's view fields by looking up each required view ID in the inflated row,
 * and clears them again on unbind. The constructor is reached through ButterKnife.bind in the
 * holder's constructor, so it runs once for each holder. unbind may run only once per binding.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.controls;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.braterix.remote.airconditioner.R;
import com.google.android.flexbox.FlexboxLayout;

public class ControlsBottomSheetAdapter$ControlViewHolder_ViewBinding implements Unbinder {
  private ControlsBottomSheetAdapter.ControlViewHolder target;

  @UiThread
  public ControlsBottomSheetAdapter$ControlViewHolder_ViewBinding(ControlsBottomSheetAdapter.ControlViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the ID is missing from source, and the typed lookups also check the
    // view's class; the quoted field name appears in that error.
    target.title_row = butterknife.internal.Utils.findRequiredView(source, R.id.control_title_row, "field 'title_row'");
    target.title = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.control_item_title, "field 'title'", TextView.class);
    target.icon = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.control_item_icon, "field 'icon'", ImageView.class);
    target.button = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.control_item_button, "field 'button'", Button.class);
    target.controls = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.control_item_controls, "field 'controls'", FlexboxLayout.class);
    target.divider = butterknife.internal.Utils.findRequiredView(source, R.id.control_item_divider, "field 'divider'");
  }

  @Override
  public void unbind() {
    // The target is kept in a local so that this.target can be cleared first, marking the binding
    // as spent, before the fields are nulled.
    ControlsBottomSheetAdapter.ControlViewHolder target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title_row = null;
    target.title = null;
    target.icon = null;
    target.button = null;
    target.controls = null;
    target.divider = null;
  }
}
