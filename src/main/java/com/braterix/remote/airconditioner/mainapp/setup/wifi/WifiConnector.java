/*
 * Manages the phone's saved Wi-Fi networks while a device is being set up: it removes saved
 * networks whose SSID contains the device marker string, joins a device network or the user's
 * network, and reports whether the current link is the one the user picked. connectToUserWifi
 * records three shared fields: the quoted SSID it asked for, the id addNetwork returned and any
 * entry that already existed for that SSID. checkAndReconnectUserWifi, checkWifiState and
 * removeAddedNetwork then read those fields, so they only act after a successful
 * connectToUserWifi. Entries below API 26 are chosen by priority and persisted with
 * saveConfiguration; from API 26 on, the first matching entry wins.
 */
package com.braterix.remote.airconditioner.mainapp.setup.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

import java.util.List;

public class WifiConnector {
    Context context;
    WifiManager wifiManager;
    ConnectivityManager connectivityManager;

    /**
     * Quoted SSID from the last connectToUserWifi call, for example "\"Home\"" for Home; empty
     * until then and again after removeAddedNetwork clears it.
     */
    private String lastSsid = "";
    /**
     * Id that addNetwork returned when enableNetwork also succeeded; -1 means no user network is
     * tracked, which makes checkAndReconnectUserWifi and removeAddedNetwork return without acting.
     */
    private int userNetworkId = -1;
    /**
     * Id of a saved entry with the same SSID found before the new one was added, or -1;
     * removeAddedNetwork never forgets an id equal to this one.
     */
    private int existingNetworkId = -1;

    public WifiConnector(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Looks up ConnectivityManager again instead of using the field, and reports false when the
     * system has no Wi-Fi NetworkInfo at all.
     */
    public boolean isWifiConnected() {
        ConnectivityManager conMan = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (netInfo != null)
            return netInfo.isConnected();
        else
            return false;
    }

    /**
     * Enumerate the configured list of networks, remove the BrateRix
     * device networks and reconnect
     */
    public void disconnectAmbiDevices() {
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();

        if (networks != null) {
            Log.e("ambiwifi", "disconnectFromAmbiDevice() networks not null");

            for (WifiConfiguration net : networks) {
                // Matches by substring, so a quoted SSID containing "BrateRix" anywhere is
                // removed. disconnect() and reconnect() then let the system join another saved
                // network.
                if (net.SSID != null && net.SSID.contains("BrateRix")) {
                    forgetNetwork(net.networkId);
                    Log.e("ambiwifi", "disconnectFromAmbiDevice() remove: "
                            + Integer.toString(net.networkId) + " , SSID:" + net.SSID
                            + " , BSSID:" + net.BSSID);
                }
            }
        } else {
            Log.e("ambiwifi", "disconnectFromAmbiDevice() networks null");
        }
        // These run even when the configured list is null, so the current link is dropped and
        // rejoined in every case.
        wifiManager.disconnect();
        wifiManager.reconnect();
    }

    /**
     * Reuses the first saved entry whose SSID contains the given text, so a partial name can match
     * a longer SSID; otherwise it adds an open network and joins it.
     */
    public void reconnectToAmbiDevice(String ssid) {
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();

        if (networks != null) {
            for (WifiConfiguration net : networks) {
                if (net.SSID != null && net.SSID.contains(ssid)) {
                    Log.e("ambiwifi", "reconnectToAmbiDevice() A: " + ssid);
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(net.networkId, true);
                    wifiManager.reconnect();
                    return;
                }
            }
        }
        Log.e("ambiwifi", "reconnectToAmbiDevice() B: " + ssid);
        WifiConfiguration conf = new WifiConfiguration();
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        // The SSID is stored exactly as passed, without adding quotes, unlike connectToUserWifi.
        conf.SSID = ssid;
        int netId = wifiManager.addNetwork(conf);
        wifiManager.disconnect();
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
    }

    /**
     * Connects the BrateRix App to user configured network
     *
     * @return true on success
     */
    public boolean connectToUserWifi(String networkSSID, String networkPass, String security) {
        // Device networks are forgotten first, the same way disconnectAmbiDevices does it, so the
        // system cannot fall back to one of them after the user network is added.
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks != null) {
            Log.e("ambiwifi", "connectToUserWifi: disconnectFromAmbiDevice: networks not null");

            for (WifiConfiguration net : networks) {
                if (net.SSID != null && net.SSID.contains("BrateRix")) {
                    forgetNetwork(net.networkId);
                    Log.e("ambiwifi", "connectToUserWifi: disconnectFromAmbiDevice: remove: "
                            + Integer.toString(net.networkId) + " , SSID:" + net.SSID
                            + " , BSSID:" + net.BSSID);
                }
            }
        }
        Log.e("ambiwifi", "attempting to connect to " + networkSSID + " : " + security);

        WifiConfiguration conf = new WifiConfiguration();
        // Example: Home becomes "\"Home\"", the quoted form that findNetworkId and lastSsid
        // compare against.
        String ssid = String.format("\"%s\"", networkSSID);
        String secString = "Open";
        conf.SSID = ssid;
        // networkPass and security must be non-null, because isEmpty and toLowerCase are called on
        // them; security is only read when a password is given.
        if (networkPass.isEmpty()) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            secString = "Open";
        } else if (security.toLowerCase().contains("wep")) {
            conf.wepKeys[0] = String.format("\"%s\"", networkPass);
            conf.wepTxKeyIndex = 0;
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            conf.hiddenSSID = true;
            secString = "WEP";
        } else {
            // Any security text without "wep" in it, for example "WPA2-PSK", takes this branch,
            // and the password is stored quoted as a pre-shared key.
            conf.preSharedKey = String.format("\"%s\"", networkPass);
            conf.hiddenSSID = true;
            secString = "WPA";
        }

