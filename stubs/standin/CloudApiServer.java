/*
 * Stands in for the vendor's cloud REST API (https://rest.acmeair.example) for local runs and tests.
 * A small HTTP server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1, that answers every
 * endpoint the app calls (Volley requests in request/, net/, trigger/, device/, history/ and the
 * Retrofit api/ApiService) from an in-memory store that those calls fill and read. Readings only a
 * unit produces (sensor history, the temperatures and comfort model of analytics, IR features,
 * remote list, the readings of day/week/month history) come from seed.json next to this class, which
 * also holds one ready account (demo@example.com / demo1234) with two units and their past control
 * targets, AC states and log entries, which the store starts with. Parameters are read from the query string and from a form-urlencoded (or
 * JSON object) body alike. Requests may carry "Authorization: <token>" or "Authorization: Bearer
 * <token>"; an unknown token gets 401, a request without the header is accepted. It also answers the
 * time-zone lookup of a location, and the unit stand-in (UnitServer) tells it when a unit joins a
 * network.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.BiFunction;

public class CloudApiServer {

    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'+00:00'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter PLAIN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);
    private static final long MINUTE = 60_000L, DAY = 86_400_000L;
    /** First path segments answered without looking at the Authorization header. */
    private static final Set<String> PUBLIC = Set.of("status", "UserSignup", "UserCredential",
            "UserForgotPassword", "UserValidateEmail", "maps", "api");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Comparator<JSONObject> NEWEST_FIRST = new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject a, JSONObject b) {
            return b.optString("created_on").compareTo(a.optString("created_on"));
        }
    };

    private final HttpServer server;
    private final ExecutorService pool;
    private final List<String> requests = new ArrayList<>();
    private final JSONObject seed;
    private final JSONObject defaults;
    private int nextId = 5000;

    // The store. All access happens under the server's lock (see handle).
    private final Map<String, JSONObject> users = new LinkedHashMap<>();       // user_id -> {user_id,email,password,username,token}
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();     // device_id -> device record
    private final Map<String, Map<String, String>> members = new HashMap<>();  // device_id -> user_id -> role
    private final Map<String, JSONObject> appliances = new LinkedHashMap<>();  // appliance_id -> {appliance_id,device_id,irprofile_id,created_on}
    private final Map<String, JSONObject> locations = new LinkedHashMap<>();   // location_id -> location
    private final Map<String, List<JSONObject>> states = new HashMap<>();      // device_id -> appliance states, newest first
    private final Map<String, List<JSONObject>> targets = new HashMap<>();     // device_id -> control targets, newest first
    private final Map<String, List<JSONObject>> pastTargets = new HashMap<>(); // device_id -> every control target set, newest first
    private final Map<String, List<JSONObject>> logs = new HashMap<>();        // device_id -> DeviceHistory entries
    private final Map<String, Map<String, JSONObject>> modePrefs = new HashMap<>(); // device_id -> quantity -> pref
    private final Map<String, JSONObject> settings = new HashMap<>();          // device_id -> DeviceSettings
    private final Map<String, Integer> feedbackCounts = new HashMap<>();       // device_id -> UserFeedback count
    private final Map<String, List<Long>> pairings = new HashMap<>();          // device_id -> BetaAppliance times
    private final Map<String, List<Integer>> tried = new HashMap<>();          // device_id -> TryRemote profiles
    private final Map<String, JSONArray> captures = new HashMap<>();           // device_id -> last IR capture (FindRemote)
    private final Map<Integer, JSONObject> zones = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> rules = new LinkedHashMap<>();
    private final Map<String, Map<Integer, JSONObject>> triggers = new HashMap<>(); // device_id -> trigger_id -> trigger
    private final Map<String, JSONObject> authCodes = new HashMap<>();         // code -> {device_ids,role,user_id,created}
    private final List<JSONObject> modeFeedback = new ArrayList<>();
    private final List<JSONObject> zoneEvents = new ArrayList<>();

    /** A request as the handlers see it: method, decoded path segments, merged parameters, caller. */
    private static final class Req {
        final String method;
        final String[] seg;
        final Map<String, String> p = new LinkedHashMap<>();
        JSONObject user;

        Req(String method, String[] seg) {
            this.method = method;
            this.seg = seg;
        }

        String opt(String key, String fallback) {
            String v = p.get(key);
            return v == null || v.isEmpty() ? fallback : v;
        }

        String need(String key) {
            String v = p.get(key);
            if (v == null || v.isEmpty()) throw new ApiError(400, "missing parameter " + key);
            return v;
        }
    }

    /** Ends a request with an HTTP status and {"reason": ...}. */
    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    // ---------------------------------------------------------------- life cycle

    public static CloudApiServer start(int port) {
        try {
            CloudApiServer s = new CloudApiServer(port);
            s.server.start();
            return s;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot start the cloud API stand-in: " + e, e);
        }
    }

    private CloudApiServer(int port) throws IOException, JSONException {
        try (InputStream in = CloudApiServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("seed.json not found on the class path next to CloudApiServer");
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        defaults = seed.getJSONObject("defaults");
        loadSeed();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "cloud-api-standin");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                CloudApiServer.this.handle(ex);
            }
        });
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The requests received so far, one "METHOD /path?query body" line each (URL-decoded). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        CloudApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        new CountDownLatch(1).await();
    }

    private void loadSeed() throws JSONException {
        long now = now();
        JSONArray accounts = seed.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject u = copy(accounts.getJSONObject(i));
            users.put(u.getString("user_id"), u);
        }
        JSONArray locs = seed.getJSONArray("locations");
        for (int i = 0; i < locs.length(); i++) {
            JSONObject l = copy(locs.getJSONObject(i));
            locations.put(l.getString("location_id"), l);
        }
        JSONArray devs = seed.getJSONArray("devices");
        for (int i = 0; i < devs.length(); i++) {
            JSONObject s = devs.getJSONObject(i);
            String id = s.getString("device_id");
            JSONObject d = newDevice(id, s.optString("mac"), s.optString("uuid"));
            for (String k : new String[]{"room_name", "location_id", "type", "model", "serial", "firmware", "wifi",
                    "online", "local_ip", "temperature_device_offset", "humidity_device_offset", "start_condition"}) {
                if (s.has(k)) d.put(k, s.get(k));
            }
            d.put("created_on", iso(now - s.optLong("created_on_minutes_ago", 0) * MINUTE));
            devices.put(id, d);
            JSONObject us = s.optJSONObject("users");
            for (Iterator<String> it = us == null ? null : us.keys(); it != null && it.hasNext(); ) {
                String uid = it.next();
                roles(id).put(uid, us.getString(uid));
            }
            JSONArray apps = s.optJSONArray("appliances");
            for (int j = 0; apps != null && j < apps.length(); j++) {
                JSONObject a = obj("appliance_id", apps.getJSONObject(j).getString("appliance_id"), "device_id", id,
                        "irprofile_id", apps.getJSONObject(j).optInt("irprofile_id"), "created_on", d.getString("created_on"));
                appliances.put(a.getString("appliance_id"), a);
            }
            JSONArray st = s.optJSONArray("appliance_states");
            for (int j = 0; st != null && j < st.length(); j++) {
                JSONObject state = copy(st.getJSONObject(j));
                state.put("created_on", iso(now - state.optLong("created_on_minutes_ago", j + 1) * MINUTE));
                state.remove("created_on_minutes_ago");
                list(states, id).add(state);
            }
            JSONArray ct = s.optJSONArray("control_targets");
            for (int j = 0; ct != null && j < ct.length(); j++) {
                JSONObject t = ct.getJSONObject(j);
                JSONObject target = obj("row_id", ++nextId, "device_id", id, "quantity", t.getString("quantity"),
                        "value", t.getDouble("value"), "created_on", iso(now - t.optLong("created_on_minutes_ago", j + 1) * MINUTE),
                        "origin", t.optString("origin", "User"));
                list(targets, id).add(target);
                list(pastTargets, id).add(target);
            }
            JSONArray lg = s.optJSONArray("logs");
            for (int j = 0; lg != null && j < lg.length(); j++) list(logs, id).add((JSONObject) rel(lg.getJSONObject(j), now, 0));
            for (Map<String, List<JSONObject>> m : List.of(states, targets, pastTargets, logs)) list(m, id).sort(NEWEST_FIRST);
            Set<String> current = new HashSet<>();
            for (Iterator<JSONObject> it = list(targets, id).iterator(); it.hasNext(); ) {
                if (!current.add(it.next().optString("quantity").toLowerCase())) it.remove();
            }
            JSONArray mp = s.optJSONArray("mode_preferences");
            for (int j = 0; mp != null && j < mp.length(); j++) {
                JSONObject pref = copy(mp.getJSONObject(j));
                pref.put("device_id", id);
                pref.put("map", new JSONObject());
                prefs(id).put(pref.getString("quantity").toLowerCase(), pref);
            }
            feedbackCounts.put(id, s.optInt("feedback_count", 0));
            JSONArray timers = s.optJSONArray("timers");
            for (int j = 0; timers != null && j < timers.length(); j++) {
                JSONObject t = copy(timers.getJSONObject(j));
                t.put("trigger_id", ++nextId);
                t.put("device_id", id);
                t.put("trigger_type", "timer");
                t.put("created_on", d.getString("created_on"));
                triggers(id).put(t.getInt("trigger_id"), t);
            }
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            String query = ex.getRequestURI().getRawQuery();
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            synchronized (requests) {
                requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + decode(query))
                        + (raw.isEmpty() ? "" : " " + decode(raw)));
            }
            List<String> seg = new ArrayList<>();
            for (String s : path.split("/")) if (!s.isEmpty()) seg.add(s);
            Req r = new Req(ex.getRequestMethod().toUpperCase(), seg.toArray(new String[0]));
            parseForm(query, r.p);
            if (raw.trim().startsWith("{")) {
                JSONObject j = new JSONObject(raw);
                for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                    String k = it.next();
                    r.p.put(k, j.get(k).toString());
                }
            } else {
                parseForm(raw, r.p);
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                if (r.seg.length > 0 && !PUBLIC.contains(r.seg[0]) && auth != null) {
                    String token = auth.trim();
                    if (token.equalsIgnoreCase("Bearer")) token = "";
                    if (token.regionMatches(true, 0, "Bearer ", 0, 7)) token = token.substring(7).trim();
                    if (!token.isEmpty()) {
                        r.user = userByToken(token);
                        if (r.user == null) throw new ApiError(401, "unknown or expired token");
                    }
                }
                body = route(r).toString();
            }
        } catch (ApiError e) {
            code = e.code;
            body = "{\"reason\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (JSONException e) {
            code = 400;
            body = "{\"reason\":" + JSONObject.quote("malformed JSON: " + e.getMessage()) + "}";
        } catch (RuntimeException e) {
            code = 500;
            body = "{\"reason\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("X-Ambi-Context-Id", UUID.randomUUID().toString());
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Dispatches on "METHOD first/*\/third/*" (ids in odd positions replaced by "*"). */
    private Object route(Req r) throws JSONException {
        StringBuilder key = new StringBuilder(r.method).append(' ');
        for (int i = 0; i < r.seg.length; i++) key.append(i == 0 ? "" : "/").append(i % 2 == 1 ? "*" : r.seg[i]);
        // Every path under maps is answered as the time-zone lookup, whatever the rest of the path
        // or the method. The Google Maps web services serve other lookups, such as geocoding,
        // under other paths there.
        if (r.seg.length > 0 && r.seg[0].equals("maps")) return timezone(r);
        switch (key.toString()) {
            case "GET status": return obj("connector", "ok", "rest", "ok", "db", "ok");
            // The status is a fixed value that always reports no incident, where a real status
            // page reports its current state.
            case "GET api/*/status.json": return obj("status", obj("indicator", "none", "description", "All Systems Operational"));
            case "POST UserSignup": return signup(r);
            case "POST UserCredential": return login(r);
            case "POST UserForgotPassword":
                return message("If an account exists for " + r.need("email") + ", a password reset e-mail has been sent.");
            case "POST UserValidateEmail":
                return message("A validation e-mail has been sent to " + r.need("email") + ".");
            case "GET UserDashboard": return dashboard(r);
            case "GET User/*": return userExpand(r);
            case "PUT User/*/Device/*": return linkDevice(r);
            case "DELETE User/*/Device/*": return unlinkDevice(r);
            case "GET Device/*": return deviceDetail(device(r.seg[1]));
            case "POST Device/*": return updateDevice(r);
            case "GET DeviceOnline": {
                JSONObject d = device(r);
                return obj("device_id", d.getString("device_id"), "is_online", d.optBoolean("online"));
            }
            case "GET DeviceLocalIP": return obj("data", obj("ip", device(r).optString("local_ip")));
            case "GET DeviceStatus": return deviceStatus(r);
            case "GET DeviceHistory": return deviceHistory(r);
            case "GET Device2": return device2(r);
            case "GET DeviceSettings": return settings(device(r));
            case "POST DeviceSettings": return updateSettings(r);
            case "GET DeviceModePreference": return obj("data", new JSONArray(prefs(device(r).getString("device_id")).values()));
            case "PUT DeviceModePreference": return putModePreference(r);
            case "GET DeviceNirvana": return nirvana(r);
            case "GET DeviceUsers": return deviceUsers(device(r));
            case "PUT DeviceAuthorization": return shareDevices(r);
            case "GET DeviceAuthorization": return redeemCode(r);
            case "GET DeviceEventTrigger": return deviceTriggers(r);
            case "PUT EventTrigger": return createTrigger(r);
            case "POST EventTrigger": return updateTrigger(r);
            case "DELETE EventTrigger": return deleteTrigger(r);
            case "GET IrFeature": return irFeature(r);
            case "GET ApplianceState": return applianceState(r);
            case "GET ApplianceControlTarget": return obj("data", new JSONArray(list(targets, device(r).getString("device_id"))));
            case "PUT AbsoluteApplianceControlTarget": return putTarget(r);
            case "PUT IrDeployment": return irDeployment(r);
            case "GET Analytics": return analytics(r);
            case "GET SensorHistory": return sensorHistory(r);
            case "GET Comfort": return comfort(r);
            case "PUT UserFeedback": return userFeedback(r);
            case "POST ModeFeedbacks": return postModeFeedback(r);
            case "PUT BetaAppliance": return betaAppliance(r);
            case "PUT TryRemote": return tryRemote(r);
            case "POST FindRemote": return findRemote(r);
            case "GET RemoteList": return obj("data", seed.getJSONObject("remote_list"));
            case "PUT Location": return createLocation(r);
            case "GET Location": return getLocation(r);
            case "PUT Location/*/Device/*": return locateDevice(r);
            case "POST LocationZones": return createZone(r);
            case "GET LocationZones": return listZones(r);
            case "PUT LocationZones": return bulkZones(r);
            case "PUT LocationZones/*": return updateZone(r);
            case "DELETE LocationZones/*": return deleteZone(r);
            case "POST LocationZoneRules": return saveRule(r, null);
            case "GET LocationZoneRules": return listRules(r);
            case "PUT LocationZoneRules/*": return saveRule(r, rule(r.seg[1]));
            case "DELETE LocationZoneRules/*": return obj("data", obj("id", id(rules.remove(rule(r.seg[1]).getInt("id")))));
            case "POST UserLocationZones": return userLocationZone(r);
            default: throw new ApiError(404, "no such endpoint: " + r.method + " /" + String.join("/", r.seg));
        }
    }

    // ---------------------------------------------------------------- accounts

    private Object signup(Req r) throws JSONException {
        String email = r.need("email"), password = r.need("password");
        if (userByEmail(email) != null) throw new ApiError(409, "an account already exists for " + email);
        String id = String.valueOf(++nextId);
        users.put(id, obj("user_id", id, "email", email, "password", password,
                "username", email.contains("@") ? email.substring(0, email.indexOf('@')) : email,
                "token", UUID.randomUUID().toString().replace("-", "")));
        return obj("data", obj("message", "Account created for " + email + ".", "user_id", id));
    }

    /** {"user_id", "token", "email", "data": {the same three}} or 401 {"reason"}. */
    private Object login(Req r) throws JSONException {
        JSONObject u = userByEmail(r.need("email"));
        if (u == null || !u.getString("password").equals(r.need("pwd"))) {
            throw new ApiError(401, "Incorrect e-mail or password");
        }
        JSONObject out = obj("user_id", u.getString("user_id"), "token", u.getString("token"), "email", u.getString("email"));
        out.put("data", copy(out));
        return out;
    }

    private static JSONObject message(String text) throws JSONException {
        return obj("data", obj("message", text));
    }

    /** {"data":[{"device_id","room_name","location_name","location_id","type","model","mac","uuid","serial","role"}]} */
    private Object dashboard(Req r) throws JSONException {
        JSONObject u = user(r.p.get("user_id"), r);
        String uid = u.getString("user_id");
        JSONArray data = new JSONArray();
        for (JSONObject d : devicesOf(uid)) {
            data.put(obj("device_id", d.getString("device_id"), "room_name", d.optString("room_name"),
                    "location_name", location(d).optString("name"), "location_id", d.optString("location_id"),
                    "type", d.optString("type"), "model", d.optString("model"), "mac", d.optString("mac"),
                    "uuid", d.optString("uuid"), "serial", d.optString("serial"), "role", roles(d.getString("device_id")).get(uid)));
        }
        return obj("data", data);
    }

    /*
     * GET /User/{uid}?expand=device,appliance,location. Shape (a superset of what
     * mainapp/core/DeviceSyncer and DemoUtils read):
     * {"user_id", "email", "username",
     *  "devices": [{"device_id", "room_name", "role", "type", "model", "mac", "uuid", "serial",
     *               "firmware", "wifi", "online", "created_on", "start_condition",
     *               "temperature", "humidity", "temperature_device_offset", "humidity_device_offset",
     *               "location_id", "location_name",
     *               "location": {"location_id", "name", "latitude", "longitude", "timezone", ...},
     *               "feedback": {"feedback_count", "days", "unlocked"},
     *               "appliances": [{"appliance_id", "irprofile_id", "device_id", "created_on",
     *                               "appliance_state": {"data": [{"mode","power","created_on",<option>:value}]}}],
     *               "users": [{"user_id", "email", "username", "role"}]}],
     *  "locations": [{location}]}
     * "devices" is present when expand names device; "appliances" and "location"/"locations" when
     * expand names appliance and location.
     */
    private Object userExpand(Req r) throws JSONException {
        JSONObject u = user(r.seg[1], r);
        String uid = u.getString("user_id"), expand = r.opt("expand", "");
        JSONObject out = obj("user_id", uid, "email", u.getString("email"), "username", u.optString("username"));
        if (!expand.contains("device")) return out;
        JSONArray devs = new JSONArray();
        JSONArray locs = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (JSONObject d : devicesOf(uid)) {
            String id = d.getString("device_id");
            JSONObject o = copy(d);
            o.put("role", roles(id).get(uid));
            JSONObject latest = latestReading(d);
            o.put("temperature", latest.getDouble("temperature"));
            o.put("humidity", latest.getDouble("humidity"));
            o.put("location_name", location(d).optString("name"));
            o.put("feedback", feedbackStatus(d));
            o.put("users", deviceUsers(d).getJSONArray("data"));
            if (expand.contains("location")) {
                o.put("location", location(d));
                if (locations.containsKey(d.optString("location_id")) && !seen.contains(d.optString("location_id"))) {
                    seen.add(d.optString("location_id"));
                    locs.put(location(d));
                }
            }
            if (expand.contains("appliance")) {
                JSONArray apps = new JSONArray();
                for (JSONObject a : appliancesOf(id)) {
                    JSONObject ao = copy(a);
                    ao.put("appliance_state", obj("data", new JSONArray(list(states, id).subList(0, Math.min(10, list(states, id).size())))));
                    apps.put(ao);
                }
                o.put("appliances", apps);
            }
            devs.put(o);
        }
        out.put("devices", devs);
        if (expand.contains("location")) out.put("locations", locs);
        return out;
    }

    private Object linkDevice(Req r) throws JSONException {
        String uid = user(r.seg[1], r).getString("user_id");
        JSONObject d = device(r.seg[3]);
        Map<String, String> roles = roles(d.getString("device_id"));
        if (!roles.containsKey(uid)) roles.put(uid, "Admin");
        return obj("user_id", uid, "device_id", d.getString("device_id"), "role", roles.get(uid));
    }

    private Object unlinkDevice(Req r) throws JSONException {
        String uid = user(r.seg[1], r).getString("user_id");
        JSONObject d = device(r.seg[3]);
        if (roles(d.getString("device_id")).remove(uid) == null) throw new ApiError(404, "device is not linked to this user");
        return obj("user_id", uid, "device_id", d.getString("device_id"));
    }

    // ---------------------------------------------------------------- devices

    private JSONObject newDevice(String id, String mac, String uuid) throws JSONException {
        return obj("device_id", id, "room_name", "", "location_id", "", "type", defaults.optString("type"),
                "model", defaults.optString("model"), "mac", mac, "uuid", uuid, "serial", "SN-" + id,
                "firmware", defaults.optInt("firmware"), "wifi", defaults.optInt("wifi"),
                "online", defaults.optBoolean("online", true), "local_ip", defaults.optString("local_ip"),
                "temperature_device_offset", 0.0, "humidity_device_offset", 0.0, "start_condition", "",
                "created_on", iso(now()));
    }

    /** GET /Device/{id}: the device with its offsets and latest sensor values (offsets applied); mirrored under "data". */
    private JSONObject deviceDetail(JSONObject d) throws JSONException {
        JSONObject latest = latestReading(d);
        String at = latest.getString("time");
        JSONObject o = copy(d);
        o.put("sensors", obj(
                "temperature", obj("data", new JSONArray().put(obj("value", latest.getDouble("temperature"), "created_on", at))),
                "humidity", obj("data", new JSONArray().put(obj("value", latest.getDouble("humidity"), "created_on", at)))));
        o.put("data", copy(o));
        return o;
    }

    private Object updateDevice(Req r) throws JSONException {
        JSONObject d = device(r.seg[1]);
        if (r.p.containsKey("room_name")) d.put("room_name", r.p.get("room_name"));
        if (r.p.containsKey("start_condition")) d.put("start_condition", r.p.get("start_condition"));
        for (String k : new String[]{"temperature_device_offset", "humidity_device_offset"}) {
            if (r.p.containsKey(k)) d.put(k, number(r.p.get(k), k));
        }
        return deviceDetail(d);
    }

    private Object deviceStatus(Req r) throws JSONException {
        JSONArray data = new JSONArray();
        for (String ref : r.opt("device_ids", r.opt("device_id", "")).split(",")) {
            JSONObject d = findDevice(ref.trim());
            if (d != null) {
                data.put(obj("device_id", d.getString("device_id"), "firmware", d.optInt("firmware"),
                        "wifi", d.optInt("wifi"), "online", d.optBoolean("online"), "mac", d.optString("mac")));
            }
        }
        return obj("data", data);
    }

    /**
     * GET /DeviceHistory?device_id&days: {"data":[{"type","user","created_on","info"}]}, the unit's
     * log entries of the last days (those it was seeded with and those this server logged), oldest
     * first.
     */
    private Object deviceHistory(Req r) throws JSONException {
        String id = ownDevice(r).getString("device_id");
        long since = now() - (long) (number(r.opt("days", "7"), "days") * DAY);
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject e : list(logs, id)) if (time(e.optString("created_on")) >= since) all.add(0, e);
        return obj("data", new JSONArray(all));
    }

    private void log(String deviceId, String type, Req r, JSONObject info) throws JSONException {
        List<JSONObject> l = list(logs, deviceId);
        l.add(0, obj("type", type, "user", r.user == null ? "" : r.user.getString("email"), "created_on", iso(now()), "info", info));
        if (l.size() > 200) l.remove(l.size() - 1);
    }

    /** The unit the request names, which the caller (when the request carries a token) must share; else 403. */
    private JSONObject ownDevice(Req r) {
        JSONObject d = device(r);
        if (r.user != null && !roles(d.optString("device_id")).containsKey(r.user.optString("user_id"))) {
            throw new ApiError(403, "the unit is not shared with this user");
        }
        return d;
    }

    /**
     * GET /Device2?device_id&type=day|week|month&start=yyyy-MM-dd HH:mm:ss (UTC), for a unit the
     * caller shares. The readings repeat the seed's day template over the days asked for, one every
     * five minutes up to now. Day and week give the unit's control targets and AC states from the store,
     * oldest first, from the ones in force at the start; week and month also give, a day each, the
     * seconds the AC spent in each mode, and month the seconds in each control target.
     */
    private Object device2(Req r) throws JSONException {
        String id = ownDevice(r).getString("device_id");
        String type = r.opt("type", "day").toLowerCase();
        long now = now();
        long start = parseTime(r.p.get("start"), now - now % DAY);
        JSONObject h = seed.getJSONObject("history");
        if (type.equals("month")) {
            JSONObject md = h.getJSONObject("month_day");
            JSONArray in = new JSONArray(), out = new JSONArray(), ct = new JSONArray(), as = new JSONArray();
            int days = Instant.ofEpochMilli(start + DAY / 2).atZone(ZoneOffset.UTC).toLocalDate().lengthOfMonth();
            for (int i = 0; i < days && start + i * DAY <= now; i++) {
                long from = start + i * DAY, to = Math.min(from + DAY, now);
                String date = DATE.format(Instant.ofEpochMilli(from + DAY / 2));
                double w = Math.sin(i * 0.7);
                in.put(obj("date", date, "data", vary(md.getJSONObject("indoor"), w)));
                out.put(obj("date", date, "data", vary(md.getJSONObject("outdoor"), w)));
                JSONObject c = seconds(id, from, to, false);
                c.put("date", date);
                ct.put(c);
                JSONObject a = seconds(id, from, to, true);
                a.put("date", date);
                as.put(a);
            }
            return obj("data", obj("indoor_min_max", in, "outdoor_min_max", out, "control_target", ct, "appliance_state", as));
        }
        int days = type.equals("week") ? 7 : 1;
        long end = Math.min(start + days * DAY, now);
        JSONObject data = obj("indoor", new JSONArray(), "outdoor", new JSONArray(), "control_target", inForce(list(pastTargets, id), start, end));
        for (long t = start; t <= end; t += 5 * MINUTE) {
            for (String k : new String[]{"indoor", "outdoor"}) data.getJSONArray(k).put(reading(h.getJSONObject("day").getJSONArray(k), t));
        }
        JSONArray acStates = inForce(list(states, id), start, end);
        if (days == 1) {
            data.put("appliance_state", acStates);
            return obj("data", data);
        }
        JSONArray power = new JSONArray(), perDay = new JSONArray();
        for (int i = 0; i < acStates.length(); i++) {
            power.put(obj("timestamp", acStates.getJSONObject(i).getString("created_on"), "power", acStates.getJSONObject(i).optString("power")));
        }
        for (int i = 0; i < days && start + i * DAY <= now; i++) {
            JSONObject a = seconds(id, start + i * DAY, Math.min(start + (i + 1) * DAY, now), true);
            a.put("timestamp", iso(start + i * DAY));
            perDay.put(a);
        }
        return obj("data", data.put("ac_power_state", power).put("appliance_state", perDay));
    }

    /** The reading at t, between the two points of the day template (hourly, from midnight) around its time of day. */
    private static JSONObject reading(JSONArray day, long t) throws JSONException {
        double minute = (t % DAY) / (double) MINUTE;
        int i = (int) (minute / 60);
        JSONObject a = day.getJSONObject(i), b = day.getJSONObject((i + 1) % day.length());
        double w = (minute - a.getDouble("timestamp_minutes_from_start")) / 60;
        return obj("timestamp", iso(t), "temperature", round(a.getDouble("temperature") * (1 - w) + b.getDouble("temperature") * w),
                "humidity", round(a.getDouble("humidity") * (1 - w) + b.getDouble("humidity") * w));
    }

    /** Copies of the entries (newest first) made from from to to, and the one in force at from, oldest first. */
    private static JSONArray inForce(List<JSONObject> newestFirst, long from, long to) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : newestFirst) {
            long t = time(e.optString("created_on"));
            if (t > to) continue;
            JSONObject c = copy(e);
            if (!c.has("temperature") && c.has("power")) c.put("temperature", JSONObject.NULL);
            out.add(0, c);
            if (t < from) break;
        }
        return new JSONArray(out);
    }

    /**
     * The seconds from from to to that the unit spent in each key: with acModes, the AC's mode as
     * "Cool", "Heat"... or "Off" when the AC is off; else the control target's quantity, "Off" for a
     * Manual target while the AC is off. Time before the first target or state counts for nothing.
     */
    private JSONObject seconds(String deviceId, long from, long to, final boolean acModes) throws JSONException {
        Map<String, Long> ms = durations(deviceId, from, to, new BiFunction<JSONObject, JSONObject, String>() {
            @Override
            public String apply(JSONObject target, JSONObject state) {
                boolean off = state != null && !state.optString("power").equalsIgnoreCase("on");
                if (acModes) {
                    String mode = state == null ? "" : state.optString("mode");
                    return state == null ? null : off ? "Off" : mode.isEmpty() ? mode : Character.toUpperCase(mode.charAt(0)) + mode.substring(1);
                }
                return target == null ? null : off && target.optString("quantity").equalsIgnoreCase("Manual") ? "Off" : target.optString("quantity");
            }
        });
        JSONObject out = new JSONObject();
        for (Map.Entry<String, Long> e : ms.entrySet()) out.put(e.getKey(), e.getValue() / 1000);
        return out;
    }

    /**
     * The milliseconds from from to to spent under each key that key gives for the unit's control
     * target and AC state then in force (null before the first of each); a null key counts nothing.
     */
    private Map<String, Long> durations(String deviceId, long from, long to, BiFunction<JSONObject, JSONObject, String> key) {
        List<JSONObject> events = new ArrayList<>(list(pastTargets, deviceId));
        events.addAll(list(states, deviceId));
        events.sort(NEWEST_FIRST.reversed());
        Map<String, Long> out = new LinkedHashMap<>();
        JSONObject target = null, state = null;
        long at = from;
        for (JSONObject e : events) {
            long t = Math.min(time(e.optString("created_on")), to);
            String k = key.apply(target, state);
            if (t > at && k != null) out.put(k, (out.containsKey(k) ? out.get(k) : 0) + t - at);
            at = Math.max(at, t);
            if (e.has("quantity")) target = e;
            else state = e;
        }
        String k = key.apply(target, state);
        if (to > at && k != null) out.put(k, (out.containsKey(k) ? out.get(k) : 0) + to - at);
        return out;
    }

    /**
     * GET /Analytics?user_id&device_id, for a user the unit is shared with: the seed's readings and
     * comfort model; a comfort map of the seed's points and then the unit's own stored feedbacks
     * (oldest first, each at the temperature it was given in), counted as the unit's feedbacks;
     * and, from the unit's control targets and AC states in the store, for each of the last three
     * days and then for the three together (oldest first), the hours a day the AC ran and, where it
     * ran, its average set temperature, and the share of the three days in each mode.
     */
    private Object analytics(Req r) throws JSONException {
        JSONObject u = user(r.p.get("user_id"), r);
        JSONObject d = device(r);
        String id = d.getString("device_id");
        if (!roles(id).containsKey(u.getString("user_id"))) throw new ApiError(403, "the unit is not shared with this user");
        long now = now(), first = now - 3 * DAY;
        JSONObject out = (JSONObject) rel(seed.getJSONObject("analytics"), now, 0);
        JSONArray running = new JSONArray(), setPoints = new JSONArray();
        for (int i = 0; i <= 3; i++) {
            long from = i < 3 ? first + i * DAY : first, to = i < 3 ? from + DAY : now;
            Map<String, Long> on = durations(id, from, to, new BiFunction<JSONObject, JSONObject, String>() {
                @Override
                public String apply(JSONObject target, JSONObject state) {
                    return state == null || !state.optString("power").equalsIgnoreCase("on") ? null : state.optString("temperature");
                }
            });
            double hours = 0, degrees = 0, set = 0;
            for (Map.Entry<String, Long> e : on.entrySet()) {
                double h = e.getValue() / 3_600_000.0;
                hours += h;
                try {
                    degrees += h * Double.parseDouble(e.getKey());
                    set += h;
                } catch (NumberFormatException notSet) {
                    // a mode without a set temperature (fan)
                }
            }
            running.put(obj("from", iso(from), "to", iso(to), "value", round(hours * DAY / (to - from))));
            if (set > 0) setPoints.put(obj("from", iso(from), "to", iso(to), "value", round(degrees / set)));
        }
        Map<String, Long> modes = durations(id, first, now, new BiFunction<JSONObject, JSONObject, String>() {
            @Override
            public String apply(JSONObject target, JSONObject state) {
                String q = target == null ? "" : target.optString("quantity").toLowerCase();
                boolean on = state != null && state.optString("power").equalsIgnoreCase("on");
                return q.isEmpty() ? null : q.startsWith("away") ? (on ? "away_on" : "away_off") : q.equals("manual") ? (on ? "manual" : "off")
                        : q.equals("temperature") || q.equals("off") ? q : "comfort";
            }
        });
        JSONObject shares = obj("away_off", 0, "away_on", 0, "temperature", 0, "manual", 0, "off", 0, "comfort", 0);
        long total = 0;
        for (long ms : modes.values()) total += ms;
        for (Map.Entry<String, Long> e : modes.entrySet()) shares.put(e.getKey(), Math.round(100.0 * e.getValue() / total) / 100.0);
        JSONObject data = out.getJSONObject("data");
        data.put("ac_running_time", running).put("ac_set_points", setPoints);
        data.put("mode_usage", total == 0 ? new JSONArray() : new JSONArray().put(obj("from", iso(first), "to", iso(now), "values", shares)));
        JSONArray comfortMap = data.getJSONArray("comfort_map");
        List<JSONObject> logged = list(logs, id);
        for (int i = logged.size() - 1; i >= 0; i--) {
            JSONObject e = logged.get(i);
            if (e.getString("type").equals("user_feedback")) {
                comfortMap.getJSONArray(1).put(obj("timestamp", e.getString("created_on"),
                        "temperature", e.getJSONObject("info").getDouble("temperature"), "feedback", e.getJSONObject("info").getDouble("feedback")));
            }
        }
        comfortMap.getJSONObject(0).put("data", feedbackStatus(d).getInt("feedback_count"));
        return out;
    }

    private static JSONObject vary(JSONObject minMax, double w) throws JSONException {
        JSONObject t = minMax.getJSONObject("temperature"), hu = minMax.getJSONObject("humidity");
        return obj("temperature", obj("max", round(t.getDouble("max") + w * 0.8), "min", round(t.getDouble("min") + w * 0.5)),
                "humidity", obj("max", round(hu.getDouble("max") + w * 3), "min", round(hu.getDouble("min") + w * 2)));
    }

    private JSONObject settings(JSONObject d) throws JSONException {
        String id = d.getString("device_id");
        JSONObject s = settings.get(id);
        if (s == null) {
            s = copy(defaults.getJSONObject("device_settings"));
            s.put("device_id", id);
            s.put("start_condition", d.optString("start_condition"));
            settings.put(id, s);
        }
        return s;
    }

    private Object updateSettings(Req r) throws JSONException {
        JSONObject s = settings(device(r));
        for (Iterator<String> it = defaults.getJSONObject("device_settings").keys(); it.hasNext(); ) {
            String k = it.next();
            if (r.p.containsKey(k) && !k.equals("start_condition")) s.put(k, (int) number(r.p.get(k), k));
        }
        if (r.p.containsKey("start_condition")) s.put("start_condition", r.p.get("start_condition"));
        return s;
    }

    private Object putModePreference(Req r) throws JSONException {
        String id = device(r).getString("device_id"), quantity = r.need("quantity");
        JSONObject modes = new JSONObject();
        for (String m : new String[]{"cool", "heat", "auto", "dry", "fan"}) modes.put(m, truthy(r.p.get(m)) ? 1 : 0);
        JSONObject pref = obj("device_id", id, "quantity", quantity, "modes", modes, "map", new JSONObject());
        prefs(id).put(quantity.toLowerCase(), pref);
        return obj("data", pref);
    }

    /** GET /DeviceNirvana?real_device_id&mac: the cloud id of a unit, registering it when new. */
    private Object nirvana(Req r) throws JSONException {
        return obj("result_code", "200", "device_id", unit(r.need("real_device_id"), r.need("mac")).getString("device_id"));
    }

    /** The device of the unit with this unique id or MAC; a unit not met yet is registered, offline until it reports. */
    private JSONObject unit(String uuid, String mac) throws JSONException {
        for (JSONObject x : devices.values()) {
            if (x.optString("uuid").equals(uuid) || x.optString("mac").equalsIgnoreCase(mac)) return x;
        }
        JSONObject d = newDevice("dev-" + (++nextId), mac, uuid);
        d.put("online", false);
        devices.put(d.getString("device_id"), d);
        return d;
    }

    /** The unit stand-in reports that the unit with this unique id and MAC has joined a network (online) or is off every network. */
    public synchronized void unitConnected(String uuid, String mac, boolean online) {
        try {
            unit(uuid, mac).put("online", online);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject deviceUsers(JSONObject d) throws JSONException {
        JSONArray data = new JSONArray();
        for (Map.Entry<String, String> e : roles(d.getString("device_id")).entrySet()) {
            JSONObject u = users.get(e.getKey());
            if (u != null) {
                data.put(obj("user_id", e.getKey(), "email", u.getString("email"), "username", u.optString("username"), "role", e.getValue()));
            }
        }
        return obj("data", data);
    }

    private Object shareDevices(Req r) throws JSONException {
        JSONArray ids = new JSONArray();
        for (String ref : r.need("device_ids").split(",")) {
            if (!ref.trim().isEmpty()) ids.put(device(ref.trim()).getString("device_id"));
        }
        String role = r.opt("role", "Guest"), alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) b.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
            code = b.toString();
        } while (authCodes.containsKey(code));
        authCodes.put(code, obj("device_ids", ids, "role", role, "user_id", r.user == null ? "" : r.user.getString("user_id"), "created", now()));
        return obj("device_auth_code", code, "expires_in", 3600, "role", role, "device_ids", ids);
    }

    /** GET /DeviceAuthorization?device_auth_code: the caller joins the shared devices with the code's role. */
    private Object redeemCode(Req r) throws JSONException {
        JSONObject c = authCodes.get(r.need("device_auth_code").trim().toUpperCase());
        if (c == null || now() - c.getLong("created") > 60 * MINUTE) throw new ApiError(404, "invalid or expired code");
        JSONObject me = me(r);
        JSONArray ids = c.getJSONArray("device_ids");
        for (int i = 0; i < ids.length(); i++) {
            Map<String, String> roles = roles(ids.getString(i));
            if (!"Admin".equals(roles.get(me.getString("user_id")))) roles.put(me.getString("user_id"), c.getString("role"));
        }
        JSONObject data = obj("device_ids", ids, "role", c.getString("role"));
        JSONObject out = copy(data);
        out.put("data", data);
        return out;
    }

    // ---------------------------------------------------------------- timers (EventTrigger)

    private Object deviceTriggers(Req r) throws JSONException {
        String type = r.p.get("trigger_type");
        JSONArray data = new JSONArray();
        for (JSONObject t : triggers(device(r).getString("device_id")).values()) {
            if (type == null || type.equals(t.optString("trigger_type"))) data.put(t);
        }
        return obj("data", data);
    }

    private Map<Integer, JSONObject> triggers(String deviceId) {
        return map(triggers, deviceId);
    }

    private Object createTrigger(Req r) throws JSONException {
        JSONObject d = device(r);
        int id = ++nextId;
        JSONObject t = obj("trigger_id", id, "device_id", d.getString("device_id"),
                "user_id", r.opt("user_id", r.user == null ? "" : r.user.getString("user_id")),
                "name", r.opt("name", ""), "trigger_type", r.need("trigger_type"),
                "trigger_rule", new JSONObject(r.need("trigger_rule")), "action", new JSONObject(r.need("action")),
                "enabled", 1, "created_on", iso(now()));
        triggers(d.getString("device_id")).put(id, t);
        return obj("trigger_id", id, "data", t);
    }

    private Object updateTrigger(Req r) throws JSONException {
        JSONObject t = trigger(r);
        if (r.p.containsKey("enabled")) t.put("enabled", truthy(r.p.get("enabled")) ? 1 : 0);
        if (r.p.containsKey("name")) t.put("name", r.p.get("name"));
        if (r.p.containsKey("trigger_type")) t.put("trigger_type", r.p.get("trigger_type"));
        if (r.p.containsKey("trigger_rule")) t.put("trigger_rule", new JSONObject(r.p.get("trigger_rule")));
        if (r.p.containsKey("action")) t.put("action", new JSONObject(r.p.get("action")));
        return obj("trigger_id", t.getInt("trigger_id"), "data", t);
    }

    private Object deleteTrigger(Req r) throws JSONException {
        JSONObject t = trigger(r);
        triggers(t.getString("device_id")).remove(t.getInt("trigger_id"));
        return obj("trigger_id", t.getInt("trigger_id"));
    }

    /** The trigger named by trigger_id, whichever unit holds it. */
    private JSONObject trigger(Req r) {
        int id = (int) number(r.need("trigger_id"), "trigger_id");
        for (Map<Integer, JSONObject> unit : triggers.values()) {
            if (unit.containsKey(id)) return unit.get(id);
        }
        throw new ApiError(404, "no trigger " + id);
    }

    // ---------------------------------------------------------------- appliance control

    private Object irFeature(Req r) throws JSONException {
        String ref = r.need("appliance_id");
        JSONObject a = appliances.get(ref);
        if (a == null) {
            JSONObject d = findDevice(ref);
            List<JSONObject> apps = d == null ? List.of() : appliancesOf(d.getString("device_id"));
            if (apps.isEmpty()) throw new ApiError(404, "no appliance " + ref);
            a = apps.get(0);
        }
        JSONObject all = seed.getJSONObject("ir_features");
        String profile = String.valueOf(a.optInt("irprofile_id"));
        return obj("data", all.has(profile) ? all.getJSONObject(profile) : all.getJSONObject("default"));
    }

    private Object applianceState(Req r) throws JSONException {
        JSONObject a = appliances.get(r.need("appliance_id"));
        if (a == null) throw new ApiError(404, "no appliance " + r.p.get("appliance_id"));
        List<JSONObject> l = list(states, a.getString("device_id"));
        int offset = Math.min(l.size(), (int) number(r.opt("offset", "0"), "offset"));
        int limit = (int) number(r.opt("limit", "10"), "limit");
        return obj("data", new JSONArray(l.subList(offset, Math.min(l.size(), offset + limit))));
    }

    private Object putTarget(Req r) throws JSONException {
        String id = device(r).getString("device_id"), quantity = r.need("quantity");
        double value = number(r.opt("value", "1"), "value");
        JSONObject t = addTarget(id, quantity, value, "User");
        // The log keeps a value only for targets that set a temperature or humidity.
        boolean setsValue = quantity.equalsIgnoreCase("Temperature") || quantity.toLowerCase().startsWith("away");
        log(id, "control_target", r, obj("origin", "User", "quantity", quantity, "value", setsValue ? value : null));
        return obj("data", t);
    }

    /** Replaces the target of the same quantity and puts the new one first (the current mode). */
    private JSONObject addTarget(String deviceId, String quantity, double value, String origin) throws JSONException {
        List<JSONObject> l = list(targets, deviceId);
        for (Iterator<JSONObject> it = l.iterator(); it.hasNext(); ) {
            if (it.next().optString("quantity").equalsIgnoreCase(quantity)) it.remove();
        }
        JSONObject t = obj("row_id", ++nextId, "device_id", deviceId, "quantity", quantity, "value", value,
                "created_on", iso(now()), "origin", origin);
        l.add(0, t);
        list(pastTargets, deviceId).add(0, t);
        return t;
    }

    /** PUT /IrDeployment: the sent options become the unit's newest appliance state. */
    private Object irDeployment(Req r) throws JSONException {
        String id = device(r).getString("device_id");
        List<JSONObject> l = list(states, id);
        JSONObject state = l.isEmpty() ? copy(defaults.getJSONObject("ir_state")) : copy(l.get(0));
        for (Map.Entry<String, String> e : r.p.entrySet()) {
            String k = e.getKey(), v = e.getValue();
            if (k.equals("device_id") || k.equals("button") || v.equalsIgnoreCase("toggle")
                    || (k.equals("temperature") && (v.equalsIgnoreCase("unknown") || v.isEmpty()))) continue;
            state.put(k, v.toLowerCase());
        }
        state.put("created_on", iso(now()));
        l.add(0, state);
        if (l.size() > 50) l.remove(l.size() - 1);
        JSONObject acState = copy(state);
        acState.remove("created_on");
        acState.put("button", r.opt("button", ""));
        log(id, "ir_deployment", r, obj("source", "user", "status", "success", "ac_state", acState));
        return obj("data", state);
    }

    private Object sensorHistory(Req r) throws JSONException {
        JSONObject d = device(r);
        long now = now();
        return obj("data", sensorPoints(d, parseTime(r.p.get("start"), now - 4 * 60 * MINUTE), parseTime(r.p.get("end"), now)));
    }

    /** Seed sensor points (the sensors' raw readings) between from and to (a minute's slack), plus the device's offsets. */
    private JSONArray sensorPoints(JSONObject d, long from, long to) throws JSONException {
        JSONArray all = (JSONArray) rel(seed.getJSONArray("sensor_history"), now(), 0), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            long t = time(p.getString("time"));
            if (t < from - MINUTE || t > to + MINUTE) continue;
            p.put("temperature", round(p.getDouble("temperature") + d.optDouble("temperature_device_offset", 0)));
            p.put("humidity", round(p.getDouble("humidity") + d.optDouble("humidity_device_offset", 0)));
            out.put(p);
        }
        return out;
    }

    private JSONObject latestReading(JSONObject d) throws JSONException {
        JSONArray all = sensorPoints(d, 0, Long.MAX_VALUE - MINUTE);
        JSONObject latest = all.getJSONObject(0);
        for (int i = 1; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("time").compareTo(latest.getString("time")) > 0) latest = all.getJSONObject(i);
        }
        return latest;
    }

    /**
     * GET /Comfort?device_id(s)&start&end: each unit's readings in the period, oldest first, each
     * with its comfort from 3 (too hot) to -3 (freezing): its humidex against a comfortable 31,
     * 1.5 a step.
     */
    private Object comfort(Req r) throws JSONException {
        long now = now();
        long from = parseTime(r.p.get("start"), now - DAY), to = parseTime(r.p.get("end"), now);
        JSONArray data = new JSONArray();
        for (String ref : r.opt("device_ids", r.opt("device_id", "")).split(",")) {
            JSONObject d = findDevice(ref.trim());
            if (d == null) continue;
            JSONArray points = sensorPoints(d, from, to);
            for (int i = 0; i < points.length(); i++) {
                JSONObject p = points.getJSONObject(i);
                double t = p.getDouble("temperature");
                double humidex = t + (6.112 * Math.pow(10, 7.5 * t / (237.7 + t)) * p.getDouble("humidity") / 100 - 10) * 5 / 9;
                p.put("comfort", round(Math.max(-3, Math.min(3, (humidex - 31) / 1.5))));
            }
            data.put(obj("device_id", d.getString("device_id"), "data", points));
        }
        return obj("data", data);
    }

    /** Comfort feedback unlocks once the unit is 7 days old and has 8 feedbacks (as FeedbackStatus). */
    private JSONObject feedbackStatus(JSONObject d) throws JSONException {
        Integer stored = feedbackCounts.get(d.getString("device_id"));
        int count = stored == null ? 0 : stored;
        int days = (int) ((now() - time(d.getString("created_on"))) / DAY);
        return obj("feedback_count", count, "days", days, "unlocked", days >= 7 && count >= 8);
    }

    private Object userFeedback(Req r) throws JSONException {
        JSONObject d = device(r);
        String id = d.getString("device_id");
        double value = number(r.need("feedback"), "feedback");
        boolean before = feedbackStatus(d).getBoolean("unlocked");
        feedbackCounts.put(id, feedbackCounts.containsKey(id) ? feedbackCounts.get(id) + 1 : 1);
        JSONObject latest = latestReading(d);
        log(id, "user_feedback", r, obj("feedback", value, "temperature", latest.getDouble("temperature"), "humidity", latest.getDouble("humidity")));
        JSONObject out = feedbackStatus(d);
        out.put("counts_unlocking", !before);
        out.put("device_id", id);
        out.put("user_id", r.opt("user_id", r.user == null ? "" : r.user.getString("user_id")));
        return out;
    }

    private Object postModeFeedback(Req r) throws JSONException {
        JSONObject f = obj("device_id", device(r).getString("device_id"), "user_id", r.opt("user_id", ""),
                "mode_feedback", r.need("mode_feedback"), "created_on", iso(now()));
        modeFeedback.add(f);
        return obj("data", f);
    }

    // ---------------------------------------------------------------- pairing

    /** PUT /BetaAppliance?device_id&irprofile_id: pairs a new appliance (0 unpairs); 403 past the daily limit. */
    private Object betaAppliance(Req r) throws JSONException {
        String id = device(r).getString("device_id");
        int profile = (int) number(r.need("irprofile_id"), "irprofile_id");
        for (Iterator<JSONObject> it = appliances.values().iterator(); it.hasNext(); ) {
            if (it.next().optString("device_id").equals(id)) it.remove();
        }
        if (profile == 0) return obj("device_id", id, "appliance", JSONObject.NULL);
        List<Long> times = list(pairings, id);
        for (Iterator<Long> it = times.iterator(); it.hasNext(); ) {
            if (it.next() < now() - DAY) it.remove();
        }
        if (times.size() >= defaults.optInt("pairing_limit_per_day", 20)) throw new ApiError(403, "daily pairing limit reached");
        times.add(now());
        JSONObject a = obj("appliance_id", "app-" + (++nextId), "device_id", id, "irprofile_id", profile, "created_on", iso(now()));
        appliances.put(a.getString("appliance_id"), a);
        return obj("appliance", a, "data", obj("appliance", a));
    }

    /** PUT /TryRemote: the AC gets the profile's test signal; the unit keeps the profiles tried. */
    private Object tryRemote(Req r) throws JSONException {
        String id = device(r).getString("device_id");
        int profile = (int) number(r.need("irprofile_id"), "irprofile_id");
        if (!seed.getJSONObject("ir_codes").has(String.valueOf(profile))) {
            return obj("result_code", 404, "reason", "unknown irprofile_id " + profile);
        }
        list(tried, id).add(profile);
        return obj("result_code", 200, "data", obj("irprofile_id", profile, "state", copy(defaults.getJSONObject("ir_state"))));
    }

    /**
     * POST /FindRemote ms=[captured codes]&physical_device_id=appliance: the profiles holding any
     * of the codes, most matches first, as [[irprofile_id, share of the codes matched]]; the
     * capture is kept with the appliance's unit.
     */
    private Object findRemote(Req r) throws JSONException {
        JSONArray codes = new JSONArray(r.opt("ms", "[]")), ids = new JSONArray();
        JSONObject known = seed.getJSONObject("ir_codes");
        List<int[]> found = new ArrayList<>();
        for (Iterator<String> it = known.keys(); it.hasNext(); ) {
            String profile = it.next();
            JSONArray held = known.getJSONArray(profile);
            int hits = 0;
            for (int i = 0; i < codes.length(); i++) {
                for (int j = 0; j < held.length(); j++) if (held.getString(j).equals(codes.getString(i))) hits++;
            }
            if (hits > 0) found.add(new int[]{Integer.parseInt(profile), hits});
        }
        found.sort(new Comparator<int[]>() {
            @Override
            public int compare(int[] x, int[] y) {
                return y[1] - x[1];
            }
        });
        for (int[] f : found) ids.put(new JSONArray().put(f[0]).put(round((double) f[1] / codes.length())));
        JSONObject a = appliances.get(r.opt("physical_device_id", ""));
        if (a != null) captures.put(a.getString("device_id"), codes);
        return obj("data", obj("irprofile_ids", ids));
    }

    // ---------------------------------------------------------------- locations and geofencing

    private Object createLocation(Req r) throws JSONException {
        String id = String.valueOf(++nextId);
        JSONObject l = obj("location_id", id, "user_id", r.user == null ? "" : r.user.getString("user_id"),
                "name", r.need("name"), "latitude", number(r.need("latitude"), "latitude"),
                "longitude", number(r.need("longitude"), "longitude"), "accuracy", number(r.opt("accuracy", "0"), "accuracy"),
                "altitude", number(r.opt("altitude", "0"), "altitude"), "timezone", r.opt("timezone", defaults.optString("timezone")));
        locations.put(id, l);
        return l;
    }

    private Object getLocation(Req r) throws JSONException {
        String id = r.p.get("location_id");
        if (id == null) {
            JSONArray data = new JSONArray();
            for (JSONObject l : locations.values()) {
                if (r.user == null || l.optString("user_id").equals(r.user.getString("user_id"))) data.put(l);
            }
            return obj("data", data);
        }
        JSONObject l = locations.get(id);
        if (l == null) throw new ApiError(404, "no location " + id);
        return l;
    }

    private Object locateDevice(Req r) throws JSONException {
        JSONObject l = locations.get(r.seg[1]);
        if (l == null) throw new ApiError(404, "no location " + r.seg[1]);
        JSONObject d = device(r.seg[3]);
        d.put("location_id", l.getString("location_id"));
        return obj("device_id", d.getString("device_id"), "location", l, "data", obj("device_id", d.getString("device_id"), "location", l));
    }

    private JSONObject location(JSONObject d) throws JSONException {
        JSONObject l = locations.get(d.optString("location_id"));
        return l == null ? new JSONObject() : l;
    }

    /** Zone: {"id","location_id","user_id","user":{"id"},"phone":{"phone_identifier"},"radius","enabled"}. */
    private Object createZone(Req r) throws JSONException {
        String loc = r.need("location_id");
        if (!locations.containsKey(loc)) throw new ApiError(404, "no location " + loc);
        String uid = r.user == null ? r.opt("user_id", "") : r.user.getString("user_id");
        int id = ++nextId;
        JSONObject z = obj("id", id, "location_id", loc, "user_id", uid, "user", obj("id", uid),
                "phone", obj("phone_identifier", r.need("phone_identifier")),
                "radius", number(r.opt("radius", "100"), "radius"), "enabled", truthy(r.opt("enabled", "true")) ? "1" : "0");
        zones.put(id, z);
        return obj("data", z);
    }

    private Object listZones(Req r) throws JSONException {
        String loc = r.need("location_id");
        JSONArray data = new JSONArray();
        for (JSONObject z : zones.values()) if (z.getString("location_id").equals(loc)) data.put(z);
        return obj("data", data);
    }

    private Object updateZone(Req r) throws JSONException {
        JSONObject z = zone(r.seg[1]);
        if (r.p.containsKey("phone_identifier")) z.put("phone", obj("phone_identifier", r.p.get("phone_identifier")));
        if (r.p.containsKey("radius")) z.put("radius", number(r.p.get("radius"), "radius"));
        if (r.p.containsKey("enabled")) z.put("enabled", truthy(r.p.get("enabled")) ? "1" : "0");
        return obj("data", z);
    }

    /** PUT /LocationZones (no id): makes the given phone the tracking phone of the listed zones. */
    private Object bulkZones(Req r) throws JSONException {
        String phone = r.need("phone_identifier");
        JSONArray data = new JSONArray();
        for (String ref : r.need("zone_ids").split(",")) {
            if (ref.trim().isEmpty()) continue;
            JSONObject z = zone(ref.trim());
            z.put("phone", obj("phone_identifier", phone));
            data.put(z);
        }
        return obj("data", data);
    }

    private Object deleteZone(Req r) throws JSONException {
        int id = zone(r.seg[1]).getInt("id");
        zones.remove(id);
        for (Iterator<JSONObject> it = rules.values().iterator(); it.hasNext(); ) {
            if (it.next().optInt("location_zone_id") == id) it.remove();
        }
        return obj("data", obj("id", id));
    }

    private JSONObject zone(String ref) {
        JSONObject z = zones.get((int) number(ref, "zone id"));
        if (z == null) throw new ApiError(404, "no location zone " + ref);
        return z;
    }

    private JSONObject rule(String ref) {
        JSONObject x = rules.get((int) number(ref, "rule id"));
        if (x == null) throw new ApiError(404, "no location zone rule " + ref);
        return x;
    }

    /**
     * POST /LocationZoneRules (create) and PUT /LocationZoneRules/{id} (update). Rule: {"id",
     * "location_zone_id", "name", "device_ids":[…], "enter_trigger", "leave_trigger"}, each trigger
     * as sent ({"action":{…},"trigger_rule":{…}}) with a "trigger_id" added when it has none.
     */
    private Object saveRule(Req r, JSONObject existing) throws JSONException {
        JSONObject x = existing;
        if (x == null) {
            int zoneId = zone(r.need("location_zone_id")).getInt("id");
            x = obj("id", ++nextId, "location_zone_id", zoneId, "name", "", "device_ids", new JSONArray(),
                    "enter_trigger", new JSONObject(), "leave_trigger", new JSONObject());
            rules.put(x.getInt("id"), x);
        }
        if (r.p.containsKey("name")) x.put("name", r.p.get("name"));
        if (r.p.containsKey("device_ids")) {
            JSONArray ids = new JSONArray();
            for (String s : r.p.get("device_ids").split(",")) if (!s.trim().isEmpty()) ids.put(s.trim());
            x.put("device_ids", ids);
        }
        for (String k : new String[]{"enter_trigger", "leave_trigger"}) {
            if (!r.p.containsKey(k)) continue;
            JSONObject t = new JSONObject(r.p.get(k));
            if (t.optInt("trigger_id", t.optInt("id", 0)) <= 0) t.put("trigger_id", ++nextId);
            else t.put("trigger_id", t.optInt("trigger_id", t.optInt("id", 0)));
            x.put(k, t);
        }
        return obj("data", x);
    }

    private Object listRules(Req r) throws JSONException {
        int zoneId = (int) number(r.need("location_zone_id"), "location_zone_id");
        JSONArray data = new JSONArray();
        for (JSONObject x : rules.values()) if (x.getInt("location_zone_id") == zoneId) data.put(x);
        return obj("data", data);
    }

    /**
     * POST /UserLocationZones: a phone entered or left a zone. 403 when another phone now tracks the
     * zone; otherwise the zone rules' enter/leave actions become control targets (origin "Geo").
     */
    private Object userLocationZone(Req r) throws JSONException {
        JSONObject z = zone(r.need("location_zone_id"));
        String phone = r.need("phone_identifier");
        if (!z.getJSONObject("phone").optString("phone_identifier").equals(phone)) {
            throw new ApiError(403, "the zone is tracked by another phone");
        }
        boolean enter = truthy(r.opt("enter", "false"));
        JSONObject event = obj("location_zone_id", z.getInt("id"), "phone_identifier", phone, "enter", enter,
                "lat", r.opt("lat", "0"), "lng", r.opt("lng", "0"), "created_on", iso(now()));
        zoneEvents.add(event);
        for (JSONObject x : rules.values()) {
            if (x.getInt("location_zone_id") != z.getInt("id")) continue;
            JSONObject action = x.getJSONObject(enter ? "enter_trigger" : "leave_trigger").optJSONObject("action");
            String mode = action == null ? "" : action.optString("action_mode");
            if (mode.isEmpty() || mode.equals("No_Action") || mode.equals("Notification")) continue;
            JSONArray ids = x.getJSONArray("device_ids");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject d = findDevice(ids.getString(i));
                if (d != null) addTarget(d.getString("device_id"), mode, action.optDouble("action_target", 1), "Geo");
            }
        }
        return obj("data", event);
    }

    /**
     * The time zone lookup (GET maps/api/timezone/json?location=lat,lng): the whole-hour zone of
     * the longitude, as the IANA fixed-offset zone Etc/GMT[+-]h (whose sign is reversed).
     */
    private Object timezone(Req r) throws JSONException {
        // A missing or malformed location gives HTTP 400 with a reason here. The Google Time Zone
        // API answers such a request with HTTP 200 and the status INVALID_REQUEST, and it also
        // requires an API key and a timestamp, neither of which is read here.
        String[] at = r.need("location").split(",");
        if (at.length != 2) throw new ApiError(400, "location must be lat,lng");
        number(at[0], "latitude");
        // The zone comes from the longitude alone, rounded to whole hours: longitude 100 gives 100
        // / 15 = 6.67, which rounds to 7, so Etc/GMT-7 with rawOffset 25200. The Google API gives
        // the place's real zone, which follows borders and can have half-hour offsets.
        int hours = (int) Math.round(number(at[1], "longitude") / 15);
        String tz = hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours);
        // dstOffset is always 0 and timeZoneName repeats the id. The Google API gives the
        // daylight-saving offset in force at the requested timestamp and a long name such as
        // Pacific Daylight Time.
        return obj("status", "OK", "timeZoneId", tz, "timeZoneName", tz, "rawOffset", hours * 3600, "dstOffset", 0);
    }

    // ---------------------------------------------------------------- lookups

    private JSONObject userByToken(String token) {
        for (JSONObject u : users.values()) if (u.optString("token").equals(token)) return u;
        return null;
    }

    private JSONObject userByEmail(String email) {
        for (JSONObject u : users.values()) if (u.optString("email").equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    /** A user named by id, token or e-mail (some callers send the token as user_id), else the caller. */
    private JSONObject user(String ref, Req r) {
        JSONObject u = ref == null ? null : users.get(ref);
        if (u == null && ref != null) u = userByToken(ref);
        if (u == null && ref != null) u = userByEmail(ref);
        if (u == null && (ref == null || ref.isEmpty() || ref.equals("null"))) u = r.user;
        if (u == null) throw new ApiError(404, "no user " + ref);
        return u;
    }

    private JSONObject me(Req r) {
        if (r.user == null) throw new ApiError(401, "this request needs a token");
        return r.user;
    }

    /** A device named by its id, MAC or unit id (the app sends MACs as ids in some lists). */
    private JSONObject findDevice(String ref) {
        if (ref == null) return null;
        JSONObject d = devices.get(ref);
        if (d != null) return d;
        for (JSONObject x : devices.values()) {
            if (x.optString("mac").equalsIgnoreCase(ref) || x.optString("uuid").equals(ref)) return x;
        }
        return null;
    }

    private JSONObject device(String ref) {
        JSONObject d = findDevice(ref);
        if (d == null) throw new ApiError(404, "no device " + ref);
        return d;
    }

    private JSONObject device(Req r) {
        return device(r.need("device_id"));
    }

    private List<JSONObject> devicesOf(String uid) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : devices.values()) if (roles(d.optString("device_id")).containsKey(uid)) out.add(d);
        return out;
    }

    private List<JSONObject> appliancesOf(String deviceId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : appliances.values()) if (a.optString("device_id").equals(deviceId)) out.add(a);
        return out;
    }

    private Map<String, String> roles(String deviceId) {
        return map(members, deviceId);
    }

    private Map<String, JSONObject> prefs(String deviceId) {
        return map(modePrefs, deviceId);
    }

    private static <K, V> Map<K, V> map(Map<String, Map<K, V>> maps, String key) {
        Map<K, V> m = maps.get(key);
        if (m == null) maps.put(key, m = new LinkedHashMap<>());
        return m;
    }

    private static <T> List<T> list(Map<String, List<T>> map, String key) {
        List<T> l = map.get(key);
        if (l == null) map.put(key, l = new ArrayList<>());
        return l;
    }

    // ---------------------------------------------------------------- JSON and time helpers

    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        return o;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static int id(JSONObject o) {
        return o == null ? 0 : o.optInt("id");
    }

    /**
     * A deep copy of seed JSON in which "X_minutes_ago": n becomes "X": now - n minutes and
     * "X_minutes_from_start": n becomes "X": start + n minutes (ISO-8601 UTC).
     */
    private static Object rel(Object o, long now, long start) throws JSONException {
        if (o instanceof JSONArray) {
            JSONArray in = (JSONArray) o, out = new JSONArray();
            for (int i = 0; i < in.length(); i++) out.put(rel(in.get(i), now, start));
            return out;
        }
        if (!(o instanceof JSONObject)) return o;
        JSONObject in = (JSONObject) o, out = new JSONObject();
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.endsWith("_minutes_ago")) {
                out.put(k.substring(0, k.length() - 12), iso(now - (long) (in.getDouble(k) * MINUTE)));
            } else if (k.endsWith("_minutes_from_start")) {
                out.put(k.substring(0, k.length() - 19), iso(start + (long) (in.getDouble(k) * MINUTE)));
            } else {
                out.put(k, rel(in.get(k), now, start));
            }
        }
        return out;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String iso(long ms) {
        return ISO.format(Instant.ofEpochMilli(ms));
    }

    /** Milliseconds of an ISO-8601 time with or without offset (UTC assumed); 0 when unparsable. */
    private static long time(String s) {
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            try {
                return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (RuntimeException e2) {
                return 0;
            }
        }
    }

    /** Parses the app's "yyyy-MM-dd HH:mm:ss" (UTC) or an ISO-8601 time; fallback when absent. */
    private static long parseTime(String s, long fallback) {
        if (s == null || s.isEmpty()) return fallback;
        try {
            return LocalDateTime.parse(s.trim(), PLAIN).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (RuntimeException e) {
            long t = time(s.trim());
            if (t == 0) throw new ApiError(400, "bad time " + s);
            return t;
        }
    }

    private static double number(String s, String name) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            throw new ApiError(400, "bad number for " + name + ": " + s);
        }
    }

    private static boolean truthy(String s) {
        return s != null && (s.equalsIgnoreCase("true") || s.equals("1"));
    }

    private static double round(double v) {
        return Math.round(v * 10) / 10.0;
    }
}
