/*
 * Lists devices with checkboxes whose state comes from the device ids held by a ZoneRule, keyed by
 * each device's address. Tapping a row edits that rule directly: in single-choice mode the tapped
 * device replaces the whole set and the list redraws, and otherwise the device is toggled. The
 * rule decides what each checkbox shows.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.geolocation.model.ZoneRule;
import com.braterix.remote.airconditioner.mainapp.overview.DeviceItem;

import java.util.List;

public class DeviceChoiceAdapter extends ArrayAdapter<DeviceItem> {

	private List<DeviceItem> devices;
	private ZoneRule selection;
	/**
	 * Set once at construction and fixed for the adapter's life.
	 */
	private boolean singleChoice = false;

	public DeviceChoiceAdapter(Context context, List<DeviceItem> _devices, ZoneRule _selection,
							   boolean _singleChoice) {
		super(context, R.layout.geolocation_rule_device_choice_item, _devices);
		singleChoice = _singleChoice;
		devices = _devices;
		selection = _selection;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater li =
					(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.geolocation_rule_device_choice_item, null);
		}

		View contentLayout = v.findViewById(R.id.content_layout);
		TextView title = (TextView) v.findViewById(R.id.content_textview);
		final CheckBox cb = (CheckBox) v.findViewById(R.id.content_checkbox);

		title.setText(devices.get(position).getName());
		// The old listener is removed before the box is set from the rule, so a recycled view's
		// listener cannot fire for this position.
		cb.setOnCheckedChangeListener(null);
		if (selection.getDeviceIds().contains(devices.get(position).getAddress())) {
			cb.setChecked(true);
		} else {
			cb.setChecked(false);
		}

		contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String id = devices.get(position).getAddress();
				// Afterwards the rule holds only this device's address, and the redraw unchecks
				// every other row.
				if (singleChoice) {
					selection.clearDeviceIds();
					selection.addDeviceId(id);
					notifyDataSetChanged();
				} else {
					if (selection.getDeviceIds().contains(id)) {
						selection.removeDeviceId(id);
						cb.setChecked(false);
					} else {
						selection.addDeviceId(id);
						cb.setChecked(true);
					}
				}
			}
		});

		// A direct toggle of the box is reverted unless it matches the rule, so only row clicks
		// change the selection. setChecked fires the listener only when the state actually
		// changes, which stops the recursion.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (selection.getDeviceIds().contains(devices.get(position).getAddress())) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}
			}
		});

		return v;
	}
}
