/*
 * Launches one-page tutorial screens. Each is built with TutorialLauncher's page builder from a
 * format number, a title, a main text and an image, then turned into an Intent and started from
 * the wrapped activity. The location-permission variant also reads and writes shared preferences
 * through AmbiApplication (a first-time flag and the time it was last shown) to decide whether to
 * appear.
 */
package com.braterix.remote.airconditioner.mainapp.tutorial;

import android.app.Activity;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.util.LocationUtils;

import java.util.Date;

public class TutorialHelper {
    private Activity activity;

    /**
     * Starts as the fixed prefix; the constructor appends the logged-in user's id when there is
     * one, so the value differs per user.
     */
    private String prefKeyPrefix = "pref_tuto_";

    public TutorialHelper(Activity activity) {
        this.activity = activity;
        if (AmbiApplication.getInstance().getLoginManager().getUserId() != null) {
            prefKeyPrefix += AmbiApplication.getInstance().getLoginManager().getUserId();
        }
    }

    /**
     * overridePendingTransition must run right after startActivity to replace that launch's
     * animation with a fade in and fade out.
     */
    private void overrideTransition() {
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void showTimerReminder() {
        TutorialLauncher tutorialIntent = new TutorialLauncher.PageListBuilder().addPage()
                .setFormat(1)
                .setTitle(R.string.TimerSetup_TimerReminderTitle)
                .setMainText(R.string.TimerSetup_TimerSetupReminderDetails)
                .setImageId(R.drawable.img_ontimer_reminder)
                .getOwner()
                .build();

        activity.startActivity(tutorialIntent.createIntent(activity));
    }

    /**
     * Any mode other than 1 to 4, such as 0 or a negative value, falls back to the Off icon and
     * text; the appliance name is used as the page title as given.
     */
    public void showDashboardTutorial(String applianceName, int mode) {
        int icon;
        int text;

        if (mode == 1) {
            icon = R.drawable.dashboard_tut_mode_comfort;
            text = R.string.DashboardTutorial_Mode_ComfortContent;
        } else if (mode == 2) {
            icon = R.drawable.dashboard_tut_mode_temperature;
            text = R.string.DashboardTutorial_Mode_TemperatureContent;
        } else if (mode == 3) {
            icon = R.drawable.dashboard_tut_mode_away;
            text = R.string.DashboardTutorial_Mode_AwayContent;
        } else if (mode == 4) {
            icon = R.drawable.dashboard_tut_mode_manual;
            text = R.string.DashboardTutorial_Mode_ManualContent;
        } else {
            icon = R.drawable.dashboard_tut_mode_off;
            text = R.string.DashboardTutorial_Mode_OffContent;
        }

        TutorialLauncher tutorialIntent = new TutorialLauncher.PageListBuilder().addPage()
                .setFormat(2)
                .setTitle(applianceName)
                .setMainText(text)
                .setImageId(icon)
                .getOwner()
                .build();

        activity.startActivity(tutorialIntent.createIntent(activity));
    }

    //Returns false without showing the tutorial if it was already shown once (first time) or, with the delay, if it was asked less than a day ago
    public boolean showLocationPermissionTutorial(boolean firstTime, boolean withDelay, boolean showSkip) {
        // Once permission is granted nothing is shown and false is returned, and the else branch
        // below resets the stored timestamp.
        if (!LocationUtils.hasLocationPermission()) {
            if (firstTime) {
                if (AmbiApplication.getInstance().getPrefs().getBoolean("SP_TUTORIAL_LOCATION_PERMISSION_FIRST_TIME", true)) {
                    //Launching tutorial
                } else {
                    return false;
                }
            } else {
                if (withDelay) {
                    Date now = new Date();
                    // A missing timestamp reads as 0, so the difference is the whole current epoch
                    // time and the tutorial is shown.
                    long lastAskedDate = AmbiApplication.getInstance().getPrefs().getLong("SP_TUTORIAL_LOCATION_PERMISSION_ASKED_7DAYS", 0);
                    long oneDay = 1000 * 60 * 60 * 24;
                    // oneDay is 86,400,000 ms; if the tutorial was last shown 10 hours ago, the
                    // gap of 36,000,000 ms is below it and false is returned. Without withDelay
                    // the time is not checked at all.
                    if (now.getTime() - lastAskedDate < oneDay) {
                        return false;
                    }
                }
                //Launching tutorial
            }

            TutorialLauncher tutorialIntent = new TutorialLauncher.PageListBuilder().addPage()
                    .setFormat(3)
                    .setShowSkip(showSkip)
                    .setTitle(R.string.Onboarding_LocationTitle)
                    .setMainText(R.string.Onboarding_LocationContent)
                    .setImageId(R.drawable.onboarding_permission_location)
                    .setButton(true)
                    .getOwner()
                    .build();

            activity.startActivity(tutorialIntent.createIntent(activity));
            overrideTransition();

            // The first-time flag is cleared only on the firstTime path, so a later firstTime call
            // returns false while non-first-time calls still work.
            if (firstTime) {
                AmbiApplication.getInstance().getPrefsEditor().putBoolean("SP_TUTORIAL_LOCATION_PERMISSION_FIRST_TIME", false);
            }

            // The timestamp is written on every launch, whichever path led here, and both puts are
            // committed together on the next line.
            AmbiApplication.getInstance().getPrefsEditor().putLong("SP_TUTORIAL_LOCATION_PERMISSION_ASKED_7DAYS", new Date().getTime());
            AmbiApplication.getInstance().getPrefsHelper().commitEditor(AmbiApplication.getInstance().getPrefsEditor(), false);

            return true;
        } else {
            // Resetting the timestamp to 0 means that if permission is later lost, the next
            // delayed call shows the tutorial right away.
            if (AmbiApplication.getInstance().getPrefs().getLong("SP_TUTORIAL_LOCATION_PERMISSION_ASKED_7DAYS", 0) != 0) {
                AmbiApplication.getInstance().getPrefsEditor().putLong("SP_TUTORIAL_LOCATION_PERMISSION_ASKED_7DAYS", 0);
                AmbiApplication.getInstance().getPrefsHelper().commitEditor(AmbiApplication.getInstance().getPrefsEditor(), false);
            }
        }

        return false;
    }
}
