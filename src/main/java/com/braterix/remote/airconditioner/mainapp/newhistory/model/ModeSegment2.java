package com.braterix.remote.airconditioner.mainapp.newhistory.model;

import com.braterix.remote.airconditioner.mainapp.control.ControlMode;

/**
 * One control-mode band from start to end (fractions of the period).
 */
public class ModeSegment2 {
    public ControlMode mode;
    public float start;
    public float end;
    public boolean dimmed;
}
