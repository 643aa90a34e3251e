/*
 * Shows a swipeable sequence of tutorial pages, each a fragment showing resource images, with page
 * dots and a final "got it" button. The static newInstance turns resource arrays into a launch
 * Intent and records in preferences that the tag's tutorial was opened. It returns null when the
 * tutorial was already opened and showing is not forced. onCreate reads the extras back into
 * arrays that the pager adapter and setDots both index by page position, and logs the start and
 * finish of the tutorial. The back key steps to the previous page until the first page is reached.
 */
package com.braterix.remote.airconditioner.mainapp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.baseactivity.BaseFragmentActivity;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

public class TutorialActivity extends BaseFragmentActivity {

    static final String TUTORIAL_PREF = "tutorial_pref";

    /**
     * Prefix for the per-tag preference key. For example, tag "intro" gives the key "tuto_intro".
     */
    static final String PREF = "tuto_";
    static final String ARG_IMAGE_RES = "imageres";
    static final String ARG_LAYOUT_RES = "layoures";
    static final String ARG_TAG = "tag";
    static final String ARG_TYPE = "type";

    public static final int TYPE_CROP = 1;
    public static final int TYPE_FIT = 2;

    /**
     * Defaults show to false, so this overload returns an Intent only the first time a given tag
     * is used.
     */
    public static Intent newInstance(Context context, String tag, int arrayId, int arrayIdForegound, int type) {
        return newInstance(context, tag, arrayId, arrayIdForegound, type, false);
    }

    /**
     * @param context     - context
     * @param tag         - unique identifier
     * @param arrayId     - background images identifiers
     * @param type        - one of {@link #TYPE_CROP} or {@link #TYPE_FIT}
     * @param show        show even if the tag has been used before
     * @return Intent for the Tutorial Pages from 0 to length, or null if the tag has been used and show is false.
     */
    public static Intent newInstance(Context context, String tag, int arrayId, int arrayIdForegound, int type, boolean show) {
        final String pref = PREF + tag;
        // used
        if (!show && AmbiApplication.getInstance().getPrefs().contains(pref)) return null;
        // set opened
        AmbiApplication.getInstance().getPrefsEditor().putBoolean(pref, true);
        AmbiApplication.getInstance().getPrefsHelper().commitEditor(AmbiApplication.getInstance().getPrefsEditor(), false);

        // array to resources
        Intent i = new Intent(context, TutorialActivity.class);
        Resources res = context.getResources();
        TypedArray arr = res.obtainTypedArray(arrayId);
        // A foreground array id of 0 or less means no foreground layers, and idsfore then stays
        // all zeros.
        TypedArray arrfore = arrayIdForegound > 0 ? res.obtainTypedArray(arrayIdForegound) : null;

        // The background array alone sets the page count; the foreground ids are read at the same
        // indexes.
        int[] ids = new int[arr.length()];
        int[] idsfore = new int[arr.length()];

        for (int j = 0; j < arr.length(); j++) {
            ids[j] = arr.getResourceId(j, 0);
            idsfore[j] = arrfore == null ? 0 : arrfore.getResourceId(j, 0);
        }

        i.putExtra(ARG_TAG, tag);
        i.putExtra(ARG_IMAGE_RES, ids);
        i.putExtra(ARG_LAYOUT_RES, idsfore);
        i.putExtra(ARG_TYPE, type);

        // The TypedArrays are recycled only after every id has been copied into plain int arrays.
        arr.recycle();
        if (null != arrfore) {
            arrfore.recycle();
        }
        return i;
    }

    ViewPager mPager;
    LinearLayout mDots;
    View mFrame;
    Button mButton;

    int[] mPictures;
    int[] mLayers;
    String mTag;
    int mType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        mPager = (ViewPager) findViewById(R.id.tutorial_pager);
        mDots = (LinearLayout) findViewById(R.id.activity_pager_indicator);

