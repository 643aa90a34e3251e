/*
 * Attaches the history screen's pager, action bar, dropdown list, the four day, week, month and
 * compare tab groups (layout, button, text) and the attribution button to the activity's fields.
 * Each view is looked up in the given root view, so construction must follow inflation and run on
 * the UI thread. unbind nulls the same fields so the activity stops holding these views, and may
 * run only once per binding.
 */
package com.braterix.remote.airconditioner.mainapp.newhistory;

import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;

public class NewHistoryActivity_ViewBinding implements Unbinder {
	private NewHistoryActivity target;

	@UiThread
	public NewHistoryActivity_ViewBinding(NewHistoryActivity target, View source) {
		this.target = target;

		// The quoted string names the field in the exception raised when the id is missing or the
		// view has another type.
		target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
		target.mActionBar = Utils.findRequiredViewAsType(source, R.id.new_device_actionbar, "field 'mActionBar'", ViewGroup.class);
		target.mDropdown = Utils.findRequiredViewAsType(source, R.id.dropdown, "field 'mDropdown'", RecyclerView.class);
		target.dayLayout = Utils.findRequiredViewAsType(source, R.id.history_day_layout, "field 'dayLayout'",
				RelativeLayout.class);
		target.weekLayout = Utils.findRequiredViewAsType(source, R.id.history_week_layout, "field 'weekLayout'",
				RelativeLayout.class);
		target.monthLayout = Utils.findRequiredViewAsType(source, R.id.history_month_layout, "field 'monthLayout'",
				RelativeLayout.class);
		target.compareLayout = Utils.findRequiredViewAsType(source, R.id.history_compare_layout, "field 'compareLayout'",
				RelativeLayout.class);
		target.dayBtn = Utils.findRequiredViewAsType(source, R.id.history_day_btn, "field 'dayBtn'", ImageButton.class);
		target.weekBtn = Utils.findRequiredViewAsType(source, R.id.history_week_btn, "field 'weekBtn'",
				ImageButton.class);
		target.monthBtn = Utils.findRequiredViewAsType(source, R.id.history_month_btn, "field 'monthBtn'",
				ImageButton.class);
		target.compareBtn = Utils.findRequiredViewAsType(source, R.id.history_compare_btn, "field 'compareBtn'",
				ImageButton.class);
		target.dayText = Utils.findRequiredViewAsType(source, R.id.history_day_text, "field 'dayText'",
				AutoResizeTextView.class);
		target.weekText = Utils.findRequiredViewAsType(source, R.id.history_week_text, "field 'weekText'",
				AutoResizeTextView.class);
		target.monthText = Utils.findRequiredViewAsType(source, R.id.history_month_text, "field 'monthText'",
				AutoResizeTextView.class);
		target.compareText = Utils.findRequiredViewAsType(source, R.id.history_compare_text, "field 'compareText'",
				AutoResizeTextView.class);
		target.darkSkyBtn = Utils.findRequiredViewAsType(source, R.id.history_darksky_attribution, "field 'darkSkyBtn'",
				ImageButton.class);
	}

	@Override
	public void unbind() {
		NewHistoryActivity target = this.target;
		// A second unbind throws, which surfaces double teardown instead of silently repeating it.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		// The target reference is dropped before the fields are cleared, so this binding no longer
		// holds the activity.
		this.target = null;

		// Each field bound in the constructor is cleared here; a new bound field needs a matching
		// line in both places.
		target.mPager = null;
		target.mActionBar = null;
		target.mDropdown = null;
		target.dayLayout = null;
		target.weekLayout = null;
		target.monthLayout = null;
		target.compareLayout = null;
		target.dayBtn = null;
		target.weekBtn = null;
		target.monthBtn = null;
		target.compareBtn = null;
		target.dayText = null;
		target.weekText = null;
		target.monthText = null;
		target.compareText = null;
		target.darkSkyBtn = null;
	}
}
