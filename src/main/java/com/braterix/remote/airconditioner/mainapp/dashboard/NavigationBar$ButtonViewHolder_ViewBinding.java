/*
 * Fills a navigation button holder's title, icon and background fields from the inflated button
 * view by resource id, and clears them again on unbind. The lookups throw if a required view is
 * missing from the layout or has the wrong type. Calling unbind a second time throws
 * IllegalStateException, because the target has already been set to null.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;

public class NavigationBar$ButtonViewHolder_ViewBinding implements Unbinder {
  private NavigationBar.ButtonViewHolder target;

  @UiThread
  public NavigationBar$ButtonViewHolder_ViewBinding(NavigationBar.ButtonViewHolder target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.button_title, "field 'title'", AutoResizeTextView.class);
    target.icon = Utils.findRequiredViewAsType(source, R.id.button_icon, "field 'icon'", ImageView.class);
    target.background = Utils.findRequiredView(source, R.id.button_background, "field 'background'");
  }

  @Override
  public void unbind() {
    NavigationBar.ButtonViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.icon = null;
    target.background = null;
  }
}
