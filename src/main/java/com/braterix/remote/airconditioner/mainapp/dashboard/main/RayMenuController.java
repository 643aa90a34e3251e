/*
 * Runs the seven-entry comfort feedback menu. It gives localized labels and icons to a GestureView
 * built on the parent's menu layout, and it passes the humidex scale to that view as angles. A
 * click shows the feedback title on the clicked item for three seconds, then restores the item's
 * label, and it reports the position to the callback at once. attach must run before setScale,
 * because the GestureView is created there and setScale would otherwise fail on a null menu.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.main;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.views.GestureView;

public class RayMenuController implements AdapterView.OnItemClickListener {

  RelativeLayout menuLayout;

  GestureView rayMenu;

  double[] scale;
  ViewGroup container;
  ItemSelectedListener callback;
  /**
   * Holds the handler from the most recent click until that click's label restore has run.
   * isDelayed reports whether one is still pending.
   */
  Handler handler = null;

  public boolean isDelayed() {
    return handler != null;
  }

  public interface ItemSelectedListener {
    void onItemSelected(int index);
  }

  public GestureView getRayMenu() {
    return rayMenu;
  }

  public View getMenuLayout() {
    return menuLayout;
  }

  /**
   * These defaults are replaced in the constructor. Order runs from hottest (0) to coldest (6),
   * with comfortable at 3, matching feedbackIcons index for index.
   */
  private String[] labels = new String[] {
      "-too hot",
      "-too warm",
      "-a bit warm",
      "-comfortable",
      "-a bit cold",
      "-too cold",
      "-freezing"
  };

  String feedbackButtonTitle = "";

  public RayMenuController(Context context, String feedbackButtonTitle) {
    labels[0] = context.getString(R.string.CommonString_Hot);
    labels[1] = context.getString(R.string.CommonString_TooWarm);
    labels[2] = context.getString(R.string.CommonString_ABitWarm);
    labels[3] = context.getString(R.string.CommonString_Comfortable);
    labels[4] = context.getString(R.string.CommonString_ABitCold);
    labels[5] = context.getString(R.string.CommonString_TooCold);
    labels[6] = context.getString(R.string.CommonString_Freezing);
    this.feedbackButtonTitle = context.getString(R.string.Dashboard_FeedbackButtonTitle);
  }

  /**
   * Shared by every instance, and indexed like labels, so position n gets icon n and label n.
   */
  public static final int[] feedbackIcons = {R.drawable.control_dashboard_hot,
      R.drawable.control_dashboard_toowarm, R.drawable.control_dashboard_abitwarm,
      R.drawable.control_dashboard_comfy, R.drawable.control_dashboard_abitcold,
      R.drawable.control_dashboard_toocold, R.drawable.control_dashboard_freezing
  };

  public void setScale(double[] scale) {
    this.scale = scale;
    getRayMenu().setAngles(scale);
  }

  public void attach(View parent, GestureView.Listener listener) {
    container = (ViewGroup) parent;
    menuLayout = parent.findViewById(R.id.device_detail_ui_ray_menu);
    rayMenu = new GestureView(menuLayout, feedbackIcons, labels, this, listener);
  }

  public void setCallback(ItemSelectedListener callback) {
    this.callback = callback;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

    handler = new Handler();
    // Each click replaces the field. The runnable compares against this captured handler to tell
    // whether a newer click has happened since.
    final Handler current = handler;
    final TextView label = view.findViewWithTag(GestureView.labelTag);
    label.setText(feedbackButtonTitle);
    // show the feedback title for a moment, then restore the item's label
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Only the restore from the latest click clears the field. A second click within three
        // seconds keeps isDelayed true until its own restore runs.
        if (handler == current) {
          handler = null;
        }
        ((TextView) view.findViewWithTag(GestureView.labelTag)).setText(labels[position]);
      }
    }, 3000);

    // The callback fires immediately rather than after the label delay.
    if (callback != null) {
      callback.onItemSelected(position);
    }
  }

  /**
   * The scale must be in descending order. Values at or above the first entry map to 0, and values
   * at or below the last map to the last index. Otherwise the result is one before the first entry
   * the value exceeds: 29 against [33, 31.5, 30, 28.5, ...] gives 2.
   */
  public static int findScaleIndex(double hxd_seek_v, double[] scale) {
    // scale must be non-empty, since scale[0] is read first.
    int index;

    if (hxd_seek_v >= scale[0]) {
      index = 0;
    } else if (hxd_seek_v <= scale[scale.length - 1]) {
      index = scale.length - 1;
    } else {
      index = -1;
      // This branch is reached with the value below scale[0], so the first match is at i of 1 or
      // more and the result is at least 0.
      for (int i = 0; index == -1 && i < scale.length; i++) {
        if (hxd_seek_v > scale[i]) {
          index = i - 1;
        }
      }
    }
    // The loop leaves -1 only when no comparison succeeds, as with a NaN value. That case maps to
    // the comfortable middle entry.
    if (index == -1) {
      index = 3;
    }

    return index;
  }
}
