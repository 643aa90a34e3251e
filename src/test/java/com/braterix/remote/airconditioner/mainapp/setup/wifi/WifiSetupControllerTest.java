/*
 * Drives WifiSetupController against a UnitServer on the loopback address. Setup starts the server
 * with one network, points the controller's connection at it through two system properties, and
 * connects with auto-connect on, so each test begins on a live link. Codes the controller reports
 * come back through the MessageSender into acknowledged. The frames the unit received are read
 * back from the server to check their sequence numbers. Teardown stops the connection before
 * shutting down the controller and the server.
 */
package com.braterix.remote.airconditioner.mainapp.setup.wifi;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.TestApp;
import com.braterix.remote.airconditioner.comm.SocketConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.UnitServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The unit link the setup flows rest on: WifiSetupController's commands over comm/'s frames to the
 * unit stand-in, the frames' sequence numbers, and the connection's recovery when the unit goes away.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupControllerTest {
    private UnitServer unit;
    /**
     * Codes the controller hands to its MessageSender, in arrival order; the reconnect test clears
     * it so only replies after the drop count.
     */
    private final List<String> acknowledged = new ArrayList<>();
    private WifiSetupController controller;

    @Before
    public void connect() throws Exception {
        unit = new UnitServer("UNIT-C0DE", "A0:20:A6:00:C0:DE", null, null);
        unit.addNetwork("HomeNet", "WPA2PSK", 70, "home-secret");
        // The tests rely on these host and port properties, not the address passed to connect, to
        // reach the server; connect returns 0 once the link is open.
        System.setProperty("acmeair.unitHost", "127.0.0.1");
        System.setProperty("acmeair.unitPort", String.valueOf(unit.port()));
        controller = new WifiSetupController(AmbiApplication.getInstance(), new WifiSetupController.MessageSender() {
            @Override
            public void send(String code) {
                acknowledged.add(code);
            }
        }, new WifiSetupState(), new ArrayList<NetworkInfo2>());
        // Auto-connect is what the second test needs for the link to come back after the unit
        // drops it.
        controller.setAutoConnect(true);
        assertEquals(0, controller.connect("10.46.46.1", 8070));
    }

    @After
    public void disconnect() {
        controller.stopConnection();
        controller.shutdown();
        unit.stop();
    }

    @Test
    public void credentialsKeepOneTwoDigitSequencePastHundredSends() {
        controller.sendRaw("FIRST_TEST");
        assertTrue(TestApp.idleUntil(() -> controller.isEchoed("FIRST_TEST")));
        // Each send yields two frames under one sequence number, WS with the network and WP with
        // the password, so 101 sends give 202 frames.
        for (int i = 0; i < 100; i++) {
            controller.sendWifiCredentials("HomeNet", "wrong-" + i);
        }
        controller.sendWifiCredentials("HomeNet", "home-secret");
        assertTrue(TestApp.idleUntil(() -> credentials().contains("00 WP home-secret"), 30000));
        List<String> credentials = credentials();
        assertEquals(202, credentials.size());
        // The hundredth send (i = 99) carries 99 and the next one wraps to 00, so the sequence
        // never grows to three digits.
        assertEquals("99 WP wrong-99", credentials.get(199));
        assertEquals("00 WS HomeNet", credentials.get(200));
        assertTrue(TestApp.idleUntil(() -> "HomeNet".equals(unit.network())));
    }

    private List<String> credentials() {
        List<String> credentials = new ArrayList<>();
        for (String request : unit.received()) {
            // Frames start with a two-digit sequence and a space, so index 3 is the command's
            // first letter; this keeps only the WS and WP frames.
            if (request.startsWith("W", 3)) {
                credentials.add(request);
            }
        }
        return credentials;
    }

    @Test
    public void repliesArriveAgainAfterTheUnitDropsTheConnection() {
        controller.sendRaw("FIRST_TEST");
        assertTrue(TestApp.idleUntil(() -> controller.isEchoed("FIRST_TEST")));
        acknowledged.clear();
        unit.dropConnections();
        controller.requestWifiInfo();
        // PV can only arrive over a reopened connection, since the unit closed the old one.
        assertTrue(TestApp.idleUntil(() -> acknowledged.contains("PV")));
    }

    @Test
    public void pollAfterAFailedOpenReportsFailureSoTheLinkRetries() {
        // A host this machine refuses at once, as a phone that has left the unit's network does.
        System.setProperty("acmeair.unitHost", "127.255.255.255");
        // The constructor reads the host property, so restoring it straight away still leaves this
        // connection aimed at the refusing address.
        SocketConnection connection = new SocketConnection("10.46.46.1", 8070);
        System.setProperty("acmeair.unitHost", "127.0.0.1");
        assertEquals(1, connection.open());
        assertEquals(-1, connection.poll(null));
    }
}
