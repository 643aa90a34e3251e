// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.data.DataSet, the base of the data sets
// This is a stand-in, not the MPAndroidChart library: it keeps its entries, label, colours and style.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {

    private final List<T> yVals;
    private String label;
    private final List<Integer> colors = new ArrayList<>();
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private boolean drawValues = true;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 9f;
    private float yMin;
    private float yMax;

    public DataSet(List<T> yVals, String label) {
        // This stub copies the given list and works out min and max once, here. Entries the caller
        // adds to its own list later are neither drawn nor counted, whereas MPAndroidChart's
        // DataSet keeps the caller's list itself.
        this.yVals = yVals == null ? new ArrayList<T>() : new ArrayList<T>(yVals);
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
        calcMinMax();
    }

    private void calcMinMax() {
        if (yVals.isEmpty()) {
            yMin = 0;
            yMax = 0;
            return;
        }
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (T e : yVals) {
            yMin = Math.min(yMin, e.getVal());
            yMax = Math.max(yMax, e.getVal());
        }
    }

    @Override
    public int getEntryCount() {
        return yVals.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return yVals.get(index);
    }

    @Override
    public float getYMin() {
        return yMin;
    }

    @Override
    public float getYMax() {
        return yMax;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** One colour for the whole set. */
    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    /** Colours used in turn, e.g. for bars or the parts of a stacked bar. */
    public void setColors(int[] colors) {
        this.colors.clear();
        for (int color : colors) {
            this.colors.add(color);
        }
    }

    @Override
    public int getColor() {
        return colors.get(0);
    }

    @Override
    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        this.axisDependency = dependency;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    /** The stand-in draws no highlight, so there is nothing to set. */
    public void setHighlightEnabled(boolean enabled) {
    }

    @Override
    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    @Override
    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    @Override
    public int getValueTextColor() {
        return valueTextColor;
    }

    @Override
    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    @Override
    public float getValueTextSize() {
        return valueTextSize;
    }
}
