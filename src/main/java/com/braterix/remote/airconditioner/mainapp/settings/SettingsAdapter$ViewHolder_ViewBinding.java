/*
 * Binds a settings row holder to its views. The constructor looks up ten views by id in the
 * inflated row and stores them in the holder's fields, and unbind later drops those references.
 * The adapter's holder reaches this class through ButterKnife.bind, so every id listed here must
 * exist in the row layout.
 */
package com.braterix.remote.airconditioner.mainapp.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;

public class SettingsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SettingsAdapter.ViewHolder target;

  @UiThread
  public SettingsAdapter$ViewHolder_ViewBinding(SettingsAdapter.ViewHolder target, View source) {
    this.target = target;

    // findRequiredView throws an IllegalStateException naming the field when an id is absent. A
    // layout missing any of these views therefore fails at bind time, not later through a null
    // field.
    target.layout = Utils.findRequiredView(source, R.id.settings_item_layout, "field 'layout'");
    target.text = Utils.findRequiredViewAsType(source, R.id.settings_item_text, "field 'text'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.settings_item_image, "field 'image'", ImageView.class);
    target.additional_text = Utils.findRequiredViewAsType(source, R.id.settings_item_additional_text, "field 'additional_text'", TextView.class);
    target.status_layout = Utils.findRequiredView(source, R.id.settings_status_layout, "field 'status_layout'");
    target.status_image = Utils.findRequiredViewAsType(source, R.id.settings_status_image, "field 'status_image'", ImageView.class);
    target.status_text = Utils.findRequiredViewAsType(source, R.id.settings_status_text, "field 'status_text'", TextView.class);
    target.right_arrow = Utils.findRequiredViewAsType(source, R.id.settings_right_arrow_image, "field 'right_arrow'", ImageView.class);
    target.divider = Utils.findRequiredView(source, R.id.divider, "field 'divider'");
    target.underline = Utils.findRequiredView(source, R.id.underline, "field 'underline'");
  }

  @Override
  @CallSuper
  public void unbind() {
    // Clearing target first makes a second unbind call throw instead of silently running again.
    SettingsAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layout = null;
    target.text = null;
    target.image = null;
    target.additional_text = null;
    target.status_layout = null;
    target.status_image = null;
    target.status_text = null;
    target.right_arrow = null;
    target.divider = null;
    target.underline = null;
  }
}
