/*
 * Checks under Robolectric that the login activity, once fully set up, opens on the welcome view
 * while the email login form stays gone.
 */
package com.braterix.remote.airconditioner.login;

import android.view.View;

import com.braterix.remote.airconditioner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void startShowsWelcomePage() {
        // setup() runs the activity through create, start and resume, so these visibilities are
        // the ones a user sees first.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.email_login_form).getVisibility());
    }
}
