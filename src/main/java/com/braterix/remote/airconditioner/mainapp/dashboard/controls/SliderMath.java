/*
 * Maps slider positions to AwayMode values and back, linearly between the mode's min and max.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.controls;

import com.braterix.remote.airconditioner.mainapp.control.AwayMode;

public class SliderMath {

  /**
   * E.g. with min 16 and max 30, position 0.5 gives 0.5 × 14 + 16 = 23.
   */
  public static float fractionToValue(AwayMode mode, float position) {
    float d = mode.getMaxValue() - mode.getMinValue();
    return position * d + mode.getMinValue();
  }

  public static float valueToFraction(AwayMode mode, float value) {
    float d = mode.getMaxValue() - mode.getMinValue();
    // The result is inverted: the min value gives 1 and the max gives 0, e.g. 23 on a 16–30 range
    // gives 1 − 7/14 = 0.5.
    return 1 - (value - mode.getMinValue()) / d;
  }
}
