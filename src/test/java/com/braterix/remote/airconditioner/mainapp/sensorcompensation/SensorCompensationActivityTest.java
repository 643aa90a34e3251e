/*
 * Robolectric tests for the sensor calibration screen. `openCalibration` reaches it through the
 * unit's settings and waits until its content is shown. `slide` drags the upright seek bar to a
 * progress, and `shown` reads the value beside it. The OK button sends the offsets to the test
 * server, and `putOffsetsBack` posts zero offsets after each test so every test starts at zero.
 * `tryAgain` steps through the retry alerts raised while the server cannot be reached.
 */
package com.braterix.remote.airconditioner.mainapp.sensorcompensation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.TestApp;
import com.braterix.remote.airconditioner.mainapp.settings.DeviceSettingsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sensor calibration, from the launcher: log in, the dashboard, its unit's settings, then the
 * calibration row. The stand-in's offsets are put back after each test.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorCompensationActivityTest {
    private static final String DEVICE = "dev-3001";
    private SensorCompensationActivity screen;
    private SeekBar bar;

    @Before
    public void openCalibration() {
        // `tapUnitSetting` leaves the settings screen having started the calibration screen. That
        // intent is replayed here, so the calibration screen gets the same extras.
        DeviceSettingsActivity settings = TestApp.tapUnitSetting(TestApp.openDashboard().get(), R.string.DeviceSettings_SensorCompensationCellTitle);
        screen = Robolectric.buildActivity(SensorCompensationActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // The scroll view only shows once the device has loaded, so the seek bar's values are
        // valid after this.
        assertTrue(TestApp.idleUntil(() -> screen.findViewById(R.id.compensation_scrollview).isShown()));
        bar = screen.findViewById(R.id.compensation_seekbar);
    }

    @After
    public void putOffsetsBack() throws Exception {
        // Zeroing both offsets on the server undoes whatever a test stored.
        // `keptOffsetsAreShownAgainOnTheNextVisit` relies on starting from zero.
        TestApp.call("POST", "/Device/" + DEVICE + "?temperature_device_offset=0&humidity_device_offset=0", null);
    }

    /** Drags the upright bar's thumb to the given progress (the bar draws its 0 at the bottom). */
    private void slide(int progress) {
        Rect thumb = bar.getThumb().getBounds();
        float height = bar.getHeight();
        // The upright bar puts progress 0 at the bottom, so a larger progress means a smaller y.
        // With a height of 300 and a max of 150, progress 45 gives 300 × 105 / 150 = 210.
        float y = height * (bar.getMax() - progress) / bar.getMax() + 0.01f;
        long t = SystemClock.uptimeMillis();
        // The thumb's bounds are in the bar's unrotated frame. Its centre Y becomes the touch x,
        // and height minus its centre X becomes the touch y, which lands the press on the thumb.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, thumb.exactCenterY(), height - thumb.exactCenterX(), 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, thumb.exactCenterY(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, thumb.exactCenterY(), y, 0));
    }

    private String shown() {
        return ((TextView) screen.findViewById(R.id.compensation_seektext)).getText().toString();
    }

    @Test
    public void offsetsAreSentAndTheStandInKeepsThem() throws Exception {
        // With no offset the reading shows the raw temperature. Slide 45 then adds 1.5°, giving
        // 26.1°.
        assertEquals("24.6°", shown());
        slide(45);
        assertEquals("26.1°", shown());
        screen.findViewById(R.id.compensation_humidity_imageview).performClick();
        slide(150);
        // Requests before `mark` are ignored, so only traffic from the OK tap onward is checked.
        int mark = TestApp.server().requests().size();
        screen.findViewById(R.id.compensation_ok_button).performClick();

        // The humidity sent is the one picked less four times the temperature offset.
        assertTrue(TestApp.sent(mark, "GET /Device/" + DEVICE));
        // With a temperature offset of 1.5, four times that is 6.0. A sent humidity of -1.0 means
        // the humidity bar read 5.0.
        assertTrue(TestApp.sent(mark, "POST /Device/" + DEVICE, "room_name=Living room",
                "temperature_device_offset=1.5", "humidity_device_offset=-1.0"));
        assertTrue(TestApp.idleUntil(screen::isFinishing));
        JSONObject stored = TestApp.call("GET", "/Device/" + DEVICE, null);
        assertEquals(1.5, stored.getDouble("temperature_device_offset"), 0);
        assertEquals(-1.0, stored.getDouble("humidity_device_offset"), 0);
    }

    @Test
    public void keptOffsetsAreShownAgainOnTheNextVisit() {
        slide(45);
        screen.findViewById(R.id.compensation_humidity_imageview).performClick();
        slide(52);
        String humidity = shown();
        screen.findViewById(R.id.compensation_ok_button).performClick();
        assertTrue(TestApp.idleUntil(screen::isFinishing));
        // Reopens through settings as a real second visit. The screen must then load the offsets
        // back from the server.
        openCalibration();
        screen.findViewById(R.id.compensation_humidity_imageview).performClick();
        assertEquals(humidity, shown());
    }

    /** Waits for an alert other than the one given, and taps its "Try again". */
    private Dialog tryAgain(Dialog shown) {
        // Passing the alert already handled makes each call wait for a new one, so nesting two
        // calls needs two separate alerts.
        assertTrue(TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() != shown
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        Dialog alert = ShadowDialog.getLatestDialog();
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return alert;
    }

    @Test
    public void aFailedUpdateOffersTryAgainAndKeepsTheScreenOpen() {
        slide(40);
        int mark = TestApp.server().requests().size();
        screen.findViewById(R.id.compensation_ok_button).performClick();
        // The device is fetched before the update, which then finds the server gone, twice.
        System.setProperty("acmeair.baseUrl", "http://127.0.0.1:1");
        try {
            // The second alert is only there if the first's "Try again" kept the screen.
            tryAgain(tryAgain(null));
        } finally {
            // The property is restored even if an assertion fails. The second "Try again" then
            // reaches the server, and the screen can finish.
            System.setProperty("acmeair.baseUrl", TestApp.server().baseUrl());
        }
        assertFalse(screen.isFinishing());

        // Slide 40 gives a 1.0° offset. The retried POST must still carry the value picked before
        // the failures.
        assertTrue(TestApp.sent(mark, "POST /Device/" + DEVICE, "temperature_device_offset=1.0"));
        assertTrue(TestApp.idleUntil(screen::isFinishing));
    }
}
