/*
 * Stands in for the air-conditioner controller unit that the app sets up over TCP (port 8070, at
 * 10.46.46.1 on the unit's own access point or at its LAN address). A small TCP server on
 * 127.0.0.1 speaking comm/'s frames: a request is 0x07, a two-character sequence, 'N', a two-letter
 * code and a text argument, ended by 0x0D; each answer is 0x07, the same sequence, '0' (done) or
 * '1' (refused), 'N', the code and a text payload, ended by 0x0D. It keeps its identity (unique id
 * and MAC), the networks around it (added by whoever starts it, as the room it stands in), its
 * bandwidth, the network it was told to join and the IR signals its receiver picks up. Once told a
 * network's name and password (WS and WP of one sequence) it joins that network when it is there
 * and the password fits, and tells the cloud stand-in whether it is online.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UnitServer {

    private final String uniqueId;
    private final String mac;
    private final CloudApiServer cloud;
    private final ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    /** ssid -> {security, signal, password} */
    private final Map<String, String[]> networks = new LinkedHashMap<>();
    private String bandwidth = "HT20";
    private String network;
    private String toldSsid, toldSsidSeq, toldPassword, toldPasswordSeq;
    private boolean capturing;
    private String lastSignal;
    private int signals;

    /**
     * Starts a unit on a free port of 127.0.0.1, on the given network (null for a new unit, on
     * none yet); cloud may be null (no cloud to report to).
     */
    public UnitServer(String uniqueId, String mac, String network, CloudApiServer cloud) throws IOException {
        this.uniqueId = uniqueId;
        this.mac = mac;
        this.network = network;
        this.cloud = cloud;
        server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        synchronized (clients) {
                            clients.add(s);
                        }
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(s);
                            }
                        }, "unit-standin-client");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "unit-standin");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** A network the unit can see; signal 0-100, security "NONE", "WPA2PSK", "WEP" and so on. */
    public synchronized void addNetwork(String ssid, String security, int signal, String password) {
        networks.put(ssid, new String[]{security, String.valueOf(signal), password});
    }

    /** The network the unit has joined, or null. */
    public synchronized String network() {
        return network;
    }

    /** A button of the AC's own remote is pressed near the unit: its receiver keeps the signal while capturing. */
    public synchronized void pressRemote(String code) {
        if (capturing) {
            lastSignal = code;
            signals++;
        }
    }

    /** The requests received so far, "sequence code argument" each. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Closes the open connections, as a unit that restarts. */
    public void dropConnections() {
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException e) {
                    // already closed
                }
            }
            clients.clear();
        }
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        dropConnections();
    }

    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream frame = null;
            int b;
            while ((b = in.read()) != -1) {
                if (b == 7) {
                    frame = new ByteArrayOutputStream();
                } else if (b == 13 && frame != null) {
                    String request = new String(frame.toByteArray(), StandardCharsets.ISO_8859_1);
                    frame = null;
                    if (request.length() >= 5) {
                        String seq = request.substring(0, 2), code = request.substring(3, 5), arg = request.substring(5);
                        synchronized (received) {
                            received.add(seq + " " + code + " " + arg);
                        }
                        String payload = answer(seq, code, arg);
                        String reply = "\u0007" + seq + (payload == null ? "1" : "0") + "N" + code
                                + (payload == null ? "" : payload) + "\r";
                        synchronized (out) {
                            out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                            out.flush();
                        }
                    }
                } else if (b != '\n' && frame != null) {
                    frame.write(b);
                }
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** The payload answering one request, or null when the unit refuses it. */
    private synchronized String answer(String seq, String code, String arg) {
        switch (code) {
            case "EH":
                return arg;
            case "DC":
                return mac + " " + uniqueId;
            case "ID":
                return uniqueId;
            case "PV":
                return "14";
            case "WN":
                if (!arg.isEmpty()) {
                    bandwidth = arg;
                }
                return bandwidth;
            case "SS": {
                StringBuilder b = new StringBuilder();
                int i = 0;
                for (Map.Entry<String, String[]> e : networks.entrySet()) {
                    b.append(String.format("%-4s%-33s%-20s%-23s%-26s", ++i, e.getKey(), bssid(e.getKey()),
                            e.getValue()[0], e.getValue()[1]));
                }
                return b.toString();
            }
            case "SJ":
                try {
                    JSONArray list = new JSONArray();
                    int i = 0;
                    for (Map.Entry<String, String[]> e : networks.entrySet()) {
                        list.put(new JSONObject().put("channel", String.valueOf(++i)).put("ssid", e.getKey())
                                .put("bssid", bssid(e.getKey())).put("security", e.getValue()[0])
                                .put("signal", e.getValue()[1]));
                    }
                    return list.toString();
                } catch (JSONException e) {
                    return null;
                }
            case "WS":
                toldSsid = arg;
                toldSsidSeq = seq;
                join();
                return "";
            case "WP":
                toldPassword = arg;
                toldPasswordSeq = seq;
                join();
                return "";
            case "WA":
                return network == null ? null : String.format("%-32s", network) + networks.get(network)[1];
            case "WQ":
                return network == null ? null : networks.get(network)[1];
            case "FC":
                capturing = arg.equals("0");
                return arg.isEmpty() ? uniqueId : arg;
            case "RX":
                return lastSignal == null ? "" : lastSignal + "@" + signals;
            default:
                return null;
        }
    }

    /** Joins the network named by a WS and WP pair of one sequence when it is there and the password fits. */
    private void join() {
        if (toldSsidSeq == null || !toldSsidSeq.equals(toldPasswordSeq)) {
            return;
        }
        String[] n = networks.get(toldSsid);
        boolean fits = n != null && (n[0].equalsIgnoreCase("NONE") || n[2].equals(toldPassword));
        network = fits ? toldSsid : null;
        toldSsidSeq = null;
        if (cloud != null) {
            cloud.unitConnected(uniqueId, mac, fits);
        }
    }

    private static String bssid(String ssid) {
        int h = ssid.hashCode();
        return String.format("02:00:%02X:%02X:%02X:%02X", (h >> 24) & 255, (h >> 16) & 255, (h >> 8) & 255, h & 255);
    }
}
