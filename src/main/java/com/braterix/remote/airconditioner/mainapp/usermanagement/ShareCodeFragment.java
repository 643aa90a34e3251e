/*
 * Shows a share code received in the arguments, fills it into the code text, and states a duration
 * of 60 minutes through a string resource. The share button hands the code to
 * AmbiApplication.shareVerificationCode. The code is saved under ARG_CODE so a recreated fragment
 * shows it again.
 */
package com.braterix.remote.airconditioner.mainapp.usermanagement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;

public class ShareCodeFragment extends BaseFragment {

    String code;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.user_management_share, null);

        Bundle bundle = (savedInstanceState != null) ? savedInstanceState : getArguments();
        // An absent code becomes an empty string, so the placeholder is replaced with nothing.
        code = bundle.getString(UserManagementActivity.ARG_CODE, "");

        // The layout text holds a %s placeholder for the code
        TextView shareCodeText = (TextView) v.findViewById(R.id.user_management_share_code);
        String str = shareCodeText.getText().toString();
        shareCodeText.setText(str.replace("%s", code));

        TextView shareCodeTimeText = (TextView) v.findViewById(R.id.user_management_share_expire);
        // This minute count is passed as the format argument of UserManagement_AccessCodeDetails.
        int minutes = 60;
        shareCodeTimeText.setText(getResources().getString(R.string.UserManagement_AccessCodeDetails, minutes));

        v.findViewById(R.id.user_management_share_code_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmbiApplication.shareVerificationCode(getActivity(), code);
            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(UserManagementActivity.ARG_CODE, code);
    }
}
