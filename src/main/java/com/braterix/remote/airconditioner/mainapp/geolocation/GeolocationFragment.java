/*
 * Shows the logged-in user's geolocation zones for one location as a list and as circles around
 * the device on a map, and lets the user toggle zones, open a zone's rule screen or edit the
 * location name. Zones come from the application's geolocation manager, filtered to the user and
 * sorted, and that one list feeds the adapter, the switch handler and the map drawing. On the
 * first view creation, zones linked to another phone lead to a prompt to track this phone;
 * otherwise push registration, the permission request and, with no zones, the intro screen follow.
 * Every toggle redraws the circles and sends the change through the hosting GeolocationActivity.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog;
import com.braterix.remote.airconditioner.mainapp.geolocation.adapter.ZoneChoiceAdapter;
import com.braterix.remote.airconditioner.mainapp.geolocation.model.Zone;
import com.braterix.remote.airconditioner.mainapp.notifications.OneSignal;
import com.braterix.remote.airconditioner.mainapp.ui.FakeListView;
import com.braterix.remote.airconditioner.mainapp.ui.ScrollGoogleMap;
import com.braterix.remote.airconditioner.mainapp.util.AppUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

public class GeolocationFragment extends BaseFragment implements ZoneActionListener, OnMapReadyCallback {

	private ZoneChoiceAdapter zoneAdapter;
	private ScrollGoogleMap mapFragment;
	private GoogleMap googleMap;

	/**
	 * Circles currently on the map, kept so each redraw can remove them first.
	 */
	private List<Circle> circles = new ArrayList<>();

	@BindView(R.id.zones_list) FakeListView mList;
	@BindView(R.id.geolocation_add_layout) View mAddRuleLayout;

	@BindView(R.id.location_editext) EditText mLocationEditText;
	@BindView(R.id.location_edit_image) ImageView mLocationEditImage;

	private List<Zone> zones = new ArrayList<>();
	private List<Zone> unlinkedZones = new ArrayList<>();
	/**
	 * True from onCreate until the first onCreateView, which marks the first view creation.
	 */
	private boolean needsReload = false;
	/**
	 * Keeps the permission dialog to at most one showing per fragment instance.
	 */
	private boolean permissionAsked = false;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		needsReload = true;
		// Zones are loaded before the adapter is built; loadZones later refills this same list
		// object in place.
		loadZones();
		zoneAdapter = new ZoneChoiceAdapter(getActivity(), zones, this);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.geolocation_fragment, container, false);
		ButterKnife.bind(this, view);
		// Later view creations only reload zones and possibly ask for permission, without the
		// track-this-phone prompt.
		if (!needsReload) {
			loadZones();
			requestPermissionIfNeeded();
		} else {
			needsReload = false;
			unlinkedZones.clear();
			if (zones.size() > 0) {
				for (int i = 0; i < zones.size(); i++) {
					// A zone is unlinked when its stored phone identifier differs from this
					// device's id.
					if (!zones.get(i).getSettings().getPhoneIdentifier().equals(AppUtils.getDeviceId())) {
						unlinkedZones.add(zones.get(i));
					}
				}
			}
			if (unlinkedZones.size() > 0) {
				showTrackDialog();
			} else {
				OneSignal.PushNotifications.register();
				requestPermissionIfNeeded();
				showIntroIfNoZones();
			}
		}

		mapFragment = (ScrollGoogleMap) getChildFragmentManager().findFragmentById(R.id.map);
		mapFragment.setListener(new ScrollGoogleMap.TouchListener() {
			@Override
			public void onTouch() {
				((GeolocationActivity) getActivity()).getScollView().requestDisallowInterceptTouchEvent(true);
			}
		});
		// The map arrives in onMapReady; until then googleMap stays null and the drawing methods
		// skip it.
		mapFragment.getMapAsync(this);
		mLocationEditText.setText(((GeolocationActivity) getActivity()).getLocationName());
		mLocationEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mLocationEditImage.setImageResource(R.drawable.icn_cleartext_small);
					// The tag records which icon is showing, so the click handler can tell clear
					// from edit.
					mLocationEditImage.setTag(R.drawable.icn_cleartext_small);
				} else {
					mLocationEditImage.setImageResource(R.drawable.icn_edit_grey);
					mLocationEditImage.setTag(R.drawable.icn_edit_grey);
				}
			}
		});
		mLocationEditText.setOnEditorActionListener(new EditorActionListener());
		mLocationEditImage.setTag(R.drawable.icn_edit_grey);
		mLocationEditImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Text is cleared only while the clear icon shows, that is while the field has
				// focus.
				if ((Integer) mLocationEditImage.getTag() == R.drawable.icn_cleartext_small) {
					mLocationEditText.setText("");
				}
			}
		});
		mAddRuleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GeolocationActivity) getActivity()).goToRuleFragment(-1);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getView() != null) {
			// Hides any keyboard still open when the screen comes back.
			InputMethodManager imm = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}
		// The adapter is attached again on each resume to the list view bound in onCreateView.
		mList.setAdapter(zoneAdapter);
	}

	private void showIntroIfNoZones() {
		if (zones.size() == 0) {
			((GeolocationActivity) getActivity()).goToIntroActivity();
		}
	}

	private void requestPermissionIfNeeded() {
		// Asks only when there are zones to track and not yet during this fragment's life.
		if ((zones == null || zones.size() == 0) || permissionAsked) {
			return;
		}
		permissionAsked = true;
		((GeolocationActivity) getActivity()).GeolocationPermissionRequestDialog();
	}

	private void showTrackDialog() {
		final AppDialog dialog = AppDialog.newSingleButtonDialog(
				getString(R.string.Geolocation_TrackThisPhoneTitle),
				getString(R.string.Geolocation_TrackThisPhoneMessage),
				getString(R.string.CommonString_Yes),
				getString(R.string.CommonString_No));
		dialog.setListener(new AppDialog.DialogListener() {
			@Override
			public void onResult(AppDialog.DialogListener.ButtonAction action, int dialogId, String buttonOne, String buttonTwo) {
				// Confirm registers for push, asks for permission and links the unlinked zones to
				// this phone; cancel leaves the screen with a back press. The listener is cleared
				// afterwards in both cases.
				if (action == AppDialog.DialogListener.ButtonAction.CONFIRM) {
					OneSignal.PushNotifications.register();
					requestPermissionIfNeeded();
					((GeolocationActivity) getActivity()).updateLocationZonesActivePhone(((GeolocationActivity) getActivity()).getLocationId(), unlinkedZones);
					((GeolocationActivity) getActivity()).displayProcessing(false);
				} else if (action == AppDialog.DialogListener.ButtonAction.CANCEL) {
					getActivity().onBackPressed();
				}
				dialog.setListener(null);
			}
		});
		dialog.attachActivity(getActivity());
	}

	@Override
	public void onZoneClicked(int zoneId) {
		((GeolocationActivity) getActivity()).goToRuleFragment(zoneId);
	}

	@Override
	public void onZoneSwitched(int zoneId, int pos, boolean isActive) {
		// The local enabled flag is updated first so the circle redraw already reflects the
		// switch.
		if (pos < zones.size()) {
			zones.get(pos).getSettings().setEnabled(isActive);
		}
		Location devLoc = ((GeolocationActivity) getActivity()).getDevicesLocation();
		if (googleMap != null) {
			updateZoneCircles(new LatLng(devLoc.getLatitude(), devLoc.getLongitude()));
		}
		((GeolocationActivity) getActivity()).updateLocationZonesRequest(((GeolocationActivity) getActivity()).getLocationId(), zoneId,
				AppUtils.getDeviceId(),
				isActive,
				zones.get(pos).getSettings().getRadius(),
				false,
				-1,
				"", null, null, "", 0, false);
		((GeolocationActivity) getActivity()).displayProcessing(false);
	}

	private synchronized void loadZones() {
		// Clears and refills the same list instead of replacing it, keeping other holders of this
		// list pointed at current data.
		zones.clear();
		Enumeration<Zone> zoneEnumeration = AmbiApplication.getInstance()
				.getGeolocationManager()
				.getZones(((GeolocationActivity) getActivity()).getLocationId())
				.elements();
		while (zoneEnumeration.hasMoreElements()) {
			Zone z = zoneEnumeration.nextElement();
			if (z.getSettings().getUserId().equals(AmbiApplication.getInstance().getLoginManager().getUserId())) {
				zones.add(z);
			}
		}

		// Sort the zones
		Collections.sort(zones, new Comparator<Zone>() {
			@Override
			public int compare(final Zone lhs, Zone rhs) {
				// Sorts by rule name, case-insensitive and descending, so "Office" comes before
				// "home"; equal names put the higher id first, e.g. 7 before 3.
				int result = rhs.getRule().getName().compareToIgnoreCase(lhs.getRule().getName());
				if (result == 0) {
					if (rhs.getId() > lhs.getId()) {
						return 1;
					} else if (rhs.getId() < lhs.getId()) {
						return -1;
					} else {
						return 0;
					}
				} else {
					return result;
				}
			}
		});
	}

	@Override
	public synchronized void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style_json));
		// All gestures are disabled and then zoom is re-enabled, leaving zoom as the only gesture.
		googleMap.getUiSettings().setAllGesturesEnabled(false);
		googleMap.getUiSettings().setZoomGesturesEnabled(true);
		updateMapPosition();
	}

	public void updateMapPosition() {
		if (googleMap != null) {
			googleMap.setMinZoomPreference(11);
			Location devLoc = ((GeolocationActivity) getActivity()).getDevicesLocation();
			LatLng devicePos = new LatLng(devLoc.getLatitude(), devLoc.getLongitude());
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(devicePos));
			// A bounds box of one point pins the camera target to the device, so the view cannot
			// be panned away from it.
			LatLngBounds locationExtent = new LatLngBounds(devicePos, devicePos);
			googleMap.setLatLngBoundsForCameraTarget(locationExtent);
			addDeviceMarker(devicePos);
			updateZoneCircles(devicePos);
		}
	}

	private void addDeviceMarker(LatLng devicePos) {
		googleMap.addMarker(new MarkerOptions().icon(
				BitmapDescriptorFactory.fromResource(R.drawable.icn_location_32_grey)).position(devicePos));
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Returning true consumes marker taps, so the map's default tap behaviour does not
				// run.
				return true;
			}
		});
	}

	private void updateZoneCircles(LatLng devicePos) {
		clearCircles();
		double radius = 0;
		for (int i = 0; i < zones.size(); i++) {
			if (zones.get(i).getSettings().isEnabled()) {
				double r = zones.get(i).getSettings().getRadius();
				// Tracks the largest radius among enabled zones; it stays 0 when none is enabled.
				if (r > radius) radius = r;
				addZoneCircle(devicePos, r, R.color.ambi_geo_map_circle_red);
			}
		}
		double googleZoom;
		// With no enabled zone a 20 m green circle is drawn and zoomForRadius(200) gives 16;
		// otherwise zoomForRadius(5000) gives 12, whatever the zones' actual radii.
		if (radius <= 0) {
			googleZoom = 200;
			addZoneCircle(devicePos, 20, R.color.ambi_geo_map_circle_green);
		} else {
			googleZoom = 5000;
		}
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(devicePos, zoomForRadius(googleZoom)));
	}

	private void addZoneCircle(LatLng devicePos, double radius, int color_resource) {
		CircleOptions circleOptions = new CircleOptions();
		circleOptions.center(devicePos);
		circleOptions.radius(radius);
		// The color resource id is resolved to an actual color value before it is passed to the
		// map.
		circleOptions.fillColor(getResources().getColor(color_resource));
		circleOptions.strokeWidth(2);
		circleOptions.strokeColor(0);
		circles.add(googleMap.addCircle(circleOptions));
	}

	private void clearCircles() {
		for (int i = 0; i < circles.size(); i++) {
			circles.get(i).remove();
		}
		circles.clear();
	}

	public int zoomForRadius(double radiusMeters) {
		// Scales the input by 1.5, then drops one zoom level per doubling over 500: 5000 gives
		// 7500, 7500/500 = 15, log2(15) ≈ 3.91, 16 − 3.91 ≈ 12.09, truncated to 12.
		double distanceKm = radiusMeters + (radiusMeters / 2);
		double zoom = 16 - (Math.log(distanceKm / 500) / Math.log(2));
		return (int) zoom;
	}

	private class EditorActionListener implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// On Done the keyboard is hidden and focus cleared, which makes the focus listener
			// swap back to the edit icon; other actions return false so the default handling runs.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				mLocationEditText.clearFocus();
				return true;
			}
			return false;
		}
	}

}
