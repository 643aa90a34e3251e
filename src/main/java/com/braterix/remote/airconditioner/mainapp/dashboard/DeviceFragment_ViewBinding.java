/*
 * Fills the 29 view fields of DeviceFragment from its inflated layout by resource ID and sets them
 * all back to null on unbind. The fields cover the background and header bars, the dropdown, the
 * bottom sheet with its tabs, lists and mode summaries, the bottom navigation, and four mode
 * picker containers. The constructor must run before the fragment uses any of these fields, and
 * unbind may run only once per binding.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;

public class DeviceFragment_ViewBinding implements Unbinder {
  private DeviceFragment target;

  @UiThread
  public DeviceFragment_ViewBinding(DeviceFragment target, View source) {
    this.target = target;

    // Untyped lookups keep the field as a plain View. They throw if the ID is missing, and the
    // message names the field.
    target.rootView = Utils.findRequiredView(source, R.id.root_view, "field 'rootView'");
    // Typed lookups also check the view's class, so a layout change that swaps a widget type fails
    // here instead of at a later cast.
    target.mBackgroundImage = Utils.findRequiredViewAsType(source, R.id.new_device_background, "field 'mBackgroundImage'", ImageView.class);
    target.mActionBar = Utils.findRequiredViewAsType(source, R.id.new_device_actionbar, "field 'mActionBar'", ViewGroup.class);
    target.mStatusBar = Utils.findRequiredViewAsType(source, R.id.new_device_statusbar, "field 'mStatusBar'", ViewGroup.class);
    // The dropdown is bound as a RecyclerView, like the two bottom-sheet lists below, so the
    // fragment can attach adapters to all three.
    target.mDropdown = Utils.findRequiredViewAsType(source, R.id.dropdown, "field 'mDropdown'", RecyclerView.class);
    // The tab layout, the two lists and their frames sit inside the bottom sheet bound further
    // down, yet each one gets its own field.
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.bottomsheet_sliding_tabs, "field 'mTabLayout'", TabLayout.class);
    target.mControlsList = Utils.findRequiredViewAsType(source, R.id.new_device_controls_dialog_list, "field 'mControlsList'", RecyclerView.class);
    target.mAIList = Utils.findRequiredViewAsType(source, R.id.new_device_ai_dialog_list, "field 'mAIList'", RecyclerView.class);
    target.mAIFrame = Utils.findRequiredView(source, R.id.bottom_ai_frame, "field 'mAIFrame'");
    target.mControlsFrame = Utils.findRequiredView(source, R.id.bottom_controls_frame, "field 'mControlsFrame'");
    // Four display layouts of the bottom sheet are bound as plain Views, with no type check.
    target.mBottomSheetDisplayTitleLayout = Utils.findRequiredView(source, R.id.bottom_display_title_layout, "field 'mBottomSheetDisplayTitleLayout'");
    target.mBottomSheetDisplayContentLayout = Utils.findRequiredView(source, R.id.bottom_display_content_layout, "field 'mBottomSheetDisplayContentLayout'");
    target.mBottomSheetAlignBottomLayout = Utils.findRequiredView(source, R.id.bottom_display_align_bottom_layout, "field 'mBottomSheetAlignBottomLayout'");
    target.mBottomSheetAlignEmptyLayout = Utils.findRequiredView(source, R.id.bottom_display_align_empty_layout, "field 'mBottomSheetAlignEmptyLayout'");
    // Three title and content pairs follow, for the Ambi mode, the AC mode and the target
    // temperature, all typed as AutoResizeTextView.
    target.mBottomsheetAmbiModeTitle = Utils.findRequiredViewAsType(source, R.id.bottom_controls_ambi_mode_title, "field 'mBottomsheetAmbiModeTitle'", AutoResizeTextView.class);
    target.mBottomsheetAmbiModeContent = Utils.findRequiredViewAsType(source, R.id.bottom_controls_ambi_mode_content, "field 'mBottomsheetAmbiModeContent'", AutoResizeTextView.class);
    target.mBottomsheetACModeTitle = Utils.findRequiredViewAsType(source, R.id.bottom_controls_ac_mode_title, "field 'mBottomsheetACModeTitle'", AutoResizeTextView.class);
    target.mBottomsheetACModeContent = Utils.findRequiredViewAsType(source, R.id.bottom_controls_ac_mode_content, "field 'mBottomsheetACModeContent'", AutoResizeTextView.class);
    target.mBottomsheetTargetTemperatureTitle = Utils.findRequiredViewAsType(source, R.id.bottom_controls_temperature_title, "field 'mBottomsheetTargetTemperatureTitle'", AutoResizeTextView.class);
    target.mBottomsheetTargetTemperatureContent = Utils.findRequiredViewAsType(source, R.id.bottom_controls_temperature_content, "field 'mBottomsheetTargetTemperatureContent'", AutoResizeTextView.class);
    target.mBottomSheet = Utils.findRequiredView(source, R.id.bottom_sheet, "field 'mBottomSheet'");
    target.mBottomNavigation = Utils.findRequiredViewAsType(source, R.id.new_device_bottom_navigation, "field 'mBottomNavigation'", ViewGroup.class);
    target.mBottomsheetTitle = Utils.findRequiredViewAsType(source, R.id.bottomsheet_title, "field 'mBottomsheetTitle'", AutoResizeTextView.class);
    target.mBottomsheetControlsText = Utils.findRequiredViewAsType(source, R.id.new_device_controls_dialog_intro, "field 'mBottomsheetControlsText'", TextView.class);
    target.mBottomsheetAIText = Utils.findRequiredViewAsType(source, R.id.new_device_ai_dialog_intro, "field 'mBottomsheetAIText'", TextView.class);
    // The four mode picker containers are LinearLayouts, bound in the order right, left, middle
    // right, middle left.
    target.mRightPickerView = Utils.findRequiredViewAsType(source, R.id.mode_picker_container_right, "field 'mRightPickerView'", LinearLayout.class);
    target.mLeftPickerView = Utils.findRequiredViewAsType(source, R.id.mode_picker_container_left, "field 'mLeftPickerView'", LinearLayout.class);
    target.mMiddleRightPickerView = Utils.findRequiredViewAsType(source, R.id.mode_picker_container_middle_right, "field 'mMiddleRightPickerView'", LinearLayout.class);
    target.mMiddleLeftPickerView = Utils.findRequiredViewAsType(source, R.id.mode_picker_container_middle_left, "field 'mMiddleLeftPickerView'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // target is copied to a local so that the views can still be nulled after this.target is
    // cleared.
    DeviceFragment target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each field assigned in the constructor is nulled here, so a field added there needs a
    // matching line in this method.
    target.rootView = null;
    target.mBackgroundImage = null;
    target.mActionBar = null;
    target.mStatusBar = null;
    target.mDropdown = null;
    target.mTabLayout = null;
    target.mControlsList = null;
    target.mAIList = null;
    target.mAIFrame = null;
    target.mControlsFrame = null;
    target.mBottomSheetDisplayTitleLayout = null;
    target.mBottomSheetDisplayContentLayout = null;
    target.mBottomSheetAlignBottomLayout = null;
    target.mBottomSheetAlignEmptyLayout = null;
    target.mBottomsheetAmbiModeTitle = null;
    target.mBottomsheetAmbiModeContent = null;
    target.mBottomsheetACModeTitle = null;
    target.mBottomsheetACModeContent = null;
    target.mBottomsheetTargetTemperatureTitle = null;
    target.mBottomsheetTargetTemperatureContent = null;
    target.mBottomSheet = null;
    target.mBottomNavigation = null;
    target.mBottomsheetTitle = null;
    target.mBottomsheetControlsText = null;
    target.mBottomsheetAIText = null;
    target.mRightPickerView = null;
    target.mLeftPickerView = null;
    target.mMiddleRightPickerView = null;
    target.mMiddleLeftPickerView = null;
  }
}
