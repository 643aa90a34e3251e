/*
 * Tests the smart-events screen of a location against TestApp's server. Zones and rules are
 * created directly with TestApp.call, and the screen is opened either from the dashboard unit's
 * settings row or with a built intent. Helpers look up fragments by the tags "main", "rule" and
 * "Arrival_Departure", and treat one as shown only once it is resumed. They wait for a new dialog
 * by comparing against the last dialog seen before an action, and read zones back from the server
 * by id. Most tests take the request count before an action and then check with TestApp.sent what
 * was sent after it.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.TestApp;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceActivity;
import com.braterix.remote.airconditioner.mainapp.geolocation.adapter.ChoiceItem;
import com.braterix.remote.airconditioner.mainapp.geolocation.model.ZoneRule;
import com.braterix.remote.airconditioner.mainapp.notifications.OneSignal;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The smart events of a location, each job from the launcher: log in, the dashboard, the unit's
 * settings, then their smart-events row (a location with no unit gets the intent that row makes),
 * against the cloud API stand-in. Zones made beforehand stand in the stand-in's store as the
 * server would hold them.
 */
@RunWith(RobolectricTestRunner.class)
public class GeolocationActivityTest {
    /**
     * Location id used for seeded zones and for the dashboard unit's location.
     */
    public static final String HOME = "2001";
    /** The Android id TestApp gives the phone. */
    public static final String PHONE = "a1b2c3d4e5f6";

    /**
     * Makes a zone of the seeded user with its rule (arrive: comfort, leave: off, the living room
     * unit) in the stand-in's store, tracked by the given phone; returns its id.
     */
    public static int zone(String location, String phone, int radius, boolean enabled, String name) throws Exception {
        // The zone is posted first, because the rule posted next links to it through the id read
        // from the response's data.
        int id = TestApp.call("POST", "/LocationZones", new JSONObject().put("user_id", "1001").put("location_id", location)
                .put("phone_identifier", phone).put("radius", radius).put("enabled", enabled)).getJSONObject("data").getInt("id");
        // Both triggers use the criteria always. Arrival runs the Climate action and leaving runs
        // Off, each with target 1.
        TestApp.call("POST", "/LocationZoneRules", new JSONObject().put("location_zone_id", id).put("name", name)
                .put("device_ids", "dev-3001")
                .put("enter_trigger", new JSONObject("{\"name\":\"enter\",\"action\":{\"action_mode\":\"Climate\",\"action_target\":1},\"trigger_rule\":{\"criteria\":\"always\"}}"))
                .put("leave_trigger", new JSONObject("{\"name\":\"leave\",\"action\":{\"action_mode\":\"Off\",\"action_target\":1},\"trigger_rule\":{\"criteria\":\"always\"}}")));
        return id;
    }

    /** Taps the smart-events row of the dashboard unit's settings; returns the intent it starts. */
    static Intent smartEventsRow(DeviceActivity dashboard) {
        // tapUnitSetting finds the settings row by its title string; the result is null if the row
        // starts nothing.
        return shadowOf(TestApp.tapUnitSetting(dashboard, R.string.Geolocation_GeolocationTitle)).getNextStartedActivity();
    }

    /** Opens the smart events of the unit's location (HOME) as the app does, from the dashboard, and waits for the main page. */
    public static GeolocationActivity open(DeviceActivity dashboard) {
        return open(smartEventsRow(dashboard));
    }

    /** A location with no unit has no settings row: opens it with the intent the row makes and waits for the main page. */
    static GeolocationActivity open(String location) {
        // The intent carries only the location id and the fixed name Home, which is all
        // open(Intent) supplies.
        return open(new Intent(AmbiApplication.getInstance(), GeolocationActivity.class)
                .putExtra(GeolocationActivity.ARG_LOCATION_ID, location).putExtra(GeolocationActivity.ARG_LOCATION_NAME, "Home"));
    }

    private static GeolocationActivity open(Intent intent) {
        GeolocationActivity activity = Robolectric.buildActivity(GeolocationActivity.class, intent).setup().get();
        // Loading counts as done only when the main page is resumed and the progress bar is gone.
        // Otherwise an AssertionError is thrown rather than handing back a half-loaded screen.
        if (!TestApp.idleUntil(() -> page(activity, "main") != null
                && activity.findViewById(R.id.geolocation_progressbar).getVisibility() == View.GONE)) {
            throw new AssertionError("the smart events did not load");
        }
        return activity;
    }

