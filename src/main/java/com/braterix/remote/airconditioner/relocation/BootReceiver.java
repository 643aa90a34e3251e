package com.braterix.remote.airconditioner.relocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives BOOT_COMPLETED and hands the work to BootIntentService, which restarts relocation.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BootIntentService.enqueue(context, intent);
    }
}