        mFrame = findViewById(R.id.tutorial_got_it_frame);
        mButton = (Button) findViewById(R.id.tutorial_got_it);

        Bundle b = getIntent().getExtras();

        // mPictures and mLayers are parallel, one entry per page, and are indexed by pager
        // position.
        mPictures = b.getIntArray(ARG_IMAGE_RES);
        mLayers = b.getIntArray(ARG_LAYOUT_RES);
        mTag = b.getString(ARG_TAG);
        mType = b.getInt(ARG_TYPE);

        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=TUTORIAL_START status=" + mTag);

        mPager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager()));

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //NA
            }

            @Override
            public void onPageSelected(int position) {
                setDots(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //NA
            }
        });

        mPager.setCurrentItem(0);

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=TUTORIAL_FINISH status=" + mTag);
                finish();
            }
        });

        // Draws the dots and sets button visibility for the starting page; after that, the page
        // listener redraws them on each selection.
        setDots(0);
    }

    /**
     * On the last page, the "got it" frame is shown and the dots are hidden, and the reverse on
     * every other page. INVISIBLE keeps their space, so the layout does not shift. For example,
     * with 4 pages, position 3 shows the button.
     */
    void setDots(int position) {

        if (position == mPictures.length - 1) {
            mFrame.setVisibility(View.VISIBLE);
            mDots.setVisibility(View.INVISIBLE);
        } else {
            mFrame.setVisibility(View.INVISIBLE);
            mDots.setVisibility(View.VISIBLE);
        }

        // The dots are rebuilt on each call, one per adapter page, with only the dot at position
        // drawn active.
        mDots.removeAllViews();

        for (int i = 0; i < mPager.getAdapter().getCount(); i++) {
            int margin = AmbiUtils.dpToPx(this, 6);

            ImageView dot = new ImageView(this);
            dot.setImageResource(position == i ? R.drawable.icn_pager_active : R.drawable.icn_pager_inactive);
            dot.setPadding(margin, margin, margin, margin);

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            mDots.addView(dot, p);
        }
    }

    @Override
    public void onBackPressed() {
        // On page 0, back leaves the activity; on any later page it moves back one page.
        if (mPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }


    /**
     * Creates each page fragment from the activity's arrays. The page count equals
     * mPictures.length.
     */
    class TutorialPagerAdapter extends FragmentPagerAdapter {

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mPictures.length;
        }

        @Override
        public Fragment getItem(int position) {
            TutorialStepFragment t = new TutorialStepFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_LAYOUT_RES, mLayers[position]);
            args.putInt(ARG_IMAGE_RES, mPictures[position]);
            args.putInt(ARG_TYPE, mType);
            t.setArguments(args);
            return t;
        }
    }

    /**
     * Reads its image, layer and type ids from the arguments set by the pager adapter.
     */
    public static class TutorialStepFragment extends BaseFragment {

        int imageRes;
        int layoutRes;
        int type;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            imageRes = getArguments().getInt(ARG_IMAGE_RES, 0);
            layoutRes = getArguments().getInt(ARG_LAYOUT_RES, 0);
            // A missing type falls back to TYPE_FIT.
            type = getArguments().getInt(ARG_TYPE, TYPE_FIT);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.tutorial_step_fragment, container, false);

            ImageView image = (ImageView) view.findViewById(R.id.tutorial_step_image);
            ImageView imageFull = (ImageView) view.findViewById(R.id.tutorial_step_image_full);
            ImageView imageSingle = (ImageView) view.findViewById(R.id.tutorial_step_image_layer);

            // TYPE_FIT shows the background in the single image view. Any other type, such as
            // TYPE_CROP, fills the full-size view and overlays the layer image, whose id is 0 when
            // no foreground array was given.
            if (type == TYPE_FIT) {
                image.setImageResource(imageRes);
            } else {
                imageFull.setImageResource(imageRes);
                imageSingle.setImageResource(layoutRes);
            }

            return view;
        }
    }

}
