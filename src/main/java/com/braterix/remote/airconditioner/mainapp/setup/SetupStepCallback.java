/*
 * Lets a setup page report readiness and ask to move forward or back.
 */
package com.braterix.remote.airconditioner.mainapp.setup;

import android.os.Bundle;

public interface SetupStepCallback {

    public void isReady(boolean isReady);
    public void isNext();
    public void isPrevious(Bundle bundle);
}
