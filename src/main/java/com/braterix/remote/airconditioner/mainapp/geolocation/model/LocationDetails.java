/*
 * Holds twelve values describing one place (name, id, address, radius, coordinates and status
 * values), all set by the constructor. No method changes them afterward, so a changed place needs
 * a new instance.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation.model;

public class LocationDetails {
	
	private String			name		= "";

	private int				id			= -1;

	private String			address		= "";
	
	/*
	 * Select a radius for the geofence
	 */
	private float			radius		= 0.0f;

	/*
	 * This is the latitude of the location
	 */
	private double			latitude	= 0.0;

	/*
	 * This is the longitude of the location
	 */
	private double			longitude	= 0.0;
	
	private boolean			inside		= false;

	private String			tag			= "";
	
	private long			time		= 0;
	
	private boolean			flag		= false;
	
	private long			expiry		= 0;
	
	private boolean 		active		= false;

	/**
	 * Arguments are assigned in field order; latitude and longitude are both double and time and
	 * expiry are both long, so swapping either pair still compiles.
	 */
	public LocationDetails(String name, int id, String address, float radius, double latitude, double longitude, boolean inside, String tag, long time, boolean flag, long expiry, boolean active) {
		this.name = name;
		this.id = id;
		this.address = address;
		this.radius = radius;
		this.latitude = latitude;
		this.longitude = longitude;
		this.inside = inside;
		this.tag = tag;
		this.time = time;
		this.flag = flag;
		this.expiry = expiry;
		this.active = active;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public float getRadius() {
		return radius;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public boolean isInside() {
		return inside;
	}

	public String getTag() {
		return tag;
	}

	public long getTime() {
		return time;
	}

	public boolean isFlag() {
		return flag;
	}

	public long getExpiry() {
		return expiry;
	}

	public boolean isActive() {
		return active;
	}

}
