/*
 * Shows each Zone as a row with its rule name and an enable switch, and forwards title taps and
 * switch changes to a ZoneActionListener by zone id. The switch is set from the zone's settings
 * when the row is bound. After the listener has run, the new state is written back into those
 * settings.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation.adapter;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.geolocation.ZoneActionListener;
import com.braterix.remote.airconditioner.mainapp.geolocation.model.Zone;

import java.util.List;

public class ZoneChoiceAdapter extends ArrayAdapter<Zone> {

	private List<Zone> zones;
	private ZoneActionListener listener;

	public ZoneChoiceAdapter(Context context, List<Zone> _zones, ZoneActionListener _listener) {
		super(context, R.layout.geolocation_zone_choice_item, _zones);
		zones = _zones;
		listener = _listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater li =
					(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.geolocation_zone_choice_item, null);
		}

		View contentLayout = v.findViewById(R.id.content_layout);
		TextView title = (TextView) v.findViewById(R.id.content_textview);
		final SwitchCompat cs = (SwitchCompat) v.findViewById(R.id.content_switch);
		// Cleared before the switch is set from data, so binding a recycled row does not report a
		// change through the previous row's listener.
		cs.setOnCheckedChangeListener(null);

		if (zones.get(position).getSettings().isEnabled()) {
			cs.setChecked(true);
		} else {
			cs.setChecked(false);
		}

		title.setText(zones.get(position).getRule().getName());

		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.e("ambigeo", "existing_zone_click_listener: location_zone_id: " +
						zones.get(position).getId());
				// Only taps on the title report the zone's id; the switch reports through its own
				// listener below.
				listener.onZoneClicked(zones.get(position).getId());
			}
		});

		cs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				Log.e("ambigeo", "zone switch change: " + zones.get(position).getId() + " , " +
						Boolean.toString(b));
				// position is the index captured when this row was bound; the listener runs before
				// setEnabled, so it still sees the zone's old flag.
				listener.onZoneSwitched(zones.get(position).getId(), position, b);
				zones.get(position).getSettings().setEnabled(b);
			}
		});

		return v;
	}
}
