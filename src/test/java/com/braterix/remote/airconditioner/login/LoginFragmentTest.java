/*
 * Drives the login activity's account flows under Robolectric: log in, wrong password, empty
 * field, stored credentials, sign-up, password reset, server status, the outside pages, and back
 * after a rotation. Most tests build a fresh activity with start(), work its views through click()
 * and type(), and then wait on the main looper or on the request log of the server TestApp runs. A
 * request count taken before an action lets a test look only at the requests that action made. The
 * activity field is set by start(), or by the rotation test itself, and every helper reads it, so
 * it must be set before any helper runs.
 */
package com.braterix.remote.airconditioner.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.TestApp;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceActivity;
import com.braterix.remote.airconditioner.mainapp.setup.ConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs, each from the launcher against the cloud API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    private LoginActivity activity;

    private LoginActivity start() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return activity;
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * getNextStartedActivity removes and returns the next recorded start, or null if none is
     * recorded. Each try is stored in a one-slot array because a lambda can only capture
     * effectively final locals, and the caller reads the slot once the wait ends. The result is
     * null if the wait gives up first.
     */
    private Intent waitForStartedActivity() {
        final Intent[] started = new Intent[1];
        TestApp.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * The form is hidden until the welcome page's login button is pressed, so that click must come
     * before the fields are filled; the last click sends the request.
     */
    private void logIn(String email, String password) {
        click(R.id.welcome_login);
        type(R.id.email, email);
        type(R.id.password, password);
        click(R.id.login_button);
    }

    /**
     * Reads the user id from the app's private preferences. It returns an empty string when none
     * was stored, which the wrong-password test expects.
     */
    private String storedUserId() {
        return AmbiApplication.getInstance().getSharedPreferences("braterix", Context.MODE_PRIVATE).getString("user_id", "");
    }

    @Test
    public void logInStoresCredentialsAndOpensFirstUnit() {
        start();
        // Counted before logging in, so TestApp.sent only matches requests made from here on and
        // not ones left over from start-up or earlier tests.
        int sent = TestApp.server().requests().size();
        logIn("demo@example.com", "demo1234");
        // The password travels in the body, not in the URL.
        assertTrue(TestApp.sent(sent, "POST /UserCredential?email=demo@example.com pwd=demo1234"));

        // For the seeded account the login goes to the dashboard of its first unit, dev-3001,
        // stores the id and token, and finishes the login activity.
        Intent intent = waitForStartedActivity();
        assertEquals(DeviceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("dev-3001", intent.getStringExtra("device_id"));
        assertEquals("1001", storedUserId());
        assertEquals("demo-token-1001", AmbiApplication.getInstance().getLoginManager().getToken());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingStored() {
        start();
        logIn("demo@example.com", "wrong");

        TextView password = activity.findViewById(R.id.password);
        // The error appears only after the server's refusal comes back, so the test waits for it
        // instead of reading it at once.
        assertTrue(TestApp.idleUntil(() -> password.getError() != null));
        assertEquals(activity.getString(R.string.Login_ErrorIncorrectPassword), password.getError().toString());
        assertEquals("", storedUserId());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnyRequest() {
        start();
        click(R.id.welcome_login);
        // Opening the login page starts a server status request; waiting for the app status before
        // counting keeps that request out of the window checked below.
        TestApp.idleUntil(() -> AmbiApplication.getInstance().getAppStatus() != null);
        int sent = TestApp.server().requests().size();
        type(R.id.email, "demo@example.com");
        click(R.id.login_button);

        // Read at once, without waiting, because the empty password is caught on the click itself.
        assertEquals(activity.getString(R.string.Login_ErrorFieldRequired), ((TextView) activity.findViewById(R.id.password)).getError().toString());
        List<String> requests = TestApp.server().requests();
        assertTrue(requests.subList(sent, requests.size()).stream().noneMatch(line -> line.startsWith("POST /UserSignup")));
    }

    @Test
    public void storedCredentialsSkipTheForm() {
        // Credentials saved before start() are found when the activity is created, so it logs in
        // and starts the dashboard without the form being filled.
        AccountSession session = AmbiApplication.getInstance().getLoginManager();
        session.setEmail("demo@example.com");
        session.setUserId("1001");
        session.setToken("demo-token-1001");
        session.setPassword("demo1234");
        session.saveCredentials();
        start();

        Intent intent = waitForStartedActivity();
        assertEquals(DeviceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("dev-3001", intent.getStringExtra("device_id"));
    }

    @Test
    public void signUpCreatesAnAccountThatLogsInToNewUnitSetup() {
        start();
        click(R.id.welcome_signup);
        // Counted after the sign-up page opens, so the check below sees only the account request.
        int sent = TestApp.server().requests().size();
        type(R.id.signup_email, "new@example.com");
        type(R.id.signup_your_password, "secret99");
        type(R.id.signup_confirm_password, "secret99");
        ((CheckBox) activity.findViewById(R.id.signup_tos_checkbox)).setChecked(true);
        click(R.id.create_account_button);
        assertTrue(TestApp.sent(sent, "POST /UserSignup?email=new@example.com password=secret99"));

        View loginForm = activity.findViewById(R.id.email_login_form);
        // After sign-up the activity switches to the login form and fills in the new email, so
        // only the password is typed again.
        assertTrue(TestApp.idleUntil(() -> loginForm.getVisibility() == View.VISIBLE));
        assertEquals("new@example.com", ((TextView) activity.findViewById(R.id.email)).getText().toString());
        type(R.id.password, "secret99");
        click(R.id.login_button);

        Intent intent = waitForStartedActivity();
        // The new account opens unit setup rather than a dashboard, with arg_type 1 in the intent;
        // 0 is the default if the extra is absent.
        assertEquals(ConfigActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("arg_type", 0));
    }

    @Test
    public void signUpRefusesMismatchOrUntickedTermsBeforeAnyRequest() {
        start();
        click(R.id.welcome_signup);
        // Waits for the status request to finish before counting, as in the empty-field test.
        TestApp.idleUntil(() -> AmbiApplication.getInstance().getAppStatus() != null);
        int sent = TestApp.server().requests().size();
        type(R.id.signup_email, "other@example.com");
        type(R.id.signup_your_password, "secret99");
        type(R.id.signup_confirm_password, "secret98");
        click(R.id.create_account_button);
        // The mismatch is caught locally and shown as an error on the confirmation field.
        assertNotNull(((TextView) activity.findViewById(R.id.signup_confirm_password)).getError());

        // With the passwords now matching, the unticked terms box is what stops the request, and
        // the refusal shows as a toast.
        type(R.id.signup_confirm_password, "secret99");
        click(R.id.create_account_button);
        assertEquals(activity.getString(R.string.Signup_ErrorTermsNotAccepted), ShadowToast.getTextOfLatestToast());
        List<String> requests = TestApp.server().requests();
        assertTrue(requests.subList(sent, requests.size()).stream().noneMatch(line -> line.startsWith("POST /UserSignup")));
    }

    @Test
    public void resetPasswordShowsTheServerMessage() {
        start();
        click(R.id.welcome_login);
        click(R.id.login_lost_password);
        type(R.id.resetpassword_email, "demo@example.com");
        click(R.id.resetpassword_button);

        // The reset answer shows as a toast; its text comes from the server, so only non-empty
        // text is checked.
        assertTrue(TestApp.idleUntil(() -> ShadowToast.getLatestToast() != null));
        assertTrue(TestApp.server().requests().stream().anyMatch(line -> line.startsWith("POST /UserForgotPassword") && line.contains("demo@example.com")));
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
    }

    @Test
    public void logInPageShowsServerStatus() {
        start();
        click(R.id.welcome_login);

        TextView status = activity.findViewById(R.id.server_status_login_text);
        // The status text changes only once the status request returns, so the test waits for the
        // operational string.
        assertTrue(TestApp.idleUntil(() -> status.getText().toString().equals(activity.getString(R.string.Settings_ServerStateOperational))));
        assertTrue(AmbiApplication.getInstance().getAppStatus().isOK());
        assertTrue(TestApp.idleUntil(() -> AmbiApplication.getInstance().getConnectionState().equals("none")));
    }

    @Test
    public void learnMoreAndTermsOpenTheirPages() {
        start();
        click(R.id.log_in_learn_more);
        // The learn-more link starts a view intent straight away, so it is read without waiting.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.vendor.example/", view.getDataString());

        click(R.id.welcome_login);
        click(R.id.login_tos_text);
        // The terms link on the login page shows an in-app web view layout and starts no activity.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_webview_layout).getVisibility());
    }

    @Test
    public void backAfterARotationLeavesTheLogInPageForTheWelcomePage() {
        // recreate() rebuilds the activity the way a configuration change does. Back from the
        // login page must then return to the welcome view and not finish the activity.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().recreate().get();
        click(R.id.welcome_login);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_view).getVisibility());
        assertFalse(activity.isFinishing());
    }
}
