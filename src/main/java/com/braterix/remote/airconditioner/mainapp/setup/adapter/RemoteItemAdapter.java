/*
 * Shows a list of DeviceGroup entries in a spinner-style widget: the closed view and each
 * drop-down row both go through createItemView, which builds a row from the pairing item layout
 * and fills its text view with the group's name at that position.
 */
package com.braterix.remote.airconditioner.mainapp.setup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.core.DeviceGroup;

import java.util.List;

public class RemoteItemAdapter extends ArrayAdapter<DeviceGroup> {

    /**
     * Same list object the superclass was given, so positions here line up with the adapter's own
     * count.
     */
    List<DeviceGroup> items;

    public RemoteItemAdapter (Context context, int resource, List<DeviceGroup> objects) {
        super(context, resource, objects);
        items = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    public View createItemView(int position, View convertView, ViewGroup parent) {

        final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused; the null parent means
        // no parent layout params are applied while inflating.
        final View view = layoutInflater.inflate(R.layout.config_pairing_new_remote_item, null);

        TextView text = view.findViewById(R.id.config_pairing_remote_text);
        text.setText(items.get(position).getName());

        return view;
    }
}
