/*
 * Contract for history chart cards: pixel height for layout, a caption for the value at a
 * fraction, and the id used to stack them.
 */
package com.braterix.remote.airconditioner.mainapp.newhistory;

import android.content.Context;
import android.text.SpannableString;

public interface HistoryCard {
	int getHeight(Context context);
	SpannableString formatValue(float x, HistoryChartData dataSource);
	int getViewId();
}
