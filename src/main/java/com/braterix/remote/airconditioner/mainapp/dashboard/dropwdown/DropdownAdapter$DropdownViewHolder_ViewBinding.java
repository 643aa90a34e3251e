/*
 * Copies the holder's icon and title views out of the row view into its fields, and unbind sets
 * both back to null. ButterKnife's required-view lookups throw at construction if the row layout
 * lacks either id or holds a view of another type.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.dropwdown;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;

public class DropdownAdapter$DropdownViewHolder_ViewBinding implements Unbinder {
  private DropdownAdapter.DropdownViewHolder target;

  @UiThread
  public DropdownAdapter$DropdownViewHolder_ViewBinding(DropdownAdapter.DropdownViewHolder target,
      View source) {
    this.target = target;

    target.icon = Utils.findRequiredViewAsType(source, R.id.dropdown_icon, "field 'icon'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.dropdown_title, "field 'title'", AutoResizeTextView.class);
  }

  @Override
  public void unbind() {

    // After this the holder no longer references the row's views, and binding must run again
    // before the fields are used.
    target.icon = null;
    target.title = null;
  }
}
