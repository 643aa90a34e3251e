package com.braterix.remote.airconditioner.mainapp.setup.wifi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.setup.LocationListAdapter;
import com.braterix.remote.airconditioner.mainapp.ui.FakeListView;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per network: its SSID, a signal icon shaded by level "0" to "4", and a lock for secured
 * networks. The list is changed in place by its owner, which then calls notifyDataSetChanged. The
 * manual entry (priority -10000) shows only its text.
 */
public class WifiListAdapter extends LocationListAdapter {
    private final List<NetworkInfo2> networks;
    private final int rowLayoutRes;

    public WifiListAdapter(Context context, ArrayList<NetworkInfo2> networks, FakeListView fakeListView,
                           int itemLayoutRes, ChoiceMode choiceMode) {
        super(context, new ArrayList<String>(), fakeListView, itemLayoutRes, choiceMode);
        this.networks = networks;
        this.rowLayoutRes = itemLayoutRes;
    }

    @Override
    public int getCount() {
        return networks.size();
    }

    @Override
    public Object getItem(int index) {
        return networks.get(index);
    }

    @Override
    public String getItemText(int position) {
        return networks.get(position).getSsid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(rowLayoutRes, null);
        NetworkInfo2 network = networks.get(position);
        boolean manualEntry = network.getPriority() == -10000;

        ((TextView) rowView.findViewById(R.id.config_wifi_item_text)).setText(network.getSsid());

        ImageView signal = (ImageView) rowView.findViewById(R.id.config_wifi_item_signal);
        int level = 0;
        try {
            level = Integer.parseInt(network.getSignalLevel());
        } catch (NumberFormatException e) {
            level = 0;
        }
        signal.setAlpha(0.2f + 0.2f * level);
        signal.setVisibility(manualEntry ? View.INVISIBLE : View.VISIBLE);

        ImageView lock = (ImageView) rowView.findViewById(R.id.config_wifi_item_lock);
        boolean secured = !network.getSecurity().isEmpty() && !network.isSecurityNone();
        lock.setVisibility(!manualEntry && secured ? View.VISIBLE : View.INVISIBLE);

        ((CheckBox) rowView.findViewById(R.id.config_wifi_item_checkbox))
                .setChecked(position == getSelectedPosition());
        return rowView;
    }
}
