/*
 * Stores a zone's rule: its id, name, a duplicate-free list of device ids and one trigger each for
 * entering and leaving, each made of a trigger id, action mode, action target and criteria.
 * parseTrigger fills one trigger side from server JSON, while the static buildTriggerJson goes the
 * other way, turning two ChoiceItem selections into trigger JSON.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.braterix.remote.airconditioner.mainapp.geolocation.adapter.ChoiceItem;

public class ZoneRule {

	private int id = -1;
	private List<String> deviceIds = new ArrayList<>();
	private String name = "";
	
	private int enterTriggerId = -1;
	private String enterActionMode = "";
	private double enterActionTarget = -1;
	private String enterCriteria = "";
	
	private int leaveTriggerId = -1;
	private String leaveActionMode = "";
	private double leaveActionTarget = -1;
	private String leaveCriteria = "";
	
	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getEnterTriggerId() {
		return this.enterTriggerId;
	}

	public int getLeaveTriggerId() {
		return this.leaveTriggerId;
	}

	public String getEnterActionMode() {
		return this.enterActionMode;
	}

	public String getLeaveActionMode() {
		return this.leaveActionMode;
	}
	
	public double getEnterActionTarget() {
		return this.enterActionTarget;
	}

	public double getLeaveActionTarget() {
		return this.leaveActionTarget;
	}
	
	public String getEnterCriteria() {
		return this.enterCriteria;
	}
	
	public String getLeaveCriteria() {
		return this.leaveCriteria;
	}
	
	/**
	 * Returns the live list; GeofenceManager indexes it while removeDeviceId shrinks it.
	 */
	public List<String> getDeviceIds() {
		return this.deviceIds;
	}

	public String getDeviceIdsString() {
		if (this.deviceIds.size() > 0) {
			// ["a","b"] becomes "a,b", the same comma form GeofenceManager.updateZoneDevices
			// splits.
			return TextUtils.join(",", this.deviceIds);
		} else {
			return "";
		}
	}

	public void clearDeviceIds() {
		this.deviceIds.clear();

	}

	public void addDeviceId(String deviceId) {
		// The contains check keeps each id at most once.
		if (!this.deviceIds.contains(deviceId)) {
			this.deviceIds.add(deviceId);
		}
	}

	public void removeDeviceId(String deviceId) {
		if (this.deviceIds.contains(deviceId)) {
			this.deviceIds.remove(deviceId);
		}
	}

	public void parseTrigger(boolean leave, JSONObject object) {
		int triggerId		= -1;
		String actionMode	= "No_Action";
		double actionTarget	= -1;
		String criteria 	= "";
		
		try {
			triggerId = object.getInt("trigger_id");
			JSONObject action = object.getJSONObject("action");
			actionMode = action.getString("action_mode");
			actionTarget = action.getDouble("action_target");
			
			// trigger_rule and its criteria key are optional; without them criteria stays an empty
			// string.
			if (object.has("trigger_rule")) {
				JSONObject trigger_rule = object.getJSONObject("trigger_rule");
				if (trigger_rule.has("criteria")) {
					criteria = trigger_rule.getString("criteria");
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Assignment happens after the try, so a partial parse still lands: with trigger_id
		// present but action missing, the side gets that trigger id, mode "No_Action" and target
		// -1.
		if (leave) {
			this.leaveTriggerId = triggerId;
			this.leaveActionMode = actionMode;
			this.leaveActionTarget = actionTarget;
			this.leaveCriteria = criteria;
		} else {
			this.enterTriggerId = triggerId;
			this.enterActionMode = actionMode;
			this.enterActionTarget = actionTarget;
			this.enterCriteria = criteria;
		}

	}

	public static JSONObject buildTriggerJson(boolean leave, ChoiceItem action, ChoiceItem criteria) {
		String type = "enter";
		if (leave) {
			type = "leave";
		}
		JSONObject triggerJson 	= new JSONObject();
		JSONObject actionJson 	= new JSONObject();
		JSONObject criteriaJson = new JSONObject();
		try {
			// An id is written only for a positive selection.
			if (action.getSelection() > 0) {
				triggerJson.put("id", action.getSelection());
			}
			triggerJson.put("name", type);
			actionJson.put("action_mode", action.getKey());
			actionJson.put("action_target", action.getSliderValue());
			triggerJson.put("action", actionJson);
			
			// Notification is tested first, so its fixed criteria and AND operator ignore the
			// criteria choice; No_Action or an empty criteria key falls back to "always".
			if (action.getKey().equalsIgnoreCase("Notification")) {
				criteriaJson.put("criteria", "last_out,ac_on");
				criteriaJson.put("operator", "AND");
			} else if (action.getKey().equalsIgnoreCase("No_Action") || criteria.getKey().isEmpty()) {
				criteriaJson.put("criteria", "always");
			} else {
				criteriaJson.put("criteria", criteria.getKey());
			}
			
			triggerJson.put("trigger_rule", criteriaJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return triggerJson;
	}

}
