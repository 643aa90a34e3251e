/*
 * Fills a title holder's title, image and date fields from the inflated action bar by resource id,
 * and clears them on unbind. Each lookup throws if its view is missing or has the wrong type.
 * Calling unbind a second time throws IllegalStateException, because the target has already been
 * set to null.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;

public class TitleViewHolder_ViewBinding implements Unbinder {
  private TitleViewHolder target;

  @UiThread
  public TitleViewHolder_ViewBinding(TitleViewHolder target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.action_bar_title, "field 'mTitle'", AutoResizeTextView.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.action_bar_image, "field 'mImage'", ImageView.class);
    target.mDateText = Utils.findRequiredViewAsType(source, R.id.device_title_date, "field 'mDateText'", AutoResizeTextView.class);
  }

  @Override
  public void unbind() {
    TitleViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mImage = null;
    target.mDateText = null;
  }
}
