/*
 * Counts down a fixed span on a Handler bound to the looper of the thread that built the timer.
 * onTick receives the milliseconds left at each interval and onFinish runs at the end. start()
 * records the end time and posts the first message at once, so the first tick comes immediately.
 * Each handled message schedules the next one, corrected for drift, and cancel() drops whatever is
 * pending.
 */
package com.braterix.remote.airconditioner.mainapp.control;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class TickTimer {

    /**
     * Elapsed realtime in millis at which the timer is set to finish
     */
    private long endTime;

    /**
     * Elapsed realtime in millis at which the timer was started
     */
    private long startTime;

    private final long millisInFuture;

    private final long countDownInterval;

    private int tickCount;

    public TickTimer(long millisInFuture, long timeoutInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = timeoutInterval;
        tickCount = 0;
    }

    public final void cancel() {
        handler.removeMessages(MSG);
    }

    public abstract void onTick(long tick);

    public abstract void onFinish();

    public final synchronized TickTimer start() {
        // A zero or negative span skips the handler and calls onFinish on the caller's thread.
        if (millisInFuture <= 0) {
            onFinish();
            return this;
        }

        startTime = SystemClock.elapsedRealtime();
        endTime = startTime + millisInFuture;
        tickCount = 0;
        handler.sendMessage(handler.obtainMessage(MSG));

        return this;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            synchronized (TickTimer.this) {
                final long millisLeft = endTime - SystemClock.elapsedRealtime();

                if (millisLeft <= 0) {
                    onFinish();
                } else if (millisLeft < countDownInterval) {
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                } else {
                    long start = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    long finish = SystemClock.elapsedRealtime();
                    // How far finish lies past the ideal time of this tick: with interval 1000 and
                    // startTime 0, a second tick ending at 1030 gives 1030 - 1000 = 30, so the
                    // delay is 970.
                    long timeTaken = finish - startTime - tickCount * countDownInterval;
                    tickCount++;
                    // Subtracts the drift, which already includes onTick's own duration. If the
                    // drift is 50, delay is 950.
                    long delay = countDownInterval - timeTaken;

                    // Running late by more than one interval skips the missed slots, e.g. a delay
                    // of -1300 becomes 700.
                    while (delay < 0)
                        delay += countDownInterval;

                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };

    private static final int MSG = 1;
}
