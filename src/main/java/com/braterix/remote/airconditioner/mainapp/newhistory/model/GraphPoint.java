package com.braterix.remote.airconditioner.mainapp.newhistory.model;

/**
 * One point of a history line. position is the fraction of the period (0..1). The first point of
 * a series also carries the series maximum and minimum in maxValue and minValue.
 */
public class GraphPoint {
    public float maxValue;
    public float minValue;
    public float position;
    public float value;

    public GraphPoint() {
    }

    public GraphPoint(float maxValue, float minValue, float position, float value) {
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.position = position;
        this.value = value;
    }
}
