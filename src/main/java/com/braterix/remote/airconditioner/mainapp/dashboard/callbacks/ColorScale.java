/*
 * Callbacks that return float arrays for low, mid and high bands, each given a temperature.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.callbacks;

public interface ColorScale {
  float[] getLowColors(float temp);

  float[] getMidColors(float temp);

  float[] getHighColors(float temp);
}
