/*
 * Tracks two windows of the same length against elapsedRealtime: mark() opens one and
 * isWithinWindow checks it, while ping() and isPingFresh do the same for the other.
 */
package com.braterix.remote.airconditioner.mainapp.control;

import android.os.SystemClock;

public class WindowTimer {
    private long markTime;
    private long timeoutMillis;
    private long pingTime;
    private long pingTimeoutMillis;

    public WindowTimer(long timeoutSec) {
        this.timeoutMillis = timeoutSec*1000;
        // Both start exactly at the window's edge, so each check turns false once any time passes
        // before mark() or ping().
        markTime = (long) SystemClock.elapsedRealtime() - timeoutMillis; // Mark as expired since the beginning

        this.pingTimeoutMillis = timeoutMillis;
        pingTime = (long) SystemClock.elapsedRealtime() - pingTimeoutMillis;
    }

    public void mark() {
        markTime = (long) SystemClock.elapsedRealtime();
    }

    public void extendWindow() {
        // Moves the mark back one full timeout, so with a 10 s timeout a mark set 2 s ago now
        // reads as 12 s old and falls outside the window.
        markTime -= timeoutMillis;
    }

    public boolean isWithinWindow() {
        return SystemClock.elapsedRealtime() - markTime <= timeoutMillis;
    }

    public void ping() {
        pingTime = (long) SystemClock.elapsedRealtime();
    }

    public boolean isPingFresh() {
        return SystemClock.elapsedRealtime() - pingTime <= pingTimeoutMillis;
    }
}
