/*
 * Callbacks through which a zone row reports taps and switch toggles.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation;

public interface ZoneActionListener {

	public void onZoneClicked(int zone_id);

	public void onZoneSwitched(int zone_id, int position, boolean checked);

}
