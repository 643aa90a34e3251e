/*
 * Keeps an air conditioner's feature definitions and last-known settings. parseData turns a "data"
 * object of modes into per-mode lists of allowed option values, and parseStates turns an array of
 * state records into per-mode option maps plus the power flag and the current mode. Stored states
 * are checked against the definitions whenever either side arrives, so the two can be parsed in
 * either order. getValue, getOptions and the next/previous helpers all resolve against the current
 * mode returned by getCurrentMode.
 */
package com.braterix.remote.airconditioner.mainapp.control2;

import android.util.Log;

import com.braterix.remote.airconditioner.mainapp.core.PersistentModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStatus2 extends PersistentModel {

	List<String> modes = new ArrayList<>();
	/**
	 * Lowercased mode name to option name to allowed values; cleared and rebuilt on every
	 * parseData.
	 */
	HashMap<String, HashMap<String, List<String>>> modeOptions = new HashMap<>();
	String mode;
	/**
	 * Mode name to option name to stored value; kept across parseData calls, where sanitizeState
	 * only corrects or prunes entries.
	 */
	HashMap<String, HashMap<String, String>> states = new HashMap<>();

	String power = "off";

	public DeviceStatus2(String deviceId) {
		super(deviceId);
		mode = "";
	}

	/**
	 * Becomes true after the first parseStates call with a non-empty array that parses without
	 * error.
	 */
	private boolean initialized = false;

	public boolean isInitialized() {
		return initialized;
	}

	public void save(JSONObject data) {
		parseData(data, false);
	}

	/**
	 * With fresh false (as from save) the model is also marked loaded; with fresh true only the
	 * definitions are replaced. Either way the existing states are then re-checked against the new
	 * definitions.
	 */
	public synchronized void parseData(JSONObject data, boolean fresh) {
		modes.clear();
		modeOptions.clear();
		try {
			JSONObject dataObj = data.getJSONObject("data");
			Iterator<String> modesIt = dataObj.keys();
			while (modesIt.hasNext()) {
				String modeName = modesIt.next();
				JSONObject mode = dataObj.getJSONObject(modeName);
				Iterator<String> optionsIt = mode.keys();
				HashMap<String, List<String>> modeDef = new HashMap<>();
				while (optionsIt.hasNext()) {
					String optionName = optionsIt.next();
					JSONObject optionsDef = mode.getJSONObject(optionName);
					// Only the parsed values are kept; the event's key is the device id and is not
					// used further.
					ControlEvent event = new ControlEvent(getId());
					//Temperature keeps its listed values even when only one is given.
					event.parseJson(optionsDef, !optionName.equalsIgnoreCase("temperature"));
					modeDef.put(optionName, event.getValues());
				}
				// Lowercased so it matches the lowercased mode values that parseStates uses as
				// keys into states.
				modeOptions.put(modeName.toLowerCase(), modeDef);
				modes.add(modeName.toLowerCase());
			}

			if (!fresh) {
				if (!isLoaded()) {
					Log.e("ambinewcontrols", "FEATURES OK");
				}
				setLoaded(true);
			}
			applyAllStates();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public synchronized void parseStates(JSONArray data) {
		Log.e("ambipower", "parsing states " + data);
		if (data.length() == 0) {
			return;
		}
		try {
			// Walks backwards so index 0 is handled last: its mode becomes current, it wins when
			// two records share a mode, and power ends as the lowest-index record that carries
			// one.
			for (int i = data.length() - 1; i >= 0; i--) {
				JSONObject stateObj = data.getJSONObject(i);
				HashMap<String, String> modeState = new HashMap<>();
				String currentState = "";
				Iterator<String> optionsIt = stateObj.keys();
				while (optionsIt.hasNext()) {
					String optionName = optionsIt.next();
					// Every value is stringified and lowercased, so a JSON number 24 is stored as
					// "24".
					String optionValue = stateObj.get(optionName).toString().toLowerCase();
					if (optionName.equalsIgnoreCase("mode")) {
						currentState = optionValue;
						continue;
					} else if (optionName.equalsIgnoreCase("power")) {
						power = optionValue;
						continue;
					} else if (optionName.equalsIgnoreCase("created_on")) {
						//skipping
						continue;
					}
					modeState.put(optionName.toLowerCase(), optionValue);
				}
				// If definitions for this mode are not parsed yet this does nothing, and
				// applyAllStates corrects the state later.
				sanitizeState(currentState, modeState);
				states.put(currentState, modeState);
				if (i == 0) {
					mode = currentState;
				}
			}
			if (!initialized) {
				Log.e("ambinewcontrols", "STATE OK");
			}
			initialized = true;

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void applyAllStates() {
		// Keys are copied to an array before the loop so the iteration is not tied to the live key
		// set.
		for (Object modeObj : states.keySet().toArray()) {
			String modeName = modeObj.toString();
			HashMap<String, String> state = states.get(modeObj);
			sanitizeState(modeName, state);
		}
	}

	private void sanitizeState(String modeName, HashMap<String, String> state) {
		if (modeOptions.isEmpty() || !modeOptions.containsKey(modeName)) {
			//Not yet parsed, not ready to sanitize
			return;
		}
		HashMap<String, List<String>> modeDef = modeOptions.get(modeName);
		if (modeDef == null) {
			//No definition stored for this mode, skipping
			return;
		}
		Iterator<String> optionsIt = state.keySet().iterator();
		while (optionsIt.hasNext()) {
			String definitionKey = optionsIt.next();
			String stateValueCurrent = state.get(definitionKey);
			if (modeDef.containsKey(definitionKey)) {
				// A value not in the allowed list is first replaced by the first allowed value,
				// then by an allowed value that is numerically equal: stored "24.0" with allowed
				// ["16","24"] ends as "24". A non-numeric allowed entry throws, which is caught
				// and ends the numeric pass.
				if (modeDef.get(definitionKey).indexOf(stateValueCurrent) < 0) {
					state.put(definitionKey, modeDef.get(definitionKey).get(0));
					try {
						double currentValue = Double.parseDouble(stateValueCurrent);
						for (int i = 0; i < modeDef.get(definitionKey).size(); i++) {
							if (currentValue == Double.parseDouble(modeDef.get(definitionKey).get(i))) {
								state.put(definitionKey, modeDef.get(definitionKey).get(i));
							}
						}
					} catch (NumberFormatException e) {

					}
				}
			} else {
				// Options the mode does not define are dropped through the iterator, which keeps
				// the loop valid while removing.
				optionsIt.remove();
			}
		}
	}

	public synchronized String getCurrentMode() {
		// Falls back to the first mode only when mode is null; the constructor sets it to an empty
		// string, which is returned until parseStates or setMode sets a real mode.
		if (mode == null) {
			if (modes != null && modes.size() > 0) {
				return modes.get(0);
			}
		}
		return mode;
	}

	public synchronized HashMap<String, String> getCurrentState() {
		// Creates an empty map on demand and stores it in states, so the caller always gets the
		// live map for the current mode.
		if (!states.containsKey(getCurrentMode())) {
			states.put(getCurrentMode(), new HashMap<String, String>());
		}
		return states.get(getCurrentMode());
	}

	public void setCurrentValue(String key, String value) {
		setValue(getCurrentMode(), key, value);
	}

	public synchronized void setValue(String modeName, String key, String value) {
		// Power is one device-wide flag whatever the mode; other keys go into the named mode's map
		// as given, without lowercasing.
		if (key.equalsIgnoreCase("power")) {
			power = value;
		} else {
			if (!states.containsKey(modeName)) {
				states.put(modeName, new HashMap<String, String>());
			}
			HashMap<String, String> state = states.get(modeName);
			state.put(key, value);
		}
	}

	/**
	 * Stores the first allowed value for every option of the current mode that has no stored value
	 * yet.
	 */
	private void fillDefaults() {
		HashMap<String, List<String>> options = getModeOptions(getCurrentMode());
		for (String key : options.keySet()) {
			// Each default is written into the same map the check reads, so an option already set
			// is never overwritten.
			if (!getCurrentState().containsKey(key)) {
				List<String> items = getOptions(key);
				if (items != null && items.size() > 0) {
					setCurrentValue(key, getOptions(key).get(0));
				}
			}
		}
	}

	/**
	 * Returns power directly; otherwise the stored value for the current mode, else its first
	 * allowed value, else "" when the mode has no stored map or no options.
	 */
	public synchronized String getValue(String key) {
		if (key.equalsIgnoreCase("power")) {
			return power;
		} else {
			if (states.containsKey(getCurrentMode())) {
				HashMap<String, String> currentMode = states.get(getCurrentMode());
				if (currentMode.containsKey(key)) {
					return currentMode.get(key);
				} else {
					List<String> options = getOptions(key);
					if (options.size() > 0) {
						return options.get(0);
					}
				}
			}
			return "";
		}
	}


	public synchronized List<String> getOptions(String key) {
		String currentMode = getCurrentMode();
		if (modeOptions.containsKey(currentMode)) {
			HashMap<String, List<String>> newCurrentModeOptions = modeOptions.get(currentMode);
			if (newCurrentModeOptions != null &&
					newCurrentModeOptions.containsKey(key)) {
				return newCurrentModeOptions.get(key);
			}
		}
		return new ArrayList<>();
	}

	public boolean hasSingleOption(String key) {
		//Temperature is never treated as a single option.
		if (key.equalsIgnoreCase("temperature")) {
			return false;
		}
		List<String> options = getOptions(key);
		return options == null || options.size() <= 1;
	}

	public List<String> getModes() {
		return modes;
	}

	public boolean supportsHeat() {
		if (modes.contains("heat")) {
			return true;
		}
		return false;
	}

	/**
	 * Away mode is enabled for the device, its heating threshold included, only when the appliance
	 * can heat.
	 */
	public boolean isAwayEnabled() {
		return supportsHeat();
	}

	public HashMap<String, List<String>> getModeOptions(String modeName) {
		if (modeOptions.containsKey(modeName)) {
			return modeOptions.get(modeName);
		}
		return new HashMap<>();
	}

	public void setMode(String mode) {
		this.mode = mode;
		// Switching mode immediately stores defaults for any option the new mode has no value for.
		fillDefaults();
	}

	public void nextValue(String key) {
		// indexOf gives -1 for a value not in the list, so the first option is chosen; at the last
		// option nothing changes. With ["low","mid","high"], "mid" becomes "high" and "high"
		// stays.
		int pos = getOptions(key).indexOf(getValue(key));
		if (pos < getOptions(key).size() - 1) {
			setCurrentValue(key, getOptions(key).get(pos + 1));
		}
	}

	public void previousValue(String key) {
		// Stops at the first option; a value not in the list (position -1) is left unchanged.
		int pos = getOptions(key).indexOf(getValue(key));
		if (pos > 0) {
			setCurrentValue(key, getOptions(key).get(pos - 1));
		}
	}

	/**
	 * Only power, mode and states are compared; modes and their option definitions are not.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DeviceStatus2 that = (DeviceStatus2) o;

		if (power != null ? !power.equals(that.power) : that.power != null) return false;
		if (mode != null ? !mode.equals(that.mode) : that.mode != null) return false;
		return states != null ? states.equals(that.states) : that.states == null;

	}

	@Override
	public int hashCode() {
		// Folds the inherited hash together with the same three fields that equals compares.
		int result = super.hashCode();
		result = 31 * result + (power != null ? power.hashCode() : 0);
		result = 31 * result + (mode != null ? mode.hashCode() : 0);
		result = 31 * result + (states != null ? states.hashCode() : 0);
		return result;
	}
}
