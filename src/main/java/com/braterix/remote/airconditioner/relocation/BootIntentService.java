/*
 * A queued background job that restarts relocation through the application object, but only when
 * the login manager holds a user ID. enqueue is package-private, so work comes from classes in
 * this package; every item is queued under the same job ID.
 */
package com.braterix.remote.airconditioner.relocation;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.braterix.remote.airconditioner.AmbiApplication;

public class BootIntentService extends JobIntentService {

    /**
     * Unique job ID for this service.
     */
    private static final int JOB_ID = 100;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static void enqueue(Context context, Intent work) {
        enqueueWork(context, BootIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // A null or empty user ID means nobody is logged in, so the job ends without touching
        // relocation.
        if (AmbiApplication.getInstance().getLoginManager().getUserId() == null ||
                AmbiApplication.getInstance().getLoginManager().getUserId().isEmpty()) {
            return;
        }

        // Restarts relocation with the flag set to true.
        AmbiApplication.getInstance().resetRelocation(true);
    }
}
