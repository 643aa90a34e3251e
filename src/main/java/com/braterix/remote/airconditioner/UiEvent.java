/*
 * Plain constants naming interface update kinds and a timer-transmit event.
 */
package com.braterix.remote.airconditioner;

public enum UiEvent {
    UPDATE_FRAGMENT,
    UPDATE_COMFORT,
    UPDATE_CONTROLS_TARGET,
    UPDATE_CONTROLS_DRAWER,
    UPDATE_TITLE,
    UPDATE_GRAPH,
    UPDATE_IR_FEATURE,
    TRANSMIT_TIMER
}
