// Stand-in for Google Maps' com.google.android.gms.maps.model.Circle (play-services-maps).
// This is a stand-in, not Google's library: a circle on the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Circle {

    private final Runnable onChange;
    private LatLng center;
    private double radius;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private boolean removed;

    /** Made by the stand-in GoogleMap; onChange is run after every change. */
    public Circle(CircleOptions options, Runnable onChange) {
        if (options.getCenter() == null) {
            throw new IllegalArgumentException("center cannot be null");
        }
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.fillColor = options.getFillColor();
        this.strokeColor = options.getStrokeColor();
        this.strokeWidth = options.getStrokeWidth();
        this.onChange = onChange;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        if (center == null) {
            throw new IllegalArgumentException("center cannot be null");
        }
        this.center = center;
        onChange.run();
    }

    /** Radius in metres. */
    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        onChange.run();
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            onChange.run();
        }
    }

    /** Whether remove() was called (a stand-in accessor). */
    public boolean isRemoved() {
        return removed;
    }
}
