package com.braterix.remote.airconditioner.mainapp.newhistory.model;

/**
 * One day (or week slot) from start to end, with the seconds the appliance spent in each mode.
 */
public class ModeSegment {
    public float start;
    public float end;
    public int coolSeconds;
    public int heatSeconds;
    public int drySeconds;
    public int autoSeconds;
    public int fanSeconds;
    public int offSeconds;
}
