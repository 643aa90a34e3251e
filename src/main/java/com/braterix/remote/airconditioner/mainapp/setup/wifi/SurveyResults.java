/*
 * Parses a site-survey reply, either a JSON array of objects or fixed-width 106-character records,
 * into a map of NetworkInfo2 keyed by BSSID, then merges that map into a caller-owned display list
 * matched by SSID, sorts it and prunes entries that have gone unseen. Each parse clears the map
 * first, so a parse call is needed before mergeNetworks has anything to merge.
 */
package com.braterix.remote.airconditioner.mainapp.setup.wifi;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyResults {

    /**
     * Keyed by BSSID, so when one reply repeats a BSSID the later record wins.
     */
    HashMap<String, NetworkInfo2> networks;

    public SurveyResults() {
        networks = new HashMap<String, NetworkInfo2>();
    }

    public void parseJson(String data) {
        // Cleared first, so malformed input leaves the map empty or holding only the records read
        // before the failure.
        networks.clear();

        try {
            JSONArray jsonArray = new JSONArray(data);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // An object missing any of the five keys is logged and skipped while the rest of
                // the array is still read.
                try {
                    NetworkInfo2 net = new NetworkInfo2();

                    net.setChannel(jsonObject.getString("channel"));
                    net.setSsid(jsonObject.getString("ssid"));
                    net.setBssid(jsonObject.getString("bssid"));
                    net.setSecurity(jsonObject.getString("security"));
                    net.setSignalLevel(jsonObject.getString("signal"));
                    long milliseconds = SystemClock.uptimeMillis();
                    // Uptime in milliseconds cast to int wraps to negative after 2^31 ms, about
                    // 24.8 days.
                    net.setLastSeen((int) (milliseconds));  /* kernel uptime */
                    networks.put(net.getBssid(), net);

                } catch (JSONException e) {
                    Log.e("ambisitesurvey", "JSONException: \"" + jsonObject.toString() + "\"");
                }
            }

        } catch (Throwable tx) {
            Log.e("ambisitesurvey", "Could not parse malformed JSON: \"" + data + "\"");
        }
    }

    public void parseFixedWidth(String data) {
        networks.clear();
        // A trailing partial record comes back as a shorter last chunk.
        List<String> lines = splitChunks(data, 106);

        for (String line : lines) {

            NetworkInfo2 net = new NetworkInfo2();
            // Column spans with exclusive ends: channel 0–2, SSID 4–36, BSSID 37–54, security
            // 57–79, signal 80–83; in a chunk too short for a span that field is empty.
            net.setChannel(extractField(0,2,line));
            net.setSsid(extractField(4,36,line));
            net.setBssid(extractField(37, 54, line));
            net.setSecurity(extractField(57,79,line));
            net.setSignalLevel(extractField(80,83,line));
            long milliseconds = SystemClock.uptimeMillis();
            net.setLastSeen((int) (milliseconds));  /* kernel uptime */
            networks.put(net.getBssid(), net);
        }
    }

    private String extractField(int start, int end, String input) {
        int length = input.length();
        String chop = "";
        // Either bound past the end gives an empty string, even when the start alone would fit.
        if (start > length) {
            return chop;
        }
        if (end > length) {
            return chop;
        }

        chop = input.substring(start,end);
        chop = trimTrailing(chop);
        return chop;
    }

    /**
     * Example: "ab  " becomes "ab", and an all-whitespace string becomes "".
     */
    public static String trimTrailing(String string) {
        int lastCharIndex = string.length() - 1;
        while (lastCharIndex >= 0 && Character.isWhitespace(string.charAt(lastCharIndex))) {
            lastCharIndex--;
        }
        string = string.substring(0, lastCharIndex + 1);
        return string;
    }

    /**
     * Each surveyed network replaces the first list entry with the same SSID, taking its fresh
     * data with a zero miss count, or is appended if its SSID is new and non-empty; several BSSIDs
     * sharing an SSID overwrite the same slot, so one is left. The list is changed in place,
     * sorted, and then every entry's miss count is raised, so a network seen now ends at 1 and is
     * removed on the fifth merge in a row without it.
     */
    public ArrayList<NetworkInfo2> mergeNetworks(ArrayList<NetworkInfo2> list) {
        Iterator iter = networks.entrySet().iterator();

        /* add new networks */
        while (iter.hasNext()) {
            boolean found = false;
            Map.Entry entry = (Map.Entry) iter.next();
            String bssid = (String) entry.getKey();
            NetworkInfo2 netResult = (NetworkInfo2) entry.getValue();

            String ssid = netResult.getSsid();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getSsid().equals(ssid)) {
                    ((NetworkInfo2) entry.getValue()).resetMissCount();
                    list.set(i, (NetworkInfo2) entry.getValue());
                    found = true;
                    break;
                }
            }

            /* new network found in the survey result but not in our list */
            if (!found && !(netResult.getSsid().equals(""))) {
                list.add(netResult);
            }
        }



        /* resort list according to signal strength */
        Collections.sort(list, new SurveyComparator());


        /*if an item is missing for 5 consecutive surveys, we have walked out of range */
        for (int i = 0; i < list.size(); i++) {
            list.get(i).incrementMissCount();
            if (list.get(i).getMissCount() > 5) {
                // Stepping back re-checks the element that shifted into slot i after the removal.
                list.remove(i);
                i--;
            }
        }

        return list;
    }

    private static List<String> splitChunks(String source, int chunkLength) {
        List<String> result = new ArrayList<String>();
        int length = source.length();
        // Example: 250 characters split at 106 give chunks 0–106, 106–212 and 212–250.
        for (int i = 0; i < length; i += chunkLength) {
            result.add(source.substring(i, Math.min(length, i + chunkLength)));
        }
        return result;
    }
}
