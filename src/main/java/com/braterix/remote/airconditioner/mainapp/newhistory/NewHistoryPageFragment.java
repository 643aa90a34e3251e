/*
 * One pager page of the history screen: a vertical stack of chart cards for the activity's current
 * period (day, week or month), plus an overlay line card, all showing values at a shared
 * horizontal fraction. onCreateView inflates the page, builds and lays out the cards, then creates
 * a HistoryChartData from the fragment arguments and starts loading this page's period. refresh
 * hides the progress bar and moves every card to the current point in the period. Tapping a card
 * pushes the touch position to all cards, and scroll offsets go to the activity through
 * updateScroll.
 */
package com.braterix.remote.airconditioner.mainapp.newhistory;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.mainapp.newhistory.chart.ChartUtils;
import com.braterix.remote.airconditioner.mainapp.newhistory.chart.DualLineView;
import com.braterix.remote.airconditioner.mainapp.newhistory.chart.HistoryDayLegendView;
import com.braterix.remote.airconditioner.mainapp.newhistory.chart.HistoryGraphView;
import com.braterix.remote.airconditioner.mainapp.newhistory.chart.HumidityGraphView;
import com.braterix.remote.airconditioner.mainapp.newhistory.chart.HumidityRangeView;
import com.braterix.remote.airconditioner.mainapp.newhistory.chart.ModeBarView;
import com.braterix.remote.airconditioner.mainapp.newhistory.chart.ModeTimeView;
import com.braterix.remote.airconditioner.mainapp.newhistory.chart.OperationModeBarView;
import com.braterix.remote.airconditioner.mainapp.newhistory.chart.TemperatureChartView;
import com.braterix.remote.airconditioner.mainapp.newhistory.chart.TemperatureRangeView;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

import java.util.ArrayList;
import java.util.List;

public class NewHistoryPageFragment extends BaseFragment implements Refreshable {

	/**
	 * Page index from the arguments; passed to the load call and compared against the activity's
	 * day limit.
	 */
	public int position = 0;
	/**
	 * Null until the first onCreateView reads the arguments; a rebuilt view with a kept data
	 * source skips loading and refreshes instead.
	 */
	private HistoryChartData dataSource = null;
	@BindView(R.id.history_list)
	ViewGroup list;
	@BindView(R.id.history_scrollview)
	ScrollView scrollView;
	private String deviceId;

	/**
	 * Removed in onDestroyView, and detached then reattached around restoreScroll's scrollTo.
	 */
	private ViewTreeObserver.OnScrollChangedListener scrollListener =
			new ViewTreeObserver.OnScrollChangedListener() {
				@Override
				public void onScrollChanged() {
					int ySpin = scrollView.getScrollY();
					if (getActivity() != null) {
						((NewHistoryActivity)getActivity()).updateScroll(NewHistoryPageFragment.this, ySpin);
					}
				}
			};
	/**
	 * Assigned only on the first-creation path; the kept-data-source branch in onCreateView reuses
	 * the stored value.
	 */
	HistoryChartData.Period historyType;
	@BindView(R.id.history_progress)
	ProgressBar progressBar;

	HistoryChartData.Period getHistoryType(){
		return historyType;
	}

	/**
	 * Pairs one HistoryCard view with its inflated wrapper and caption; the flags choose caption
	 * size and whether the wrapper sits below the previous card or below id 1.
	 */
	public class CardViewHolder {
		@BindView(R.id.card_text)
		TextView text;
		@BindView(R.id.card_view) ViewGroup card;

		boolean showCompareText = false;
		boolean largeText = false;

		ViewGroup layout;
		int position = 0;
		boolean linkToPrevious = true;
		HistoryCard cardView;
		View view;

