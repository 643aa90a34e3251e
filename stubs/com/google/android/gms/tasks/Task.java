// Stand-in for Google Play services' com.google.android.gms.tasks.Task (play-services-tasks).
// This is a stand-in, not Google's library: every task is already complete when it is returned.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    /** The failure of a failed task, or null. */
    public abstract Exception getException();

    /** The task is complete already, so the listener is called at once. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