        // Looked up before addNetwork so it refers to an entry that already existed.
        // removeAddedNetwork then leaves that entry alone.
        existingNetworkId = findNetworkId(ssid, true);
        int netId = wifiManager.addNetwork(conf);
        wifiManager.disconnect();
        Log.e("ambiwifi", "connectToUserWifi: addNetwork " + netId + " , existNetwork "
                + existingNetworkId);
        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                "category=WIFI_TEST_SUB function=connectToUserWifi addnetwork=" + netId
                        + " existNetwork=" + existingNetworkId + " encryptSetting=" + secString);
        // Recorded even when the join below fails, while userNetworkId is then set to -1.
        lastSsid = ssid;

        // A negative netId means addNetwork failed, so enableNetwork is skipped and the method
        // returns false.
        if (netId >= 0 && wifiManager.enableNetwork(netId, true)) {
            Log.e("ambiwifi", "connectToUserWifi: enableNetwork true " + netId);
            AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                    "category=WIFI_TEST_SUB function=connectToUserWifi enableNetwork=true");
            // Below API 26 the new entry is written out with saveConfiguration; from API 26 on
            // this call is skipped.
            if (Build.VERSION.SDK_INT < 26) {
                wifiManager.saveConfiguration();
            }
            wifiManager.reconnect();
            userNetworkId = netId;
            return true;
        } else {
            Log.e("ambiwifi", "connectToUserWifi: enableNetwork false " + netId);
            AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                    "category=WIFI_TEST_SUB function=connectToUserWifi enableNetwork=false");
            userNetworkId = -1;
            return false;
        }
    }

    /**
     * Rejoins the user's network when Wi-Fi is on and the phone sits on a different saved entry;
     * it does nothing before a successful connectToUserWifi.
     */
    public void checkAndReconnectUserWifi() {
        if (wifiManager.isWifiEnabled()) {
            if (userNetworkId < 0) {
                return;
            }
            WifiInfo info = wifiManager.getConnectionInfo();
            int currentNetId = info.getNetworkId();

            Log.e("ambiwifi", "checkAndConnectToUserWifiAgain() current netId:" + currentNetId
                    + " , user netId:" + userNetworkId + " , current SSID:" + info.getSSID()
                    + " , user SSID:" + lastSsid);
            AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                    "category=WIFI_TEST_SUB function=checkAndConnectToUserWifiAgain currentNetId="
                            + currentNetId + " userInputNetId=" + userNetworkId + " currentSSID="
                            + AmbiUtils.truncateWithEllipsis(info.getSSID()) + " userSSID="
                            + AmbiUtils.truncateWithEllipsis(lastSsid));

            // A negative current id is skipped, so only a link to another saved entry triggers the
            // switch.
            if (currentNetId >= 0 && currentNetId != userNetworkId) {
                // When the tracked entry no longer carries lastSsid (getSsidForNetwork returns ""
                // for a removed id), the id is looked up again by SSID with bestPick false, which
                // picks the lowest-priority match below API 26.
                if (!lastSsid.isEmpty()
                        && !getSsidForNetwork(userNetworkId).equals(lastSsid)) {
                    userNetworkId = findNetworkId(lastSsid, false);
                }
                Log.e("ambiwifi", "checkAndConnectToUserWifiAgain() do reconnect "
                        + userNetworkId);
                wifiManager.disconnect();
                boolean result = wifiManager.enableNetwork(userNetworkId, true);
                AmbiApplication
                        .logRemote(AmbiApplication.LogLevel.VERBOSE,
                                "category=WIFI_TEST_SUB function=checkAndConnectToUserWifiAgain userNetId="
                                        + userNetworkId
                                        + " enableNetwork="
                                        + result);
                wifiManager.reconnect();
            }
        }
    }

    /**
     * Returns -1 when nothing matches or the list is null; ssid must be in the quoted stored form.
     */
    public int findNetworkId(String ssid, boolean bestPick) {
        int networkId = -1;
        int cachedPriority = -1;
        List<WifiConfiguration> result = wifiManager.getConfiguredNetworks();
        if (result == null) {
            return networkId;
        }
        for (WifiConfiguration c : result) {
            int priority = c.priority;
            // From API 26 on, priority is not compared: the first entry whose SSID matches is
            // returned straight away.
            if (Build.VERSION.SDK_INT >= 26) {
                priority = -1;
            }
            if (c.SSID.equals(ssid)) {
                if (Build.VERSION.SDK_INT < 26) {
                    if (networkId == -1) {
                        networkId = c.networkId;
                        cachedPriority = priority;
                    } else if (bestPick && priority > cachedPriority) {
                        networkId = c.networkId;
                        cachedPriority = priority;
                    } else if (!bestPick && priority < cachedPriority) {
                        networkId = c.networkId;
                        cachedPriority = priority;
                    }
                } else {
                    return c.networkId;
                }
            }
        }
        return networkId;
    }

    /**
     * Returns "" both for a null list and for an unknown id, so a caller comparing the result with
     * lastSsid treats a removed entry as a mismatch.
     */
    public String getSsidForNetwork(int networkId) {
        List<WifiConfiguration> result = wifiManager.getConfiguredNetworks();
        if (result == null) {
            return "";
        }
        for (WifiConfiguration c : result) {
            if (c.networkId == networkId) {
                return c.SSID;
            }
        }
        return "";
    }

    /**
     * Disables the entry before removing it; below API 26 the change is also persisted.
     */
    public void forgetNetwork(int networkId) {
        wifiManager.disableNetwork(networkId);
        wifiManager.removeNetwork(networkId);
        if (Build.VERSION.SDK_INT < 26) {
            wifiManager.saveConfiguration();
        }
    }

    /**
     * Forgets the entry connectToUserWifi added, but only when the entry is not the one that
     * existed beforehand and still carries lastSsid; if the SSID differs, nothing is removed and
     * all three fields stay as they are.
     */
    public void removeAddedNetwork() {
        if (userNetworkId < 0 || (userNetworkId == existingNetworkId)) {
            return;
        }
        if (!lastSsid.isEmpty() && getSsidForNetwork(userNetworkId).equals(lastSsid)) {
            Log.e("ambiwifi", "removeAddedNetwork(): userInputNetId=" + userNetworkId
                    + " userSSID=" + AmbiUtils.truncateWithEllipsis(lastSsid));
            forgetNetwork(userNetworkId);
            AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                    "category=WIFI_TEST_REMOVE_DUP_NET" + "  userAddNetId=" + userNetworkId
                            + " userExistNetId=" + existingNetworkId + " userSSID="
                            + AmbiUtils.truncateWithEllipsis(lastSsid));
            // Clearing the fields stops a second call from removing anything.
            lastSsid = "";
            userNetworkId = -1;
            existingNetworkId = -1;
        }
    }

    /**
     * Returns null rather than an empty string when there is no connection info or the SSID is
     * empty.
     */
    public String getCurrentSsid() {
        String ssid = null;
        WifiInfo currentInfo = wifiManager.getConnectionInfo();
        if (currentInfo != null && !TextUtils.isEmpty(currentInfo.getSSID())) {
            ssid = currentInfo.getSSID();
        }
        return ssid;
    }

    /**
     * Returns 0 when the current Wi-Fi connection passes all checks,
     * otherwise a non-zero code identifying the failed check.
     */
    public synchronized int checkWifiState(boolean needCompare) {
        // The first failing check decides the code. 1: Wi-Fi off. 2: not connected. 3: still on an
        // BrateRix network. 7: no network id. 4: comparison asked but no user network recorded.
        // 5: on another network with a different SSID. 6: same SSID but a different entry. A null
        // NetworkInfo does not count as disconnected.
        int returnState;
        if (wifiManager.isWifiEnabled()) {
            WifiInfo currentInfo = wifiManager.getConnectionInfo();
            String currentSsid = currentInfo.getSSID();
            int currentNetId = currentInfo.getNetworkId();
            // Stays 0 below API 21, where the frequency is not read; it is only used in the remote
            // log.
            int frequency = 0;
            if (Build.VERSION.SDK_INT >= 21) {
                frequency = currentInfo.getFrequency();
            }
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            Log.e("ambiwifi", "checkWifiOnAndConnected current netId:" + currentNetId
                    + " , user netId:" + userNetworkId + " , current SSID:" + currentSsid
                    + " , user SSID:" + lastSsid);
            AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                    "category=WIFI_TEST_SUB function=checkWifiOnAndConnected currentNetId="
                            + currentNetId + " currentSSID="
                            + AmbiUtils.truncateWithEllipsis(currentSsid) + " currentLength="
                            + currentSsid.length() + " userInputNetId=" + userNetworkId
                            + " userSSID=" + AmbiUtils.truncateWithEllipsis(lastSsid)
                            + " userLength=" + lastSsid.length() + " currentFreq=" + frequency
                            + " currentRssi=" + currentInfo.getRssi());
            // The checks run in a fixed order, so a device SSID on a connected link gives 3 even
            // if the id is also -1.
            if (networkInfo != null && !networkInfo.isConnected()) {
                returnState = 2;
            } else if (currentSsid.contains("BrateRix")) {
                returnState = 3;
            } else if (currentNetId == -1) {
                returnState = 7;
            } else if (!needCompare || userNetworkId != -1) {
                if (needCompare && currentNetId != userNetworkId) {
                    if (!currentSsid.equals(lastSsid)) {
                        returnState = 5;
                    } else {
                        returnState = 6;
                    }
                } else {
                    returnState = 0;
                }
            } else {
                returnState = 4;
            }
        } else {
            returnState = 1;
        }
        return returnState;
    }

    /**
     * Returns 0 when the SSID appears in the latest scan results and -1 otherwise; it reads the
     * stored results and does not start a scan.
     */
    public int isSsidBroadcasting(String ssid) {
        int result = -1;
        List<ScanResult> networks = wifiManager.getScanResults();
        for (ScanResult thisResult : networks) {
            if (thisResult.SSID != null) {
                // Scanned SSIDs are unquoted, so they are wrapped in quotes and compared
                // case-insensitively with the caller's quoted SSID.
                String scannedSsid = String.format("\"%s\"", thisResult.SSID);
                if (scannedSsid.equalsIgnoreCase(ssid)) {
                    result = 0;
                    Log.e("ambiwifi", "scanCheckSSIDBroadcasting Found: " + thisResult.SSID);
                    break;
                }
            }
        }
        return result;
    }
}