		public CardViewHolder (HistoryCard view, boolean showCompareText, boolean largeText, boolean linkToPrevious) {
			this.showCompareText = showCompareText;
			this.largeText = largeText;
			this.linkToPrevious = linkToPrevious;
			this.cardView = view;
			this.view = (View) view;

			this.view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Remote data outside the day period ignores touches entirely.
					if (dataSource.isFromRemote() && dataSource.getPeriod() != HistoryChartData.Period.DAY) {
						return false;
					}

					// DOWN and MOVE return true so later events of the gesture reach this
					// listener; on UP, x over the width minus the right offset becomes the
					// fraction, e.g. x 300 on a 620 px view with a 20 px offset gives 0.5, applied
					// to every card on this page.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						float fraction = event.getX() / (v.getWidth() - ChartUtils.getRightOffset());

						for (CardViewHolder cardViewHolder : cards) {
							cardViewHolder.setFraction(fraction);
						}
						return false;
					}
					return true;
				}
			});
		}

		/**
		 * position is the id of the card before this one, used as the RelativeLayout anchor, and
		 * id becomes this wrapper's own id.
		 */
		public void bind(ViewGroup l, int id, int position) {
			ButterKnife.bind(this, l);
			layout = l;
			this.position = position;

			if (com.braterix.remote.airconditioner.mainapp.util.RtlUtil.isRtl()) {
				ViewCompat.setLayoutDirection(text, ViewCompat.LAYOUT_DIRECTION_RTL);
				text.setGravity(Gravity.RIGHT);
			}

			//set the height of the 'card' which is a wrapper around our view object
			RelativeLayout.LayoutParams params =
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cardView.getHeight(getContext()));

			// Only the first card, with position 0, gets no BELOW rule and sits at the top.
			if (position != 0) {
				if (linkToPrevious) {
					params.addRule(RelativeLayout.BELOW, position);
				} else {
					// Cards not linked to the previous one are anchored below the legend, id 1, so
					// they overlap the cards that follow it.
					params.addRule(RelativeLayout.BELOW, 1);
				}
			}
			l.setLayoutParams(params);
			l.setId(id);
			// The card view may still sit in an earlier wrapper; a view can have only one parent,
			// so it is detached before addView.
			ViewGroup parent = (ViewGroup) ((View) cardView).getParent();
			if (parent != null) {
				parent.removeAllViews();
			}

			card.addView((View) cardView);
			// getDimension returns pixels, and dividing by density gives the dp value setTextSize
			// expects here.
			if (largeText) {
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						(int)(getResources().getDimension(R.dimen.ambi_history_text_compare) / AmbiUtils.getDensity(getActivity())));

				} else if (showCompareText && ((NewHistoryActivity) getActivity()).mCompareDataProvider.isLoaded() && ((NewHistoryActivity) getActivity()).getHistoryType() == HistoryChartData.Period.DAY){
					text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							(int)(getResources().getDimension(R.dimen.ambi_history_text_compare) / AmbiUtils.getDensity(getActivity())));
			}
		}

		/**
		 * The caption shows the card's formatted value at fraction, or is blanked where the data
		 * source reports a week or month boundary.
		 */
		public void setFraction(float fraction) {
			SpannableString text = cardView.formatValue(fraction, dataSource);

			if (dataSource.isWeekOrMonthBoundary(fraction)) {
				text = new SpannableString("");
			}

			this.text.setText(text);
		}
	}

	/**
	 * Legend first, then the period's chart cards, then the DualLineView overlay appended last by
	 * buildCards.
	 */
	List<CardViewHolder> cards = new ArrayList<>();

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_history_page, container, false);
		ButterKnife.bind(this, view);

		populateCards(inflater, list);

		scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

		progressBar.setVisibility(View.VISIBLE);

		// First creation reads the page from arguments and starts a load; otherwise the view is
		// rebuilt and refreshed from data already held.
		if (dataSource == null) {
			Bundle arguments = getArguments();
			if (arguments != null) {
				restoreScroll(arguments.getInt("scroll", 0));
				position = arguments.getInt("arg_position", 0);
				deviceId = arguments.getString("device_id");
				dataSource = new HistoryChartData(deviceId, NewHistoryPageFragment.this, ((NewHistoryActivity) getActivity()).getCompareDataProvider());
				historyType = ((NewHistoryActivity) getActivity()).getHistoryType();

				// Remote compare history exists only for days, so week and month pages show the
				// error label and start no load.
				if (dataSource.isFromRemote() && historyType != HistoryChartData.Period.DAY) {
					showCompareError(historyType, view);
					return view;
				}

				// Pages at or beyond the activity's day limit start no load.
				if (position < ((NewHistoryActivity) getActivity()).getDayLimit()) {
					if (historyType == HistoryChartData.Period.DAY) {
						dataSource.loadDay(position, 1);
					} else if (historyType == HistoryChartData.Period.WEEK) {
						dataSource.loadWeek(position, 1);
					} else if (historyType == HistoryChartData.Period.MONTH) {
						dataSource.loadMonth(position, 1);
					}
				}
			}
		} else {
			if (dataSource.isFromRemote() && historyType != HistoryChartData.Period.DAY) {
				showCompareError(historyType, view);
				return view;
			}

			refresh();
		}

		return view;
	}

	/**
	 * Show error when compare data cannot be displayed
	 *
	 * @param period Error depends on period
	 * @param view Container view
	 */
	void showCompareError(HistoryChartData.Period period, View view) {
		// Any period other than WEEK gets the month label.
		progressBar.setVisibility(View.GONE);
		mText.setText(period == HistoryChartData.Period.WEEK ? R.string.History_WeekCompareErrorLabel : R.string.History_MonthCompareErrorLabel);
	}

	@BindView(R.id.history_message)
	TextView mText;

	/**
	 * Runs only when cards is empty. The loop sums the heights of every card except the legend to
	 * size the overlay and records the offsets of ids 3 and 4; e.g. ids 2, 3, 4, 5 at 100, 200,
	 * 150 and 120 px give indoorY 100, outdoorY 300 and height 570. Month has no id 3 or 4, so
	 * both offsets stay 0.
	 */
	public void buildCards() {
		if (cards.isEmpty()) {
			boolean triangle = true;
			cards.add(new CardViewHolder(new HistoryDayLegendView(getContext(), 1), false, false, true));

			HistoryChartData.Period period = ((NewHistoryActivity) getActivity()).getHistoryType();
			if (period == HistoryChartData.Period.DAY) {
				cards.add(new CardViewHolder(new ModeBarView(getContext(), 2), true, false, true));
				cards.add(new CardViewHolder(new TemperatureChartView(getContext(), 3), false, false, true));
				cards.add(new CardViewHolder(new HumidityGraphView(getContext(), 4), false, false, true));
				cards.add(new CardViewHolder(new HistoryGraphView(getContext(), 5), true, false, true));
			} else if (period == HistoryChartData.Period.WEEK) {
				cards.add(new CardViewHolder(new ModeBarView(getContext(), 2), false, false, true));
				cards.add(new CardViewHolder(new TemperatureChartView(getContext(), 3), false, false, true));
				cards.add(new CardViewHolder(new HumidityGraphView(getContext(), 4), false, false, true));
				cards.add(new CardViewHolder(new OperationModeBarView(getContext(), 15), true, true, true));
			} else if (period == HistoryChartData.Period.MONTH) {
				cards.add(new CardViewHolder(new ModeTimeView(getContext(), 22), true, true, true));
				cards.add(new CardViewHolder(new TemperatureRangeView(getContext(), 23), true, true, true));
				cards.add(new CardViewHolder(new HumidityRangeView(getContext(), 24), true, true, true));
				cards.add(new CardViewHolder(new OperationModeBarView(getContext(), 15), true, true, true));
				// The overlay is created with triangle false for the month period.
				triangle = false;
			}

			int y = 0;
			int indoorY = 0;
			int indoorHeight = 0;
			int outdoorY = 0;
			int outdoorHeight = 0;

			for (CardViewHolder cardViewHolder : cards) {
				if (cardViewHolder.cardView.getViewId() == 3) {
					indoorY = y;
					indoorHeight = cardViewHolder.cardView.getHeight(getContext());
				} else if (cardViewHolder.cardView.getViewId() == 4) {
					outdoorY = y;
					outdoorHeight = cardViewHolder.cardView.getHeight(getContext());
				}
				if (cardViewHolder.cardView.getViewId() != 1) {
					y += cardViewHolder.cardView.getHeight(getContext());
				}
			}

			// linkToPrevious false places the overlay below the legend, spanning the summed height
			// of the chart cards.
			cards.add(new CardViewHolder(new DualLineView(getContext(), y, 50, triangle, indoorY, indoorHeight, outdoorY, outdoorHeight), false, false, false));
		}
	}

	/**
	 * The scrollView parameter receives the list container, not the scrollView field; each card is
	 * anchored to the id of the card before it.
	 */
	void populateCards(LayoutInflater inflater, ViewGroup scrollView) {
		cards.clear();

		buildCards();

		scrollView.removeAllViews();
		// The container wraps its content, so its height is the card stack's total.
		scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		int last = 0;
		for (CardViewHolder cardViewHolder : cards) {
			LinearLayout l = (LinearLayout) inflater.inflate(R.layout.new_history_card, scrollView, false);
			cardViewHolder.bind(l, cardViewHolder.cardView.getViewId(), last);
			last = cardViewHolder.cardView.getViewId();
			scrollView.addView(l);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		// The observer can be dead by now, and removing a listener from a dead observer throws
		// IllegalStateException.
		ViewTreeObserver observer = scrollView.getViewTreeObserver();
		if (observer.isAlive()) {
			observer.removeOnScrollChangedListener(scrollListener);
		}
		super.onDestroyView();
	}

	public HistoryChartData getDataSource() {
		return dataSource;
	}

	/**
	 * Valid only after onCreateView has created the data source.
	 */
	public boolean isDataReady() {
		return dataSource.isLoaded();
	}

	public void restoreScroll(int scroll) {
		scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
		scrollView.scrollTo(0, scroll);
		scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
	}

	@Override
	public void refresh() {
		progressBar.setVisibility(View.GONE);


		for (CardViewHolder cardViewHolder : cards) {
			float fraction;
			if (dataSource.getPeriod() == HistoryChartData.Period.DAY) {
				fraction = ChartUtils.getDayProgress();

			} else if (dataSource.getPeriod() == HistoryChartData.Period.MONTH) {
				fraction = ChartUtils.getMonthProgress();
			} else {
				fraction = ChartUtils.getWeekProgress();
			}
			cardViewHolder.setFraction(fraction - 0.005f);
		}
	}
}
