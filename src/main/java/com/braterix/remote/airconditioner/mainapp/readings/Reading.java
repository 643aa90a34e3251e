/*
 * Holds one parsed reading in fields set once by the constructor. Only quantity, value and
 * creation time are exposed, which the parser uses to match and order readings and the store uses
 * to key values.
 */
package com.braterix.remote.airconditioner.mainapp.readings;

public class Reading {

    private String signalInterval;
    private double value;
    private String createdOn;
    private int rowId;
    private String deviceId;
    private String quantity;
    private boolean first;

    public Reading(
            String signalInterval,
            double value,
            String createdOn,
            int rowId,
            String deviceId,
            String quantity,
            Boolean first) {
        this.signalInterval = signalInterval;
        this.value = value;
        this.createdOn = createdOn;
        this.rowId = rowId;
        this.deviceId = deviceId;
        this.quantity = quantity;
        // Unboxes the Boolean argument, so passing null throws NullPointerException.
        this.first = first;
    }

    public String getQuantity() {
        return quantity;
    }

    public double getValue() {
        return value;
    }

    public String getCreatedOn() {
        return createdOn;
    }
}
