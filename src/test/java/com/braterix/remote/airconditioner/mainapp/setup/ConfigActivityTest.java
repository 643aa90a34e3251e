/*
 * Runs the unit setup screen end to end: a unit's location, Wi-Fi and AC remote changed from its
 * settings, and a unit added to a new account either by map, Wi-Fi and pairing or by invitation
 * code. Setup grants location, turns it on and fills the Wi-Fi scan with three networks. Tests
 * click views, answer dialogs with press, switch the phone's Wi-Fi with joinPhoneTo, and check
 * requests sent after the mark taken in setup. Tests that change the shared demo unit restore its
 * room name or remote profile in a finally block, where each UnitServer is also stopped.
 */
package com.braterix.remote.airconditioner.mainapp.setup;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.TestApp;
import com.braterix.remote.airconditioner.login.LoginActivity;
import com.braterix.remote.airconditioner.mainapp.core.DeviceEntry;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceActivity;
import com.braterix.remote.airconditioner.mainapp.ui.LocationPickerActivity;
import com.braterix.remote.airconditioner.mainapp.util.UrlBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.UnitServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The setup flows, each from the launcher: log in, then add a unit, or open a unit's settings and
 * change its location, Wi-Fi or AC remote, against the cloud API and unit stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    /**
     * The demo account's first unit, shared with the other test classes, so any test that changes
     * it puts it back.
     */
    private static final String DEVICE = "dev-3001";
    /** The phone's clock moves on half a second a round while a flow waits on the unit or the cloud. */
    private static final Duration STEP = Duration.ofMillis(500);
    private AmbiApplication app;
    /**
     * The request count at the end of setup; sent looks only at requests made after it.
     */
    private int mark;

    @Before
    public void phoneWithLocationAndWifi() {
        app = AmbiApplication.getInstance();
        // Android returns Wi-Fi scan results only when the app has location permission and
        // location is on, so both are set before any flow scans.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        WifiManager wifi = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Two WPA2 networks the unit can join, plus the unit's own open network, which
        // joinUnitNetwork later joins.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -50, 2412),
                ShadowScanResult.newInstance("NewNet", "02:00:00:00:00:02", "[WPA2-PSK-CCMP]", -40, 2437),
                ShadowScanResult.newInstance("BrateRix-7F21", "02:00:00:00:00:03", "[ESS]", -30, 2462)));
        mark = TestApp.server().requests().size();
    }

    private boolean sent(String... parts) {
        return TestApp.sent(mark, parts);
    }

    /** Opens the first unit's dashboard, its settings, and the settings row with this title: the setup it starts. */
    private static ActivityController<ConfigActivity> fromSettings(int row) {
        // tapUnitSetting returns the settings screen after the tap; the setup that the tap started
        // is read from that screen's record.
        Intent setup = shadowOf(TestApp.tapUnitSetting(TestApp.openDashboard().get(), row)).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), setup.getComponent().getClassName());
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(ConfigActivity.class, setup).setup();
    }

    /** Starts the unit stand-in with this identity, on this network (null: none yet), and points the app at it. */
    private static UnitServer unit(String uniqueId, String mac, String network) throws IOException {
        // A null network leaves the unit unjoined, as a new unit is.
        UnitServer unit = new UnitServer(uniqueId, mac, network, TestApp.server());
        // Both networks the phone sees get a password, so a flow can give either one; a wrong
        // password leaves the unit off every network, as newUnitGivenAWrongPasswordStaysOffline
        // checks.
        unit.addNetwork("HomeNet", "WPA2PSK", 70, "home-secret");
        unit.addNetwork("NewNet", "WPA2PSK", 90, "new-secret");
        // System properties outlive the test, so each call sets them again for its own port.
        System.setProperty("acmeair.unitHost", "127.0.0.1");
        System.setProperty("acmeair.unitPort", String.valueOf(unit.port()));
        return unit;
    }

    /** The phone joins this Wi-Fi network, as its system settings would, and tells the apps. */
    private void joinPhoneTo(String ssid) {
        WifiManager wifi = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID and a network id of 1 make the phone look joined to that network.
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
        // The same connected Wi-Fi NetworkInfo serves as the active network and as the broadcast's
        // extra.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected);
        // The broadcast comes last, so receivers that query WifiManager or ConnectivityManager
        // already see the new network.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
    }

    /** The showing dialog's text (title and message). */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string while no dialog is showing, so contains checks simply fail until
        // one appears.
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        // Buttons and edit texts are TextViews too, so their text is included.
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('\n');
        }
        // Walks the tree depth first in child order, adding each text followed by a newline.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /** Presses a button of the showing dialog (DialogInterface.BUTTON_POSITIVE or _NEGATIVE). */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The condition never holds, so the call idles for its whole 200 limit and lets the
        // click's posted work run.
        TestApp.idleUntil(() -> false, 200);
    }

    @Test
    public void changeLocationStoresRoomNameAndLocation() throws Exception {
        try {
            ConfigActivity setup = fromSettings(R.string.DeviceSettings_DeviceLocationCellTitle).get();
            ((EditText) setup.findViewById(R.id.config_location_rename_edit)).setText("Study");
            setup.findViewById(R.id.config_main_next).performClick();
            // The new name is sent as room_name, then the unit is assigned to location 2001.
            assertTrue(sent("POST /Device/" + DEVICE, "room_name=Study"));
            assertTrue(sent("PUT /Location/2001/Device/" + DEVICE));
            assertTrue(TestApp.idleUntil(setup::isFinishing));
            // A freshly built dashboard shows the stored name, so the change reached the server.
            DeviceActivity dashboard = TestApp.openDashboard().get();
            TextView title = dashboard.findViewById(R.id.action_bar_title);
            assertTrue(TestApp.idleUntil(() -> title.getText().toString().equals("Study")));
        } finally {
            // Puts the name back so that other tests still find Living room.
            TestApp.call("POST", "/Device/" + DEVICE + "?room_name=Living%20room", null);
        }
    }

    @Test
    public void changeWifiGivesTheUnitItsNewNetwork() throws Exception {
        // The unit starts on HomeNet, the network it is moved away from.
        UnitServer unit = unit("UNIT-000001", "A0:20:A6:00:30:01", "HomeNet");
        try {
            ConfigActivity setup = fromSettings(R.string.DeviceSettings_WifiSettingsCellTitle).get();
            ViewGroup networks = setup.findViewById(R.id.config_wifi_wifi_list);
            // Waits in STEP rounds for the list of networks the unit reports.
            assertTrue(TestApp.idleUntil(() -> texts(networks).contains("HomeNet"), 60000, STEP));

            setup.findViewById(R.id.config_wifi_adv_setting_button).performClick();
            // The second bandwidth choice is sent as wifi_802.11n=40.
            setup.findViewById(R.id.config_wifi_adv_choose_bandwidth_2nd_item).performClick();
            setup.findViewById(R.id.config_wifi_adv_ok_button).performClick();
            assertTrue(sent("POST /DeviceSettings", "device_id=" + DEVICE, "wifi_802.11n=40"));

            setup.findViewById(R.id.config_main_next).performClick();
            setup.findViewById(R.id.config_main_next).performClick();
            // Joining the unit's network is what brings up the connect dialog.
            joinPhoneTo("BrateRix-0001");
            assertTrue(TestApp.idleUntil(() -> dialogText().contains(setup.getString(R.string.WifiSetup_ConnectAmbiMessage)), 60000, STEP));
            press(DialogInterface.BUTTON_POSITIVE);
            setup.findViewById(R.id.config_main_next).performClick();

            ViewGroup survey = setup.findViewById(R.id.config_wifi_wifi_list);
            assertTrue(TestApp.idleUntil(() -> texts(survey).contains("NewNet"), 60000, STEP));
            // Clicks every row whose text mentions NewNet.
            for (int i = 0; i < survey.getChildCount(); i++) {
                if (texts(survey.getChildAt(i)).contains("NewNet")) {
                    survey.getChildAt(i).performClick();
                }
            }
            // Gives the password dialog time to show before its edit box is looked up.
            TestApp.idleUntil(() -> false, 200);
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.config_wifi_dialog_edit)).setText("new-secret");
            press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(TestApp.idleUntil(() -> dialogText().contains(setup.getString(R.string.WifiSetup_ConnectAPMessage)), 60000, STEP));
            // The unit has now joined the new network.
            assertEquals("NewNet", unit.network());
            // The app then asks the cloud whether the unit is online.
            assertTrue(sent("GET /DeviceOnline?device_id=" + DEVICE));
            press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(TestApp.idleUntil(setup::isFinishing));
            // Once finished, the flow has unregistered its network-state receiver.
            assertTrue(shadowOf(app).getReceiversForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)).isEmpty());
        } finally {
            unit.stop();
        }
    }

    @Test
    public void dialogWhileInWifiSettingsBecomesNotificationThatReopensTheFlow() {
        ActivityController<ConfigActivity> controller = fromSettings(R.string.DeviceSettings_WifiSettingsCellTitle);
        ConfigActivity setup = controller.get();
        setup.findViewById(R.id.config_main_next).performClick();
        setup.findViewById(R.id.config_main_next).performClick();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts the notifications already posted, so only the new one is counted below.
        int before = shadowOf(notifications).getAllNotifications().size();
        // While paused the flow cannot show its dialog and has to post a notification instead.
        controller.pause();
        joinPhoneTo("BrateRix-0002");
        // Idles for 300 so the broadcast is handled.
        TestApp.idleUntil(() -> false, 300);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(before + 1, posted.size());
        Notification notification = posted.get(posted.size() - 1);
        assertEquals(setup.getString(R.string.WifiSetup_ConnectAmbiMessage), shadowOf(notification).getContentText());
        // No dialog is shown while the flow is paused.
        assertFalse(dialogText().contains(setup.getString(R.string.WifiSetup_ConnectAmbiMessage)));

        // Robolectric keeps the intent inside the PendingIntent, and that intent reopens the
        // setup.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ConfigActivity.class.getName(), reopen.getComponent().getClassName());
        // Resuming shows the dialog that was held back.
        controller.resume();
        assertTrue(TestApp.idleUntil(() -> dialogText().contains(setup.getString(R.string.WifiSetup_ConnectAmbiMessage))));
    }

    /** Picks this model from the remote list (page loaded by the pairing flow). */
    private static void pickRemote(ConfigActivity setup, String model) {
        // The list and its adapter appear only after the pairing page loads, so the wait covers
        // both.
        assertTrue(TestApp.idleUntil(() -> setup.findViewById(R.id.config_pairing_list) != null
                && ((ListView) setup.findViewById(R.id.config_pairing_list)).getAdapter() != null));
        ListView list = setup.findViewById(R.id.config_pairing_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are DeviceEntry objects; the first one with this model is picked.
            if (((DeviceEntry) list.getAdapter().getItem(i)).getModel().equals(model)) {
                // No row view is passed; the position and the id are both the index.
                list.performItemClick(null, i, i);
                TestApp.idleUntil(() -> false, 200);
                return;
            }
        }
        throw new AssertionError("no remote " + model);
    }

    /** The test page: presses Test, then waits for the AC's answer to the profile. */
    private static void testSignal(ConfigActivity setup) {
        // The test page can take a while to appear, so its button is waited for.
        assertTrue(TestApp.idleUntil(() -> setup.findViewById(R.id.test_button) != null));
        setup.findViewById(R.id.test_button).performClick();
        // buttons_wrapper showing means the AC's answer has come and the yes and no buttons are
        // up.
        assertTrue(TestApp.idleUntil(() -> setup.findViewById(R.id.buttons_wrapper) != null
                && setup.findViewById(R.id.buttons_wrapper).getVisibility() == View.VISIBLE));
    }

    @Test
    public void pairRemoteFromTheList() throws Exception {
        try {
            ConfigActivity setup = fromSettings(R.string.DeviceSettings_AcRemoteCellTitle).get();
            // The unit is already paired, so the flow first asks whether to pair it again.
            assertTrue(TestApp.idleUntil(() -> dialogText().contains(setup.getString(R.string.ACPairingMenu_AlreadyPairedAlertMessage))));
            // Negative goes on to pairing again.
            press(DialogInterface.BUTTON_NEGATIVE);
            pickRemote(setup, "BZ-7");
            testSignal(setup);
            // Testing BZ-7 only sends a try of profile 1201; nothing is deployed yet.
            assertTrue(sent("PUT /TryRemote", "device_id=" + DEVICE, "irprofile_id=1201"));
            // No sends the flow back to the list.
            setup.findViewById(R.id.button_no).performClick();
            pickRemote(setup, "BZ-9 Inverter");
            testSignal(setup);
            // Yes keeps BZ-9 Inverter: it is deployed, set as profile 1202, and its features are
            // fetched.
            setup.findViewById(R.id.button_yes).performClick();
            assertTrue(sent("PUT /IrDeployment", "device_id=" + DEVICE));
            assertTrue(sent("PUT /BetaAppliance", "device_id=" + DEVICE, "irprofile_id=1202"));
            assertTrue(sent("GET /IrFeature"));
            assertTrue(TestApp.idleUntil(() -> setup.findViewById(R.id.config_pairing_confirm_button) != null));
            setup.findViewById(R.id.config_pairing_confirm_button).performClick();
            assertTrue(TestApp.idleUntil(() -> setup.findViewById(R.id.config_new_device_start) != null));
            setup.findViewById(R.id.config_new_device_start).performClick();
            // The final page's start button closes the setup.
            assertTrue(setup.isFinishing());
        } finally {
            // Restores profile 1101, which the other tests expect.
            TestApp.call("PUT", "/BetaAppliance?device_id=" + DEVICE + "&irprofile_id=1101", null);
        }
    }

    /** From the unit's settings, past the "already paired" question, to the IR capture's start. */
    private ConfigActivity startCapture() throws Exception {
        ConfigActivity setup = fromSettings(R.string.DeviceSettings_AcRemoteCellTitle).get();
        assertTrue(TestApp.idleUntil(() -> dialogText().contains(setup.getString(R.string.ACPairingMenu_AlreadyPairedAlertMessage))));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(TestApp.idleUntil(() -> setup.findViewById(R.id.config_pairing_not_listed_button) != null));
        setup.findViewById(R.id.config_pairing_not_listed_button).performClick();
        // The info page takes longer to appear, so this wait gets the long limit.
        assertTrue(TestApp.idleUntil(() -> setup.findViewById(R.id.pairing_remote_info_ok_button) != null, 60000, STEP));
        setup.findViewById(R.id.pairing_remote_info_ok_button).performClick();
        return setup;
    }

    @Test
    public void captureRemoteSignalsFindsItsProfile() throws Exception {
        UnitServer unit = unit("UNIT-000001", "A0:20:A6:00:30:01", "HomeNet");
        try {
            ConfigActivity setup = startCapture();
            // The unit hands the app a captured signal, as if a button on the remote had been
            // pressed.
            unit.pressRemote("B24D1FE0A8");
            assertTrue(TestApp.idleUntil(() -> setup.findViewById(R.id.autopair_done_button) != null, 60000, STEP));
            assertTrue(unit.received().toString().contains(" FC 0"));
            setup.findViewById(R.id.autopair_done_button).performClick();
            // The captured code goes to the cloud to find a matching profile, here 1301.
            assertTrue(sent("POST /FindRemote", "B24D1FE0A8"));
            testSignal(setup);
            assertTrue(sent("PUT /TryRemote", "device_id=" + DEVICE, "irprofile_id=1301"));
        } finally {
            unit.stop();
        }
    }

    @Test
    public void captureMovesOnFromModeOnceItsButtonWasPressedAgain() throws Exception {
        UnitServer unit = unit("UNIT-000001", "A0:20:A6:00:30:01", "HomeNet");
        try {
            ConfigActivity setup = startCapture();
            // The same code is sent twice, and each time the next step is taken; after the second
            // press the flow moves past the mode.
            for (int press = 0; press < 2; press++) {
                unit.pressRemote("B24D1FE0A8");
                assertTrue(TestApp.idleUntil(() -> setup.findViewById(R.id.autopair_next_button) != null, 60000, STEP));
                setup.findViewById(R.id.autopair_next_button).performClick();
            }
            // The next mode, COOL, is asked for.
            assertTrue(TestApp.idleUntil(() -> setup.findViewById(R.id.autopair_no_mode_button) != null, 5000, STEP));
        } finally {
            unit.stop();
        }
    }

    @Test
    public void backAfterPairAgainUnpairs() throws Exception {
        try {
            ConfigActivity setup = fromSettings(R.string.DeviceSettings_AcRemoteCellTitle).get();
            assertTrue(TestApp.idleUntil(() -> dialogText().contains(setup.getString(R.string.ACPairingMenu_AlreadyPairedAlertMessage))));
            press(DialogInterface.BUTTON_NEGATIVE);
            // Going back right after choosing to pair again unpairs: profile 0 is sent and the
            // setup closes.
            setup.onBackPressed();
            assertTrue(sent("PUT /BetaAppliance", "device_id=" + DEVICE, "irprofile_id=0"));
            assertTrue(setup.isFinishing());
        } finally {
            // The back step sends its unpair twice (canGoBack, then the back target); both land
            // before the pairing is restored.
            TestApp.idleUntil(() -> false, 1000);
            TestApp.call("PUT", "/BetaAppliance?device_id=" + DEVICE + "&irprofile_id=1101", null);
        }
    }

    @Test
    public void remoteMissingOpensTheWebForm() throws Exception {
        try {
            ConfigActivity setup = fromSettings(R.string.DeviceSettings_AcRemoteCellTitle).get();
            assertTrue(TestApp.idleUntil(() -> dialogText().contains(setup.getString(R.string.ACPairingMenu_AlreadyPairedAlertMessage))));
            press(DialogInterface.BUTTON_NEGATIVE);
            pickRemote(setup, "CX-1");
            testSignal(setup);
            setup.findViewById(R.id.button_yes).performClick();
            assertTrue(TestApp.idleUntil(() -> setup.findViewById(R.id.config_pairing_missing_button) != null));
            setup.findViewById(R.id.config_pairing_missing_button).performClick();
            ViewGroup main = setup.findViewById(R.id.config_mainview);
            WebView form = null;
            // The web view is found among the main view's children; if there are several, the last
            // one is used.
            for (int i = 0; i < main.getChildCount(); i++) {
                if (main.getChildAt(i) instanceof WebView) {
                    form = (WebView) main.getChildAt(i);
                }
            }
            assertEquals(View.VISIBLE, form.getVisibility());
            String url = shadowOf(form).getLastLoadedUrl();
            // The form URL carries the user's id and the unit's id.
            assertTrue(url, url.startsWith(UrlBuilder.FORM_URL) && url.contains("user_id=1001") && url.contains("setup_id=" + DEVICE));
        } finally {
            TestApp.call("PUT", "/BetaAppliance?device_id=" + DEVICE + "&irprofile_id=1101", null);
        }
    }

    /**
     * Starts the app again from the launcher, with the log-in kept, and returns the screen it opens;
     * screens started before (the map picker, started for a result) are dropped first.
     */
    private static Intent relaunch() {
        // Drops the map picker that was started for a result, so the next started activity is the
        // one the launcher opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        LoginActivity launcher = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent[] opened = new Intent[1];
        // The one-slot array lets the lambda hand out the intent; the launcher forwards once it
        // has checked the stored log-in.
        assertTrue(TestApp.idleUntil(() -> (opened[0] = shadowOf(launcher).getNextStartedActivity()) != null));
        return opened[0];
    }

    /** Signs up a new account, as its owner would elsewhere, and logs in: with no unit, the log-in starts adding one. */
    private ActivityController<ConfigActivity> newAccount(String email) throws Exception {
        // Signs up directly on the server; no app screen is involved.
        TestApp.call("POST", "/UserSignup?email=" + email + "&password=secret12", null);
        // logIn returns the intent of the screen that the log-in opens.
        Intent start = TestApp.logIn(email, "secret12");
        assertEquals(ConfigActivity.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(ConfigActivity.class, start).setup();
    }

    private static void next(ConfigActivity setup) {
        setup.findViewById(R.id.config_main_next).performClick();
        TestApp.idleUntil(() -> false, 200);
    }

    /** New unit, pages 0 to 2: picks the unit's version, starts, and names the room at a new location picked on the map. */
    private void nameRoomAtNewLocation(ConfigActivity setup, String room, String location) {
        // Picks the unit version; each click is followed by a 200 idle so that its page is shown.
        setup.findViewById(R.id.config_select_device_v2_layout).performClick();
        TestApp.idleUntil(() -> false, 200);
        setup.findViewById(R.id.config_new_device_start).performClick();
        TestApp.idleUntil(() -> false, 200);

        ShadowActivity.IntentForResult map = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(LocationPickerActivity.class.getName(), map.intent.getComponent().getClassName());
        // Only created for now, so the location setup below is in place before start and resume.
        ActivityController<LocationPickerActivity> pickerController = Robolectric.buildActivity(LocationPickerActivity.class, map.intent).create();
        LocationPickerActivity picker = pickerController.get();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.72);
        here.setLongitude(-9.14);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) picker.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        pickerController.start().resume().visible();
        TestApp.idleUntil(() -> false, 300);
        picker.findViewById(R.id.maps_confirm).performClick();
        // The picker's result is handed back by hand, as the picker does not return to the setup
        // on its own here.
        shadowOf(setup).receiveResult(map.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The result opens a dialog that names the new location; the idle lets it show.
        TestApp.idleUntil(() -> false, 300);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.config_location_rename_dialog_edit)).setText(location);
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) setup.findViewById(R.id.config_location_rename_edit)).setText(room);
        // After the room name is typed, next leaves page 2.
        next(setup);
    }

    /** New unit, pages 3 to 5: starts the Wi-Fi step, and the phone joins the unit's own network. */
    private void joinUnitNetwork(ConfigActivity setup) {
        setup.findViewById(R.id.config_new_device_start).performClick();
        TestApp.idleUntil(() -> false, 200);
        next(setup);
        // The unit's own open network, from the scan results set before each test.
        joinPhoneTo("BrateRix-7F21");
        assertTrue(TestApp.idleUntil(() -> dialogText().contains(setup.getString(R.string.WifiSetup_ConnectAmbiMessage)), 60000, STEP));
        press(DialogInterface.BUTTON_POSITIVE);
        // Next moves on to the network survey page.
        next(setup);
    }

    /** Wi-Fi survey page: picks the network and gives its password. */
    private static void giveNetwork(ConfigActivity setup, String ssid, String password) {
        // The list is looked up again in each round, as the page fills in.
        assertTrue(TestApp.idleUntil(() -> texts(setup.findViewById(R.id.config_wifi_wifi_list)).contains(ssid), 60000, STEP));
        ViewGroup survey = setup.findViewById(R.id.config_wifi_wifi_list);
        for (int i = 0; i < survey.getChildCount(); i++) {
            if (texts(survey.getChildAt(i)).contains(ssid)) {
                survey.getChildAt(i).performClick();
            }
        }
        TestApp.idleUntil(() -> false, 200);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.config_wifi_dialog_edit)).setText(password);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void addNewUnit() throws Exception {
        // No network yet, since the unit is new.
        UnitServer unit = unit("UNIT-7F21", "A0:20:A6:00:7F:21", null);
        try {
            // A new address each run, so every run signs up an address that has not been used.
            String email = "owner" + System.nanoTime() + "@example.com";
            ConfigActivity setup = newAccount(email).get();
            nameRoomAtNewLocation(setup, "Den", "Beach house");
            joinUnitNetwork(setup);
            giveNetwork(setup, "HomeNet", "home-secret");
            assertTrue(TestApp.idleUntil(() -> dialogText().contains(setup.getString(R.string.WifiSetup_ConnectAPMessage)), 60000, STEP));
            // The unit has joined HomeNet, and the app has looked the unit up by its own id.
            assertEquals("HomeNet", unit.network());
            assertTrue(sent("GET /DeviceNirvana", "real_device_id=UNIT-7F21"));
            assertTrue(sent("PUT /User/"));
            // Only after this last dialog are the location, the unit and the unit's link to the
            // location created.
            press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(sent("PUT /Location", "name=Beach house", "timezone=Etc/GMT+1"));
            assertTrue(sent("POST /Device/", "room_name=Den"));
            assertTrue(sent("PUT /Location/"));

            // Page 9 starts remote pairing.
            assertTrue(TestApp.idleUntil(() -> setup.getCurrentPage() == 9));
            setup.findViewById(R.id.config_new_device_start).performClick();
            pickRemote(setup, "AR-200");
            testSignal(setup);
            setup.findViewById(R.id.button_yes).performClick();
            assertTrue(sent("PUT /BetaAppliance", "irprofile_id=1102"));
            assertTrue(TestApp.idleUntil(() -> setup.findViewById(R.id.config_pairing_confirm_button) != null));
            setup.findViewById(R.id.config_pairing_confirm_button).performClick();
            // Page 16 is the last; its start button closes the setup.
            assertTrue(TestApp.idleUntil(() -> setup.getCurrentPage() == 16));
            setup.findViewById(R.id.config_new_device_start).performClick();
            assertTrue(setup.isFinishing());

            // The launcher now opens the dashboard, named after the new room.
            Intent opened = relaunch();
            assertEquals(DeviceActivity.class.getName(), opened.getComponent().getClassName());
            DeviceActivity dashboard = Robolectric.buildActivity(DeviceActivity.class, opened).setup().get();
            TextView title = dashboard.findViewById(R.id.action_bar_title);
            assertTrue(TestApp.idleUntil(() -> title.getText().toString().equals("Den")));
        } finally {
            unit.stop();
        }
    }

    @Test
    public void newUnitGivenAWrongPasswordStaysOffline() throws Exception {
        UnitServer unit = unit("UNIT-7F22", "A0:20:A6:00:7F:22", null);
        try {
            ConfigActivity setup = newAccount("owner" + System.nanoTime() + "@example.com").get();
            nameRoomAtNewLocation(setup, "Den", "Beach house");
            joinUnitNetwork(setup);
            // A wrong password keeps the unit off every network.
            giveNetwork(setup, "HomeNet", "not-the-password");
            assertTrue(TestApp.idleUntil(() -> dialogText().contains(setup.getString(R.string.WifiSetup_ErrorMessage_AmbiOfflineErrorMessage)), 60000, STEP));
            // The unit never joined a network.
            assertNull(unit.network());
            // The app keeps asking whether the unit has come online.
            assertTrue(sent("GET /DeviceOnline"));
        } finally {
            unit.stop();
        }
    }

    @Test
    public void newUnitNotAnsweringShowsTheCommunicationError() throws Exception {
        // Started and stopped at once, so nothing answers at the unit's address.
        unit("UNIT-7F23", "A0:20:A6:00:7F:23", null).stop();
        ConfigActivity setup = newAccount("owner" + System.nanoTime() + "@example.com").get();
        nameRoomAtNewLocation(setup, "Den", "Beach house");
        joinUnitNetwork(setup);
        assertTrue(TestApp.idleUntil(() -> dialogText().contains(setup.getString(R.string.WifiSetup_ErrorMessage_CannotCommunicateAmbi)), 60000, STEP));
        press(DialogInterface.BUTTON_POSITIVE);
        // Back at page 3, where the Wi-Fi step starts again.
        assertEquals(3, setup.getCurrentPage());
    }

    @Test
    public void unfinishedSetupResumesAtTheWifiStep() throws Exception {
        UnitServer unit = unit("UNIT-7F24", "A0:20:A6:00:7F:24", null);
        try {
            ActivityController<ConfigActivity> left = newAccount("owner" + System.nanoTime() + "@example.com");
            nameRoomAtNewLocation(left.get(), "Den", "Beach house");
            // The setup is left after page 2, as if the app had been closed.
            left.pause().stop().destroy();

            Intent opened = relaunch();
            // The relaunch reopens the setup with controller 2, which starts at page 3.
            assertEquals(2, opened.getIntExtra(ConfigActivity.ARG_CONTROLLER, -1));
            ConfigActivity setup = Robolectric.buildActivity(ConfigActivity.class, opened).setup().get();
            assertEquals(3, setup.getCurrentPage());
            joinUnitNetwork(setup);
            giveNetwork(setup, "HomeNet", "home-secret");
            assertTrue(TestApp.idleUntil(() -> dialogText().contains(setup.getString(R.string.WifiSetup_ConnectAPMessage)), 60000, STEP));
            press(DialogInterface.BUTTON_POSITIVE);
            // The location and room named before the relaunch are still sent, so they were kept.
            assertTrue(sent("PUT /Location", "name=Beach house", "timezone=Etc/GMT+1"));
            assertTrue(sent("POST /Device/", "room_name=Den"));
        } finally {
            unit.stop();
        }
    }

    @Test
    public void addUnitByInvitationCode() throws Exception {
        // The owner shares the demo unit with the Guest role, using the owner's token, and gets
        // back a code.
        String code = TestApp.call("PUT", "/DeviceAuthorization?device_ids=" + DEVICE + "&role=Guest", null, "demo-token-1001").getString("device_auth_code");
        ConfigActivity setup = newAccount("guest" + System.nanoTime() + "@example.com").get();
        setup.findViewById(R.id.config_select_device_invite_layout).performClick();
        assertTrue(TestApp.idleUntil(() -> dialogText().contains(setup.getString(R.string.AddDevice_AddDeviceByCodeTitle))));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.config_wifi_dialog_edit)).setText(" " + code.toLowerCase() + " ");
        // The code was typed in lowercase with spaces around it; the request checked next must
        // still carry it exactly as issued.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(sent("GET /DeviceAuthorization?device_auth_code=" + code));
        // The flow closes once the unit is added.
        assertTrue(TestApp.idleUntil(setup::isFinishing));

        Intent opened = relaunch();
        // Relaunching opens the dashboard of the shared unit.
        assertEquals(DEVICE, opened.getStringExtra(DeviceActivity.ARG_DEVICE_ID));
    }
}
