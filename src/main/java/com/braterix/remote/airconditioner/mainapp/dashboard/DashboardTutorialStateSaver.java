/*
 * Saves and restores the tutorial dialog's current step under the key "tutor_steps". If the key is
 * absent, restoreState sets the step to 0, because Bundle.getInt defaults to 0.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard;

import android.os.Bundle;

import com.google.gson.Gson;

public class DashboardTutorialStateSaver {
    static final Gson gson = new Gson();

    static void saveState(DashboardTutorialDialogFragment fragment, Bundle outState) {
        outState.putInt("tutor_steps", fragment.mStep);
    }

    static void restoreState(DashboardTutorialDialogFragment fragment, Bundle savedInstanceState) {
        fragment.mStep = savedInstanceState.getInt("tutor_steps");
    }
}
