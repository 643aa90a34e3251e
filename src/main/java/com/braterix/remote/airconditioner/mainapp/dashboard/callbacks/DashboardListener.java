/*
 * Callbacks a dashboard raises when its device settings, timer, insights, history or logs screen
 * starts, and when a control, the control mode or the room name changes.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.callbacks;

import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.control2.ControlEvent;

public interface DashboardListener {
  void onDeviceSettingsStart();

  void onTimerSettingsStart();

  void onInsightsStart();

  void onHistoryStart();

  void onLogsStart();

  void onControlChanged(ControlEvent event);

  void onControlModeChanged(ControlMode mode);

  void onRoomChanged(String name);
}
