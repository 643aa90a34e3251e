package com.braterix.remote.airconditioner.mainapp.timer;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseDeviceActivity;
import com.braterix.remote.airconditioner.mainapp.control.AwayMode;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.control2.DeviceStatus2;
import com.braterix.remote.airconditioner.mainapp.core.ClimateSettings;
import com.braterix.remote.airconditioner.mainapp.core.TriggerRule;

import java.util.List;

/**
 * Edits one timer (extras "device_id" and "timer_id", -1 for a new one) in a TimerSettingsFragment.
 * It sends nothing itself: the result carries the timer bundle, "timer_id" and "ChangeTimerType"
 * ("new", "update" or "delete"), and the caller sends the change.
 */
public class TimersSettingsActivity extends BaseDeviceActivity {

    private TimerSettingsFragment mFragment;

    /**
     * Adds the device's current values that TimerSettingsFragment starts its rows from.
     */
    public static void setBundle(Intent intent, String deviceId) {
        DeviceStatus2 settings = AmbiApplication.getInstance().getAppDataManager().getSettings(deviceId);
        ClimateSettings modes = AmbiApplication.getInstance().getAppDataManager().getModes(deviceId);
        List<String> temperatures = settings.getOptions("temperature");

        intent.putExtra("temperatures", temperatures.toArray(new String[0]));
        // The manual row works with an index into "temperatures".
        intent.putExtra(ControlMode.MANUAL.toString(), Math.max(0, temperatures.indexOf(settings.getValue("temperature"))));
        intent.putExtra(ControlMode.TEMPERATURE.toString(), modes.getHumidexRatio());
        for (AwayMode awayMode : AwayMode.values()) {
            intent.putExtra(awayMode.toString(), modes.getAwayValue(awayMode));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setV2ActionBarStyle(getString(R.string.TimerSetup_TimerSettingsTitle));

        if (savedInstanceState == null) {
            mFragment = new TimerSettingsFragment();
            mFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mFragment, "TIMER_SETTINGS").commit();
        } else {
            mFragment = (TimerSettingsFragment) getSupportFragmentManager().findFragmentByTag("TIMER_SETTINGS");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only a stored timer can be deleted.
        if (getIntent().getIntExtra("timer_id", -1) != -1) {
            menu.add(R.string.Timers_Delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onFinish(mFragment.getTimer(), "delete");
        return true;
    }

    public void onFinish(TriggerRule timer, String type) {
        Intent data = new Intent();
        data.putExtras(timer.toBundle());
        data.putExtra("ChangeTimerType", type);
        data.putExtra("timer_id", timer.getTriggerId());
        setResult(RESULT_OK, data);
        finish();
    }
}
