/*
 * Base for models kept as one JSON string in shared preferences, keyed by runtime class name and
 * id. load() reads that string and passes it to applyJson; the base applyJson writes the JSON
 * back, so subclasses call super.applyJson to keep a copy of what they parse. Subclasses call
 * load() from their own constructors, once their own fields are initialised, because overridden
 * methods called from this constructor would see those fields unset.
 */
package com.braterix.remote.airconditioner.mainapp.core;

import android.content.SharedPreferences;

import com.braterix.remote.airconditioner.AmbiApplication;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PersistentModel {
    private boolean loaded = false;

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public PersistentModel(String id) {
        setId(id);
        // The runtime subclass name, so a ClimateSettings and a StatsData with the same id use
        // different keys.
        className = this.getClass().getName();
    }

    private String id;
    private String className;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String storageKey() {
        return className + "@" + getId();
    }

    private void save(JSONObject json) {
        AmbiApplication.getInstance().getPrefsEditor().putString(storageKey(), json.toString());
        AmbiApplication.getInstance().getPrefsHelper().commitEditor(AmbiApplication.getInstance().getPrefsEditor(), false);
    }

    protected void load() {
        SharedPreferences preferences = AmbiApplication.getInstance().getPrefs();
        // With no stored key nothing happens and loaded keeps its value; malformed JSON is printed
        // and skipped.
        if (preferences.contains(storageKey())) {
            try {
                JSONObject jsonObject = new JSONObject(preferences.getString(storageKey(), ""));

                applyJson(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected void applyJson(JSONObject jsonObject) {
        save(jsonObject);
    }

    @Override
    public int hashCode() {
        // Constant 0, which subclasses use as the starting value of their own hashes.
        return 0;
    }
}
