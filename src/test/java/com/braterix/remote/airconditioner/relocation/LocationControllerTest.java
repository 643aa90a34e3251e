/*
 * Runs the location controller end to end under Robolectric. Before each test, a zone of this
 * phone is switched on through the geolocation screen. The test then feeds geofence transitions,
 * location fixes or location-setting changes, plays the scheduler and the foreground service by
 * hand, and checks the server requests, the failure store and the notifications. The usual path
 * is: deliver or fix queues a job; runJob takes that job off the scheduler and calls the matching
 * service's onHandleWork directly; the test then passes the request count it noted before the step
 * (its mark) to TestApp.sent. registered() is a probe and also a cleanup: it cancels job 200 and
 * clears the failure store. offline swaps the acmeair.baseUrl property for its steps and restores
 * it afterwards.
 */
package com.braterix.remote.airconditioner.relocation;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.JobIntentService;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.TestApp;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceActivity;
import com.braterix.remote.airconditioner.mainapp.geolocation.GeolocationActivity;
import com.braterix.remote.airconditioner.mainapp.geolocation.GeolocationActivityTest;
import com.braterix.remote.airconditioner.mainapp.geolocation.model.GeofenceManager;
import com.braterix.remote.airconditioner.mainapp.geolocation.prefs.FailUserZoneStore;
import com.braterix.remote.airconditioner.mainapp.settings.SettingsActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import static com.braterix.remote.airconditioner.mainapp.geolocation.GeolocationActivityTest.HOME;
import static com.braterix.remote.airconditioner.mainapp.geolocation.GeolocationActivityTest.PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's arrivals and departures: from the launcher (dashboard, the unit's settings, its
 * smart-events row) a zone of this phone is switched on in the home location, then Play services
 * (the stand-in) and the phone's location services deliver what they would, and the system's part
 * (running queued jobs and the foreground service's requests) is played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationControllerTest {
    /**
     * The point where arrivals are delivered. Departures use LATITUDE + 0.05, about 5.6 km north
     * since a degree of latitude is about 111 km, and the inside fix uses + 0.001, about 111 m
     * north.
     */
    private static final double LATITUDE = 1.3521, LONGITUDE = 103.8198;
    private AmbiApplication app;
    private ActivityController<DeviceActivity> dashboard;
    /**
     * The id GeolocationActivityTest.zone returned for this test's zone. The requests and the
     * store are checked against it, and notice(zone) reads the failure notification under the same
     * id.
     */
    private int zone;
    /**
     * Stays null until runServices sees the first start request, then keeps that one instance, so
     * later start and stop requests reach the service whose notification and self-stop are
     * checked.
     */
    private ServiceController<ForegroundService> service;

    @Before
    public void switchAZoneOnAsThisPhone() throws Exception {
        app = AmbiApplication.getInstance();
        // The support library keeps each job service's queue, and with it the job scheduler of the
        // first application a JVM made; each test is a fresh phone, so that cache is emptied.
        Field queues = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        queues.setAccessible(true);
        ((Map<?, ?>) queues.get(null)).clear();
        // Both location permissions are granted before the zone is switched on, since Android's
        // geofencing and location updates require them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The random 8-character suffix gives each test a distinct zone name, so the row lookup by
        // name below finds only the zone made here.
        String name = "Zone " + UUID.randomUUID().toString().substring(0, 8);
        zone = GeolocationActivityTest.zone(HOME, PHONE, 300, false, name);
        dashboard = TestApp.openDashboard();
        GeolocationActivity activity = GeolocationActivityTest.open(dashboard.get());
        ((SwitchCompat) GeolocationActivityTest.row(activity, name)
                .findViewById(R.id.content_switch)).setChecked(true);
        // Switching the row on does its work asynchronously. Waiting until the relocation manager
        // reports the zone stored means every test starts with the zone known to the controller.
        assertTrue(TestApp.idleUntil(() -> app.getRelocationManager().isZoneStored(zone)));
    }

    /**
     * Whether the home zones are geofences: Play services, seeing the phone arrive at home, tells
     * the app, which keeps the arrivals and queues its zone events job; the test takes both back.
     */
    public static boolean registered() {
        AmbiApplication app = AmbiApplication.getInstance();
        try {
            // An ENTER transition at the home point. If the zone is registered as a geofence, this
            // reaches the app's receiver.
            GeofencingClient.deliver(app, Geofence.GEOFENCE_TRANSITION_ENTER, at(LATITUDE, LONGITUDE));
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // Runs the main looper so the delivered intent is handled before the scheduler is checked.
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // A pending job 200, the zone events job, is the sign that the app heard the arrival.
        boolean heard = scheduler.getPendingJob(200) != null;
        // Cancelling the job and clearing the store undoes the probe, so a test can call
        // registered() and still check later sends from a clean state.
        scheduler.cancel(200);
        new FailUserZoneStore(app).clearAll();
        return heard;
    }

    /** Runs the foreground service's start and stop requests, as the system would. */
    private void runServices() {
        Intent intent;
        // Robolectric's getNextStartedService removes each intent it returns, so this loop drains
        // every start and stop request queued since the last call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(ForegroundService.class, intent).create();
            }
            // Every drained intent is passed to onStartCommand of the same service with flags 0
            // and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Runs the work queued under a job id (100 boot, 200 zone events), as the job scheduler would. */
    private boolean runJob(int id) {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Gives the app up to 3000 to queue the job. A false result means no such job appeared,
        // and the tests assert on that.
        if (!TestApp.idleUntil(() -> scheduler.getPendingJob(id) != null, 3000)) {
            return false;
        }
        // The job is taken off the scheduler before its work runs, so a later wait for the same id
        // sees only newly queued work.
        scheduler.cancel(id);
        // Only 100 picks the boot service. Any other id runs the zone events service.
        if (id == 100) {
            // onHandleWork is called directly with an empty intent, skipping the JobIntentService
            // queue that the setup emptied.
            Robolectric.buildService(BootIntentService.class).create().get().onHandleWork(new Intent());
        } else {
            Robolectric.buildService(UserLocationZonesIntentService.class).create().get().onHandleWork(new Intent());
        }
        return true;
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both the wall clock and the elapsed-realtime clock are set to now, so the location reads
        // as a fresh fix.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A location update from the phone's location services. */
    private void fix(Location location) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The user turns location off or on in the phone's settings, which tells of the change. */
    private void location(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
        // Changing the shadow's flag alone notifies no one, so the broadcast the system would send
        // is sent here.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // The condition never holds, so this always just runs the loopers for the full 300 to let
        // the receivers react.
        TestApp.idleUntil(() -> false, 300);
    }

    private CharSequence notice(int id) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // Gives null when no notification has that id, which the tests use to assert that no
        // notice is shown.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Runs the steps while the cloud API cannot be reached. */
    private void offline(Runnable steps) {
        String url = System.getProperty("acmeair.baseUrl");
        // Port 1 on the loopback address has no server, so every cloud call made inside the steps
        // fails.
        System.setProperty("acmeair.baseUrl", "http://127.0.0.1:1");
        try {
            steps.run();
        } finally {
            // Restored in finally, so a failed assertion inside the steps still leaves the next
            // test online.
            System.setProperty("acmeair.baseUrl", url);
        }
    }

    /** A departure that cannot be sent, left in the store with its sending mark cleared. */
    private void failedDeparture() {
        offline(() -> {
            try {
                // An EXIT transition about 5.6 km north of the home point, sent while the cloud
                // API cannot be reached.
                GeofencingClient.deliver(app, Geofence.GEOFENCE_TRANSITION_EXIT, at(LATITUDE + 0.05, LONGITUDE));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            assertTrue(runJob(200));
            // Exactly one stored event is expected, the departure, and it must have its flag
            // cleared.
            assertTrue(TestApp.idleUntil(() -> new FailUserZoneStore(app).loadModels(false).size() == 1
                    && !new FailUserZoneStore(app).loadModels(false).get(0).isFlag()));
        });
    }

    @Test
    public void aSwitchedOnZoneIsAGeofenceWithTheForegroundNoticeUntilSignOut() {
        assertTrue(registered());
        // Registering the zone started the foreground service. Running its request builds the
        // service whose notification is checked.
        runServices();
        assertEquals(app.getString(R.string.Geolocation_ForegroundServiceContent),
                shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Opens settings through menu item 2 of the dashboard.
        SettingsActivity settings = TestApp.openFromMenu(dashboard.get(), SettingsActivity.class, 2).get();
        settings.findViewById(R.id.settings_signout_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(registered());
        // Sign-out queued a stop request. Running it on the same service instance makes
        // isStoppedBySelf true.
        runServices();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void afterARebootANewProcessRegistersTheStoredZonesAgain() throws Exception {
        assertTrue(registered());
        // The phone restarts: Play services has no geofences, and the new process has only the
        // stored preferences, with a new geofence manager and controller as onCreate makes them.
        LocationServices.getGeofencingClient(app).removeGeofences(Collections.singletonList(app.getGeolocationManager().buildRequestId(HOME, zone)));
        Field manager = AmbiApplication.class.getDeclaredField("geolocationManager");
        Field controller = AmbiApplication.class.getDeclaredField("relocationManager");
        manager.setAccessible(true);
        controller.setAccessible(true);
        manager.set(app, new GeofenceManager());
        controller.set(app, new LocationController(app));
        // The boot broadcast must queue job 100, and running that job re-registers the stored
        // zones with the new manager and controller.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(runJob(100));
        int mark = TestApp.server().requests().size();
        // An arrival after the boot job is posted only if that job registered the zone again.
        GeofencingClient.deliver(app, Geofence.GEOFENCE_TRANSITION_ENTER, at(LATITUDE, LONGITUDE));
        assertTrue(runJob(200));
        assertTrue(TestApp.sent(mark, "POST /UserLocationZones", "location_zone_id=" + zone, "enter=true"));
    }

    @Test
    public void anArrivalIsPostedWithTheZonePhoneAndEnterFlag() throws Exception {
        int mark = TestApp.server().requests().size();
        GeofencingClient.deliver(app, Geofence.GEOFENCE_TRANSITION_ENTER, at(LATITUDE, LONGITUDE));
        assertTrue(runJob(200));
        assertTrue(TestApp.sent(mark, "POST /UserLocationZones", "location_zone_id=" + zone, "phone_identifier=" + PHONE, "enter=true"));
        // After the post succeeds, nothing is left in the failure store.
        assertTrue(TestApp.idleUntil(() -> new FailUserZoneStore(app).isEmpty()));
    }

    @Test
    public void anArrivalIsPostedWithWhereThePhoneWas() throws Exception {
        int mark = TestApp.server().requests().size();
        GeofencingClient.deliver(app, Geofence.GEOFENCE_TRANSITION_ENTER, at(LATITUDE, LONGITUDE));
        assertTrue(runJob(200));
        // The expected lat and lng parts are the leading digits of LATITUDE and LONGITUDE.
        assertTrue(TestApp.sent(mark, "POST /UserLocationZones", "location_zone_id=" + zone, "lat=1.352", "lng=103.819"));
    }

    @Test
    public void aFailedSendIsKeptAndRetriedOnTheNextLocationUpdate() {
        failedDeparture();
        // A departure that has just failed shows no notice yet.
        assertEquals(null, notice(zone));
        int mark = TestApp.server().requests().size();
        // A fix at the departed point, now online, queues job 200 again, and that run resends the
        // stored departure.
        fix(at(LATITUDE + 0.05, LONGITUDE));
        assertTrue(runJob(200));
        assertTrue(TestApp.sent(mark, "POST /UserLocationZones", "location_zone_id=" + zone, "enter=false"));
        assertTrue(TestApp.idleUntil(() -> new FailUserZoneStore(app).isEmpty()));
    }

    @Test
    public void afterEightMinutesOfFailureANoticeShows() {
        // A departure recorded nine minutes ago that has not been sent since.
        new FailUserZoneStore(app).saveModel(HOME, zone, 300, LATITUDE + 0.05, LONGITUDE, false, "enter_false",
                System.currentTimeMillis() - 9 * 60000, false);
        offline(() -> {
            // The retry triggered by this fix fails again while offline, and the event's age then
            // brings up the notice under the zone's id.
            fix(at(LATITUDE + 0.05, LONGITUDE));
            assertTrue(runJob(200));
            assertTrue(TestApp.idleUntil(() -> notice(zone) != null));
        });
        assertEquals(app.getString(R.string.Geolocation_FailUserLocationZonesErrorMessage), notice(zone).toString());
    }

    @Test
    public void a403FromAnotherPhoneDropsTheEventAndTheGeofence() throws Exception {
        // Gives the zone to another phone on the server, so this phone's event for it is refused.
        TestApp.call("PUT", "/LocationZones/" + zone, new JSONObject().put("phone_identifier", "another-phone"));
        GeofencingClient.deliver(app, Geofence.GEOFENCE_TRANSITION_ENTER, at(LATITUDE, LONGITUDE));
        assertTrue(runJob(200));
        // The refused zone is dropped from the controller, and nothing is kept in the store for a
        // retry.
        assertTrue(TestApp.idleUntil(() -> !app.getRelocationManager().isZoneStored(zone)));
        assertTrue(new FailUserZoneStore(app).isEmpty());
    }

    @Test
    public void theFirstAccurateFixAfterResumeRecordsInsideOrOutside() {
        int mark = TestApp.server().requests().size();
        Location inside = at(LATITUDE + 0.001, LONGITUDE);
        // An accuracy of 20 at a point about 111 m from the home point. With no geofence
        // transition, this fix alone queues job 200 and is posted as an arrival.
        inside.setAccuracy(20);
        fix(inside);
        assertTrue(runJob(200));
        assertTrue(TestApp.sent(mark, "POST /UserLocationZones", "location_zone_id=" + zone, "enter=true"));
    }

    @Test
    public void locationOffStopsGeofencingAndBackRestartsIt() {
        // Runs the pending start request, so the service exists before location is switched off.
        runServices();
        location(false);
        assertFalse(registered());
        // The location-off and resume messages both use notification id 0.
        assertEquals(app.getString(R.string.Geolocation_LocationProviderOffMessage), notice(0).toString());
        // Runs the request queued by switching location off before switching it back on.
        runServices();
        location(true);
        assertTrue(registered());
        assertEquals(app.getString(R.string.Geolocation_LocationProviderResumeMessage), notice(0).toString());
    }
}
