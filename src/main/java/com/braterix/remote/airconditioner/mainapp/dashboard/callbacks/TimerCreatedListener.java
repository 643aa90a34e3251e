/*
 * Single no-argument callback signalling that a timer was created.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.callbacks;

public interface TimerCreatedListener {
  void onTimerCreated();
}
