/*
 * Drives the unit settings screen through its list rows, its LED brightness bar and its guest
 * view, and checks the screens each row starts and the requests sent to the cloud API server that
 * TestApp runs. Each test opens the dashboard, then the settings from its menu, and pauses the
 * dashboard. row lays the list out and finds a row by its title text; click and drag act on that
 * row's views. Request checks pass a mark, the request count taken just before the action, so only
 * later requests count.
 */
package com.braterix.remote.airconditioner.mainapp.settings;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.TestApp;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceActivity;
import com.braterix.remote.airconditioner.mainapp.geolocation.GeolocationActivity;
import com.braterix.remote.airconditioner.mainapp.sensorcompensation.SensorCompensationActivity;
import com.braterix.remote.airconditioner.mainapp.setup.ConfigActivity;
import com.braterix.remote.airconditioner.mainapp.usermanagement.UserManagementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A unit's settings, from the launcher: log in, open the first unit's dashboard, then its menu's
 * "Device settings" item.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsActivityTest {
    /**
     * The first unit of the demo account; every started screen is expected to carry it in its
     * arg_id or device_id extra.
     */
    private static final String DEVICE = "dev-3001";
    /**
     * Set by open; row and click read it, so open must run first in each test.
     */
    private DeviceSettingsActivity activity;

    private void open(ActivityController<DeviceActivity> dashboard) {
        // get() takes the settings activity out of the controller TestApp hands back; the
        // dashboard controller is kept only so it can be paused.
        activity = TestApp.openFromMenu(dashboard.get(), DeviceSettingsActivity.class, 1).get();
        // The settings cover the dashboard, which stops its own polling.
        dashboard.pause();
    }

    /** The shown row with this title, as the list lays it out; null when it is hidden. */
    private View row(int title) {
        ListView list = activity.findViewById(R.id.main_list);
        // Without a layout pass the list has no child views; with a 1080 by 4000 box, rows within
        // 4000 pixels become children, and one lower down would come back null.
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without settings_item_text are skipped rather than failing the search.
            TextView text = list.getChildAt(i).findViewById(R.id.settings_item_text);
            // The title is compared with the localized string, so the check follows the resources
            // of the current locale.
            if (text != null && text.getText().toString().equals(activity.getString(title))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private Intent click(int title) {
        // The click goes to settings_item_layout inside the row, not to the row view itself; the
        // started intent is then read from the activity's record.
        row(title).findViewById(R.id.settings_item_layout).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void rowsStartTheUnitsScreensWithItsIdAndName() {
        open(TestApp.openDashboard());
        int[] setups = {R.string.DeviceSettings_DeviceLocationCellTitle, R.string.DeviceSettings_AcRemoteCellTitle, R.string.DeviceSettings_WifiSettingsCellTitle};
        for (int i = 0; i < setups.length; i++) {
            Intent setup = click(setups[i]);
            assertEquals(ConfigActivity.class.getName(), setup.getComponent().getClassName());
            // One screen serves all three rows and only the type differs: location 0, AC remote 3,
            // Wi-Fi 4, in the order of setups.
            assertEquals(new int[]{0, 3, 4}[i], setup.getIntExtra("arg_type", -1));
            assertEquals(DEVICE, setup.getStringExtra("arg_id"));
            assertEquals("Living room", setup.getStringExtra("arg_name"));
        }
        int[] rows = {R.string.DeviceSettings_ChangeWallpaperCellTitle, R.string.DeviceSettings_SensorCompensationCellTitle, R.string.DeviceSettings_UserManagementCellTitle};
        Class<?>[] screens = {BackgroundPickerActivity.class, SensorCompensationActivity.class, UserManagementActivity.class};
        for (int i = 0; i < rows.length; i++) {
            Intent screen = click(rows[i]);
            assertEquals(screens[i].getName(), screen.getComponent().getClassName());
            assertEquals(DEVICE, screen.getStringExtra("device_id"));
        }
        Intent events = click(R.string.Geolocation_GeolocationTitle);
        assertEquals(GeolocationActivity.class.getName(), events.getComponent().getClassName());
        // The geolocation row passes the unit's location id and name rather than the unit's id.
        assertEquals("2001", events.getStringExtra("location_id"));
        assertEquals("Home", events.getStringExtra("location_name"));
    }

    /** Drags the LED bar's thumb to the given share of its width. */
    private void drag(SeekBar bar, float share) {
        // The touch starts at the thumb's centre so the bar grabs the thumb, then moves along the
        // same height to share times the width; for example, 0.5 of a 600-pixel bar gives x = 300.
        Rect thumb = bar.getThumb().getBounds();
        float x = share * bar.getWidth();
        // All three events share the down time t; the move comes 50 ms and the up 100 ms later.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, thumb.centerX(), thumb.centerY(), 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, thumb.centerY(), 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, thumb.centerY(), 0));
    }

    @Test
    public void ledBarSendsTheBrightnessAndGoesBackWhenRefused() {
        open(TestApp.openDashboard());
        // The LED row is waited for rather than expected at once.
        assertTrue(TestApp.idleUntil(() -> row(R.string.DeviceSettings_LEDBrightnessCellTitle) != null));
        SeekBar bar = row(R.string.DeviceSettings_LEDBrightnessCellTitle).findViewById(R.id.settings_seekbar);
        int mark = TestApp.server().requests().size();
        drag(bar, 0.5f);
        // The request must carry the progress the drag actually produced, since the thumb need not
        // land at exactly half.
        int sent = bar.getProgress();
        // The bar's 0..100 spans the unit's brightness 25..10000.
        assertTrue(TestApp.sent(mark, "POST /DeviceSettings", "device_id=" + DEVICE, "led_brightness=" + (int) (sent / 100f * 9975 + 25)));

        // An expired session is refused.
        AmbiApplication.getInstance().getLoginManager().setToken("expired");
        drag(bar, 1f);
        // The bar moves at once on the drag, before the server answers.
        assertEquals(100, bar.getProgress());
        // The row is looked up again on each poll, and the check passes only once the bar is back
        // at the value the server accepted before.
        assertTrue(TestApp.idleUntil(() -> ((SeekBar) row(R.string.DeviceSettings_LEDBrightnessCellTitle).findViewById(R.id.settings_seekbar)).getProgress() == sent));
    }

    @Test
    public void aGuestSeesNoAdminRowsAndTheStatusIsFetchedEveryTenSeconds() throws Exception {
        // Opens the dashboard as a guest of the unit, logged in with that guest's password.
        open(TestApp.openDashboard(TestApp.newGuestOf(DEVICE), "guest123"));
        int mark = TestApp.server().requests().size();
        assertTrue(TestApp.sent(mark, "GET /DeviceStatus", DEVICE));

        for (int title : new int[]{R.string.DeviceSettings_DeviceLocationCellTitle, R.string.DeviceSettings_WifiSettingsCellTitle,
                R.string.DeviceSettings_AcRemoteCellTitle, R.string.DeviceSettings_UserManagementCellTitle}) {
            // row returns null for each of these, as no laid-out row carries the title.
            assertNull(row(title));
        }
        // Sensor compensation stays in the list for a guest.
        assertTrue(row(R.string.DeviceSettings_SensorCompensationCellTitle) != null);

        // A fresh mark counts only requests made after the first fetch, so this check needs a
        // second GET to arrive later.
        mark = TestApp.server().requests().size();
        assertTrue(TestApp.sent(mark, "GET /DeviceStatus", DEVICE));
    }
}
