// Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener
// (play-services-tasks). This is a stand-in, not Google's library.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
