/*
 * Single callback reporting the new power state as a boolean.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.callbacks;

public interface PowerToggleListener {
  void onPowerChanged(boolean powerIsOn);
}
