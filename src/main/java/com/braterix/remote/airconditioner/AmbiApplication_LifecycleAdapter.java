/*
 * Connects the application's lifecycle listener on ON_RESUME and disconnects it on ON_PAUSE; all
 * other events do nothing. When a logger is passed, each call runs only if logger.approveCall
 * approves that method name; with no logger, the call always runs.
 */
package com.braterix.remote.airconditioner;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class AmbiApplication_LifecycleAdapter implements GeneratedAdapter {
    final AmbiApplication application;

    AmbiApplication_LifecycleAdapter(AmbiApplication application) {
        this.application = application;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The onAny pass is ignored because no handler here reacts to every event.
        if (!onAny) {
            if (event == Lifecycle.Event.ON_RESUME) {
                if (!hasLogger || logger.approveCall("connectLifecycleListener", 1)) {
                    this.application.connectLifecycleListener();
                }
            } else if (event == Lifecycle.Event.ON_PAUSE && (!hasLogger || logger.approveCall("disconnectLifecycleListener", 1))) {
                this.application.disconnectLifecycleListener();
            }
        }
    }
}
