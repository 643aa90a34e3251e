package com.braterix.remote.airconditioner.mainapp.newhistory.model;

/**
 * One day's min/max bar, from start to end (fractions of the period). The first bar of a series
 * also carries the highest and lowest values of the whole series.
 */
public class HistoryBar {
    public float start;
    public float end;
    public float maxTemperature;
    public float minTemperature;
    public float maxHumidity;
    public float minHumidity;
    public float highestTemperature;
    public float lowestTemperature;
    public float highestHumidity;
    public float lowestHumidity;
}
