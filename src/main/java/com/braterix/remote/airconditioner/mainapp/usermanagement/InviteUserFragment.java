/*
 * Builds a share request for one or more devices and a role, then moves to the share-code screen.
 * setupRoleCheckboxes wires two rows into an exclusive Admin/Guest choice, with Guest preselected.
 * setupDeviceList lists the device manager's entries through InviteDeviceAdapter, which records
 * ticks per position. When the share button is tapped, requestShareCode collects the ticked ids
 * and sends a DeviceShareRequest with the chosen role. The request's callback parses the reply
 * into a code and passes it to UserManagementActivity.startShareFragment, or shows an error
 * dialog.
 */
package com.braterix.remote.airconditioner.mainapp.usermanagement;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog;
import com.braterix.remote.airconditioner.mainapp.overview.DeviceItem;
import com.braterix.remote.airconditioner.mainapp.ui.FakeListView;
import com.braterix.remote.airconditioner.net.ApiClient;
import com.braterix.remote.airconditioner.net.ResponseCallback;
import com.braterix.remote.airconditioner.device.DeviceShareRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteUserFragment extends BaseFragment {

    AmbiApplication app = AmbiApplication.getInstance();

    /**
     * Created in setupDeviceList during onCreateView. requestShareCode relies on it being set
     * before the share button can be tapped.
     */
    InviteDeviceAdapter deviceAdapter;
    CheckBox adminCheckBox;
    CheckBox guestCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.user_management_invite, null);

        FakeListView deviceList = (FakeListView) v.findViewById(R.id.user_management_devices_list);

        v.findViewById(R.id.user_management_share_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestShareCode();
                    }
                });
        setupRoleCheckboxes((ViewGroup)v);
        setupDeviceList(deviceList);
        return v;
    }

    private void setupRoleCheckboxes(ViewGroup v) {
        ViewGroup adminCheckboxLayout = (ViewGroup)v.findViewById(R.id.checkbox_admin);
        ViewGroup guestCheckboxLayout = (ViewGroup)v.findViewById(R.id.checkbox_user);

        // Both role rows reuse the device item layout. Its text gets the role label, and its
        // location and divider views are hidden.
        TextView guestLabelText = (TextView)guestCheckboxLayout.findViewById(R.id.config_location_device_item_text);
        guestLabelText.setText(getString(R.string.UserManagement_GuestUserCellTitle));
        guestCheckboxLayout.findViewById(R.id.user_management_location).setVisibility(View.GONE);

        adminCheckboxLayout.findViewById(R.id.user_management_location).setVisibility(View.GONE);
        adminCheckboxLayout.findViewById(R.id.divider).setVisibility(View.GONE);
        guestCheckboxLayout.findViewById(R.id.divider).setVisibility(View.GONE);

        TextView adminLabelText = (TextView)adminCheckboxLayout.findViewById(R.id.config_location_device_item_text);
        adminLabelText.setText(getString(R.string.UserManagement_AdminUserCellTitle));

        // Admin and guest roles are mutually exclusive
        guestCheckboxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guestCheckBox.setChecked(!guestCheckBox.isChecked());
                adminCheckBox.setChecked(!guestCheckBox.isChecked());
            }
        });

        adminCheckboxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminCheckBox.setChecked(!adminCheckBox.isChecked());
                guestCheckBox.setChecked(!adminCheckBox.isChecked());
            }
        });

        // The checkbox fields are assigned after the listeners are attached. This still works
        // because the listeners read them only when tapped, after the view is returned.
        adminCheckBox = (CheckBox)adminCheckboxLayout.findViewById(R.id.config_location_device_item_checkbox);
        guestCheckBox = (CheckBox)guestCheckboxLayout.findViewById(R.id.config_location_device_item_checkbox);
        // Guest is the starting role, so a request sent without touching the role rows asks for
        // "Guest".
        guestCheckBox.setChecked(true);
    }

    private void setupDeviceList(FakeListView deviceList) {
        deviceAdapter = new InviteDeviceAdapter(getContext(),
                R.layout.user_management_location_item,
                app.getDeviceManager().getDevices());
        deviceList.setAdapter(deviceAdapter);
    }

    void requestShareCode() {
        // Only ticked rows whose isAtStart() is true are included. An empty result stops here with
        // a dialog, and no request is sent.
        List<String> selectedDevices = deviceAdapter.getSelectedDeviceIds();
        if (selectedDevices.size() == 0 && getActivity() != null) {
            AppDialog.newMessageDialog("", getResources().getString(R.string.UserManagement_ShareAccessErrorTitle), getResources().getString(R.string.CommonString_OK)).attachActivity(getActivity());
            return;
        }

        // The request and this callback yield the share code.
        ApiClient.getInstance().getRequestManager()
                .addRequest(new DeviceShareRequest(selectedDevices, adminCheckBox.isChecked() ? "Admin" : "Guest"),
                        new ResponseCallback<String, String>() {
                            @Override
                            public String parseResponse(String response) {
                                // Reads the "device_auth_code" field from the JSON body. A
                                // malformed body or a missing field returns null, which onResult
                                // treats as failure.
                                try {
                                    JSONObject json = new JSONObject(response);
                                    return json.getString("device_auth_code");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            public void onResult(String response) {
                                // A null code shows an error dialog. A detached fragment has no activity
                                // to switch screens.
                                if (response != null && getActivity() != null) {
                                    ((UserManagementActivity)getActivity()).startShareFragment(response);
                                } else if (getActivity() != null) {
                                    AppDialog.newMessageDialog("", "We were unable to generate an access code", "Dismiss")
                                        .attachActivity(getActivity());
                                }
                            }

                            @Override
                            public void onError(VolleyError error) {
                                // A network or server error shows the same message as a null code.
                                // It is shown only while an activity is still attached.
                                if (getActivity() != null) {
                                    AppDialog.newMessageDialog("", "We were unable to generate an access code", "Dismiss")
                                        .attachActivity(getActivity());
                                }
                            }
                        }, "NEW_TOKEN");
    }

    /** ARRAY ADAPTER */

    class InviteDeviceAdapter extends ArrayAdapter<DeviceItem> {

        int layoutResId;
        private Boolean[] checkedStates;

        public InviteDeviceAdapter(Context context, int resource, ArrayList<DeviceItem> list) {
            super(context, resource, list);

            this.layoutResId = resource;
            // The array is sized once from the list passed in and filled with false. It matches
            // positions only while that list keeps the same length and order.
            checkedStates = new Boolean[list.size()];
            for (int i = 0; i < checkedStates.length; i++) {
                checkedStates[i] = false;
            }
        }

        public ArrayList<String> getSelectedDeviceIds() {
            ArrayList<String> selectedDeviceIds = new ArrayList<String>();
            for (int i = 0; i < checkedStates.length; i++) {
                // A row counts as selected only when it is ticked and isAtStart() is true. Its
                // address field is the id that gets sent.
                if (checkedStates[i] && getItem(i).isAtStart()) {
                    selectedDeviceIds.add(getItem(i).address);
                }
            }
            return selectedDeviceIds;
        }

        /**
         * Decides whether the divider is drawn under a row. It returns false for the last
         * position, and otherwise whether the next row's isAtStart() is true.
         */
        boolean isNextItemSelectable(int position) {
            if (position == (getCount() - 1)) {
                return false;
            }
            return (getItem(position + 1).isAtStart());
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (v == null) {
                v = inflater.inflate(layoutResId, null);

            }

            final DeviceItem item = getItem(position);

            TextView roomName = (TextView) v.findViewById(R.id.config_location_device_item_text);
            // Rows where isAtStart() is true show the item name with a checkbox. The other rows
            // show the room name, the location view and the main colour instead.
            roomName.setText((!item.isAtStart()) ? item.getRoomName() : item.getName());

            final CheckBox checkBox = (CheckBox) v.findViewById(R.id.config_location_device_item_checkbox);
            checkBox.setVisibility(item.isAtStart() ? View.VISIBLE : View.GONE);

            v.findViewById(R.id.user_management_location).setVisibility(item.isAtStart() ? View.GONE : View.VISIBLE);

            if (item.isAtStart()) {
                String ipAddress = item.address;
                // This overrides the visibility set just above. The checkbox shows only when the
                // controller found by this address has a status and that status is online. Offline
                // devices get the disabled grey text and cannot be ticked.
                checkBox.setVisibility(app.getAppDataManager().getController(ipAddress).getStatus() != null && app.getAppDataManager().getController(ipAddress).getStatus().isOnline() ? View.VISIBLE : View.GONE);
                roomName.setTextColor((checkBox.getVisibility() == View.VISIBLE) ?
                        getResources().getColor(R.color.ambi_grey_text_enabled) :
                        getResources().getColor(R.color.ambi_grey_text_disabled));
            }
            else {
                roomName.setTextColor(getResources().getColor(R.color.ambi_main_color_enabled));
            }

            // Example: rows [A start, B start, R not start] give A a divider, B none because R
            // follows it, and R none.
            int visibility = (item.isAtStart() && isNextItemSelectable(position)) ? View.VISIBLE : View.GONE;
            v.findViewById(R.id.divider).setVisibility(visibility);

            if (checkBox.getVisibility() != View.VISIBLE) {
                v.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            // The tick is restored from checkedStates before the listener is attached. The
            // listener stores false for any row whose checkbox is hidden, so offline devices never
            // end up selected.
            checkBox.setChecked(checkedStates[position]);
            checkBox.setClickable(true);
            // The whole row is clickable only when isAtStart() is true. Its click flips the
            // checkbox, which fires the listener that updates checkedStates.
            v.setClickable(item.isAtStart());

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkedStates[position] = (checkBox.getVisibility() == View.VISIBLE) && isChecked;
                }
            });

            return v;
        }
    }
}
