/*
 * Shows ChoiceItem rows as a checkbox list in which one row is chosen at a time. Master rows (id
 * 1) also check the row after them, and detail rows (id 2) also check, and are only visible with,
 * the row at their linked index. The checked list runs parallel to items and holds all selection
 * state; clicks rewrite it and call notifyDataSetChanged to rebind every row. Selecting a row also
 * shows or hides a separate container view depending on whether the item is enabled. Slider rows
 * show a SeekBar only while checked, and moving it writes the new value into the item.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.ui.OnlySeekableSeekBar;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

import java.util.ArrayList;
import java.util.List;

public class ChoiceListAdapter extends ArrayAdapter<ChoiceItem> {

	/* selection state per item */
	private List<Boolean> checked = new ArrayList<Boolean>();
	/**
	 * View outside the list whose visibility follows the enabled flag of the most recently
	 * selected item.
	 */
	private View container;
	private List<ChoiceItem> items;

	/**
	 * The initial selection is matched by key, ignoring case; every match is checked and a null
	 * selection checks nothing. Example: keys A, B, C with selection b checks only index 1.
	 * markLinked runs while checked is still being filled, so a detail row only reaches a linked
	 * index lower than its own.
	 */
	public ChoiceListAdapter(Context context, List<ChoiceItem> choices,
							 ChoiceItem selection, View _container) {
		super(context, R.layout.geolocation_arrive_depart_choice_item, choices);
		container = _container;
		items = choices;
		for (int i = 0; i < items.size(); i++) {
			if (selection != null && items.get(i).getKey().equalsIgnoreCase(selection.getKey())) {
				checked.add(true);
				markLinked(items.get(i));
			} else {
				checked.add(false);
			}
		}
	}

	/**
	 * Returns the first checked row that is not a master, so when a master and the row after it
	 * are both checked, the following row is returned; null if nothing qualifies.
	 */
	public ChoiceItem getSelectedItem() {
		for (int i = 0; i < checked.size(); i++) {
			if (checked.get(i) && i < items.size() && items.get(i).getId() != 1) {
				return items.get(i);
			}
		}
		return null;
	}

	/**
	 * Same scan as getSelectedItem, returning the index instead, or -1.
	 */
	public int getSelectedIndex() {
		for (int i = 0; i < checked.size(); i++) {
			if (checked.get(i) && i < items.size() && items.get(i).getId() != 1) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is reused when given, so every view property below is set on each call to
		// clear the previous row's state.
		if (v == null) {
			LayoutInflater li =
					(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.geolocation_arrive_depart_choice_item, null);
		}

		final ChoiceItem item = items.get(position);

		View contentLayout = v.findViewById(R.id.content_layout);
		ImageView icon = (ImageView) v.findViewById(R.id.content_icon);
		TextView title = (TextView) v.findViewById(R.id.content_textview);
		CheckBox cb = (CheckBox) v.findViewById(R.id.content_checkbox);
		OnlySeekableSeekBar seekBar = (OnlySeekableSeekBar) v.findViewById(R.id.content_seekbar);
		TextView seekBarValue = (TextView) v.findViewById(R.id.seekbar_value_textview);

		title.setText(item.getLabel());

		if (checked.get(position)) {
			cb.setChecked(true);
		} else {
			cb.setChecked(false);
		}

		if (item.getIconRes() >= 0) {
			icon.setVisibility(View.VISIBLE);
			icon.setImageResource(item.getIconRes());
		} else {
			icon.setVisibility(View.GONE);
		}

		if (!item.hasSlider()) {
			seekBar.setVisibility(View.GONE);
			seekBarValue.setVisibility(View.GONE);
		} else {
			// A slider is bound only while its row is checked; otherwise both slider views are
			// hidden.
			if (position >= checked.size() || checked.get(position)) {
				bindSlider(seekBar, seekBarValue, item);
			} else {
				seekBar.setVisibility(View.GONE);
				seekBarValue.setVisibility(View.GONE);
			}
		}

		contentLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Tapping a row that is already checked does nothing, so tapping cannot uncheck a
				// row.
				if (position < checked.size() && !checked.get(position)) {
					// unmark all, then mark the clicked item
					for (int i = 0; i < checked.size(); i++) {
						checked.set(i, false);
					}
					checked.set(position, true);

					// May check one more row after the single mark: the next row for a master, or
					// the linked row for a detail. Example: clicking a master at index 3 leaves
					// indices 3 and 4 checked.
					select(item, position);

					// Every row is redrawn because checkboxes, sliders and detail visibility can
					// change in several rows at once.
					notifyDataSetChanged();
				}
			}
		});

		// A detail row is visible only while the row at its linked index is checked, and an
		// out-of-range link keeps it hidden; all other rows are always visible.
		if (item.getId() == 2) { // is detail item
			if (item.getLinkedIndex() >= 0 && item.getLinkedIndex() < checked.size()) {
				if (checked.get(item.getLinkedIndex())) {
					v.setVisibility(View.VISIBLE);
				} else {
					v.setVisibility(View.GONE);
				}
			} else {
				v.setVisibility(View.GONE);
			}
		} else {
			v.setVisibility(View.VISIBLE);
		}

		return v;
	}

	/**
	 * Applies the master and detail linking and sets the container's visibility from the item's
	 * enabled flag; it neither clears other rows nor redraws the list.
	 */
	public void select(ChoiceItem item, int position) {

		markNextChecked(item, position);
		markLinked(item);

		if (!item.isEnabled()) {
			container.setVisibility(View.GONE);
		} else {
			container.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only detail rows act here, and an out-of-range link is ignored.
	 */
	private void markLinked(ChoiceItem item) {
		if (item.getId() == 2) {
			if (item.getLinkedIndex() < 0 || item.getLinkedIndex() >= checked.size()) {
				return;
			}
			checked.set(item.getLinkedIndex(), true);
		}
	}

	/**
	 * The next row is checked only if it exists, so a master in the last position checks nothing
	 * extra.
	 */
	private void markNextChecked(ChoiceItem item, int position) {
		if (item.getId() == 1) { // is master item
			if (position + 1 >= checked.size()) {
				return;
			}
			checked.set(position + 1, true);
		}
	}

	private void bindSlider(final OnlySeekableSeekBar seekBar,
							final TextView seekBarValue, final ChoiceItem item) {
		seekBar.setVisibility(View.VISIBLE);
		seekBarValue.setVisibility(View.VISIBLE);

		// Progress counts steps from sliderMin, and the int cast truncates. Example: min 16, max
		// 30, step 0.5 gives a max of 28, and a value of 22 gives progress 12.
		seekBar.setMax((int) ((item.getSliderMax() - item.getSliderMin()) /
				item.getSliderStep()));
		seekBar.setProgress((int) ((item.getSliderValue() - item.getSliderMin()) /
				item.getSliderStep()));
		seekBarValue.setText(AmbiUtils.formatWithUnit(item.getSliderValue(),
				item.isSliderRounded(), item.getValueFormat()));

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The inverse of the progress mapping: progress 12 with step 0.5 and min 16 gives
				// 22.0. The value is stored in the item, so it survives rebinding.
				double value = (progress * item.getSliderStep()) + item.getSliderMin();
				seekBarValue.setText(AmbiUtils.formatWithUnit(value, item.isSliderRounded(),
						item.getValueFormat()));
				item.setSliderValue(value);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		seekBar.setOnTouchListener(new View.OnTouchListener() {
			// Setting on Touch Listener for handling the touch inside
			// ScrollView
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Disallow the touch request for parent scroll on touch
				// of child view
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						view.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					case MotionEvent.ACTION_UP:
						view.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					default:
						break;
				}
				// The event is passed to the seek bar by hand and then consumed by returning true,
				// so the bar still moves while nothing else handles the touch.
				view.onTouchEvent(event);
				return true;
			}
		});
	}
}
