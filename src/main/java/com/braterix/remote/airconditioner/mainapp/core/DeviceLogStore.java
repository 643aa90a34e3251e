/*
 * Accumulates device logs across calls, appending only entries not already held as judged by
 * equals. A null argument is ignored, and getLogs returns the live list.
 */
package com.braterix.remote.airconditioner.mainapp.core;

import com.braterix.remote.airconditioner.retrofitobjects.DeviceLog;

import java.util.ArrayList;
import java.util.List;

public class DeviceLogStore {
    List<DeviceLog> logs;

    public DeviceLogStore() {
        logs = new ArrayList<>();
    }

    public void addLogs(List<DeviceLog> addLogs) {
        if (logs == null || addLogs == null) {
            return;
        }

        for (DeviceLog log : addLogs) {
            if(!logs.contains(log)) {
                logs.add(log);
            }
        }
    }

    public List<DeviceLog> getLogs() {
        return logs;
    }
}
