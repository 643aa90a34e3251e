/*
 * Callbacks reporting either a chosen ControlMode or that the selection was dismissed.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.callbacks;

import com.braterix.remote.airconditioner.mainapp.control.ControlMode;

public interface ModeSelectionListener {

  void onControlModeSelected(ControlMode mode);

  void onDismissed();

}
