/*
 * Keeps a set of device ids in shared preferences, stored under one key as a JSON object that maps
 * each id to true. Each public method loads the whole map, changes it and writes it back with
 * commit. Each method is a separate read-modify-write, with no lock held from one method to the
 * next. A device counts as new as long as its id is a key in the map.
 */
package com.braterix.remote.airconditioner.mainapp.setup;

import android.content.SharedPreferences;

import com.braterix.remote.airconditioner.AmbiApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupDeviceStore {

    private static final String SP_KEY_NEW_SETUP_DEVICE_ID_MAP = "SP_KEY_NEW_SETUP_DEVICE_ID_MAP";

    public static void addDeviceId(String deviceArId) {
        Map<String, Boolean> stringBooleanMap = loadMap(AmbiApplication.getInstance().getPrefs(), SP_KEY_NEW_SETUP_DEVICE_ID_MAP);
        stringBooleanMap.put(deviceArId, true);

        saveMap(AmbiApplication.getInstance().getPrefsEditor(), SP_KEY_NEW_SETUP_DEVICE_ID_MAP, stringBooleanMap);
    }

    public static boolean isNewSetupDevice(String deviceArId) {
        Map<String, Boolean> stringBooleanMap = loadMap(AmbiApplication.getInstance().getPrefs(), SP_KEY_NEW_SETUP_DEVICE_ID_MAP);
        // Only presence of the key matters; the stored value is not read.
        return stringBooleanMap.containsKey(deviceArId);
    }

    public static void removeDeviceId(String deviceArId) {
        Map<String, Boolean> stringBooleanMap = loadMap(AmbiApplication.getInstance().getPrefs(), SP_KEY_NEW_SETUP_DEVICE_ID_MAP);
        // Nothing is written when the id was absent. Otherwise ids whose devices the app data
        // manager no longer holds are also pruned, while that manager is locked.
        if (stringBooleanMap.containsKey(deviceArId)) {
            stringBooleanMap.remove(deviceArId);
            synchronized (AmbiApplication.getInstance().getAppDataManager()) {
                Iterator<Map.Entry<String, Boolean>> iterator = stringBooleanMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Boolean> next = iterator.next();
                    if (!AmbiApplication.getInstance().getAppDataManager().containsDevice(next.getKey())) {
                        iterator.remove();
                    }
                }
            }
            saveMap(AmbiApplication.getInstance().getPrefsEditor(), SP_KEY_NEW_SETUP_DEVICE_ID_MAP, stringBooleanMap);
        }
    }


    private static void saveMap(SharedPreferences.Editor prefsEditor, String key, Map<String,Boolean> inputMap){
        JSONObject jsonObject = new JSONObject(inputMap);
        String jsonString = jsonObject.toString();
        prefsEditor.putString(key, jsonString);
        // commit writes synchronously; its success result is not checked.
        prefsEditor.commit();
    }

    private static Map<String,Boolean> loadMap(SharedPreferences prefs, String key){
        Map<String,Boolean> outputMap = new HashMap<>();
        try{
            // A missing key falls back to "{}", giving an empty map.
            String jsonString = prefs.getString(key, (new JSONObject()).toString());
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> keysItr = jsonObject.keys();
            while(keysItr.hasNext()) {
                String k = keysItr.next();
                // Every stored value must be a JSON boolean for this cast to work; only
                // JSONException is caught below.
                Boolean v = (Boolean) jsonObject.get(k);
                outputMap.put(k,v);
            }
        } catch(JSONException e){
            // Unparsable JSON fails in the constructor before any key is read, so the caller gets
            // an empty map.
            e.printStackTrace();
        }
        return outputMap;
    }
}