    /** The zone row on the main page whose name is given, or null. */
    public static View row(GeolocationActivity activity, String name) {
        ViewGroup list = activity.findViewById(R.id.zones_list);
        // If the list is not there yet, the loop does not run and null is returned instead of
        // throwing.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Names must match exactly. With duplicate names, the first row wins.
            if (((TextView) list.getChildAt(i).findViewById(R.id.content_textview)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static Fragment page(GeolocationActivity activity, String tag) {
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is added but not yet resumed counts as absent, so waits do not end in
        // the middle of a fragment transaction.
        return page != null && page.isResumed() ? page : null;
    }

    /** Waits for the page with the tag to show. */
    private static void waitFor(GeolocationActivity activity, String tag) {
        // The tag is the failure message when the page never appears.
        assertTrue(tag, TestApp.idleUntil(() -> page(activity, tag) != null));
    }

    /** Opens a zone's rule page from its name on the main page. */
    private static void edit(GeolocationActivity activity, String name) {
        // The tap goes to the row's text and not its switch, which opens the rule page instead of
        // toggling the zone.
        row(activity, name).findViewById(R.id.content_textview).performClick();
        waitFor(activity, "rule");
    }

    /** On the arrival (or departure) page: picks the action and trigger rows, then goes back with the back key. */
    private static void choose(GeolocationActivity activity, int row, int action, int trigger) {
        activity.findViewById(row).performClick();
        // Waits until the arrival and departure page is resumed before tapping rows in its lists.
        waitFor(activity, "Arrival_Departure");
        ((ViewGroup) activity.findViewById(R.id.rules_list)).getChildAt(action).findViewById(R.id.content_layout).performClick();
        ((ViewGroup) activity.findViewById(R.id.triggers_list)).getChildAt(trigger).findViewById(R.id.content_layout).performClick();
        // The back key goes to the page's own view instead of the activity, so the page's key
        // handling returns to the rule page, which is then waited for.
        page(activity, "Arrival_Departure").getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(activity, "rule");
    }

    /** The dialog shown after the one given (which may be null). */
    private static AlertDialog dialogAfter(Dialog before) {
        // The dialog must be a different instance from before and must be showing. A dialog shown
        // earlier and still on screen does not count.
        assertTrue(TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog that the action shows. */
    private static AlertDialog dialogOf(Runnable action) {
        // Read before the action runs, so a dialog that is already up is not taken for the new
        // one.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        return dialogAfter(before);
    }

    /** The zone as the stand-in's store holds it. */
    public static JSONObject serverZone(String location, int id) throws Exception {
        // Fetches every zone of the location and scans by id. The result is null when the zone no
        // longer exists.
        JSONArray zones = TestApp.call("GET", "/LocationZones?location_id=" + location, null).getJSONArray("data");
        for (int i = 0; i < zones.length(); i++) {
            if (zones.getJSONObject(i).getInt("id") == id) {
                return zones.getJSONObject(i);
            }
        }
        return null;
    }

    /** The radii of the circles on the map of a page. */
    private static List<Double> circles(Fragment page) {
        // A one-element array lets the callback lambda hand the map back to this method.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The map may arrive later, so this waits for it. If it never comes, map[0] stays null and
        // the loop below throws.
        TestApp.idleUntil(() -> map[0] != null);
        List<Double> radii = new ArrayList<>();
        for (Circle circle : map[0].circles()) {
            radii.add(circle.getRadius());
        }
        return radii;
    }

    @Test
    public void opensThroughTheLoadChainThenListsAndDrawsTheZones() throws Exception {
        int id = zone(HOME, PHONE, 800, true, "Office");
        DeviceActivity dashboard = TestApp.openDashboard().get();
        // Taken after the dashboard has opened, so only the requests made while loading the smart
        // events are checked.
        int mark = TestApp.server().requests().size();
        GeolocationActivity activity = open(dashboard);
        assertTrue(TestApp.sent(mark, "GET /Location?location_id=" + HOME));
        assertTrue(TestApp.sent(mark, "GET /LocationZones?location_id=" + HOME));
        assertTrue(TestApp.sent(mark, "GET /LocationZoneRules?location_zone_id=" + id));
        // Matched without an appliance id.
        assertTrue(TestApp.sent(mark, "GET /IrFeature?appliance_id="));
        assertTrue(((SwitchCompat) row(activity, "Office").findViewById(R.id.content_switch)).isChecked());
        // The seeded 800 m radius must be drawn as a circle of radius 800.0.
        assertTrue(circles(page(activity, "main")).contains(800.0));
    }

    @Test
    public void withNoZoneTheIntroShowsFirst() throws Exception {
        // A new location with no zone and no unit, so it has no settings row and is opened by
        // intent.
        String office = TestApp.call("PUT", "/Location", new JSONObject().put("name", "Studio")
                .put("latitude", 1.29).put("longitude", 103.85)).getString("location_id");
        TestApp.logIn();
        GeolocationActivity activity = open(office);
        // With no zone, the intro is started on top of the main page.
        Intent intro = shadowOf(activity).getNextStartedActivity();
        assertEquals(GeolocationIntroActivity.class.getName(), intro.getComponent().getClassName());
        GeolocationIntroActivity introActivity = Robolectric.buildActivity(GeolocationIntroActivity.class, intro).setup().get();
        introActivity.findViewById(R.id.skip_button).performClick();
        assertTrue(introActivity.isFinishing());
    }

    @Test
    public void withNoNetworkOffersTryAgainOrCancel() {
        Intent intent = smartEventsRow(TestApp.openDashboard().get());
        ConnectivityManager connectivity = (ConnectivityManager) AmbiApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both Wi-Fi and mobile info means the activity finds no connection when it is
        // created.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // Read before the activity is built, because the error dialog appears during setup.
        Dialog before = ShadowDialog.getLatestDialog();
        GeolocationActivity activity = Robolectric.buildActivity(GeolocationActivity.class, intent).setup().get();
        AlertDialog dialog = dialogAfter(before);
        assertEquals(activity.getString(R.string.Geolocation_NetworkConnectivityErrorMessage),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.CommonString_TryAgain), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button cancels and finishes the screen instead of retrying.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(TestApp.idleUntil(activity::isFinishing));
    }

    @Test
    public void createsAZoneThenItsRule() throws Exception {
        GeolocationActivity activity = open(TestApp.openDashboard().get());
        activity.findViewById(R.id.geolocation_add_layout).performClick();
        waitFor(activity, "rule");
        // The condition never holds, so this waits the full 300 ms for the rule page to settle
        // before its fields are filled.
        TestApp.idleUntil(() -> false, 300);
        ((EditText) activity.findViewById(R.id.rule_name_editext)).setText("Gym");
        ((SeekBar) activity.findViewById(R.id.radius_seekbar)).setProgress(800);
        // Arrival row 1 with trigger row 2 is sent as Temperature with first_in. Departure row 0
        // with trigger row 2 is sent as Off with last_out.
        choose(activity, R.id.geolocation_arrival_layout, 1, 2);
        choose(activity, R.id.geolocation_departure_layout, 0, 2);
        ((ViewGroup) activity.findViewById(R.id.devices_list)).getChildAt(0).findViewById(R.id.content_layout).performClick();
        int mark = TestApp.server().requests().size();
        activity.findViewById(R.id.confirm_button).performClick();
        // The new zone is tied to this phone's identifier.
        assertTrue(TestApp.sent(mark, "POST /LocationZones", "location_id=" + HOME, "phone_identifier=" + PHONE, "radius=1000.0"));
        assertTrue(TestApp.sent(mark, "POST /LocationZoneRules", "name=Gym", "device_ids=dev-3001",
                "\"action_mode\":\"Temperature\"", "\"action_target\":25", "\"criteria\":\"first_in\"",
                "\"action_mode\":\"Off\"", "\"criteria\":\"last_out\""));
        waitFor(activity, "main");
        assertNotNull(row(activity, "Gym"));
    }

    @Test
    public void editsAZoneAndItsRuleKeepingTheTriggerIds() throws Exception {
        int id = zone(HOME, PHONE, 800, true, "Cafe");
        // The rule is read before editing so its leave trigger id can be compared with what is
        // sent.
        JSONObject rule = TestApp.call("GET", "/LocationZoneRules?location_zone_id=" + id, null).getJSONArray("data").getJSONObject(0);
        GeolocationActivity activity = open(TestApp.openDashboard().get());
        edit(activity, "Cafe");
        ((EditText) activity.findViewById(R.id.rule_name_editext)).setText("Corner cafe");
        // Departure action row 5 is sent as Notification.
        choose(activity, R.id.geolocation_departure_layout, 5, 0);
        int mark = TestApp.server().requests().size();
        activity.findViewById(R.id.confirm_button).performClick();
        assertTrue(TestApp.sent(mark, "PUT /LocationZones/" + id, "phone_identifier=" + PHONE, "enabled=true"));
        // The leave trigger's existing trigger_id must come back as "id", so the edit keeps the
        // trigger's id.
        assertTrue(TestApp.sent(mark, "PUT /LocationZoneRules/" + rule.getInt("id"), "name=Corner cafe",
                "\"id\":" + rule.getJSONObject("leave_trigger").getInt("trigger_id"), "\"action_mode\":\"Notification\""));
        waitFor(activity, "main");
        assertNotNull(row(activity, "Corner cafe"));
    }

    @Test
    public void backWithUnsavedChangesOffersSaveOrDiscard() throws Exception {
        int id = zone(HOME, PHONE, 800, true, "Park");
        GeolocationActivity activity = open(TestApp.openDashboard().get());
        // Taken before editing, so the save made by the second back press is found.
        int mark = TestApp.server().requests().size();
        edit(activity, "Park");
        ((EditText) activity.findViewById(R.id.rule_name_editext)).setText("Big park");
        AlertDialog dialog = dialogOf(activity::onBackPressed);
        assertEquals(activity.getString(R.string.Geolocation_ChangesNotYetSaveErrorMessage),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button discards the changes, so the row keeps its old name.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(activity, "main");
        assertNotNull(row(activity, "Park"));
        edit(activity, "Park");
        ((EditText) activity.findViewById(R.id.rule_name_editext)).setText("Big park");
        // The positive button saves before leaving, which sends the zone update.
        dialogOf(activity::onBackPressed).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestApp.sent(mark, "PUT /LocationZones/" + id));
        waitFor(activity, "main");
        // The renamed row may only appear after the list reloads, so the test waits for it.
        assertTrue(TestApp.idleUntil(() -> row(activity, "Big park") != null));
    }

    @Test
    public void radiusStaysWithin200And5000Metres() throws Exception {
        // 6000 m is above the 5000 m top of the range.
        int id = zone(HOME, PHONE, 6000, true, "Far");
        GeolocationActivity activity = open(TestApp.openDashboard().get());
        edit(activity, "Far");
        SeekBar radius = activity.findViewById(R.id.radius_seekbar);
        // The maximum 4800 plus the 200 m floor gives 5000. The stored 6000 is clamped to progress
        // 4800.
        assertEquals(4800, radius.getMax());
        assertEquals(4800, radius.getProgress());
        int mark = TestApp.server().requests().size();
        activity.findViewById(R.id.confirm_button).performClick();
        // Saving without moving the bar sends 5000.0, the clamped value.
        assertTrue(TestApp.sent(mark, "PUT /LocationZones/" + id, "radius=5000.0"));
    }

    @Test
    public void switchesAZoneOffThenRemovesIt() throws Exception {
        int id = zone(HOME, PHONE, 800, true, "Pool");
        GeolocationActivity activity = open(TestApp.openDashboard().get());
        int mark = TestApp.server().requests().size();
        ((SwitchCompat) row(activity, "Pool").findViewById(R.id.content_switch)).setChecked(false);
        assertTrue(TestApp.sent(mark, "PUT /LocationZones/" + id, "enabled=false"));
        // The server holds enabled as the string "0".
        assertEquals("0", serverZone(HOME, id).getString("enabled"));
        edit(activity, "Pool");
        // The positive button confirms the removal.
        dialogOf(activity.findViewById(R.id.remove_button)::performClick).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestApp.sent(mark, "DELETE /LocationZones/" + id));
        waitFor(activity, "main");
        assertNull(row(activity, "Pool"));
    }

    @Test
    public void removingAZoneAlreadyGoneCountsAsRemoved() throws Exception {
        int id = zone(HOME, PHONE, 800, true, "Shop");
        GeolocationActivity activity = open(TestApp.openDashboard().get());
        // The zone is deleted on the server behind the open screen, so the app's own delete meets
        // a zone that is already gone.
        TestApp.call("DELETE", "/LocationZones/" + id, null);
        edit(activity, "Shop");
        AlertDialog confirm = dialogOf(activity.findViewById(R.id.remove_button)::performClick);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity, "main");
        assertNull(row(activity, "Shop"));
        // No dialog appears after the confirmation, so no error is shown for the missing zone.
        assertTrue(ShadowDialog.getLatestDialog() == confirm);
    }

    /** Whether the push SDK stand-in is subscribed (it keeps that to itself; the app's wrapper keeps nothing). */
    private static boolean pushSubscribed() throws Exception {
        // Read by reflection because the field is private and static.
        Field subscribed = com.onesignal.OneSignal.class.getDeclaredField("subscribed");
        subscribed.setAccessible(true);
        return subscribed.getBoolean(null);
    }

    @Test
    public void tracksThisPhoneThenRegistersPushAndAsksForThePermissions() throws Exception {
        String office = TestApp.call("PUT", "/Location", new JSONObject().put("name", "Desk")
                .put("latitude", 1.28).put("longitude", 103.84)).getString("location_id");
        // The zone is tracked by another phone, so opening the screen asks to track this one.
        int id = zone(office, "another-phone", 500, true, "Desk");
        TestApp.logIn();
        // The phone: push unsubscribed (as after a sign-out), notifications off, the app under
        // battery optimisation, and a settings screen that lifts it.
        OneSignal.PushNotifications.logout();
        AmbiApplication app = AmbiApplication.getInstance();
        // Notifications are off, so the permission dialog shows its notification row.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        ComponentName battery = new ComponentName("com.android.settings", "com.android.settings.BatterySettings");
        IntentFilter filter = new IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // Implicit intents started by an activity resolve only to filters with the default
        // category, so it is added for the battery screen to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(battery);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(battery, filter);
        Dialog before = ShadowDialog.getLatestDialog();
        GeolocationActivity activity = open(office);
        AlertDialog track = dialogAfter(before);
        assertEquals(activity.getString(R.string.Geolocation_TrackThisPhoneMessage),
                ((TextView) track.findViewById(android.R.id.message)).getText().toString());
        int mark = TestApp.server().requests().size();
        track.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The trailing space stops this from matching a PUT to /LocationZones/ with an id; this is
        // the bulk request that names the zone.
        assertTrue(TestApp.sent(mark, "PUT /LocationZones ", "zone_ids=" + id, "phone_identifier=" + PHONE));
        assertEquals(PHONE, serverZone(office, id).getJSONObject("phone").getString("phone_identifier"));
        assertTrue(pushSubscribed());
        // The permission dialog follows the tracking dialog.
        View request = dialogAfter(track).findViewById(R.id.smartEventPermissionRequestDialogId);
        // Location is asked for with the system's permission request; the other two rows open
        // their settings screens.
        int[] rows = {R.id.permission_dialog_request1, R.id.permission_dialog_request2, R.id.permission_dialog_request3};
        String[] screens = {"android.content.pm.action.REQUEST_PERMISSIONS",
                Settings.ACTION_APP_NOTIFICATION_SETTINGS, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS};
        // Each row must be visible, and its button must start the screen at the same index.
        for (int i = 0; i < rows.length; i++) {
            assertEquals(View.VISIBLE, request.findViewById(rows[i]).getVisibility());
            request.findViewById(rows[i]).findViewById(R.id.permission_button).performClick();
            assertEquals(screens[i], shadowOf(activity).getNextStartedActivity().getAction());
        }
        // Fine location is the permission the system request asked for.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void triggerJsonCarriesTheIdActionAndCriteria() throws Exception {
        ChoiceItem off = new ChoiceItem("Off", "Off");
        // The selection, 42, carries the existing trigger id into the JSON.
        off.setSelection(42);
        off.setSliderValue(1);
        // true builds the leave trigger.
        JSONObject leave = ZoneRule.buildTriggerJson(true, off, new ChoiceItem("ac_on", ""));
        assertEquals(42, leave.getInt("id"));
        assertEquals("leave", leave.getString("name"));
        assertEquals("Off", leave.getJSONObject("action").getString("action_mode"));
        assertEquals("ac_on", leave.getJSONObject("trigger_rule").getString("criteria"));
        JSONObject notify = ZoneRule.buildTriggerJson(true, new ChoiceItem("Notification", ""), new ChoiceItem("always", ""));
        // With no selection set, no id is written.
        assertFalse(notify.has("id"));
        // For leaving with a Notification, the criteria always is sent as last_out,ac_on joined by
        // AND.
        assertEquals("last_out,ac_on", notify.getJSONObject("trigger_rule").getString("criteria"));
        assertEquals("AND", notify.getJSONObject("trigger_rule").getString("operator"));
        // false builds the enter trigger. With No_Action, the criteria becomes always even though
        // first_in was passed.
        JSONObject none = ZoneRule.buildTriggerJson(false, new ChoiceItem("No_Action", ""), new ChoiceItem("first_in", ""));
        assertEquals("enter", none.getString("name"));
        assertEquals("always", none.getJSONObject("trigger_rule").getString("criteria"));
    }
}
