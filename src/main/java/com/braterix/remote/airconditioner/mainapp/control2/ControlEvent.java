/*
 * Holds one option's allowed values, filled from a JSON object's "value" array, for DeviceStatus2
 * to collect into its per-mode option lists; the key is only carried alongside.
 */
package com.braterix.remote.airconditioner.mainapp.control2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlEvent {

	List<String> values = new ArrayList<>();

	String key;
	String value = "";

	public ControlEvent(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public ControlEvent setValue(String value) {
		this.value = value;
		return this;
	}

	public ControlEvent setValues(List<String> values) {
		this.values = values;
		return this;
	}

	public void parseJson(JSONObject object, boolean cutoff) {
		try {
			JSONArray jArray = object.getJSONArray("value");
			// With cutoff on, an array of zero or one entries becomes the single value "toggle";
			// otherwise every entry is lowercased and appended, so repeated calls add to the list
			// rather than replace it.
			if (cutoff && jArray.length() <= 1) {
				values.add("toggle".toLowerCase());
			} else {
				for (int i = 0; i < jArray.length(); i++) {
					values.add(jArray.getString(i).toLowerCase());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<String> getValues() {
		return values;
	}

	public String getKey() {
		return key;
	}

	public boolean isSingleValue() {
		List<String> values = getValues();
		return values == null || values.size() <= 1;
	}
}
