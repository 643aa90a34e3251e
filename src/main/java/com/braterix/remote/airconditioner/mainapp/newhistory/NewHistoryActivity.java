/*
 * Shows a device's history in a ViewPager of pages by day, week or month, with a title bar that
 * shows the room, the current page's date range and a room dropdown. Pager positions run from
 * oldest to newest. Page fragments and mPages are keyed by periods ago, which is count − position
 * − 1, so the last position is index 0. A period or compare change clears or marks state and then
 * calls notifyDataSetChanged. Because getItemPosition returns POSITION_NONE, every page is then
 * rebuilt for the new state.
 */
package com.braterix.remote.airconditioner.mainapp.newhistory;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseDeviceActivity;
import com.braterix.remote.airconditioner.mainapp.dashboard.DashboardDataProvider;
import com.braterix.remote.airconditioner.mainapp.dashboard.TitleViewHolder;
import com.braterix.remote.airconditioner.mainapp.dashboard.dropwdown.DropdownAdapter;
import com.braterix.remote.airconditioner.mainapp.dashboard.dropwdown.DropdownModel;
import com.braterix.remote.airconditioner.mainapp.newhistory.chart.ChartUtils;
import com.braterix.remote.airconditioner.mainapp.settings.BackgroundPickerActivity;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;
import com.braterix.remote.airconditioner.mainapp.util.ThemeColors;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class NewHistoryActivity extends BaseDeviceActivity implements DropdownModel.OnRoomSelectedListener {

    private static final int max_day_limit = 45;
    private HistoryPagerAdapter mAdapter;
    /**
     * Page fragments keyed by periods ago (0 = current). The same map is handed to
     * HistoryDataCache in onCreate.
     */
    private HashMap<Integer, NewHistoryPageFragment> mPages = new HashMap<>();
    /**
     * Last scroll offset accepted by updateScroll. Each newly created page receives it as its
     * "scroll" argument.
     */
    private int currentScroll = 0;
    private DashboardDataProvider mProvider;
    private TitleViewHolder mTitle;
    private DropdownAdapter mDropdownAdapter = new DropdownAdapter(this);
    private boolean mDropdownExpanded = false;
    private HistoryChartData.Period mType = HistoryChartData.Period.DAY;
    HistoryDataCache mCompareDataProvider;
    /**
     * Set by a user period change. While it is set, getItem returns blank day pages for older
     * periods. getItem or updateScroll clears it.
     */
    boolean mSwitchingType = false;
    /**
     * Count of day pages. It starts at 45 and the adapter constructor may lower it to the number
     * of days since the device's start date.
     */
    private int mDayLimit = 45;
    @BindView(R.id.history_day_btn) public ImageButton dayBtn;
    @BindView(R.id.history_day_layout) public RelativeLayout dayLayout;
    @BindView(R.id.history_month_btn) public ImageButton monthBtn;
    @BindView(R.id.history_month_layout) public RelativeLayout monthLayout;
    @BindView(R.id.history_week_btn) public ImageButton weekBtn;
    @BindView(R.id.history_week_layout) public RelativeLayout weekLayout;
    @BindView(R.id.history_darksky_attribution) public ImageButton darkSkyBtn;

    @BindView(R.id.history_compare_btn) public ImageButton compareBtn;
    @BindView(R.id.history_compare_layout) public RelativeLayout compareLayout;

    @BindView(R.id.history_month_text) public AutoResizeTextView monthText;
    @BindView(R.id.history_week_text) public AutoResizeTextView weekText;
    @BindView(R.id.history_day_text) public AutoResizeTextView dayText;
    @BindView(R.id.history_compare_text) public AutoResizeTextView compareText;

    @BindView(R.id.new_device_actionbar) ViewGroup mActionBar;
    @BindView(R.id.pager) ViewPager mPager;
    @BindView(R.id.dropdown) RecyclerView mDropdown;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_history_activity);
        ButterKnife.bind(this);

        setTitle(getString(R.string.CommonString_History));
        hideActionBar();

        // The compare cache shares mPages, so clearing the map here also changes what the cache
        // sees.
        mCompareDataProvider = new HistoryDataCache(mPages);
        compareBtn.setImageResource(R.drawable.btn_history_compare);
        // The adapter must exist before updateTitle, which reads mAdapter.getCount(). Its
        // constructor may also shrink mDayLimit.
        mAdapter = new HistoryPagerAdapter(getSupportFragmentManager());
        Bitmap b = BackgroundPickerActivity.getBitmap(this, mDeviceId, AmbiUtils.getBackgroundResource(mDeviceId));

        ImageView blurBG = (ImageView) findViewById(R.id.insights_background);
        // Blurs the device's chosen background with a radius of 16 for the screen backdrop.
        blurBG.setImageBitmap(AmbiUtils.blurBitmap(NewHistoryActivity.this, b, 16));
        mProvider = new DashboardDataProvider(mDeviceId);
        // setTitle creates mTitle, so it must run before updateTitle and any setDateFromPosition
        // call.
        setTitle();
        updateTitle();

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Each newly selected page updates the title with that page's date or range.
                setDateFromPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        compareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCompare();

            }
        });
        weekLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchType(HistoryChartData.Period.WEEK, false);
            }
        });
        dayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchType(HistoryChartData.Period.DAY, false);

            }
        });
        monthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchType(HistoryChartData.Period.MONTH, false);
            }
        });
        // mType is already DAY, but the pager has no adapter yet, so switchType skips its early
        // return. forceRefresh then attaches the adapter and shows the newest page.
        switchType(HistoryChartData.Period.DAY, true);

        darkSkyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://darksky.net/poweredby/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    private class HistoryPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Defaults derived from the 45-day limit: ceil(45/7) = 7 week pages and ceil(45/30) = 2
         * month pages.
         */
        private int weekCount = (int) Math.ceil(mDayLimit / 7.0);
        private int monthCount = (int) Math.ceil(mDayLimit / 30.0);

        public HistoryPagerAdapter(FragmentManager fm) {
            super(fm);
            int dayCount = getDayDiff();
            Log.e("ambihis", "Day Diff=" + dayCount);
            // The limit only shrinks. For a device that started 10 days ago: 10 day pages,
            // ceil(10/7) = 2 week pages and 1 month page. A difference of 0, or of 45 or more,
            // keeps the defaults.
            if (dayCount > 0 && dayCount < mDayLimit) {
                mDayLimit = dayCount;
                weekCount = (int) Math.ceil(mDayLimit / 7.0);
                monthCount = (int) Math.ceil(mDayLimit / 30.0);
            }
        }

        // Number of days between the device's first recorded date and the start of tomorrow
        private int getDayDiff() {
            Calendar calendar = Calendar.getInstance();
            // Measures up to the midnight that starts tomorrow, so today counts as a whole day.
            // For example, at 10:00 with a start of 18:00 yesterday, the gap is 30 h = 1.25 days,
            // rounded up to 2 pages.
            calendar.add(Calendar.DATE, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date date = AmbiApplication.getInstance().getAppDataManager().getDevice(mDeviceId).getStartDate();
            if (date != null) {
                float dayDiff = (calendar.getTimeInMillis() - date.getTime()) / (1000f * 60 * 60 * 24);
                return (int) Math.ceil(dayDiff);
            }
            // With no start date it returns 45. That is not below mDayLimit, so the limit stays
            // unchanged.
            return 45;
        }

        @Override
        public Fragment getItem(int position) {
            // Turns the pager position into periods ago. With 45 pages, position 44 becomes 0
            // (today) and position 0 becomes 44.
            position = getCount() - position - 1;
            // While switching into day mode with no compare timestamp, older pages get a bare
            // fragment with no arguments, and it is not stored in mPages.
            if (mSwitchingType && mType == HistoryChartData.Period.DAY && mCompareDataProvider.getTimestamp() == null && position != 0) {
                return new NewHistoryPageFragment();
            }
            // A cached page is reused only if it was built for the current period type and reports
            // its data ready. Otherwise a new page replaces it in the map.
            if (mPages.containsKey(position)) {
                mSwitchingType = false;
                NewHistoryPageFragment page = mPages.get(position);
                if (mType == page.getHistoryType() && page.isDataReady()) {
                    return page;
                }
            } else {
                mSwitchingType = false;
            }

            // Each new page carries the device id, its periods-ago index and the shared scroll
            // offset.
            NewHistoryPageFragment p = new NewHistoryPageFragment();
            p.position = position;
            Bundle b = new Bundle();
            b.putString("device_id", mDeviceId);
            b.putInt("arg_position", position);
            b.putInt("scroll", currentScroll);
            p.setArguments(b);

            mPages.put(position, p);
            return p;
        }

        @Override
        public int getCount() {
            // The count follows the current period type, so notifyDataSetChanged after a type
            // change also changes the number of pages.
            if (getHistoryType() == HistoryChartData.Period.DAY) {
                return mDayLimit;
            } else if (getHistoryType() == HistoryChartData.Period.WEEK) {
                return weekCount;
            } else {
                return monthCount;
            }

        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop every page and ask getItem again on each
            // notifyDataSetChanged.
            return POSITION_NONE;
        }
    }

    private void setDateFromPosition(int position) {
        // Despite its name, weeksAgo is periods ago in every mode. For example, week mode with 7
        // pages at position 4 gives 2 weeks ago.
        int weeksAgo = mAdapter.getCount() - position - 1;
        Date d;
        if (mType == HistoryChartData.Period.DAY) {
            d = ChartUtils.getDateDaysAgo(weeksAgo);
        } else if (mType == HistoryChartData.Period.WEEK) {
            d = ChartUtils.getDateWeeksAgo(weeksAgo);
        } else {
            d = ChartUtils.getDateMonthsAgo(weeksAgo);
        }
        if (mType == HistoryChartData.Period.DAY) {
            DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
            if (mCompareDataProvider != null && mCompareDataProvider.isLoaded()) {
                // With compare on in day mode, the title shows both the page's date and the
                // compared day. getIndex gives days ago for that day, as stored by switchCompare.
                mTitle.setDate(df.format(d) + " / " + df.format(ChartUtils.getDateDaysAgo(mCompareDataProvider.getIndex())));
            } else {
                mTitle.setDate(df.format(d));
            }
        } else if (mType == HistoryChartData.Period.WEEK) {
            // The week end is 6 fixed 24-hour days (86,400,000 ms each) after the week's start
            // date.
            Date weekEnd = new Date(d.getTime() + 86400000L * 6);
            DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
            mTitle.setDate(df.format(d) + " - " + df.format(weekEnd));
        } else {
            // Month pages show the full month name and a four-digit year.
            mTitle.setDate(android.text.format.DateFormat.format("MMMM yyyy", d).toString());
        }

    }

    private void switchCompare() {
        // Turning compare on resets the cache and records the current page's periods ago as the
        // compared index. For example, with 45 day pages at position 40, the index is 4. All pages
        // are then rebuilt and the pager stays where it was.
        mCompareDataProvider.setLoaded(!mCompareDataProvider.isLoaded());
        setCompareButton();
        int mPosition = mPager.getCurrentItem();
        if (mCompareDataProvider.isLoaded()) {
            mCompareDataProvider.resetData();
            mCompareDataProvider.setIndex(mAdapter.getCount() - mPosition - 1);
        }
        mAdapter.notifyDataSetChanged();
        mPager.setCurrentItem(mPosition, false);
        setDateFromPosition(mPosition);
    }

    private void setCompareButton() {
        // The icon is plain when compare is off. With compare on, it is the week icon in week mode
        // and the day icon in day and month mode.
        compareBtn.setImageResource(
          !mCompareDataProvider.isLoaded() ? R.drawable.btn_history_compare :
            (mType != HistoryChartData.Period.DAY && mType != HistoryChartData.Period.MONTH) ? R.drawable.btn_history_compare_week :
              R.drawable.btn_history_compare_day);
        compareText.setTextColor(!mCompareDataProvider.isLoaded() ? getResources().getColor(R.color.white) : getResources().getColor(R.color.ambi_mode_comfort));
    }

    private void switchType(HistoryChartData.Period historyType, boolean forceRefresh) {
        // Choosing the current type again only jumps to the newest page. The adapter check lets
        // the first call from onCreate through.
        if (historyType == mType && mPager.getAdapter() != null) {
            mPager.setCurrentItem(mAdapter.getCount() - 1, false);
            return;
        }

        mType = historyType;
        setCompareButton();
        dayBtn.setImageResource(R.drawable.icn_day_history);
        monthBtn.setImageResource(R.drawable.icn_month_history);
        weekBtn.setImageResource(R.drawable.icn_week_history);
        dayText.setTextColor(getResources().getColor(R.color.white));
        monthText.setTextColor(getResources().getColor(R.color.white));
        weekText.setTextColor(getResources().getColor(R.color.white));
        if (historyType == HistoryChartData.Period.DAY) {
            dayBtn.setImageResource(R.drawable.icn_day_history_active);
            dayText.setTextColor(getResources().getColor(R.color.ambi_mode_comfort));
        }
        if (historyType == HistoryChartData.Period.WEEK) {
            weekBtn.setImageResource(R.drawable.icn_week_history_active);
            weekText.setTextColor(getResources().getColor(R.color.ambi_mode_comfort));

        }
        if (historyType == HistoryChartData.Period.MONTH) {
            monthBtn.setImageResource(R.drawable.icn_month_history_active);
            monthText.setTextColor(getResources().getColor(R.color.ambi_mode_comfort));
        }
        // A user change clears cached pages and, if compare is on, the compare data, then
        // rebuilds. The initial call instead attaches the adapter. Both paths then move to the
        // last position, the current period, under the new count.
        if (!forceRefresh) {
            mSwitchingType = true;
            mPages.clear();
            if (mCompareDataProvider.isLoaded()) {
                mCompareDataProvider.clear();
            }
            mAdapter.notifyDataSetChanged();
            mPager.setCurrentItem(mAdapter.getCount() - 1, false);
            setDateFromPosition(mAdapter.getCount() - 1);
        } else {
            mPager.setAdapter(mAdapter);
            mPager.setCurrentItem(mAdapter.getCount() - 1, false);
            setDateFromPosition(mAdapter.getCount() - 1);
        }
    }

    private void setTitle() {
        mTitle = new TitleViewHolder(mActionBar);

        // The title click toggles the dropdown, and mDropdownExpanded tracks which state it is in.
        mTitle.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDropdownExpanded) {
                    AmbiUtils.collapseView(mDropdown);
                } else {
                    mDropdown.setVisibility(View.VISIBLE);
                    AmbiUtils.expandView(mDropdown);
                }
                mDropdownExpanded = !mDropdownExpanded;
            }
        });

        mActionBar.setBackgroundColor(new ThemeColors(this).getPrimaryColor(false));
        mDropdown.setBackgroundColor(new ThemeColors(this).getSecondaryColor());

        // The dropdown starts hidden and collapsed, and becomes visible only when it is first
        // expanded.
        mDropdown.setVisibility(View.INVISIBLE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        AmbiUtils.collapseView(mDropdown);
        mDropdown.setLayoutManager(layoutManager);
        mDropdown.setAdapter(mDropdownAdapter);
    }

    public void updateTitle() {
        mTitle.setTitle(mProvider.getRoomName());
        mDropdownAdapter.setItems(mProvider.getRoomOptions());

        // Clears the date before setting it from the newest page.
        mTitle.setDate("");
        setDateFromPosition(mAdapter.getCount() - 1);
    }

    public void setDate(String date) {
        mTitle.setDate(date);
    }

    public void updateScroll(NewHistoryPageFragment p, int scroll) {
        // Ignores pages other than the visible one by comparing periods-ago indices. It stores the
        // offset for new pages and passes it on to the visible cached page.
        if (p.position != mAdapter.getCount() - 1 - mPager.getCurrentItem()) return;
        mSwitchingType = false;
        currentScroll = scroll;
        if (mPages.containsKey(mAdapter.getCount() - 1 - mPager.getCurrentItem())) {
            mPages.get(mAdapter.getCount() - 1 - mPager.getCurrentItem()).restoreScroll(scroll);
        }
    }

    public HistoryChartData.Period getHistoryType() {
        return mType;
    }

    public HistoryDataCache getCompareDataProvider() {
        return mCompareDataProvider;
    }

    public int getDayLimit() {
        return mDayLimit;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the cached pages and compare data when the activity is destroyed.
        mPages.clear();
        mCompareDataProvider.clear();
    }

    @Override
    public void onRoomSelected(DropdownModel.Room room) {
        // Selecting a room starts a new instance of this activity for that room and finishes this
        // one, instead of reloading in place.
        Intent intent = new Intent(this, NewHistoryActivity.class);
        intent.putExtra("device_id", room.getRoomId());
        startActivity(intent);
        finish();
    }
}
