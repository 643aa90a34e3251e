package com.braterix.remote.airconditioner.mainapp.settings;

import android.os.Bundle;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseAppCompatActivity;

/**
 * App settings screen: hosts SettingsFragment. Takes no extras. AmbiApplication.changeLanguage
 * restarts it so it is rebuilt in the new language.
 */
public class SettingsActivity extends BaseAppCompatActivity {
    private static final String FRAGMENT_TAG = "SETTINGS_FRAGMENT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // A recreated activity gets its fragment back from the fragment manager.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_activity_container,
                new SettingsFragment(), FRAGMENT_TAG).commit();
        }
        setV2ActionBarStyle("");
    }

    @Override
    public void onBackPressed() {
        // An open web page steps back or closes first.
        SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null && fragment.handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }
}
