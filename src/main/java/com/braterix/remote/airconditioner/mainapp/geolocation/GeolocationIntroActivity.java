/*
 * Shows a three-page geolocation intro in a ViewPager, with a row of dot indicators and Skip/Next
 * buttons that follow the current page. onCreate binds the views before wiring the pager. It then
 * applies the page-0 button and dot state by hand, because onPageSelected does not fire for the
 * starting page. Each page is an IntroPageFragment that reads its index from its arguments and
 * picks one image and two strings. Skip, or Next on the last page, finishes the activity; Back
 * only steps to the previous page.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseAppCompatActivity;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

public class GeolocationIntroActivity extends BaseAppCompatActivity {

	/**
	 * Page count shared by the adapter, the offscreen limit and the last-page checks; any index
	 * beyond 2 would fall to the geofencing content in IntroPageFragment.
	 */
	private static final int NUMBER_OF_INTRO_FRAGMENT = 3;

	@BindView(R.id.geolocation_pager)
	ViewPager mPager;

	@BindView(R.id.activity_pager_indicator)
	LinearLayout mDots;

	@BindView(R.id.skip_button)
	Button mSkipButton;

	@BindView(R.id.next_button)
	Button mNextButton;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.geolocation_intro_activity);
		ButterKnife.bind(this);

		setTitle(getString(R.string.Geolocation_GeolocationTitle));
		hideActionBar();

		// A limit equal to the page count keeps every page alive once created, so swiping back
		// does not rebuild them.
		mPager.setOffscreenPageLimit(NUMBER_OF_INTRO_FRAGMENT);
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// The index is passed through arguments rather than a constructor, so a fragment
				// recreated by the framework still knows its page.
				Bundle args = new Bundle();
				args.putInt(ARG_POSITION, position);
				Fragment fragment = new IntroPageFragment();
				fragment.setArguments(args);
				return fragment;
			}

			@Override
			public int getCount() {
				return NUMBER_OF_INTRO_FRAGMENT;
			}
		});
		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				setSkipAndNextButton(position);
				setDots(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// Page 0 state is set directly because the listener only reacts to later selections.
		setSkipAndNextButton(0);
		setDots(0);

		mSkipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoBackToGeolocationActivity();
			}
		});

		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With three pages, index 2 is the last: Next there closes the activity, and on
				// any earlier page it advances by one.
				if (mPager.getCurrentItem() >= NUMBER_OF_INTRO_FRAGMENT - 1) {
					GoBackToGeolocationActivity();
				} else {
					mPager.setCurrentItem(mPager.getCurrentItem() + 1);
				}
			}
		});
	}

	/**
	 * super is never called, so Back never closes the activity; on page 0 the press is swallowed.
	 */
	@Override
	public void onBackPressed() {
		if (mPager.getCurrentItem() == 0) {
			return;
		} else {
			mPager.setCurrentItem(mPager.getCurrentItem() - 1);
		}
	}

	private void GoBackToGeolocationActivity() {
		finish();
	}

	/**
	 * The last page shows only Next and every earlier page shows only Skip; INVISIBLE keeps the
	 * hidden button's space so the layout does not shift.
	 */
	private void setSkipAndNextButton(int position) {
		if (position >= NUMBER_OF_INTRO_FRAGMENT - 1) {
			mSkipButton.setVisibility(View.INVISIBLE);
			mNextButton.setVisibility(View.VISIBLE);
		} else {
			mSkipButton.setVisibility(View.VISIBLE);
			mNextButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Rebuilds the indicator row from scratch on each call, one ImageView per adapter page, using
	 * the active drawable only at position. Example: position 1 with three pages gives inactive,
	 * active, inactive.
	 */
	void setDots(int position) {
		mDots.removeAllViews();
		for (int i = 0; i < mPager.getAdapter().getCount(); i++) {
			// 6 dp converted to pixels for the screen density, applied as padding on all four
			// sides of each dot.
			int padding = AmbiUtils.dpToPx(this, 6.0F);
			ImageView im = new ImageView(this);
			im.setImageResource((position == i)
					? R.drawable.icn_pager_active
					: R.drawable.icn_pager_inactive);
			im.setPadding(padding, padding, padding, padding);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout
					.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mDots.addView(im, lp);
		}
	}

	/**
	 * Argument key written by the pager adapter and read back in IntroPageFragment.onCreate.
	 */
	private static final String ARG_POSITION = "position";

	public static class IntroPageFragment extends BaseFragment {

		int position = 0;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A missing key yields 0, which shows the geofencing page.
			position = getArguments().getInt(ARG_POSITION, 0);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			View view = inflater.inflate(R.layout.geolocation_intro_fragment, container, false);

			ImageView introImageView = (ImageView) view.findViewById(R.id
					.geolocation_intro_image);
			TextView headerTextView = (TextView) view.findViewById(R.id.header_textview);
			TextView contentTextView = (TextView) view.findViewById(R.id.content_textview);

			// Indices 1 and 2 get their own image and texts; 0 and any other value fall to the
			// geofencing content.
			if (position == 1) {
				introImageView.setImageResource(R.drawable.graphic_geolocation_intro_remotefree);
				headerTextView.setText(getResources().getString(R.string
						.Geolocation_IntroRemoteFreeTitle));
				contentTextView.setText(getResources().getString(R.string
						.Geolocation_IntroRemoteFreeMessage));
			} else if (position == 2) {
				introImageView.setImageResource(R.drawable.graphic_geolocation_intro_easysetup);
				headerTextView.setText(getResources().getString(R.string
						.Geolocation_IntroEasySetupTitle));
				contentTextView.setText(getResources().getString(R.string
						.Geolocation_IntroEasySetupMessage));
			} else {
				introImageView.setImageResource(R.drawable.graphic_geolocation_intro_geofencing);
				headerTextView.setText(getResources().getString(R.string
						.Geolocation_IntroGeoFencingTitle));
				contentTextView.setText(getResources().getString(R.string
						.Geolocation_IntroGeoFencingMessage));
			}

			return view;
		}
	}

}
