/*
 * Holds one zone's id, a name string and its ZoneSettings and ZoneRule, which are returned by
 * reference so callers change them in place; parseZone and parseRule fill them from JSON,
 * updateSettings from local values.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation.model;

import android.util.Log;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zone {
	
	private String			name			= "";

	private int				id				= -1;

	private ZoneSettings	settings		= new ZoneSettings();
	private ZoneRule		rule			= new ZoneRule();
	
	public Zone(String name, int id) {
		this.name 	= name;
		this.id 	= id;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public ZoneSettings getSettings() {
		return this.settings;
	}

	public void parseZone(JSONObject object) {
		Log.e("ambizone", "setZone: " + object.toString());
		try {
			// A nested user object's id wins over a flat user_id; with neither present, the user
			// id is left as it was.
			if (object.has("user")) {
				this.settings.setUserId(object.getJSONObject("user").getString("id"));
			} else if (object.has("user_id")) {
				this.settings.setUserId(object.getString("user_id"));
			}
			// A JSONException on any required key stops parsing there with earlier fields kept: a
			// missing phone object keeps the new user id but the old radius and enabled state.
			this.settings.setPhoneIdentifier(object.getJSONObject("phone").getString("phone_identifier"));
			this.settings.setRadius(BigDecimal.valueOf(object.getDouble("radius")).floatValue());
			String enabled = object.getString("enabled");
			// "1" or "true" in any case enables; any other value, such as "0", disables.
			if (enabled.equals("1") || enabled.equalsIgnoreCase("true")) {
				this.settings.setEnabled(true);
			} else {
				this.settings.setEnabled(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	public void setPhoneIdentifier(String phoneID) {
		this.settings.setPhoneIdentifier(phoneID);
	}

	public void updateSettings(String userId, String phoneIdentifier, float radius, boolean enabled) {
		this.settings.setUserId(userId);
		this.settings.setPhoneIdentifier(phoneIdentifier);
		this.settings.setRadius(radius);
		this.settings.setEnabled(enabled);
	}

	public ZoneRule getRule() {
		return this.rule;
	}

	public void parseRule(JSONObject object) {
		Log.e("ambirule", "setRule: " + object.toString());
		try {
			this.rule.setId(object.getInt("id"));
			this.rule.setName(object.getString("name"));
			// Clearing first makes the list mirror the JSON array; a missing device_ids leaves it
			// empty.
			this.rule.clearDeviceIds();
			JSONArray deviceIds = object.getJSONArray("device_ids");
			for (int i = 0; i < deviceIds.length(); i++) {
				this.rule.addDeviceId(deviceIds.getString(i));
			}
			this.rule.parseTrigger(false, object.getJSONObject("enter_trigger"));
			this.rule.parseTrigger(true, object.getJSONObject("leave_trigger"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
