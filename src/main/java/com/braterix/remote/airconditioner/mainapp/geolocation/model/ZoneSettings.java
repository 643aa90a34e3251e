/*
 * Mutable holder for a zone's owner user id, phone identifier, radius and enabled flag, starting
 * empty, 0 and false until Zone.parseZone or Zone.updateSettings fills them; GeofenceManager
 * compares the phone identifier with AppUtils.getPhoneIdentifier().
 */
package com.braterix.remote.airconditioner.mainapp.geolocation.model;

public class ZoneSettings {
	
	private String	userId			= "";
	private String	phoneIdentifier	= "";
	private float	radius			= 0;
	private boolean enabled			= false;
	
	public String getUserId() {
		return this.userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPhoneIdentifier() {
		return this.phoneIdentifier;
	}

	public void setPhoneIdentifier(String phoneIdentifier) {
		this.phoneIdentifier = phoneIdentifier;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
