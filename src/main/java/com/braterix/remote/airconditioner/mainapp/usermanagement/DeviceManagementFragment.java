/*
 * Lists the users who can reach one device and lets each one's access be revoked. onCreateView
 * reads the device id and binds UserListAdapter directly to the user list held by that device's
 * controller in the app data manager. The invite button hands control to the hosting
 * UserManagementActivity, so this fragment must live inside that activity. In each row the revoke
 * button stays hidden until the name is tapped. Confirming revoke sends a delete request, and on
 * HTTP 200 the user is removed from that same shared list so the adapter redraws without it.
 */
package com.braterix.remote.airconditioner.mainapp.usermanagement;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.api.ApiClient;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.mainapp.core.User;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceManagementFragment extends BaseFragment {

    /**
     * Key of the device whose users are listed. It is restored from saved state first, then from
     * the arguments under "device_id", and saved again in onSaveInstanceState.
     */
    String deviceId;
    UserListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.user_management_device, null);

        // After a recreation the saved state wins over the original arguments. The value is the
        // same key either way because onSaveInstanceState writes it back.
        Bundle bundle = (savedInstanceState != null) ? savedInstanceState : getArguments();
        deviceId = bundle.getString("device_id", "");

        ListView list = (ListView) v.findViewById(R.id.user_management_list);
        list.setOnItemClickListener(null);

        // ArrayAdapter keeps a reference to the given list rather than a copy. The removal done in
        // the revoke callback therefore shows up after notifyDataSetChanged.
        adapter = new UserListAdapter(getContext(),
                R.layout.user_management_device_item,
                AmbiApplication.getInstance().getAppDataManager().getController(deviceId).getUsers());

        list.setAdapter(adapter);

        v.findViewById(R.id.user_management_invite_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserManagementActivity) getActivity()).startInviteFragment();
            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("device_id", deviceId);
    }

    /**
     * Shared by both failure paths of the revoke call. The activity check matters because the
     * network reply can arrive after the fragment has detached.
     */
    private void showRevokeError() {
        if (getActivity() != null) {
            AppDialog.newMessageDialog("",
                    getResources().getString(R.string.UserManagement_RevokeUserAccessFailMessage),
                    getResources().getString(R.string.CommonString_OK)).attachActivity(getActivity());
        }
    }

    /**
     * Rows are bound per position. Click handling is done by listeners on the row's child views,
     * not by the ListView.
     */
    private class UserListAdapter extends ArrayAdapter<User> {

        private int itemLayoutRes;

        public UserListAdapter(Context context, int resource, List<User> objects) {
            super(context, resource, objects);
            this.itemLayoutRes = resource;
        }

        /**
         * Returning false for every position makes no row selectable as a whole. Only the name
         * text and the revoke button react to taps.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            final User user = getItem(position);

            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                v = inflater.inflate(itemLayoutRes, parent, false);
            }

            TextView userName = (TextView) v.findViewById(R.id.user_management_list_text);
            userName.setText(user.toString());

            final View revokeButton = v.findViewById(R.id.revoke_access);
            revokeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AppDialog
                            .newSingleButtonDialog("",
                                    getResources().getString(R.string.UserManagement_RevokeUserAccessAlertMessage),
                                    getResources().getString(R.string.CommonString_Yes),
                                    getResources().getString(R.string.CommonString_Cancel))
                            .setListener(new AppDialog.DialogListener() {
                                @Override
                                public void onResult(AppDialog.DialogListener.ButtonAction action, int i, String s1, String s2) {
                                    if (action == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                                        // The request is built from the row user's token and this
                                        // fragment's deviceId. Nothing is sent unless the dialog
                                        // returns CONFIRM.
                                        ApiClient.getService().deleteUserDevice(user.getToken(), DeviceManagementFragment.this.deviceId).enqueue(new Callback<Void>() {
                                            @Override
                                            public void onResponse(Call<Void> call, Response<Void> response) {
                                                Log.e("UsersFragment", "remove response:" + response.raw().code());
                                                // Only status 200 counts as success. Any other code,
                                                // for example 403 or 500, shows the error dialog and
                                                // leaves the list unchanged.
                                                if (response.raw().code() == 200) {
                                                    // The user is removed from the controller's list,
                                                    // which is the adapter's backing list. The revoke
                                                    // button is hidden and the adapter is told to
                                                    // redraw.
                                                    AmbiApplication.getInstance().getAppDataManager().getController(DeviceManagementFragment.this.deviceId).getUsers().remove(user);
                                                    revokeButton.setVisibility(View.GONE);
                                                    adapter.notifyDataSetChanged();
                                                } else {
                                                    showRevokeError();
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<Void> call, Throwable t) {
                                                Log.e("UsersFragment", "remove fail");
                                                showRevokeError();
                                            }
                                        });
                                    }
                                }
                            }).attachActivity(getActivity());

                }
            });

            // Tapping the name toggles the revoke button
            v.findViewById(R.id.user_management_list_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Showing the button plays the expand animation over 400 ms. A second tap
                    // hides it again without animation.
                    if (revokeButton.getVisibility() != View.VISIBLE) {
                        revokeButton.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.expand);
                        animation.setDuration(400);
                        revokeButton.setAnimation(animation);
                        revokeButton.animate();
                        animation.start();
                    } else {
                        revokeButton.setVisibility(View.GONE);
                    }
                }
            });
            return v;
        }
    }
}
