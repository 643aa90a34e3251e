/*
 * Turns control modes, device status and control lists into display text for the dashboard.
 * modeLabel and statusLabel return HTML font markup built from string resources, and toHexColor
 * turns color ints into RGB hex for that markup. updateTargetTemperatureText sets a TextView's
 * title and also returns the temperature text to show. ControlItem holds one control's title, key,
 * values, selected value and per-value flags. ControlListener is how the adapter reports value
 * picks and button presses.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.controls;

import android.content.Context;
import android.widget.TextView;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.control2.DeviceStatus2;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

import java.util.Arrays;
import java.util.List;

public class ControlFormatter {

  /**
   * Masks off the top byte so only RGB remains, e.g. 0xFF0090E9 gives "#0090E9".
   */
  static String toHexColor(int color) {
    return String.format("#%06X", (0xFFFFFF & color));
  }

  public static String modeLabel(Context context, ControlMode mode, boolean forceSecondary){
    String color;
    // With forceSecondary set, a mode color of -1 is replaced by the light font color resource; in
    // every other case the mode's own color is used.
    if (forceSecondary && mode.getColor() == -1 ) {
      color = toHexColor(context.getResources().getColor(R.color.ambi_light_font));
    } else {
      color = toHexColor(mode.getColor());
    }
    // HUMIDEX shares the Comfort label, and modes without a case get an empty string.
    switch (mode) {
      case OFF:
        return "<font color='" + color + "'>" + context.getString(R.string.CommonString_Off) + "</font>";
      case AWAY:
        return "<font color='" + color + "'>" + context.getString(R.string.CommonString_Away) + "</font>";
      case COMFORT:
      case HUMIDEX:
        return "<font color='" + color + "'>" + context.getString(R.string.CommonString_Comfort) + "</font>";
      case MANUAL:
        return "<font color='" + color + "'>" + context.getString(R.string.CommonString_Manual) + "</font>";
      case TEMPERATURE:
        return "<font color='" + color + "'>" + context.getString(R.string.CommonString_Temperature) + "</font>";
      default:
        return "";
    }
  }

  public static String statusLabel(Context context, ControlMode mode, DeviceStatus2 status){
    String label;
    // Mode OFF, or a power value of "off" in any letter case, overrides whatever mode the device
    // reports and gives plain Off text without color markup.
    if (mode == ControlMode.OFF || status.getValue("power").equalsIgnoreCase("off")) {
      label = context.getString(R.string.CommonString_Off);
    } else {
      String running = status.getCurrentMode();
      if (running.equalsIgnoreCase("heat")) {
        label = "<font color='#FF3C30'>" + context.getString(R.string.CommonString_Heating) + "</font>";
      } else if (running.equalsIgnoreCase("cool")) {
        label = "<font color='#0090E9'>" + context.getString(R.string.CommonString_Cooling) + "</font>";
      } else {
        // Running modes other than heat and cool are shown as their capitalized raw text, with no
        // color markup.
        label = AmbiUtils.capitalize(running);
      }
    }

    return label;
  }

  /**
   * Sets the title label as a side effect and returns only the value text, which callers place in
   * their own view.
   */
  public static String updateTargetTemperatureText(ControlMode controlMode, DeviceStatus2 status, Context context, TextView targetTemperatureLabel) {
    // Off gives "-" under the full target-temperature title.
    if (controlMode == ControlMode.OFF || status.getValue("power").equalsIgnoreCase("off")) {
      targetTemperatureLabel.setText(context.getResources().getString(R.string.ACSettings_TargetTemperatureTitle));
      return "-";
    } else {
      String temperature = AmbiUtils.capitalize(status.getValue("temperature"));
      try {
        double degrees = AmbiUtils.parseDoubleSafe(temperature);
        // When AmbiUtils judges the value low, the shorter target title is shown and
        // formatDecimalOrInt receives false as its second flag.
        boolean dummyTemp = AmbiUtils.isLowTemperature(degrees);
        if (dummyTemp){
          targetTemperatureLabel.setText(context.getResources().getString(R.string.ACSettings_TargetTitle));
        } else {
          targetTemperatureLabel.setText(context.getResources().getString(R.string.ACSettings_TargetTemperatureTitle));
        }
        return AmbiUtils.formatDecimalOrInt(degrees, !dummyTemp, true);
      } catch (NumberFormatException ne) {
        targetTemperatureLabel.setText(context.getResources().getString(R.string.ACSettings_TargetTitle));
        return temperature;
      }
    }
  }

  /**
   * Picks arrive as newly built ControlItems, and button presses arrive as the row's buttonAction
   * number.
   */
  public static interface ControlListener {
    void onControlSelected(ControlItem item);

    void onButtonClicked(int resId);
  }

  /**
   * One row of controls; the fields are public and mutable, and selectedFlags is indexed in the
   * same order as values.
   */
  public static class ControlItem {
    public String title;
    public String key;
    public List<String> values;
    public String selectedValue;
    public boolean[] selectedFlags;
    public int buttonAction = -1;
    public boolean enabled = true;

    /**
     * selectedFlags starts with one true entry per value, so every value counts as enabled until a
     * caller clears entries; a null values list throws NullPointerException here.
     */
    public ControlItem(String title, String key, String selectedValue, List<String> values, boolean enabled, int buttonAction) {
      this.title = title;
      this.key = key;
      this.selectedValue = selectedValue;
      this.values = values;
      this.enabled = enabled;
      this.selectedFlags = new boolean[values.size()];
      this.buttonAction = buttonAction;
      Arrays.fill(selectedFlags,true);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // Equality compares key, selectedValue, selectedFlags and values; title, buttonAction and
      // enabled are not compared.
      if (o == null || getClass() != o.getClass()) return false;

      ControlItem that = (ControlItem) o;

      if (key != null ? !key.equals(that.key) : that.key != null) return false;
      if (selectedValue != null ? !selectedValue.equals(that.selectedValue) : that.selectedValue != null)
        return false;
      if (!Arrays.equals(selectedFlags, that.selectedFlags)) return false;
      return values != null ? values.equals(that.values) : that.values == null;
    }

    @Override
    public int hashCode() {
      // Combines key, selectedValue, values, selectedFlags and enabled with the usual
      // multiply-by-31 scheme.
      int result = key != null ? key.hashCode() : 0;
      result = 31 * result + (selectedValue != null ? selectedValue.hashCode() : 0);
      result = 31 * result + (values != null ? values.hashCode() : 0);
      result = 31 * result + (Arrays.hashCode(selectedFlags));
      result = 31 * result + (enabled ? 1 : 0);
      return result;
    }
  }

}
