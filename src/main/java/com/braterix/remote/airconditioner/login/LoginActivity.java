/*
 * Shows the login screen as a ViewPager whose pages come from the BG drawables: page 0 is a
 * LoginFragment and any later page is a LoginImageFragment showing its drawable. getCount caps the
 * pages at NUMBER_OF_FRAGMENT, so with the value 1 only the login page exists and the dots row is
 * hidden. The activity keeps the login page in lastFragment so it can hand the back key to it. It
 * also reports a "Login" Intercom event through the application on every pause.
 */
package com.braterix.remote.airconditioner.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.baseactivity.BaseFragmentActivity;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

public class LoginActivity extends BaseFragmentActivity {

    /**
     * Used both as the pager's offscreen limit and as the cap on its page count.
     */
    private static final int NUMBER_OF_FRAGMENT = 1;
    public static final String ARG_RES = "res";
    public static final String ARG_INDEX = "index";
    AmbiApplication mApp;
    ViewPager mPager;
    LinearLayout mDots;
    View mFrame;

    /**
     * Indexed by pager position; each page receives its entry as ARG_RES.
     */
    static final int[] BG = {R.drawable.login_1, R.drawable.login_2, R.drawable.login_3};
    /**
     * Null until the pager creates or restores page 0; set from both getItem and instantiateItem.
     */
    LoginFragment lastFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When the activity is not the root of its task, it closes before inflating anything.
        // Finishing inside onCreate skips the later lifecycle callbacks, so the unset fields are
        // never read in onPause.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        mApp = AmbiApplication.getInstance();

        mFrame = findViewById(R.id.tutorial_got_it_frame);
        mDots = (LinearLayout) findViewById(R.id.activity_pager_indicator);

        mPager = (ViewPager) findViewById(R.id.login_pager);
        mPager.setOffscreenPageLimit(NUMBER_OF_FRAGMENT);

        findViewById(R.id.log_in_learn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.vendor.example/"));
                startActivity(intent);

            }
        });

        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {

                Bundle args = new Bundle();
                args.putInt(ARG_RES, BG[position]);

                // Position 0 is always the login form, and every other position is a plain image
                // page.
                Fragment fragment = (position == 0) ? new LoginFragment() : new LoginImageFragment();
                if (position == 0) {
                    lastFragment = (LoginFragment) fragment;
                }
                fragment.setArguments(args);

                return fragment;
            }

            @Override
            public int getCount() {
                // The smaller of BG.length and the cap: with 3 drawables and a cap of 1, the
                // result is 1.
                return BG.length > NUMBER_OF_FRAGMENT ? NUMBER_OF_FRAGMENT : BG.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // FragmentPagerAdapter reuses a fragment already held by the FragmentManager, for
                // example after recreation, without calling getItem. Capturing the fragment here
                // keeps lastFragment pointing at the live instance.
                Object item = super.instantiateItem(container, position);
                if (position == 0) {
                    lastFragment = (LoginFragment) item;
                }
                return item;
            }
        });

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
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

        // Builds the dots for page 0, which also hides the frame, and then hides the dots row
        // itself.
        setDots(0);
        mDots.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {

        super.onPause();
        mApp.logIntercomEvent("Login");
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {

        // Back first steps to the previous page. On page 0 it goes to the login fragment, and the
        // default handling runs only if that fragment has not been created.
        if (mPager.getCurrentItem() != 0) {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        } else {

            if (lastFragment != null)
                lastFragment.handleBackPressed();
            else
                super.onBackPressed();
        }
    }

    /**
     * Rebuilds the whole indicator on every call, with one dot per adapter page and the dot at
     * index active. For index 2 of 3 pages, the third dot is active and the frame is shown. On
     * page 0 the frame is hidden.
     */
    void setDots(int index) {

        if (index != 0) {
            mFrame.setVisibility(View.VISIBLE);
        } else {
            mFrame.setVisibility(View.INVISIBLE);
        }

        mDots.removeAllViews();
        for (int i = 0; i < mPager.getAdapter().getCount(); i++) {

            // A 6dp padding converted to pixels for this screen's density.
            int padding = AmbiUtils.dpToPx(this, 6);

            ImageView imageView = new ImageView(this);
            imageView.setImageResource(
                    (index == i) ? R.drawable.icn_pager_active : R.drawable.icn_pager_inactive);
            imageView.setPadding(padding, padding, padding, padding);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mDots.addView(imageView, layoutParams);

        }
    }

    /**
     * A pager page that shows the drawable passed in ARG_RES.
     */
    public static class LoginImageFragment extends BaseFragment {

        int imageRes = 0;
        int index = -1;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Arguments must have been set by the adapter, otherwise getArguments returns null
            // here.
            imageRes = getArguments().getInt(ARG_RES, 0);
            index = getArguments().getInt(ARG_INDEX, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            View rootView = inflater.inflate(R.layout.login_image_fragment, container, false);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.login_image);

            // A resource id of 0 means no image was passed, so the layout's own image is kept.
            if (imageRes > 0) {
                imageView.setImageResource(imageRes);
            }
            return rootView;
        }
    }

}
