package com.braterix.remote.airconditioner.mainapp.newhistory.model;

import com.braterix.remote.airconditioner.mainapp.control.ControlMode;

import java.util.HashMap;
import java.util.Map;

/**
 * One day from start to end, with the seconds spent in each control mode.
 */
public class DaySummary {
    public Map<ControlMode, Integer> durations = new HashMap<>();
    public float start;
    public float end;
}
