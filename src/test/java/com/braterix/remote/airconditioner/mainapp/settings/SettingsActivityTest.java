/*
 * Drives the app-wide settings screen row by row: language and temperature-unit choices, glossary,
 * help pages, messenger, tutorial reset, status rows, sign-out and the learn-more page. Before
 * each test the dashboard and the settings are opened through TestApp and kept in fields. row
 * finds a row by the index of its title in settings_strings, and click, extra and choose act on
 * that row. Pages open inside the settings' web view layout and are read back with loadedPage.
 * Intercom calls are checked by reading fields of Intercom.client() through reflection. Started
 * screens do not run on their own, so tests build them from the recorded intents and hand their
 * results back by hand.
 */
package com.braterix.remote.airconditioner.mainapp.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.TestApp;
import com.braterix.remote.airconditioner.login.LoginActivity;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceActivity;
import com.braterix.remote.airconditioner.mainapp.ui.GlossaryActivity;
import com.braterix.remote.airconditioner.mainapp.ui.SingleChoiceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import io.intercom.android.sdk.Intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app settings' jobs, each from the launcher: log in, open the dashboard, then its menu's
 * "Settings" item.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Kept so that unitIsStoredAndTheDashboardFollows can watch it update after the setting
     * changes.
     */
    private DeviceActivity dashboard;
    /**
     * The helpers read this field, so a test that restarts the settings points it at the new
     * screen.
     */
    private SettingsActivity activity;
    private AmbiApplication app;

    @Before
    public void openSettings() {
        dashboard = TestApp.openDashboard().get();
        // Menu item 2 opens the app settings.
        activity = TestApp.openFromMenu(dashboard, SettingsActivity.class, 2).get();
        app = AmbiApplication.getInstance();
    }

    /** The row whose title is the index'th of settings_strings (a "%s" in it matches anything after). */
    static View row(Activity activity, int index) {
        // Only the text before the first %s is kept, so a filled-in title still matches by its
        // start; for example, a title of the form "Version %s" becomes "Version " and matches
        // "Version 1.0".
        String title = activity.getResources().getStringArray(R.array.settings_strings)[index].split("%s")[0];
        ListView list = activity.findViewById(R.id.main_list);
        ListAdapter adapter = list.getAdapter();
        for (int p = 0; p < adapter.getCount(); p++) {
            // Views come from the adapter rather than from the list's children, so no layout pass
            // is needed and rows below the visible area are found too.
            View view = adapter.getView(p, null, list);
            TextView text = view.findViewById(R.id.settings_item_text);
            if (text != null && text.getText().toString().startsWith(title)) {
                return view;
            }
        }
        // Failing here names the missing index instead of leaving a NullPointerException for
        // later.
        throw new AssertionError("no row " + index);
    }

    private void click(int index) {
        row(activity, index).findViewById(R.id.settings_item_layout).performClick();
    }

    private String extra(int index) {
        // The row's additional text, which shows the value currently chosen.
        return ((TextView) row(activity, index).findViewById(R.id.settings_item_additional_text)).getText().toString();
    }

    /** Ticks a choice in the chooser the row starts and goes back, handing its result to the settings. */
    private void choose(int index, int choice) {
        click(index);
        // The row starts the chooser for a result; the record holds the intent used both to build
        // the chooser and to answer the settings.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        SingleChoiceActivity chooser = Robolectric.buildActivity(SingleChoiceActivity.class, started.intent).setup().get();
        ListView list = chooser.findViewById(R.id.main_list);
        // Tapping the content layout of the choice'th item ticks it.
        list.getAdapter().getView(choice, null, list).findViewById(R.id.content_layout).performClick();
        // Back sets the chooser's result from the ticked item, so it must run before the result
        // code and intent are read.
        chooser.onBackPressed();
        // Delivers the result as if the chooser had finished, which runs the settings' own result
        // handling.
        shadowOf(activity).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** A field of the Intercom stand-in, which shows nothing and keeps what it is given. */
    private static Object field(Object from, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses, and
        // throws NoSuchFieldException for an unknown name.
        Field field = from.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(from);
    }

    private String loadedPage() {
        // The page's web view is the first child of settings_webview_layout.
        WebView web = (WebView) ((android.view.ViewGroup) activity.findViewById(R.id.settings_webview_layout)).getChildAt(0);
        // Robolectric records the last URL given to the web view instead of loading it.
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void languageIsStoredAndSettingsComeBackInIt() {
        // Row 8 is the language; choice 1 is stored as zh_CN.
        choose(8, 1);
        assertEquals("zh_CN", app.getPrefs().getString("language", ""));
        // Changing the language finishes the settings and starts them again, so they come up in
        // the new locale.
        assertTrue(activity.isFinishing());
        Intent restarted = shadowOf(activity).getNextStartedActivity();
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, restarted).setup().get();
        assertEquals(Locale.SIMPLIFIED_CHINESE, again.getResources().getConfiguration().getLocales().get(0));
        // The helpers read the activity field, so it now points at the restarted screen.
        activity = again;
        // The expected value is the second entry of language_names, read in the new locale.
        assertEquals(activity.getResources().getStringArray(R.array.language_names)[1], extra(8));
    }

    @Test
    public void unitIsStoredAndTheDashboardFollows() {
        // Row 9 is the temperature unit; choice 1 is Fahrenheit.
        choose(9, 1);
        assertFalse(app.isMetricUnit());
        assertEquals(activity.getString(R.string.Settings_CF_FahrenheitSymbolCellValue), extra(9));
        TextView temperature = dashboard.findViewById(R.id.device_sensor_data_temperature);
        // The dashboard opened in setup is still alive and must redraw its temperature in
        // Fahrenheit without being reopened.
        assertTrue(TestApp.idleUntil(() -> temperature.getText().toString().equals("76.3°")));
    }

    @Test
    public void glossaryEntriesExpandAndCollapse() {
        // Row 4 opens the glossary.
        click(4);
        GlossaryActivity glossary = Robolectric.buildActivity(GlossaryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = glossary.findViewById(R.id.main_list);
        // Child 1 is an entry whose content starts collapsed; the same view is watched as each
        // click toggles it.
        View content = list.getChildAt(1).findViewById(R.id.glossary_content);
        assertEquals(View.GONE, content.getVisibility());
        list.getChildAt(1).performClick();
        assertTrue(TestApp.idleUntil(() -> content.getVisibility() == View.VISIBLE));
        list.getChildAt(1).performClick();
        assertTrue(TestApp.idleUntil(() -> content.getVisibility() == View.GONE));
    }

    @Test
    public void helpPagesOpenInTheWebViewMessengerAndTutorialsComeBack() throws Exception {
        // The count after the click is compared with the count before it, so earlier opens in the
        // shared client do not matter.
        int opened = (int) field(Intercom.client(), "messengerOpenCount");
        click(1);
        assertEquals(opened + 1, field(Intercom.client(), "messengerOpenCount"));
        // The messenger is registered with the logged-in user's id.
        assertEquals(app.getLoginManager().getUserId(), field(field(Intercom.client(), "registration"), "userId"));

        String[] pages = {"gview?embedded=true&url=http://static.appvendor.example/user_guide/UserGuide.pdf",
                "facebook.com/groups/", "mobile_app-terms_of_use", "mobile_app-privacy_policy"};
        // Rows 2, 5, 15 and 16 pair with pages by position; each page is checked by a part of its
        // URL.
        int[] rows = {2, 5, 15, 16};
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            // The loaded URL is the failure message, so a mismatch shows what was actually loaded.
            assertTrue(loadedPage(), loadedPage().contains(pages[i]));
            // Back closes the web page and shows the list again, rather than leaving the settings.
            activity.onBackPressed();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.main_list).getVisibility());
        }

        // Puts the dashboard tutorial into a known state first, so that only the click on row 6
        // can make it show for dev-3001.
        app.resetTutorial("SP_TUTORIAL_DASHBOARD_MAIN", 0);
        click(6);
        assertTrue(app.shouldShowTutorial("SP_TUTORIAL_DASHBOARD_MAIN", "dev-3001", 0));
    }

    @Test
    public void statusRowsShowVersionCloudAndServerAndOpenTheStatusPage() {
        // Row 11's title ends with the app version, 1.0.
        assertTrue(((TextView) row(activity, 11).findViewById(R.id.settings_item_text)).getText().toString().endsWith(" 1.0"));
        assertEquals(activity.getString(R.string.Settings_MobileCloudConnectedStatus),
                ((TextView) row(activity, 12).findViewById(R.id.settings_status_text)).getText().toString());
        assertEquals(activity.getString(R.string.Settings_ServerStateOperational), extra(13));
        // Row 13 opens the service status page in the web view.
        click(13);
        assertEquals("http://status.vendor.example/", loadedPage());
    }

    @Test
    public void aStartWithTheStoredSessionFetchesTheStatusTheRowsShow() {
        // A new start is a new process: the session stays stored, the status the log-in page fetched goes.
        app.setAppStatus(null);
        // With no status stored and the state set to checking, anything the rows show must come
        // from a new fetch.
        app.setConnectionState("checking");
        // The launcher finds the stored session and forwards on its own; the one-slot array lets
        // the lambda hand out the intent it started.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent[] started = new Intent[1];
        assertTrue(TestApp.idleUntil(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null));
        // Not asserted: it only gives the fetch time to finish before the settings open.
        TestApp.idleUntil(() -> app.getAppStatus() != null && !app.getConnectionState().equals("checking"));
        // Builds the dashboard from the intent the launcher started, then opens the settings from
        // its menu.
        activity = TestApp.openFromMenu(Robolectric.buildActivity(DeviceActivity.class, started[0]).setup().get(), SettingsActivity.class, 2).get();
        assertEquals(activity.getString(R.string.Settings_MobileCloudConnectedStatus),
                ((TextView) row(activity, 12).findViewById(R.id.settings_status_text)).getText().toString());
        assertEquals(activity.getString(R.string.Settings_ServerStateOperational), extra(13));
    }

    /** Taps the sign-out button and answers its dialog with the given button. */
    private void signOut(int button) {
        activity.findViewById(R.id.settings_signout_button).performClick();
        // Idling lets the confirmation dialog show before its button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling again runs the work the answer triggers, such as starting the next screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signOutAsksThenClearsTheAccountAndShowsWelcome() throws Exception {
        // Cancelling leaves both the account and the settings screen as they were.
        signOut(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(app.getLoginManager().getUserId().isEmpty());
        assertFalse(activity.isFinishing());

        signOut(DialogInterface.BUTTON_POSITIVE);
        List<?> events = (List<?>) field(Intercom.client(), "events");
        // The last event the Intercom client received is the log-out.
        assertEquals("Settings | Log Out", events.get(events.size() - 1));
        assertNull(app.getLoginManager().getUserId());
        Intent welcome = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), welcome.getComponent().getClassName());
        // The flags must match exactly: the welcome page starts a new task and clears the screens
        // behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, welcome.getFlags());
        assertTrue(activity.isFinishing());
        // The units are gone, and the next start shows the welcome page rather than logging in again.
        assertEquals(0, app.getDeviceManager().getDeviceCount());
        // Building the launcher from the welcome intent shows that, with the account gone, it
        // stays on the welcome view and starts nothing.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class, welcome).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, next.findViewById(R.id.welcome_view).getVisibility());
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void learnMoreOpensTheVendorPage() {
        // The learn-more button loads the vendor's home page in the same web view.
        activity.findViewById(R.id.settings_learn_more_button).performClick();
        assertEquals("http://www.vendor.example/", loadedPage());
    }
}
