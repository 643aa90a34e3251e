/*
 * Callback contract for overview screen actions: location, device and checkbox taps, swipe-delete
 * confirmation requests and the add-device button.
 */
package com.braterix.remote.airconditioner.mainapp.overview;

public interface OverviewListener {

    void onLocationClicked(final String locationId, final String roomName);
    void onDeviceClicked(final String deviceId);

    void onCheckBoxSelected();

    void onAskConfirmSwipeDelete(final String deviceId);

    void onAddDeviceButtonClicked();
}
