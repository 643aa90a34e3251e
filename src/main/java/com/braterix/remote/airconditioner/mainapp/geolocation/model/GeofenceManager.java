/*
 * Keeps the in-memory geofencing state: a per-location table of Zone objects, android Location
 * points, and the list of Play Services Geofence objects that buildGeofencingRequest hands to the
 * location API. Zone changes arrive through updateZone, activateZone, updateZoneRule, createZone,
 * deleteZone and the removeMissing sweeps. When AmbiApplication has a relocation manager, most of
 * them then tell it to add, store or remove that zone's geofence. Geofences are identified by
 * request ids of the form zoneId:locationId built by buildRequestId. The zone and list methods are
 * synchronized on this instance; clearGeofences, getGeofences and the freshness and enable methods
 * are not.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation.model;

import android.location.Location;
import android.util.Log;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.mainapp.util.AppUtils;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class GeofenceManager {

	/**
	 * Time in ms of the last markLocation call; together with locationId it forms a one-entry
	 * cache read by isLocationFresh.
	 */
	private long											lastLocationTime	= 0;
	private String											locationId			= "";
	/**
	 * Outer key is the location id, inner key is the zone id as a decimal string, so zone 7 is
	 * stored under "7".
	 */
	private Hashtable<String, Hashtable<String, Zone>>		zonesByLocation	= new Hashtable<String, Hashtable<String, Zone>>();
	private Hashtable<String, Location>						locations			= new Hashtable<String, Location>();
	/**
	 * Each entry's request id comes from buildRequestId, and upsertGeofence never appends a second
	 * entry for an id it already finds.
	 */
	private List<Geofence>									geofences			= new ArrayList<Geofence>();
	/**
	 * Starts true and is read and written without synchronization.
	 */
	private boolean 										enabled				= true;
	
	// Content Check
	public boolean hasNoZones() {
		return this.zonesByLocation.size() == 0;
	}

	public boolean isLocationFresh(String locationId) {
		// True only for the same id within 60000 ms: marked at t, a check at t+59999 passes and
		// one at t+60000 fails. After resetLocation the stored time is 0, so the difference is the
		// whole current epoch time and the check fails.
		return locationId.equals(this.locationId) && (System.currentTimeMillis() - lastLocationTime) < 60000;
	}

	public void markLocation(String locationId) {
		lastLocationTime	= System.currentTimeMillis();
		this.locationId 	= locationId;
	}
	
	public void resetLocation() {
		this.lastLocationTime	= 0;
		this.locationId 		= "";
	}

	// Geofence Handling
	public synchronized boolean upsertGeofence(String locationId, int zoneId, double latitude, double longitude, float radius, boolean reset) {
		boolean replaced = false;
        for (int i = 0; i < geofences.size(); i++) {
        	if (geofences.get(i).getRequestId().equals(buildRequestId(locationId, zoneId))) {
        		if (reset) {
        			geofences.set(i,buildGeofence(buildRequestId(locationId, zoneId), latitude, longitude, radius));	
        		}
        		replaced = true;
        		break;
        	}
        }
        if (!replaced) {
        	geofences.add(buildGeofence(buildRequestId(locationId, zoneId), latitude, longitude, radius));	
        }
        
        return replaced;
	}
	
	/**
	 * Drops the first geofence with the matching request id and returns that id, or an empty
	 * string when nothing matched.
	 */
	public synchronized String removeGeofence(String locationId, int zoneId) {
		String requestId = "";

        for (int i = 0; i < geofences.size(); i++) {
        	if (geofences.get(i).getRequestId().equals(buildRequestId(locationId, zoneId))) {
        		Log.e("ambigeo","removeGeofenceFromList: "+geofences.get(i).getRequestId());
        		geofences.remove(i);
        		requestId = buildRequestId(locationId, zoneId);
            	break;
        	}
        }

        return requestId;
	}
	
	public void clearGeofences() {
		this.geofences.clear();
	}

	/**
	 * Returns the live list, not a copy, without locking, so changes made through it bypass the
	 * synchronized methods.
	 */
	public List<Geofence> getGeofences() {
		return this.geofences;
	}

	/**
	 * Joins request ids with commas in list order, so two entries give "3:home,5:home"; an empty
	 * list gives an empty string.
	 */
	public synchronized String getGeofenceIds() {
		String geoIds = "";
        for (int i = 0; i < geofences.size(); i++) {
        	if (i == 0) {
        		geoIds = geofences.get(i).getRequestId();
        	} else {
        		geoIds = geoIds + "," + geofences.get(i).getRequestId();
        	}
        }
        return geoIds;
	}

	public Geofence buildGeofence(String requestId, double latitude, double longitude, float radius) {
		// Circular region that never expires and fires both on entering and on leaving.
		return new Geofence.Builder().setRequestId(requestId).setCircularRegion(latitude, longitude, radius).setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
    }

    public GeofencingRequest buildGeofencingRequest() {
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		// No initial trigger
		builder.setInitialTrigger(0);
		// The request is built from whatever the list holds at call time, so upserts and removals
		// must come before this call.
		builder.addGeofences(getGeofences());
		return builder.build();
	}

	public String buildRequestId(String locationId, int zoneId) {
		// Zone first, then location: zone 7 at location "abc" gives "7:abc".
		return String.valueOf(zoneId) + ':' + locationId;
	}

	// Zones
	public boolean hasZones(String locationId) {
		return this.zonesByLocation.containsKey(locationId);
	}
	
	public boolean hasLocation(String locationId) {
		return this.locations.containsKey(locationId);
	}

	/**
	 * Creates and stores an empty table for an unknown location, so after any call
	 * hasZones(locationId) is true and hasNoZones() is false even if no zone is ever added.
	 */
	public synchronized Hashtable<String, Zone> getZones(String locationId) {
		if (!hasZones(locationId)) {
			this.zonesByLocation.put(locationId, new Hashtable<String, Zone>());
		}
		return this.zonesByLocation.get(locationId);
	}
	
	public synchronized Zone getOrCreateZone(String locationId, int zoneId) {
		Hashtable<String, Zone> location = getZones(locationId);
		if (!location.containsKey(String.valueOf(zoneId))) {
			// The new Zone receives the location id as its name.
			location.put(String.valueOf(zoneId), new Zone(locationId, zoneId));
		}
		return location.get(String.valueOf(zoneId));
	}

	public synchronized Location getOrCreateLocation(String locationId) {
		if (!hasLocation(locationId)) {
			// android.location.Location takes a provider string in its constructor; the location
			// id is used as that string.
			this.locations.put(locationId, new Location(locationId));
		}
		return this.locations.get(locationId);
	}

	public synchronized void updateLocation(String locationId, double latitude, double longitude) {
		Location location = getOrCreateLocation(locationId);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		getOrCreateLocation(locationId).set(location);
	}

	public synchronized void updateZone(String locationId, int zoneId, JSONObject object, boolean enter) {
		getOrCreateZone(locationId,zoneId).parseZone(object);
		if (AmbiApplication.getInstance().getRelocationManager() != null) {
			// Adds the geofence only if the zone is enabled, carries this phone's identifier, and
			// either the event is an enter or the rule lists at least one device; with enter false
			// and an empty device list it goes to removeGeofence.
			if (getOrCreateZone(locationId,zoneId).getSettings().isEnabled() && getOrCreateZone(locationId,zoneId).getSettings().getPhoneIdentifier().equals(AppUtils.getPhoneIdentifier()) && (enter || (!enter && !getOrCreateZone(locationId,zoneId).getRule().getDeviceIds().isEmpty()))) {
				AmbiApplication.getInstance().getRelocationManager().addGeofence(locationId, zoneId, enter);
			} else {
				AmbiApplication.getInstance().getRelocationManager().removeGeofence(locationId, zoneId);
			}
		}
	}

	public synchronized void activateZone(String locationId, int zoneId) {
		// Claims the zone for this phone first, so the identifier test below passes; an enabled
		// zone with devices is then added as an enter geofence.
		getOrCreateZone(locationId, zoneId).setPhoneIdentifier(AppUtils.getPhoneIdentifier());
		if (AmbiApplication.getInstance().getRelocationManager() != null) {
			if (getOrCreateZone(locationId,zoneId).getSettings().isEnabled() && getOrCreateZone(locationId,zoneId).getSettings().getPhoneIdentifier().equals(AppUtils.getPhoneIdentifier()) && !getOrCreateZone(locationId,zoneId).getRule().getDeviceIds().isEmpty()) {
				AmbiApplication.getInstance().getRelocationManager().addGeofence(locationId, zoneId, true);
			} else {
				AmbiApplication.getInstance().getRelocationManager().removeGeofence(locationId, zoneId);
			}
		}
	}

	/**
	 * Marks the zone enabled and owned by this phone, then upserts with reset true so an existing
	 * geofence for the same id takes the new centre and radius. The relocation manager is not
	 * called here.
	 */
	public synchronized void createZone(String locationId, int zoneId, String userId, double latitude, double longitude, float radius) {
		// Add new Zone
		getOrCreateZone(locationId, zoneId).updateSettings(userId, AppUtils.getPhoneIdentifier(), radius, true);
		// Upsert Geofence
		upsertGeofence(locationId, zoneId, latitude,longitude, radius, true);
	}

	public synchronized void deleteZone(String locationId, int zoneId) {
		Hashtable<String, Zone> location = getZones(locationId);
		// Remove Zone
		if (location.containsKey(String.valueOf(zoneId))) {
			location.remove(String.valueOf(zoneId));
		}
		// The relocation manager is told to remove the geofence even when the zone was not in the
		// table; the geofences list is left untouched.
		if (AmbiApplication.getInstance().getRelocationManager() != null) {
			// Mark Inactive
			AmbiApplication.getInstance().getRelocationManager().removeGeofence(locationId, zoneId);
		}
	}

	public synchronized void removeMissingZones(String locationId, List<Integer> zoneIds) {
		Hashtable<String, Zone> location = getZones(locationId);
		Enumeration<Zone> enumeration = location.elements();
		Zone currentZone = null;
		while (enumeration.hasMoreElements()) {
			currentZone = enumeration.nextElement();
			// getId() returns an int, which is boxed to Integer so contains compares it by value
			// against the list.
			if (!zoneIds.contains(currentZone.getId())) {
				// Remove Zone
				AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=GEO_REMOVE_MISSING_ZONE location_zone_id="+currentZone.getId());
				deleteZone(locationId, currentZone.getId());
			}
		}
	}

	public synchronized void removeMissingLocations(List<String> locationIds, String deviceId) {
		// Locations missing from locationIds lose every zone; their geofence removals run before
		// iter.remove because calling getZones after the removal would recreate an empty table.
		for (Iterator<String> iter = zonesByLocation.keySet().iterator(); iter.hasNext();) {
			String locationId = iter.next();
			if (!locationIds.contains(locationId)) {
				AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=GEO_REMOVE_MISSING_LOCATION location_id="+locationId);
				if (AmbiApplication.getInstance().getRelocationManager() != null){
					Enumeration<Zone> enumeration = getZones(locationId).elements();
					Zone currentZone = null;
					while (enumeration.hasMoreElements()) {
						currentZone = enumeration.nextElement();
						// Mark Inactive
						AmbiApplication.getInstance().getRelocationManager().removeGeofence(locationId, currentZone.getId());
					}
				}
				// Removing through the iterator is the permitted way to drop a key while walking
				// the keySet.
				iter.remove();
			}else{
				Enumeration<Zone> enumeration = getZones(locationId).elements();
				Zone currentZone = null;
				while (enumeration.hasMoreElements()) {
					currentZone = enumeration.nextElement();
					// This is the rule's own list, so removeDeviceId below shrinks it while the
					// loop indexes into it.
					List<String> storedDeviceIds = currentZone.getRule().getDeviceIds();
					for (int i = 0; i < storedDeviceIds.size(); i++) {
						// deviceId is one String, so this is a substring test: with stored ids
						// ["a","b"] and deviceId "b,c", "a" is removed, the loop revisits index 0,
						// finds "b" and keeps it.
						if (!deviceId.contains(storedDeviceIds.get(i))) {
							// Remove Device from Zone
							AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=GEO_REMOVE_MISSING_DEVICE location_zone_id="+currentZone.getId()+" device_id="+storedDeviceIds.get(i));
							currentZone.getRule().removeDeviceId(storedDeviceIds.get(i));
							// The list shrank, so the next entry is now at index i
							i--;
							if (AmbiApplication.getInstance().getRelocationManager() != null){
								// The zone is stored after each single removal, so a zone losing
								// two devices is stored twice.
								AmbiApplication.getInstance().getRelocationManager().storeZone(locationId, currentZone.getId());
							}
							// Once the last device is gone the zone's geofence is removed,
							// matching the non-empty device condition in activateZone.
							if (currentZone.getRule().getDeviceIds().isEmpty() && AmbiApplication.getInstance().getRelocationManager() != null) {
								// Mark Inactive
								AmbiApplication.getInstance().getRelocationManager().removeGeofence(locationId, currentZone.getId());
							}
						}
					}
				}
			}
		}
	}

	public synchronized void updateZoneRule(String locationId, int zoneId, JSONObject object) {
		// parseRule replaces the device list and both triggers before the zone is handed to the
		// relocation manager to store.
		getOrCreateZone(locationId, zoneId).parseRule(object);
		if (AmbiApplication.getInstance().getRelocationManager() != null){
			AmbiApplication.getInstance().getRelocationManager().storeZone(locationId, zoneId);
		}
	}

	public synchronized void updateZoneDevices(String locationId, int zoneId, String devices, String title) {
		// The guard matters because "".split(",") yields one empty element, which would otherwise
		// be added as a device id.
		if (!devices.isEmpty()) {
			String[] deviceList = devices.split(",");
			for (int i = 0; i < deviceList.length; i++) {
				// addDeviceId skips ids already present, so the given devices are merged into the
				// existing list rather than replacing it.
				getOrCreateZone(locationId, zoneId).getRule().addDeviceId(deviceList[i]);
			}
		}
		// The title is applied even when devices is empty, and no store call follows.
		getOrCreateZone(locationId, zoneId).getRule().setName(title);
	}

	public synchronized boolean isDeviceInActiveZone(String locationId, String deviceId) {
		// getZones creates an empty table for an unknown location, so this query can add an entry.
		Hashtable<String, Zone> zones = getZones(locationId);
		
		if (zones.size() > 0) {
			Enumeration<Zone> enumeration = zones.elements();
			Zone currentZone = null;
			while (enumeration.hasMoreElements()) {
				currentZone = enumeration.nextElement();
				// A device counts only in a zone owned by the logged-in user, enabled, carrying
				// this phone's identifier and listing the device; the first such zone returns
				// true.
				if(currentZone.getSettings().getUserId().equals(AmbiApplication.getInstance().getLoginManager().getUserId()) && currentZone.getSettings().isEnabled() && currentZone.getSettings().getPhoneIdentifier().equals(AppUtils.getPhoneIdentifier()) && currentZone.getRule().getDeviceIds().contains(deviceId)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean isEnabled() {
		return (enabled);
	}
	
	public void disable() {
		this.enabled = false;
	}
	
	public void enable() {
		this.enabled = true;
	}
	
}
