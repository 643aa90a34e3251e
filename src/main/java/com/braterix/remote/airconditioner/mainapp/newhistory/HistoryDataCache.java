/*
 * Memoizes six chart series built from the day history of the page fragment selected by index, so
 * repeated chart requests reuse one computed array. Each getter lazily builds its series through
 * the supplied HistoryChartData and stores it. Until both a fragment and a timestamp exist for the
 * current index, a getter returns a series built from null without storing it, so a later call
 * tries again. setIndex alone leaves previously cached arrays in place; callers switching pages
 * need resetData or clear for the getters to rebuild.
 */
package com.braterix.remote.airconditioner.mainapp.newhistory;

import com.braterix.remote.airconditioner.mainapp.newhistory.model.GraphPoint;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.HistoryEntry;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.ModeSegment;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.ModeSegment2;

import java.util.Date;
import java.util.HashMap;

public class HistoryDataCache {

	/**
	 * Held by reference, so pages the caller adds to this map after construction are visible to
	 * the getters.
	 */
	private HashMap<Integer, NewHistoryPageFragment> fragments;
	/**
	 * Page index to date; a missing entry for the current index keeps every getter on the uncached
	 * null path.
	 */
	private HashMap<Integer, Date> timestamps = new HashMap<>();
	private int index = 0;
	private boolean loaded = false;

	private GraphPoint[] dayData = null;
	private GraphPoint[] weekData = null;
	private GraphPoint[] monthData = null;

	private GraphPoint[] compareData = null;
	private ModeSegment2[] sectionData = null;
	private HistoryEntry[] summaryData = null;

	private ModeSegment[] rawData = null;

	public HistoryDataCache(HashMap<Integer, NewHistoryPageFragment> pages) {
		this.fragments = pages;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Drops timestamps and cached series and returns to page 0; the loaded flag is left as it was.
	 */
	public void clear() {
		timestamps.clear();
		index = 0;
		resetData();
	}

	public void resetData() {
		dayData = null;
		weekData = null;
		monthData = null;
		compareData = null;
		sectionData = null;
		summaryData = null;
		rawData = null;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return this.index;
	}

	/**
	 * Returns the date previously stored for i, or null if there was none, as HashMap.put does.
	 */
	public Date putTimestamp(int i, Date d) {
		return timestamps.put(i, d);
	}

	public Date getTimestamp() {
		return timestamps.get(index);
	}



	/**
	 * Example: with index 2 and no timestamp stored for 2, every call returns
	 * buildIndoorTemps(null, true) and dayData stays null.
	 */
	public GraphPoint[] getDayData(HistoryChartData dataSource) {
		if (dayData == null) {
			if (!fragments.containsKey(index) || !timestamps.containsKey(index)) {
				return dataSource.buildIndoorTemps(null, true);
			}
			dayData = dataSource.buildIndoorTemps(fragments.get(index).getDataSource().getDayHistory(), true);
		}
		return dayData;
	}

	/**
	 * The week slot is filled from the same day history, through buildOutdoorTemps.
	 */
	public GraphPoint[] getWeekData(HistoryChartData dataSource) {
		if (weekData == null) {
			if (!fragments.containsKey(index) || !timestamps.containsKey(index)) {
				return dataSource.buildOutdoorTemps(null, true);
			}
			weekData = dataSource.buildOutdoorTemps(fragments.get(index).getDataSource().getDayHistory(), true);
		}
		return weekData;
	}

	/**
	 * The month slot holds indoor humidity built from the day history.
	 */
	public GraphPoint[] getMonthData(HistoryChartData dataSource) {
		if (monthData == null) {
			if (!fragments.containsKey(index) || !timestamps.containsKey(index)) {
				return dataSource.buildIndoorHumidity(null, true);
			}
			monthData = dataSource.buildIndoorHumidity(fragments.get(index).getDataSource().getDayHistory(), true);
		}
		return monthData;
	}

	public GraphPoint[] getCompareData(HistoryChartData dataSource) {
		if (compareData == null) {
			if (!fragments.containsKey(index) || !timestamps.containsKey(index)) {
				return dataSource.buildOutdoorHumidity(null, true);
			}
			compareData = dataSource.buildOutdoorHumidity(fragments.get(index).getDataSource().getDayHistory(), true);
		}
		return compareData;
	}

	/**
	 * Same lazy pattern as the point series, producing mode segments through buildControlTargets.
	 */
	public ModeSegment2[] getSectionData(HistoryChartData dataSource) {
		if (sectionData == null) {
			if (!fragments.containsKey(index) || !timestamps.containsKey(index)) {
				return dataSource.buildControlTargets(null, true);
			}
			sectionData = dataSource.buildControlTargets(fragments.get(index).getDataSource().getDayHistory(), true);
		}
		return sectionData;
	}

	public HistoryEntry[] getSummaryData(HistoryChartData dataSource) {
		if (summaryData == null) {
			if (!fragments.containsKey(index) || !timestamps.containsKey(index)) {
				return dataSource.buildApplianceStates(null, true);
			}
			summaryData = dataSource.buildApplianceStates(fragments.get(index).getDataSource().getDayHistory(), true);
		}
		return summaryData;
	}
}
