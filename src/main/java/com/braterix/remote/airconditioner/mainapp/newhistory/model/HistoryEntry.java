package com.braterix.remote.airconditioner.mainapp.newhistory.model;

/**
 * One appliance state, shown from minY to maxY (fractions of the period): its mode label, whether
 * the appliance was on, and its set temperature. The first entry of a series also carries the
 * highest (offset) and lowest (scale) temperature of the series.
 */
public class HistoryEntry {
    public float minY;
    public float maxY;
    public boolean visible;
    public String label;
    public float value;
    public float offset;
    public float scale;
}
