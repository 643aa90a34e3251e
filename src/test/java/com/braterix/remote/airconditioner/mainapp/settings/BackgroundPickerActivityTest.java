/*
 * Robolectric tests for picking a unit's background. `openPicker` resets the picker's static
 * state, then reaches the picker from the dashboard through the unit's settings, keeping the
 * settings' result request. `tap` clicks a tile on the room's page. `saveAndGoBack` passes the
 * result back through settings to the dashboard. `shown` and `shownBy` read the background bitmap
 * the dashboard and other unit screens then display. One test picks a bundled background. The
 * other runs the photo path through pick, crop and darkening.
 */
package com.braterix.remote.airconditioner.mainapp.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.TestApp;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceActivity;
import com.braterix.remote.airconditioner.mainapp.newhistory.NewHistoryActivity;
import com.braterix.remote.airconditioner.mainapp.ui.InsightsActivity;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

import com.soundcloud.android.crop.Crop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A unit's background, from the launcher: log in, the dashboard, its unit's settings, then the
 * background row.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPickerActivityTest {
    private static final String DEVICE = "dev-3001";
    private ActivityController<DeviceActivity> dashboard;
    private DeviceSettingsActivity settings;
    private ShadowActivity.IntentForResult started;
    private BackgroundPickerActivity picker;

    @Before
    public void openPicker() {
        // A new app is a new process: the picker's prefs, staged edits and picture list go.
        BackgroundPickerActivity.savedPictures = null;
        BackgroundPickerActivity.editor = null;
        BackgroundPickerActivity.tmpBundle = null;
        BackgroundPickerActivity.mUserPictures.clear();
        dashboard = TestApp.openDashboard();
        settings = TestApp.tapUnitSetting(dashboard.get(), R.string.DeviceSettings_ChangeWallpaperCellTitle);
        // Settings now covers the dashboard. `saveAndGoBack` resumes it so it redraws its
        // background.
        dashboard.pause();
        started = shadowOf(settings).getNextStartedActivityForResult();
        picker = Robolectric.buildActivity(BackgroundPickerActivity.class, started.intent).setup().get();
    }

    /** Taps the tile at the adapter position on the page shown. */
    private void tap(int position) {
        ViewPager pager = picker.findViewById(R.id.settings_activity_viewpager);
        RecyclerView tiles = null;
        // The pager keeps neighbouring pages attached, so the page is found by its title rather
        // than by index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView title = pager.getChildAt(i).findViewById(R.id.background_main_title);
            if (title.getText().toString().equals("Living room")) {
                tiles = pager.getChildAt(i).findViewById(R.id.recyclerView);
            }
        }
        // Binding a fresh holder at the position clicks that tile even if it has never been laid
        // out on screen.
        RecyclerView.ViewHolder holder = tiles.getAdapter().createViewHolder(tiles, 0);
        tiles.getAdapter().bindViewHolder(holder, position);
        ViewGroup container = holder.itemView.findViewById(R.id.container);
        // The tile's click handler sits on the container's last child.
        container.getChildAt(container.getChildCount() - 1).performClick();
    }

    /** Saves the choice with ✓, then backs out of the unit's settings to the dashboard. */
    private void saveAndGoBack() {
        picker.findViewById(R.id.background_check_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is handed to settings under the original request. Backing out must
        // then report `RESULT_OK` up to the dashboard.
        shadowOf(settings).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        dashboard.resume();
    }

    private Bitmap shown() {
        return ((BitmapDrawable) ((ImageView) dashboard.get().findViewById(R.id.new_device_background)).getDrawable()).getBitmap();
    }

    /** The background the unit screen opened from the dashboard's nav button 0 shows. */
    private Bitmap shownBy(Class<? extends Activity> screen, int item) {
        // The unit screen opens from the dashboard's nav item. The dashboard is resumed so the
        // next call can open another one.
        Activity activity = TestApp.openUnitScreen(dashboard, screen, item).get();
        dashboard.resume();
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.insights_background)).getDrawable()).getBitmap();
    }

    @Test
    public void bundledBackgroundIsStoredAndTheDashboardShowsIt() {
        int[] backgrounds = AmbiApplication.getInstance().getBackgroundResourceIds();
        int chosen = 0;
        // Skips bundled backgrounds equal to the unit's current one, so the chosen one must change
        // what the dashboard shows.
        while (backgrounds[chosen] == AmbiUtils.getBackgroundResource(DEVICE)) {
            chosen++;
        }
        Bitmap before = shown();
        // Tile 0 starts the photo pick, so bundled background `chosen` sits at adapter position `1
        // + chosen`.
        tap(1 + chosen);
        saveAndGoBack();

        // The choice is stored under the device id plus "res_name" as the resource's full name,
        // not its numeric id.
        assertEquals(picker.getResources().getResourceName(backgrounds[chosen]),
                picker.getSharedPreferences("saved_pictures", 0).getString(DEVICE + "res_name", ""));
        // The dashboard drew its background again, from what the screens read back.
        assertNotSame(before, shown());
        Bitmap stored = BackgroundPickerActivity.getBitmap(picker, DEVICE, AmbiUtils.getBackgroundResource(DEVICE));
        // Robolectric's shadow records the resource a bitmap was decoded from. This proves
        // `getBitmap` resolved the stored name back to the chosen background.
        assertEquals(backgrounds[chosen], shadowOf(stored).getCreatedFromResId());
    }

    @Test
    public void photoIsCroppedDarkenedStoredAndTheUnitsScreensShowIt() throws Exception {
        // Without this grant the photo tile would not start the pick request.
        shadowOf(picker.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(0);
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_PICK, pick.requestCode);
        File photo = new File(picker.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40×60 PNG, so later screens can be checked by the photo's height of 60.
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The crop screen (the library's) writes the cropped picture where it was asked to.
        ShadowActivity.IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The copy plays the crop screen's part by writing the picture to the output the crop
        // request named.
        Files.copy(photo.toPath(), new File(cropped.getPath()).toPath());
        shadowOf(picker).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        ShadowActivity.IntentForResult darken = shadowOf(picker).getNextStartedActivityForResult();
        BrightnessActivity brightness = Robolectric.buildActivity(BrightnessActivity.class, darken.intent).setup().get();
        ((SeekBar) brightness.findViewById(R.id.seekbar)).setProgress(30);
        // Setting the crop's modification time to 0 first means a later time shows the brightness
        // screen rewrote the file.
        new File(cropped.getPath()).setLastModified(0);
        brightness.findViewById(R.id.btn_done).performClick();
        assertTrue(TestApp.idleUntil(brightness::isFinishing));
        // The darkened picture is written over the crop.
        assertEquals(cropped, shadowOf(brightness).getResultIntent().getData());
        assertTrue(new File(cropped.getPath()).lastModified() > 0);
        // The brightness result goes back to the picker, which then saves the cropped path for the
        // unit.
        shadowOf(picker).receiveResult(darken.intent, shadowOf(brightness).getResultCode(), shadowOf(brightness).getResultIntent());
        saveAndGoBack();

        // A photo is stored as its file path under the device id plus "b".
        assertEquals(cropped.getPath(), picker.getSharedPreferences("saved_pictures", 0).getString(DEVICE + "b", ""));
        assertEquals("Bitmap for file:" + cropped.getPath(), shadowOf(shown()).getDescription());
        // History and insights show it too (blurred, at the photo's size).
        assertEquals(60, shownBy(NewHistoryActivity.class, 1).getHeight());
        assertEquals(60, shownBy(InsightsActivity.class, 0).getHeight());
    }
}
