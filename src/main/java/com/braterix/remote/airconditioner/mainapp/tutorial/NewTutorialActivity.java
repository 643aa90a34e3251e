/*
 * Hosts a swipeable series of tutorial pages and, for pages that ask for it, takes the user
 * through granting location permission and turning on location services. Pages arrive as a bundle
 * built by getBundle, are rebuilt into mPages by restore, and are handed to TutorialPagerAdapter,
 * which picks a fragment for each page. setDots redraws the page indicator on each selection. The
 * fragments' buttons call back into onLocationRequest or onBackPressed. A permission result, or a
 * return from the location settings screen, then decides whether the activity finishes.
 * mForGeolocation and mGoToLocationSetting carry state across those asynchronous steps.
 */
package com.braterix.remote.airconditioner.mainapp.tutorial;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragmentActivity;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.LocationUtils;

import java.util.ArrayList;
import java.util.List;

public class NewTutorialActivity extends BaseFragmentActivity {
    private static final String ARG_PAGES = "arg_pages;";
    private static final String ARG_INDEXES_KEY = "arg_indexes_key;";
    private ViewPager mPager;
    private List<TutorialLauncher.TutorialPage> mPages = new ArrayList<>();
    private LinearLayout mDots;
    /**
     * Set once the location reminder dialog has been shown from onBackPressed, so the next back
     * press leaves instead of showing it again.
     */
    private boolean hasShownDialog = false;
    /**
     * Records, before the permission request, whether the system wanted a rationale shown. The
     * never-ask dialog opens app settings only when this is false.
     */
    private boolean mLocationPermissionNotYetNeverAsk = false;
    /**
     * True while the location settings screen opened by checkLocationService is in front. onResume
     * consumes it once to re-check permission.
     */
    private boolean mGoToLocationSetting = false;
    /**
     * The onlyGps choice of the latest onLocationRequest, reused by the permission result and by
     * onResume.
     */
    private boolean mForGeolocation = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_tutorial_activity);
        Bundle extras = getIntent().getExtras();
        // Intent extras take priority, and saved state is read only when the intent carries none.
        // Either way the pages must be loaded before the adapter is built below.
        if (extras != null) {
            restore(extras);
        } else {
            if (savedInstanceState != null) {
                restore(savedInstanceState);
            }
        }

        mPager = (ViewPager) findViewById(R.id.new_activity_pager);
        mDots = (LinearLayout) findViewById(R.id.new_tutorial_dots);
        // The adapter shares mPages by reference, so the page count it reports is always
        // mPages.size().
        mPager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager(), mPages));
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setDots(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Draws the indicator for the first page before any swipe happens.
        setDots(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Acts only on a return from the settings screen opened by checkLocationService. The flag
        // is cleared first so a later resume does not repeat the check.
        if (mGoToLocationSetting) {
            mGoToLocationSetting = false;
            boolean onlyGps = mForGeolocation;
            // If permission is now in place, relocation restarts and the tutorial closes;
            // otherwise it stays open.
            if (LocationUtils.hasLocationPermission(true, onlyGps)) {
                AmbiApplication.getInstance().resetRelocation(true);
                finish();
            }
        }
    }

    /**
     * Stores each page's bundle under its own key, plus the ordered list of those keys, so restore
     * can rebuild the pages in order. For two pages the keys are "arg_pages;_0" and
     * "arg_pages;_1", and ARG_INDEXES_KEY maps to that list. An empty page list yields just an
     * empty key list.
     */
    public static Bundle getBundle(List<TutorialLauncher.TutorialPage> pages) {
        Bundle map = new Bundle();
        int index = 0;
        ArrayList<String> list = new ArrayList<>();
        for (TutorialLauncher.TutorialPage page : pages) {
            String value = ARG_PAGES + '_' + String.valueOf(index++);
            list.add(value);
            map.putBundle(value, page.toBundle());
        }
        map.putStringArrayList(ARG_INDEXES_KEY, list);
        return map;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Page entries are merged straight into outState, so restore reads them back with the same
        // keys.
        outState.putAll(getBundle(mPages));
    }

    /**
     * Appends to mPages rather than replacing it, which is why it is called once, from onCreate.
     * Pages that fromBundle returns as null are skipped.
     */
    void restore(Bundle savedInstanceState) {
        ArrayList<String> indexesKey = savedInstanceState.getStringArrayList(ARG_INDEXES_KEY);
        for (String key : indexesKey) {
            Bundle bundle = savedInstanceState.getBundle(key);
            TutorialLauncher.TutorialPage page = TutorialLauncher.TutorialPage.fromBundle(bundle);
            if (page != null) {
                mPages.add(page);
            }
        }
    }

    /**
     * Rebuilds every dot on each call: one per adapter page, with the dot at position drawn as
     * active. The strip turns INVISIBLE, keeping its space, on the last page. With three pages,
     * position 1 shows the strip with the middle dot active, and position 2 hides it. A one-page
     * tutorial never shows dots.
     */
    void setDots(int position) {
        if (position == mPages.size() - 1) {
            mDots.setVisibility(View.INVISIBLE);
        } else {
            mDots.setVisibility(View.VISIBLE);
        }
        mDots.removeAllViews();
        for (int i = 0; i < mPager.getAdapter().getCount(); i++) {
            int padding = AmbiUtils.dpToPx(this, 6.0F);
            ImageView number = new ImageView(this);
            // NEGATIVE maps each colour channel c to 255 - 0.7c and keeps alpha, so a white pixel
            // becomes about 76 and a black one becomes 255.
            number.setColorFilter(new ColorMatrixColorFilter(NEGATIVE));
            number.setImageResource(position == i ? R.drawable.icn_pager_active : R.drawable.icn_pager_inactive);
            number.setPadding(padding, padding, padding, padding);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mDots.addView(number, params);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e("location", ":" + requestCode);
        // 99 is the request code passed by onLocationRequest.
        if (requestCode == 99) {
            for (final String permission : permissions) {
                // The permission was refused but can still be asked for again, so back out the
                // same way the no button does.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    onBackPressed();
                    return;
                } else if (ActivityCompat.checkSelfPermission(this, permission)
                        == PackageManager.PERMISSION_GRANTED) {
                    AmbiApplication.getInstance().resetRelocation(true);
                } else {
                    // Denied with no rationale offered: show a dialog and stop here. Confirming it
                    // opens app settings only when no rationale was pending before the request,
                    // then closes the tutorial either way.
                    final AppDialog dialog = AppDialog.newSingleButtonDialog("", getString(R.string.Onboarding_LocationNeverAskAgain), getString(R.string.CommonString_OK), "");
                    dialog.setListener(new AppDialog.DialogListener() {
                        @Override
                        public void onResult(AppDialog.DialogListener.ButtonAction action, int id, String extra, String passthrough) {
                            if (action == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                                if (!mLocationPermissionNotYetNeverAsk) {
                                    LocationUtils.openAppSettings(NewTutorialActivity.this);
                                }
                                NewTutorialActivity.this.finish();
                                NewTutorialActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }
                            // The listener clears itself after any action, so the dialog keeps no
                            // reference back to this activity.
                            dialog.setListener(null);
                        }
                    });
                    dialog.attachActivity(this);

                    return;
                }
            }
        }

        // Reached when every permission was granted or the code was not 99. If no settings visit
        // is needed the tutorial finishes; otherwise it stays open so onResume can finish it.
        if (!checkLocationService(mForGeolocation)) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    boolean shouldQuit() {
        return hasShownDialog;
    }

    @Override
    public void onBackPressed() {
        // The reminder appears at most once, and only for a one-page tutorial whose page has a
        // button and format 0 or 3 while location is not ready. Any other back press leaves with a
        // fade.
        if (!shouldQuit() && !LocationUtils.isLocationReady() && mPages.size() == 1 && mPages.get(0).hasButton() && (mPages.get(0).getFormat() == 0 || mPages.get(0).getFormat() == 3)) {
            hasShownDialog = true;
            AppDialog dialog = AppDialog.newSingleButtonDialog("", getString(R.string.Onboarding_LocationRequest), getString(R.string.CommonString_OK), "");
            dialog.attachActivity(this);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Entry point for the pages' location yes buttons. Where runtime permission is needed and
     * missing, it asks for fine and coarse location and waits for onRequestPermissionsResult;
     * otherwise it goes straight to the location services check.
     */
    public void onLocationRequest(boolean onlyGps) {
        mForGeolocation = onlyGps;
        if (LocationUtils.needsRuntimePermissions() && !LocationUtils.hasLocationPermission(false, onlyGps)) {
            // Captured before the request, because after a denial the same call may report a
            // different state.
            mLocationPermissionNotYetNeverAsk = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
            LocationUtils.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 99);
        } else {
            checkLocationService(onlyGps);
        }
    }

    /**
     * Opens the system location source settings when the location mode is at or below a threshold
     * (1 when only GPS is wanted, 0 otherwise) and openSettings reports success. It returns
     * whether that happened and stores the same value in mGoToLocationSetting for onResume.
     */
    private boolean checkLocationService(boolean onlyGps) {
        mGoToLocationSetting = false;
        if (LocationUtils.getLocationMode(AmbiApplication.getInstance().getCurrentContext()) <= (onlyGps ? 1 : 0) && LocationUtils.openSettings(this, android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, true)) {
            mGoToLocationSetting = true;
        }
        return mGoToLocationSetting;
    }


    /**
     * Builds a fresh fragment per position: format 0 pages get TutorialIconFragment and every
     * other format gets TutorialActionFragment, each told whether it is the final page. The
     * fragments save their own page, so fragments the state adapter recreates keep their content.
     */
    class TutorialPagerAdapter extends FragmentStatePagerAdapter {
        List<TutorialLauncher.TutorialPage> pages;

        public TutorialPagerAdapter(FragmentManager fm, List<TutorialLauncher.TutorialPage> pages) {
            super(fm);
            this.pages = pages;
        }

        @Override
        public Fragment getItem(int position) {
            if (pages.get(position).getFormat() == 0) {
                TutorialIconFragment fragment = new TutorialIconFragment();
                fragment.setPage(pages.get(position));
                fragment.setLastPage(position == pages.size() - 1);
                return fragment;
            } else {
                TutorialActionFragment fragment = new TutorialActionFragment();
                fragment.setPage(pages.get(position));
                fragment.setLastPage(position == pages.size() - 1);
                return fragment;
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }

    /**
     * A 4x5 matrix in ColorMatrix row order, applied to every page dot.
     */
    private static final float[] NEGATIVE = new float[]{
            -0.7f, 0f, 0f, 0f, 255,
            0f, -0.7f, 0f, 0f, 255,
            0f, 0f, -0.7f, 0f, 255,
            0f, 0f, 0f, 1f, 0f
    };

}
