/*
 * Fetches the catalogue of supported air-conditioner models, flattens it into one sorted list of
 * company headers and model rows, and indexes each company's slice of that list. load() queues a
 * request tagged "DeviceList", and the callback's parseResponse runs parseDeviceList, which
 * rebuilds entries and groups in place. onError cancels pending requests with that tag and calls
 * load() again after a growing delay. getEntries and getGroups hand out the same collections that
 * the next parse clears.
 */
package com.braterix.remote.airconditioner.mainapp.control;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.VolleyError;
import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.mainapp.core.DeviceEntry;
import com.braterix.remote.airconditioner.mainapp.core.DeviceGroup;
import com.braterix.remote.airconditioner.net.ApiClient;
import com.braterix.remote.airconditioner.net.ResponseCallback;
import com.braterix.remote.airconditioner.request.RemoteListRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListLoader {

    /**
     * Retry delay in milliseconds; retryAfterDelay grows it before each use, so the first retry
     * waits 7500 rather than 5000.
     */
    int retryDelayMillis = 5000;

    AmbiApplication app;

    List<DeviceEntry> entries = new ArrayList<>();
    /**
     * Keys sort case-insensitively, so company names that differ only in case share one group
     * entry.
     */
    Map<String, DeviceGroup> groups = new TreeMap<>(new Comparator<String>() {
        @Override
        public int compare(String rhs, String lhs) {
            return rhs.compareToIgnoreCase(lhs);
        }
    });

    public DeviceListLoader(AmbiApplication app) {
        this.app = app;
    }

    // Requests the list of supported models; the response fills entries and groups

    public void load() {
        ApiClient.getInstance().getRequestManager().addRequest(new RemoteListRequest(), listCallback, "DeviceList");
    }


    private ResponseCallback<JSONObject, Void> listCallback = new ResponseCallback<JSONObject, Void>() {
        @Override
        public void onResult(Void result) {

        }

        @Override
        public Void parseResponse(JSONObject response) {
            Log.e("ambiremote", "Success");
            parseDeviceList(response);
            return null;
        }

        @Override
        public void onError(VolleyError error) {
            Log.e("ambiremote", "remote error: " + error.getMessage());
            // Cancelling first drops any request still pending under the same tag before the retry
            // queues a new one.
            ApiClient.getInstance().getRequestManager().cancelRequests("DeviceList");
            retryAfterDelay(() -> DeviceListLoader.this.load());
        }
    };

    private synchronized void parseDeviceList(JSONObject parsedResponse) {
        try {
            // Both collections are cleared before parsing, so a JSONException partway through
            // leaves them holding only what was read before the failure.
            entries.clear();
            groups.clear();

            JSONObject data = parsedResponse.getJSONObject("data");
            Iterator<String> iter = data.keys();
            while (iter.hasNext()) {
                String company = iter.next();
                Map<String,Integer> models = new HashMap<>();
                List<String> modelNames = new ArrayList<>();

                // Each company adds one header row with an empty model name and id -1, followed by
                // one row per model carrying its irprofile_id.
                entries.add(new DeviceEntry(company, "", 0, -1));

                JSONArray modelList = data.getJSONArray(company);

                for (int i = 0; i < modelList.length(); i++) {
                    JSONObject model = modelList.getJSONObject(i);
                    models.put(model.getString("model"), model.getInt("irprofile_id"));
                    modelNames.add(model.getString("model"));
                    entries.add(new DeviceEntry(company, model.getString("model"), 1, model.getInt("irprofile_id")));
                }

                Collections.sort(modelNames, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return lhs.compareToIgnoreCase(rhs);
                    }
                });
            }

            // Sorting by company and then model puts each header first in its company's run,
            // because the empty model name compares below any other, e.g. Acme/"", Acme/X1,
            // Acme/x2.
            Collections.sort(entries, new Comparator<DeviceEntry>() {
                @Override
                public int compare(DeviceEntry lhs, DeviceEntry rhs) {
                    int ret = lhs.getCompany().compareToIgnoreCase(rhs.getCompany());
                    if (ret == 0) return lhs.getModel().compareToIgnoreCase(rhs.getModel());
                    else return ret;
                }
            });

            // Each header entry (type 0) starts a group that runs up to the next header
            String prevBlock = "";
            int prevBlockStart = -1;
            boolean newBlock = false;
            // A group spans from its header's index up to the next header's index, exclusive: for
            // [A header, A m1, A m2, B header, B m1], A covers 0..3 and B covers 3..5.
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getType() == 0) {

                    if (newBlock) groups.put(prevBlock, new DeviceGroup(prevBlock, prevBlockStart, i));

                    prevBlock = entries.get(i).getCompany();
                    prevBlockStart = i;
                    newBlock = true;
                }
            }

            // The last company has no following header, so its group ends at entries.size(); with
            // no companies nothing is added.
            if (newBlock) {
                groups.put(prevBlock, new DeviceGroup(prevBlock, prevBlockStart, entries.size()));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<DeviceEntry> getEntries() {
        return entries;
    }

    public Map<String, DeviceGroup> getGroups() {
        return groups;
    }

    void retryAfterDelay(Runnable task) {
        if (retryDelayMillis < 15000)
            retryDelayMillis = (int) (retryDelayMillis * 1.5);
        // Delays grow by half until they reach 15000: 7500, 11250, 16875, then stay at 16875.
        new Handler(Looper.getMainLooper()).postDelayed(task, retryDelayMillis);
    }
}
