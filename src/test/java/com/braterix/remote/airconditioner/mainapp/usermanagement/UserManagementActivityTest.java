/*
 * Checks a unit's user management: open() reaches the screen through the dashboard and the unit's
 * settings, then builds the screen from the intent that settings started. One test creates an
 * invite for one unit, reads the code out of the share intent and has a new account redeem it; the
 * other revokes a guest's access. Each test checks its result in the UI and again against the
 * unit's users as returned by the server's DeviceUsers endpoint.
 */
package com.braterix.remote.airconditioner.mainapp.usermanagement;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.TestApp;
import com.braterix.remote.airconditioner.mainapp.settings.DeviceSettingsActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A unit's users, from the launcher: log in, the dashboard, its unit's settings, then the users
 * row.
 */
@RunWith(RobolectricTestRunner.class)
public class UserManagementActivityTest {
    /**
     * The unit the invite and the revoke are about.
     */
    private static final String DEVICE = "dev-3001";
    private UserManagementActivity screen;

    private void open() {
        // Taps the user-management row of the unit's settings, then builds the screen from the
        // intent that tap started.
        DeviceSettingsActivity settings = TestApp.tapUnitSetting(TestApp.openDashboard().get(), R.string.DeviceSettings_UserManagementCellTitle);
        screen = Robolectric.buildActivity(UserManagementActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Waits for the users list to exist before any test uses the screen.
        assertTrue(TestApp.idleUntil(() -> screen.findViewById(R.id.user_management_list) != null));
    }

    /** The shown row of the group whose text starts with the given words. */
    private View row(ViewGroup group, int text, String start) {
        // Lays the group out at 1080 by 4000 px so its child rows exist before they are searched.
        group.layout(0, 0, 1080, 4000);
        for (int i = 0; i < group.getChildCount(); i++) {
            // Each child must contain a view with the given id; the first whose text starts with
            // start is returned, and null means no row matches.
            TextView label = group.getChildAt(i).findViewById(text);
            if (label.getText().toString().startsWith(start)) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    /** The unit's users as the stand-in keeps them. */
    private String users() throws Exception {
        // The unit's users as JSON; tests compare against its string form.
        JSONArray users = TestApp.call("GET", "/DeviceUsers?device_id=" + DEVICE, null).getJSONArray("data");
        return users.toString();
    }

    @Test
    public void inviteCodeIsSharedAndAddsTheUnitToAnotherAccount() throws Exception {
        open();
        screen.findViewById(R.id.user_management_invite_button).performClick();
        // Runs the main looper's pending work so the invite's unit list is filled in.
        shadowOf(Looper.getMainLooper()).idle();
        row(screen.findViewById(R.id.user_management_devices_list), R.id.config_location_device_item_text, "Living room").performClick();
        int mark = TestApp.server().requests().size();
        screen.findViewById(R.id.user_management_share_button).performClick();
        // Sharing sends a PUT granting the chosen unit the Guest role.
        assertTrue(TestApp.sent(mark, "PUT /DeviceAuthorization", "device_ids=" + DEVICE, "role=Guest"));
        assertTrue(TestApp.idleUntil(() -> screen.findViewById(R.id.user_management_share_code) != null));

        screen.findViewById(R.id.user_management_share_code_button).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String message = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Splitting with limit -1 keeps a trailing empty piece, so around[1] exists even when the
        // placeholder ends the message: "Code: %s" gives "Code: " and "".
        String[] around = screen.getString(R.string.UserManagement_SendCodeMessageStr).split("%s", -1);
        // The code is whatever lies between the text before and after the placeholder.
        String code = message.substring(around[0].length(), message.length() - around[1].length());
        assertTrue(((TextView) screen.findViewById(R.id.user_management_share_code)).getText().toString().contains(code));

        String guest = TestApp.newAccountRedeeming(code);
        // The redeeming account is listed as a Guest whose username is the part of its email
        // before "@".
        assertTrue(users(), users().contains("\"email\":\"" + guest + "\",\"username\":\"" + guest.split("@")[0] + "\",\"role\":\"Guest\""));
    }

    @Test
    public void revokeRemovesTheUserFromTheUnit() throws Exception {
        // Keeps only the username, the part of the email before "@", which is what the rows show.
        String guest = TestApp.newGuestOf(DEVICE).split("@")[0];
        open();
        ListView list = screen.findViewById(R.id.user_management_list);
        View user = row(list, R.id.user_management_list_text, guest);
        // Tapping the row's text reveals its revoke control.
        user.findViewById(R.id.user_management_list_text).performClick();
        assertEquals(View.VISIBLE, user.findViewById(R.id.revoke_access).getVisibility());
        user.findViewById(R.id.revoke_access).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int mark = TestApp.server().requests().size();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The revoke is a DELETE whose path holds the user and the unit.
        assertTrue(TestApp.sent(mark, "DELETE /User/", "/Device/" + DEVICE));
        // The row must vanish from the list, and the server's users must no longer include the
        // guest.
        assertTrue(TestApp.idleUntil(() -> row(list, R.id.user_management_list_text, guest) == null));
        assertTrue(users(), !users().contains(guest));
    }
}
