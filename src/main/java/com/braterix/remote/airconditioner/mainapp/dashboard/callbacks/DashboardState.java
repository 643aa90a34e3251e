/*
 * Getter-only view of dashboard data: the room options and current room name, device logs, target
 * and current temperatures, selected mode index, and the primary and secondary ControlItem lists.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.callbacks;

import com.braterix.remote.airconditioner.mainapp.dashboard.controls.ControlFormatter;
import com.braterix.remote.airconditioner.mainapp.dashboard.dropwdown.DropdownModel;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceLog;

import java.util.List;

public interface DashboardState {
  List<DropdownModel.Room> getRoomOptions();

  List<DeviceLog> getDeviceLogs();

  String getRoomName();

  double getTargetTemperature();

  double getCurrentTemperature();

  int getSelectedModeIndex();

  List<ControlFormatter.ControlItem> getPrimaryControls();

  List<ControlFormatter.ControlItem> getSecondaryControls();
}
