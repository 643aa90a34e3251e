/*
 * Fills a RecyclerView with control rows, each row being a FlexboxLayout of choices for one
 * ControlItem's values. setItems replaces the list and redraws. onCreateViewHolder inflates a row
 * and tints it for the current theme. onBindViewHolder goes through bindControls, which builds
 * text chips in horizontal mode or checkbox rows in vertical mode. Taps become new ControlItems,
 * or button action numbers, sent to the ControlListener. setVertical and enableDarkTheme do not
 * redraw by themselves: they apply on later binds, and the theme tint applies only to holders
 * created after the call.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.ThemeColors;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.List;

public class ControlsBottomSheetAdapter extends RecyclerView.Adapter {

  private List<ControlFormatter.ControlItem> items = new ArrayList<>();
  private ControlFormatter.ControlListener listener;
  /**
   * Chooses checkbox rows stacked in a column over chips laid out in a row; it is read again at
   * each bind.
   */
  boolean vertical = false;
  /**
   * Once enableDarkTheme sets this there is no way back to light; it is read at holder creation
   * and at each bind.
   */
  boolean dark = false;

  public ControlsBottomSheetAdapter(ControlFormatter.ControlListener listener) {
    this.listener = listener;
  }

  public void setVertical(boolean vertical) {
    this.vertical = vertical;
  }

  public void enableDarkTheme() {
    this.dark = true;
  }

  public void setItems(List<ControlFormatter.ControlItem> controls, boolean forceUpdate) {
    // Skips the reload when forceUpdate is false and both lists have the same hash code;
    // ControlItem's hashCode covers key, selected value, values, flags and enabled, so a change in
    // any of these normally forces a redraw.
    if (forceUpdate || items.hashCode() != controls.hashCode()) {
      items.clear();
      // Items are copied into the adapter's own list, so adding to or removing from controls
      // afterward does not reach the adapter, though the ControlItem objects are shared.
      items.addAll(controls);
      notifyDataSetChanged();
    }
  }

  public void bindControls(final ControlViewHolder holder, int pos) {

    if (items != null) {
      // flex direction: 2 = column, 0 = row
      holder.controls.setFlexDirection(vertical ? 2 : 0);
      final ControlFormatter.ControlItem item = items.get(pos);
      holder.title.setText(AmbiUtils.capitalize(item.title));
      // Holders are recycled, so the previous row's choices are removed before new ones are added.
      holder.controls.removeAllViews();
      holder.icon.setImageResource(iconResourceFor(item.key));
      // Iterates a copy of values, and that same copy is passed to each choice and handed back in
      // the ControlItems that its taps create.
      List<String> values = new ArrayList<>(item.values);
      int i = 0;
      for (final String value : values) {
        Context context = holder.controls.getContext();
        ViewGroup parent = holder.controls;
        if (vertical) {
          // In vertical mode, a checkbox starts checked only when the item is enabled and that
          // value's flag is true; item.enabled alone decides whether the row takes taps.
          parent.addView(buildCheckBoxControl(context, item.key, value, values, value.equalsIgnoreCase(item.selectedValue),
              parent, item.enabled && item.selectedFlags[i], item.enabled));
        } else {
          // Selection matching ignores case, e.g. value "Auto" matches selectedValue "auto".
          boolean isSelected = value.equalsIgnoreCase(item.selectedValue);
          if (isSelected && !value.equalsIgnoreCase("toggle")) {
            // The title text was reset by setText above, so the selected value is appended once
            // per bind instead of building up; "toggle" values never add to it.
            holder.title.setContentDescription(holder.title.getText().toString() + " " + item.selectedValue);
          }
          // A chip is drawn enabled, and made clickable, only when both the item and that value's
          // flag are true.
          parent.addView(buildTextControl(context, item.key, value, values,
              isSelected, parent,
              item.enabled && item.selectedFlags[i],
              item.enabled && item.selectedFlags[i]));
        }
        // i keeps selectedFlags in step with values, so the flags array must be at least as long
        // as values.
        i++;
      }

      if (vertical) {
        holder.title_row.setVisibility(View.GONE);
      } else {
        holder.title_row.setVisibility(View.VISIBLE);
      }
      // The divider is hidden on every row, whatever the mode.
      holder.divider.setVisibility(View.GONE);

      // A non-negative buttonAction shows the row's button, and a click passes that number to the
      // listener; the -1 default hides the button.
      if (item.buttonAction >= 0) {
        holder.button.setVisibility(View.VISIBLE);
        holder.button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (listener != null) {
              listener.onButtonClicked(item.buttonAction);
            }
          }
        });
      } else {
        holder.button.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Matches keys ignoring case; "mode" and any unknown key share the general mode icon, and dark
   * picks the white set instead of the grey one. A null key throws NullPointerException.
   */
  int iconResourceFor(String controlKey) {
    if (dark) {
      if (controlKey.equalsIgnoreCase("fan")) {
        return R.drawable.icn_acmode_fan_white;
      } else if (controlKey.equalsIgnoreCase("swing")) {
        return R.drawable.icn_acmode_swing_white;
      } else if (controlKey.equalsIgnoreCase("mode")) {
        return R.drawable.icn_acmode_white;
      } else if (controlKey.equalsIgnoreCase("louver")) {
        return R.drawable.icn_acmode_louver_white;
      } else {
        return R.drawable.icn_acmode_white;
      }
    } else {
      if (controlKey.equalsIgnoreCase("fan")) {
        return R.drawable.icn_acmode_fan_grey;
      } else if (controlKey.equalsIgnoreCase("swing")) {
        return R.drawable.icn_acmode_swing_grey;
      } else if (controlKey.equalsIgnoreCase("mode")) {
        return R.drawable.icn_acmode_grey;
      } else if (controlKey.equalsIgnoreCase("louver")) {
        return R.drawable.icn_acmode_louver_grey;
      } else {
        return R.drawable.icn_acmode_grey;
      }
    }
  }

  /**
   * Builds one chip for a value: enabled sets its look and accessibility, and clickable sets
   * whether taps register. "toggle" values never get the selected look or a selected/unselected
   * suffix in their spoken description.
   */
  private View buildTextControl(final Context context, final String key, final String value,
                                final List<String> values, boolean selected,
                                ViewGroup parent, boolean enabled, boolean clickable) {
    ViewGroup element = (ViewGroup) LayoutInflater.from(context)
        .inflate(R.layout.new_device_controls_control_view_lighttheme, parent, false);

    TextView controlView = element.findViewById(R.id.new_device_controls_control_value);

    controlView.setText(AmbiUtils.capitalize(value));
    controlView.setContentDescription(value);
    if (!dark) {
      // Disabled chips are hidden from accessibility services, and their selection changes only
      // the border drawable.
      if (!enabled) {
        controlView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (selected) {
          controlView.setBackgroundResource(R.drawable.btn_control_green_border_gray);
          controlView.setTextColor(context.getResources().getColor(R.color.ambi_light_font_disabled));
        } else {
          controlView.setBackgroundResource(R.drawable.btn_control_transparent_border_gray_disabled);
          controlView.setTextColor(context.getResources().getColor(R.color.ambi_light_font_disabled));
        }
      } else {
        if (selected && !value.equalsIgnoreCase("toggle")) {

          controlView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
          controlView.setContentDescription(controlView.getText().toString() + " "
              + context.getString(R.string.ACSettings_Voice_Selected));
          controlView.setBackgroundResource(R.drawable.btn_control_green_border_gray_selector);
          controlView.setTextColor(context.getResources().getColor(R.color.white));
        } else {
          controlView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
          if (!value.equalsIgnoreCase("toggle")) {
            controlView.setContentDescription(controlView.getText().toString() + " "
                    + context.getString(R.string.ACSettings_Voice_UnSelected));
          }
          controlView.setBackgroundResource(R.drawable.btn_control_transparent_border_gray_selector);
          controlView.setTextColor(context.getResources().getColor(R.color.ambi_light_font));
        }
      }
    } else {
      // The dark branch differs from the light one only for enabled chips, which use
      // white-bordered selectors and white text in both states.
      if (!enabled) {
        controlView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (selected) {
          controlView.setBackgroundResource(R.drawable.btn_control_green_border_gray);
          controlView.setTextColor(context.getResources().getColor(R.color.ambi_light_font_disabled));
        } else {
          controlView.setBackgroundResource(R.drawable.btn_control_transparent_border_gray_disabled);
          controlView.setTextColor(context.getResources().getColor(R.color.ambi_light_font_disabled));
        }
      } else {
        if (selected && !value.equalsIgnoreCase("toggle")) {

          controlView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
          controlView.setContentDescription(controlView.getText().toString() + " "
              + context.getString(R.string.ACSettings_Voice_Selected));
          controlView.setBackgroundResource(R.drawable.btn_control_green_border_white_selector);
          controlView.setTextColor(context.getResources().getColor(R.color.white));
        } else {
          controlView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
          if (!value.equalsIgnoreCase("toggle")) {
            controlView.setContentDescription(controlView.getText().toString() + " "
                    + context.getString(R.string.ACSettings_Voice_UnSelected));
          }
          controlView.setBackgroundResource(R.drawable.btn_control_transparent_border_white_selector);
          controlView.setTextColor(context.getResources().getColor(R.color.white));
        }
      }
    }
    // A tap reports a new ControlItem whose title and key are both this key and whose selected
    // value is this chip's value, e.g. tapping "high" under key "fan" gives key "fan" with
    // selectedValue "high".
    controlView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onControlSelected(new ControlFormatter.ControlItem(key, key, value, values, true, -1));
        }
      }
    });
    // This must follow setOnClickListener, which marks the view clickable; in the other order a
    // disabled chip would still take taps.
    controlView.setClickable(clickable);
    return element;
  }

  /**
   * Builds one checkbox row for a value; the enabled argument sets the box's initial checked
   * state.
   */
  private View buildCheckBoxControl(final Context context, final String key, final String value,
                                    final List<String> values, boolean selected,
                                    ViewGroup parent, final boolean enabled, boolean clickable) {
    ViewGroup element = (ViewGroup) LayoutInflater.from(context)
        .inflate(R.layout.new_device_pref_control_view_lighttheme, parent, false);
    // Text color comes from the theme palette only and does not depend on selection.
    ThemeColors colors;
    if (!dark) {
      colors = new ThemeColors(parent.getContext(), ThemeColors.Theme.LIGHT);
    } else {
      colors = new ThemeColors(parent.getContext(), ThemeColors.Theme.DARK); 
    }
    
    View layout = element.findViewById(R.id.new_device_controls_control_layout);
    AutoResizeTextView controlView = element.findViewById(R.id.new_device_controls_control_value);
    final CheckBox checkBox = element.findViewById(R.id.new_device_controls_control_checkbox);

    controlView.setTextColor(colors.getTextColor());
    controlView.setText(AmbiUtils.capitalize(value));
    controlView.setTypeface(controlView.getTypeface(), Typeface.NORMAL);

    // The box is checked before the listener is attached, so that binding a row does not report a
    // selection.
    checkBox.setChecked(enabled);

    // Any change, whether checking or unchecking, reports the value as a new ControlItem;
    // isChecked is not passed along.
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (listener != null) {
          listener.onControlSelected(new ControlFormatter.ControlItem(key, key, value, values, true, -1));
        }
      }
    });
    // Tapping the row flips the checkbox, which then fires the callback above; with no listener
    // the tap does nothing.
    layout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          checkBox.setChecked(!checkBox.isChecked());
        }
      }
    });
    // Set after setOnClickListener for the same reason as with chips; only the row's clickability
    // changes here, and the checkbox keeps its own.
    layout.setClickable(clickable);
    return element;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createControlViewHolder(parent, viewType);
  }

  /**
   * The theme is read here, so holders built before enableDarkTheme keep light colors for their
   * title, button and icon.
   */
  public ControlViewHolder createControlViewHolder(ViewGroup parent, int viewType) {
    ThemeColors colors;
    if (!dark) {
      colors = new ThemeColors(parent.getContext(), ThemeColors.Theme.LIGHT);
    } else {
      colors = new ThemeColors(parent.getContext(), ThemeColors.Theme.DARK);
    }

    View controlView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.new_device_controls_dialog_control_item_lighttheme, parent, false);
    // The holder's constructor binds its fields from this view before they are tinted below.
    final ControlViewHolder holder = new ControlViewHolder(controlView);

    holder.title.setTextColor(colors.getTextColor());
    holder.button.setTextColor(colors.getTextColor());
    colors.tintIcon(holder.icon);
    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The cast holds because there is a single view type and every holder comes from
    // createControlViewHolder.
    bindControls((ControlViewHolder) holder, position);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  /**
   * Its view fields are filled by ButterKnife.bind at construction and kept for the holder's
   * lifetime.
   */
  class ControlViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.control_item_title)
    TextView title;
    @BindView(R.id.control_item_icon)
    ImageView icon;
    @BindView(R.id.control_item_controls)
    FlexboxLayout controls;
    @BindView(R.id.control_item_divider)
    View divider;
    @BindView(R.id.control_title_row)
    View title_row;
    @BindView(R.id.control_item_button)
    Button button;

    ControlViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }
  }
}
