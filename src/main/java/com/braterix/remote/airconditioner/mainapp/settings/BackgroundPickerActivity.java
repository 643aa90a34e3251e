/*
 * Lets the user choose a background picture for each device, either a bundled drawable or a photo
 * they pick, crop and adjust, and gives other screens static helpers to load the saved choice,
 * optionally blurred. Each device gets a ViewPager page whose fragment shows a large preview above
 * a horizontal strip built by BackgroundAdapter. Picks are staged in two static stores shared by
 * all pages: tmpBundle, which drives the previews and check marks, and one SharedPreferences
 * editor, which is written only when the check button calls apply(). A new photo passes through
 * pick, crop and brightness screens in onActivityResult, and is then added to the static picture
 * list and staged for the current page's device.
 */
package com.braterix.remote.airconditioner.mainapp.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseDeviceActivity;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.mainapp.overview.DeviceItem;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.LocationUtils;
import com.squareup.picasso.Picasso;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class BackgroundPickerActivity extends BaseDeviceActivity {

    /**
     * Starts true and is set true again whenever the check button saves; other screens read or
     * reset it through the two static accessors below.
     */
    static boolean mDashboardBackgroundChanged = true;
    private static final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 98;

    /**
     * Choices made here but not yet saved, keyed like the preferences: address + RES_DEFAULT for a
     * bundled drawable's name, address + "b" for a picture path. It is static, so it outlives one
     * activity instance, and nothing in this class clears it.
     */
    static Bundle tmpBundle;
    static File lastPicture;

    public static boolean getDashboardBackgroundChanged() {
        return mDashboardBackgroundChanged;
    }

    public static void setDashboardBackgroundChanged(boolean mDashboardBackgroundChanged) {
        BackgroundPickerActivity.mDashboardBackgroundChanged = mDashboardBackgroundChanged;
    }

    static final String WALLPAPER_PREF = "saved_pictures";

    static SharedPreferences savedPictures;
    /**
     * The single editor that stages every pick from every page; its edits stay pending until the
     * check button calls apply().
     */
    static SharedPreferences.Editor editor;

    /**
     * Drawable ids copied from R.array.backgrounds in onCreate. restoreBackground uses index 0 as
     * its fallback, so the array must be filled before any page is created.
     */
    static int[] mBackgrounds;
    /**
     * Paths of the user's cropped pictures. Every page's adapter reads this one static list, so
     * adding or deleting a picture means rebuilding the pager.
     */
    static ArrayList<String> mUserPictures = new ArrayList<>();

    /**
     * Key suffix after a device address for the stored drawable resource name; the suffix "b" keys
     * a picture file path instead.
     */
    static String RES_DEFAULT = "res_name";
    ViewPager mPager;
    String currentName;
    BackgroundAdapter mAdapter;

    AmbiApplication mApp;

    /**
     * getIdentifier returns 0 when nothing matches, including for an empty name, and callers treat
     * 0 as no resource. The stored names come from getResourceName in the full
     * package:drawable/entry form, which getIdentifier also accepts.
     */
    public static int getIdFromName(Context mContext, String name) {
        return mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
    }

    /**
     * Tries a saved drawable name first, then a saved file that still exists, then defResId. In
     * that last case it saves the default's name, so later calls take the first branch.
     */
    public static void loadBackground(final Context context, ImageView v, String devAddress, int defResId) {
        SharedPreferences pref = context.getSharedPreferences(WALLPAPER_PREF, Context.MODE_PRIVATE);

        String defaultName = context.getResources().getResourceName(defResId);
        String key = pref.getString(devAddress + RES_DEFAULT, null);
        if (key != null) {
            int resId = getIdFromName(context, key);
            Picasso.with(context).load(resId).fit().centerCrop().into(v);
        } else {
            File f = new File(pref.getString(devAddress + "b", ""));
            if (f.exists()) {
                Picasso.with(context).load(f).fit().centerCrop().into(v);
            } else {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(devAddress + RES_DEFAULT, defaultName);
                editor.apply();

                Picasso.with(context).load(defResId).fit().centerCrop().into(v);
            }
        }
    }

    /**
     * Checks only the file entry: it returns false just when the saved picture path names an
     * existing file, even if a drawable name is also stored.
     */
    public static boolean isDefaultBackground(final Context context, String devAddress) {
        SharedPreferences pref = context.getSharedPreferences(WALLPAPER_PREF, Context.MODE_PRIVATE);

        File f = new File(pref.getString(devAddress + "b", ""));
        return !f.exists();
    }

    /**
     * Makes the same three-way choice as loadBackground, but decodes the image into a bitmap and
     * returns it blurred with radius 5 instead of loading it into a view.
     */
    public static Bitmap getBitmap(final Context context, String devAddress, int defResId) {
        SharedPreferences pref = context.getSharedPreferences(WALLPAPER_PREF, Context.MODE_PRIVATE);

        BitmapFactory.Options o = new BitmapFactory.Options();
        String defaultName = context.getResources().getResourceName(defResId);
        String key = pref.getString(devAddress + RES_DEFAULT, null);
        if (key != null) {
            int resId = context.getResources().getIdentifier(key, "drawable", context.getPackageName());
            return createBlurredImage(context, BitmapFactory.decodeResource(context.getResources(), resId, o), 5);
        } else {
            File f = new File(pref.getString(devAddress + "b", ""));
            if (f.exists()) {
                return createBlurredImage(context, BitmapFactory.decodeFile(f.getPath(), o), 5);
            } else {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(devAddress + RES_DEFAULT, defaultName);
                editor.apply();

                return createBlurredImage(context, BitmapFactory.decodeResource(context.getResources(), defResId, o), 5);
            }
        }
    }

    /**
     * Runs the RenderScript blur intrinsic over four 8-bit channels per pixel and copies the
     * result back into the input bitmap, so the returned object is the one passed in. The radius
     * must fall within ScriptIntrinsicBlur's range, above 0 and up to 25.
     */
    private static Bitmap createBlurredImage(Context context, Bitmap image, int blurRadius) {
        final RenderScript rs = RenderScript.create(context);
        final Allocation input = Allocation.createFromBitmap(
                rs, image, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SCRIPT);
        final Allocation output = Allocation.createTyped(rs, input.getType());

        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setInput(input);
        script.setRadius(blurRadius);
        script.forEach(output);

        output.copyTo(image);

        // Each call creates its own RenderScript context, so the context and both allocations are
        // destroyed before returning.
        input.destroy();
        output.destroy();
        rs.destroy();

        return image;
    }

    /**
     * Callers start this intent for a result; the check button returns RESULT_OK.
     */
    public static Intent createActivity(Activity context, String deviceId) {
        Intent intent = new Intent(context, BackgroundPickerActivity.class);
        intent.putExtra("device_id", deviceId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.DeviceSettings_ChangeWallpaperCellTitle));
        hideActionBar();

        // Created only when absent, so pending choices from an earlier visit are kept.
        if (tmpBundle == null)
            tmpBundle = new Bundle();

        mApp = AmbiApplication.getInstance();

        // The latest photo becomes the thumbnail under the picker tile's icon.
        lastPicture = AmbiUtils.getLatestPhotoFile(this);
        setContentView(R.layout.activity_background_picker);

        // The ids are copied into plain ints so that the TypedArray can be recycled right away.
        TypedArray ar = getResources().obtainTypedArray(R.array.backgrounds);
        mBackgrounds = new int[ar.length()];
        for (int i = 0; i < ar.length(); i++) {
            mBackgrounds[i] = ar.getResourceId(i, 0);
        }
        ar.recycle();

        // The preferences and the editor are created once, so every later opening shares the same
        // pending editor.
        if (savedPictures == null)
            savedPictures = getSharedPreferences(WALLPAPER_PREF, MODE_PRIVATE);
        if (editor == null)
            editor = savedPictures.edit();

        // Must follow the savedPictures assignment, because restoreData reads from it.
        restoreData();

        mPager = (ViewPager) findViewById(R.id.settings_activity_viewpager);
        mPager.setAdapter(new BackgroundPagerAdapter(this.getSupportFragmentManager()));
        // Pages are indexed by device position, the same index that getItem passes to each
        // fragment, so this opens the page of the device the activity was started for.
        int devPos = mApp.getDeviceManager().getDevicePosition(mDeviceId);
        mPager.setCurrentItem(devPos);

        findViewById(R.id.background_check_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ambibg", "save");
                // Writes the staged picks of all pages in one asynchronous apply.
                editor.apply();
                setDashboardBackgroundChanged(true);

                Intent returnIntent = getIntent();
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    /**
     * Stores each picture path as both key and value through its own editor, and commits
     * synchronously, so the picture list is on disk even if the check button is never tapped.
     */
    void saveData() {
        SharedPreferences.Editor editor = savedPictures.edit();
        for (String path : mUserPictures) {
            editor.putString(path, path);
        }

        editor.commit();
    }

    /**
     * Rebuilds the picture list from the preference keys, taking any key that names an existing
     * file. contains() prevents duplicates, because the static list survives earlier onCreate
     * calls. Deleted pictures drop out here because their files are gone.
     */
    void restoreData() {

        Map<String, ?> entries = savedPictures.getAll();
        for (String key : entries.keySet()) {
            File f = new File(key);
            if (f.exists() && !mUserPictures.contains(f.getPath()))
                mUserPictures.add(f.getPath());
        }

        // Sorting and then reversing gives descending string order rather than numeric order, for
        // example ambi_background_9, then ambi_background_10, then ambi_background_1.
        Collections.sort(mUserPictures);
        Collections.reverse(mUserPictures);
    }

    /**
     * One page per device: a full-size preview behind a horizontal strip of choices.
     */
    public static class BackgroundPickerFragment extends BaseFragment {
        RecyclerView recyclerView;
        ImageView rootView;
        TextView titleView;

        AmbiApplication app;

        int position = 0;

        /**
         * Adapter position of the long-pressed tile whose delete button is showing, or -1 when
         * none is showing; selectedView is that button.
         */
        public int selectedPosition = -1;
        public View selectedView = null;

        BackgroundAdapter adapter;

        /**
         * Reads only the pending choice in tmpBundle, and a drawable name wins over a path. It
         * returns false when neither is usable: an empty or unknown name gives id 0, and the path
         * is empty or the file is missing.
         */
        boolean applySavedBackground(String devAddress) {
            int resID = getIdFromName(getContext(), tmpBundle.getString(devAddress + RES_DEFAULT, ""));

            String filePath = tmpBundle.getString(devAddress + "b", "");
            File imgFile = new File(filePath);

            if (resID > 0)
                Picasso.with(getActivity()).load(resID).fit().centerCrop().into(rootView);
            else if (!filePath.isEmpty() && imgFile.exists())
                Picasso.with(getActivity()).load(imgFile).fit().centerCrop().into(rootView);

            return (resID > 0 || (!filePath.isEmpty() && imgFile.exists()));
        }

        /**
         * Hides the delete button of the last long-pressed tile, if there is one.
         */
        public void clearSelection() {
            selectedPosition = -1;
            if (selectedView != null)
                selectedView.setVisibility(View.INVISIBLE);
            selectedView = null;
        }

        /**
         * Falls back in three steps. First it tries the pending choice. Then it copies the saved
         * preferences into tmpBundle, so the strip's check mark agrees with the preview. Last, it
         * calls loadBackground with the first bundled drawable, which also saves that default.
         */
        public void restoreBackground(String devAddress) {
            if (!applySavedBackground(devAddress)) {

                if (savedPictures.contains(devAddress + RES_DEFAULT))
                    tmpBundle.putString(devAddress + RES_DEFAULT, savedPictures.getString(devAddress + RES_DEFAULT, ""));
                if (savedPictures.contains(devAddress + "b"))
                    tmpBundle.putString(devAddress + "b", savedPictures.getString(devAddress + "b", ""));

                if (!applySavedBackground(devAddress))
                    loadBackground(getActivity(), rootView, devAddress, mBackgrounds[0]);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // The page position doubles as the device index. When getDevice returns null, the
            // preview, title and adapter key are all left unset.
            position = getArguments().getInt("position", 0);
            app = AmbiApplication.getInstance();
            DeviceItem item = app.getDeviceManager().getDevice(position);

            ViewGroup rootLayout = (ViewGroup) inflater.inflate(R.layout.fragment_background_picker, container, false);
            titleView = (TextView) rootLayout.findViewById(R.id.background_main_title);
            recyclerView = (RecyclerView) rootLayout.findViewById(R.id.recyclerView);

            rootView = (ImageView) rootLayout.findViewById(R.id.root);
            // Tapping the preview dismisses any visible delete button.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearSelection();
                }
            });

            // The adapter gets the preview view, so a tapped tile shows in full at once.
            adapter = new BackgroundAdapter(getActivity(), rootView);
            if (item != null) {
                restoreBackground(item.address);
                titleView.setText(item.getName());
                adapter.setDeviceKey(item.address);
            }

            // Tiles use this reference to read and reset the long-press selection.
            adapter.setFragment(this);

            recyclerView.setAdapter(adapter);
            LinearLayoutManager layoutManager
                    = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);

            return rootLayout;
        }
    }

    /**
     * Builds the strip for one page from the static picture list, the drawable ids and the pending
     * choices in tmpBundle. Taps stage a new choice, and long presses reveal a delete button.
     */
    public static class BackgroundAdapter extends RecyclerView.Adapter {
        String deviceKey;
        private Activity activity;
        ImageView backgroundView;
        BackgroundPickerFragment fragment;

        public BackgroundAdapter(Activity activity, ImageView backgroundView) {
            this.activity = activity;
            this.backgroundView = backgroundView;
        }

        public void setDeviceKey(String address) {
            deviceKey = address;
        }

        public void setFragment(BackgroundPickerFragment fragment) {
            this.fragment = fragment;
        }

        public WallpaperViewHolder inflateHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.wallpaper_item, viewGroup, false);

            return new WallpaperViewHolder(itemView);
        }

        // Position 0 opens the image picker, then come the user's pictures, then the bundled backgrounds.
        public void bindHolder(WallpaperViewHolder holder, final int position) {
            // i shifts positions past the picker tile. With 2 pictures and 3 drawables the count
            // is 6: position 0 is i = -1, the picker; positions 1 and 2 are pictures 0 and 1;
            // positions 3 to 5 give id = i − 2, which is 0 to 2.
            final int i = position - 1;
            boolean selected = false;

            RelativeLayout container = holder.container;

            // This frame is added last, on top of the tile, so it receives touches and draws the
            // press feedback. The ripple selector needs API 21 or later.
            FrameLayout ripple = new FrameLayout(activity);
            if (Build.VERSION.SDK_INT >= 21) {
                ripple.setBackgroundResource(R.drawable.md_btn_selector_ripple_dark);
            } else {
                ripple.setBackgroundResource(R.drawable.md_btn_selector);
            }

            RelativeLayout.LayoutParams wrapParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            ripple.setLayoutParams(wrapParam);

            // Holders are recycled, so the previous tile's views are removed first.
            container.removeAllViews();

            // Check marks follow the pending choice in tmpBundle, not the saved preferences.
            int savedResID = getIdFromName(activity, tmpBundle.getString(deviceKey + RES_DEFAULT, ""));
            String savedResPath = tmpBundle.getString(deviceKey + "b", "");

            // Hidden by default, and shown again below only for the long-pressed position.
            holder.closeButton.setVisibility(View.INVISIBLE);

            int imageRes = 0;
            if (i >= 0 && i < mUserPictures.size()) {
                ImageView image = new ImageView(activity);
                image.setLayoutParams(wrapParam);
                selected = savedResPath.equalsIgnoreCase(mUserPictures.get(i));

                final File filename = new File(mUserPictures.get(i));
                Picasso.with(activity).load(filename).fit().centerCrop().noFade().placeholder(image.getDrawable()).into(image);
                container.addView(image);

                // Stages the file path in both the editor and tmpBundle, and drops the drawable
                // entry, because every reader prefers a drawable name over a path.
                // notifyDataSetChanged moves the check mark.
                ripple.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Picasso.with(activity).load(filename).fit().centerCrop().placeholder(backgroundView.getDrawable()).into(backgroundView);

                        editor.putString(deviceKey + "b", mUserPictures.get(i));
                        editor.remove(deviceKey + RES_DEFAULT);

                        fragment.clearSelection();
                        tmpBundle.putString(deviceKey + "b", mUserPictures.get(i));
                        tmpBundle.remove(deviceKey + RES_DEFAULT);

                        notifyDataSetChanged();
                    }
                });

                // Keeps the delete button visible when this tile is rebound.
                if (position == fragment.selectedPosition)
                    holder.closeButton.setVisibility(View.VISIBLE);

                // Returning true consumes the press, so the tap listener does not also fire.
                ripple.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        fragment.clearSelection();

                        fragment.selectedPosition = position;
                        fragment.selectedView = holder.closeButton;

                        holder.closeButton.setVisibility(View.VISIBLE);

                        return true;
                    }
                });

                // Deletes the file and removes its path from the list. The preference key stays,
                // but restoreData skips it later because the file no longer exists. i is the index
                // captured when the tile was bound.
                holder.closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File f = new File(mUserPictures.get(i));
                        if (f.exists()) {
                            f.delete();
                        }
                        mUserPictures.remove(i);
                        notifyDataSetChanged();
                        fragment.selectedPosition = -1;

                        // Other pages hold their own adapters, so the pager is rebuilt as after
                        // adding a picture.
                        BackgroundPickerActivity pickerActivity = (BackgroundPickerActivity) activity;
                        int pos = pickerActivity.mPager.getCurrentItem();
                        pickerActivity.mPager.setAdapter(pickerActivity.new BackgroundPagerAdapter(pickerActivity.getSupportFragmentManager()));
                        pickerActivity.mPager.setCurrentItem(pos);
                    }
                });
            } else if (i >= 0 && i < mBackgrounds.length + mUserPictures.size()) {
                // Skips past the user pictures to index the drawables.
                int id = i - mUserPictures.size();

                selected = (savedResID == mBackgrounds[id]);

                ImageView image = new ImageView(activity);
                image.setLayoutParams(wrapParam);
                Picasso.with(activity).load(mBackgrounds[id]).fit().centerCrop().noFade().placeholder(image.getDrawable()).into(image);
                container.addView(image);

                ripple.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Picasso.with(activity).load(mBackgrounds[id]).fit().centerCrop().placeholder(backgroundView.getDrawable()).into(backgroundView);

                        // Saves the full resource name rather than the id, and getIdFromName turns
                        // it back into an id.
                        editor.putString(deviceKey + RES_DEFAULT, activity.getResources().getResourceName(mBackgrounds[id]));
                        editor.remove(deviceKey + "b");

                        fragment.clearSelection();
                        tmpBundle.putString(deviceKey + RES_DEFAULT, activity.getResources().getResourceName(mBackgrounds[id]));
                        tmpBundle.remove(deviceKey + "b");

                        notifyDataSetChanged();
                    }
                });
            }

            // The picker tile shows its icon over the latest photo, when there is one, and is
            // never check-marked.
            if (i == -1) {
                imageRes = R.drawable.icn_pick_image;

                if (lastPicture != null) {
                    ImageView image = new ImageView(activity);
                    image.setLayoutParams(wrapParam);
                    Picasso.with(activity).load(lastPicture).fit().centerCrop().into(image);
                    container.addView(image);
                }

                ripple.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Crop.pickImage opens the gallery, and its result arrives in
                        // onActivityResult as Crop.REQUEST_PICK. Without permission, the request
                        // goes out with code 98 and is handled in onRequestPermissionsResult.
                        if (LocationUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            Crop.pickImage(activity);
                        } else {
                            LocationUtils.requestPermissions(activity,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
                        }
                    }
                });
            }

            if (selected) {
                imageRes = R.drawable.icn_image_checked;
            }

            // Layers are stacked in this order: the picture, a dim overlay at 128, the centred
            // icon, then the ripple frame added last.
            if (imageRes != 0) {
                ImageView image = new ImageView(activity);

                RelativeLayout.LayoutParams params
                        = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                image.setLayoutParams(params);

                image.setImageResource(imageRes);

                AmbiUtils.addDimOverlay(container, 128);

                container.addView(image);
            }

            container.addView(ripple);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((WallpaperViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // The extra item is the picker tile at position 0.
            return mUserPictures.size() + mBackgrounds.length + 1;
        }

        public class WallpaperViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout container;
            public View closeButton;

            public WallpaperViewHolder(View v) {
                super(v);
                closeButton = v.findViewById(R.id.close);
                container = (RelativeLayout) v.findViewById(R.id.container);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // The three checks are separate ifs and each request code differs, so a result matches at
        // most one. Taken in reverse order of appearance, they form a chain: the REQUEST_PICK
        // result starts the crop, the REQUEST_CROP result goes to BrightnessActivity, and its
        // result is handled below.
        if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK && result != null) {
            // Crop.getOutput gives the URI of the cropped file, which is passed on to the
            // brightness screen.
            BrightnessActivity.start(this, Crop.getOutput(result));
        }

        if (requestCode == BrightnessActivity.REQUEST_BRIGHTNESS && resultCode == RESULT_OK && result != null) {
            Uri newDestination = result.getData();
            // Inserted at index 0, so the new picture appears as the first picture tile.
            mUserPictures.add(0, newDestination.getPath());

            int pos = mPager.getCurrentItem();
            // The pager position is also the device index, as in getItem.
            String address = mApp.getDeviceManager().getDevice(pos).address;

            editor.putString(address + "b", newDestination.getPath());
            editor.remove(address + RES_DEFAULT);

            tmpBundle.putString(address + "b", newDestination.getPath());
            tmpBundle.remove(address + RES_DEFAULT);

            // Writes the picture list to disk now, while the background choice itself still waits
            // for the check button.
            saveData();

            // The pager is rebuilt so that every page's strip includes the new picture.
            mPager.setAdapter(new BackgroundPagerAdapter(getSupportFragmentManager()));
            mPager.setCurrentItem(pos);
        }

        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK && result != null) {
            Uri source = result.getData();
            // The crop output goes to the app's private files directory, named with the number
            // returned by mApp.incrementBackgroundCount().
            Uri destination = Uri.fromFile(new File(getFilesDir(), "ambi_background_" + String.valueOf(mApp.incrementBackgroundCount())));

            // The crop aspect matches the display size, so on a 1080×1920 screen the crop box has
            // those proportions.
            Point p = new Point();
            getWindowManager().getDefaultDisplay().getSize(p);

            Crop.of(source, destination).withAspect(p.x, p.y).start(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_READ_EXTERNAL_STORAGE) {
            // If the user still needs a rationale, or the permission is not granted, the screen
            // closes; once it is granted, the image picker opens.
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    onBackPressed();
                    return;
                } else {
                    int res = ActivityCompat.checkSelfPermission(this, permission);
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        onBackPressed();
                        return;
                    }
                    Crop.pickImage(this);
                }
            }
        }
    }

    /**
     * Declared as an inner class because it reads mApp, so outside code creates it through an
     * activity instance, as the delete handler does with pickerActivity.new.
     */
    class BackgroundPagerAdapter extends FragmentStatePagerAdapter {
        public BackgroundPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mApp.getDeviceManager().getDeviceCount();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter can destroy and recreate pages, so the position travels in
            // the arguments and onCreateView rebuilds the page from it.
            Fragment f = new BackgroundPickerFragment();

            Bundle bundle = new Bundle();
            bundle.putInt("position", position);

            f.setArguments(bundle);

            return f;
        }
    }
}
