/*
 * Feeds the settings list with one row for each SettingsItem not marked hidden, translating each
 * visible position into its index in the full list before reading an item. getView reuses row
 * views through a holder and styles header rows apart from normal rows. For a few full-list
 * indices it also fills in extra text or a status badge. Clicks pass the full-list index back to
 * the owning fragment, whose onRowSelected switches on it, so both sides must use the same
 * numbering.
 */
package com.braterix.remote.airconditioner.mainapp.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;

import java.util.List;

public class SettingsAdapter extends ArrayAdapter {
	Context context;
	/**
	 * Full list, hidden rows included. It is the same list object the fragment passes in, so the
	 * fragment's in-place updates to rows 12 and 13 show up here.
	 */
	List<SettingsItem> items;

	/**
	 * Full-list indices of hidden rows, in ascending order as the fragment adds them;
	 * toDataPosition depends on that order.
	 */
	List<Integer> hiddenPositions;

	SettingsFragment fragment;

	public Object getItem(int paramInt) {
		return getRowItem(paramInt);
	}

	public SettingsAdapter(Context paramContext, SettingsFragment paramSettingsFragment, List<SettingsItem> rowItems, List<Integer> hidden) {
		super(paramContext, R.layout.settings_item, rowItems);
		this.context = paramContext;
		this.fragment = paramSettingsFragment;
		this.items = rowItems;
		hiddenPositions = hidden;
	}

	public int getItemViewType(int position) {
		return items.get(toDataPosition(position)).getType();
	}

	public int getCount() {
		// Counts visible rows only, e.g. 10 items with 2 hidden gives 8.
		return items.size() - hiddenPositions.size();
	}

	public SettingsItem getRowItem(int position) {
		int dataPosition = toDataPosition(position);

		// A position past the end yields null rather than throwing.
		if (dataPosition < items.size()) {
			return items.get(dataPosition);
		}
		return null;
	}

	// Maps a visible position to its index in the full list by skipping hidden rows.
	private int toDataPosition(int position) {
		// Each hidden index at or below the running position pushes it one further. With hidden
		// [3, 7], visible 3 becomes 4, and 7 > 4 so it stops there. Visible 6 becomes 7, then 8
		// because 7 <= 7. An unsorted list would miss shifts.
		for (int hiddenPos : hiddenPositions) {
			if (hiddenPos <= position) {
				position++;
			}
		}
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final SettingsItem rowItem = getRowItem(position);
		int type = getItemViewType(position);

		ViewHolder holder = null;

		// Row views are recycled, so every branch below sets each visibility it relies on;
		// otherwise state from a row shown earlier would carry into this one.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		switch (type) {
			default:
				holder.divider.setVisibility(View.GONE);
				holder.underline.setVisibility(View.VISIBLE);
				holder.text.setText(rowItem.getTitle());
				holder.text.setTextColor(context.getResources().getColor(R.color.ambi_light_font));

				// getIndex is the full-list index set by the fragment, so these checks pick rows
				// by their place in the resource arrays, not by visible position.
				if (rowItem.getIndex() == 8) { /* LANGUAGE ROW */
                    holder.status_layout.setVisibility(View.GONE);
					holder.additional_text.setVisibility(View.VISIBLE);
					holder.additional_text.setText(AmbiApplication.getInstance().getLanguageName());
				} else if (rowItem.getIndex() == 9) {
                    holder.status_layout.setVisibility(View.GONE);
					holder.additional_text.setVisibility(View.VISIBLE);
					// Shows the Celsius or Fahrenheit symbol from the app-wide unit setting. The
					// fragment calls notifyDataSetChanged after changing that setting, so this
					// text refreshes.
					holder.additional_text.setText(AmbiApplication.getInstance().isMetricUnit() ? context.getResources().getString(R.string.Settings_CF_CelsiusSymbolCellValue) : context.getResources().getString(R.string.Settings_CF_FahrenheitSymbolCellValue));
                } else if (rowItem.getIndex() == 12 /* CLOUD STATUS ROW */){
					holder.status_layout.setVisibility(View.VISIBLE);
					holder.status_text.setVisibility(View.VISIBLE);
					holder.additional_text.setVisibility(View.GONE);
					holder.status_text.setText(rowItem.getStatusText());
					holder.status_image.setImageResource(rowItem.getStatusImage());
				} else if (rowItem.getIndex() == 13 /* SERVER STATUS ROW */){
					holder.status_layout.setVisibility(View.VISIBLE);
					holder.status_text.setVisibility(View.GONE);
					holder.additional_text.setVisibility(View.VISIBLE);
					holder.additional_text.setText(rowItem.getStatusText());
					holder.status_image.setImageResource(rowItem.getStatusImage());
				} else {
                    holder.status_layout.setVisibility(View.GONE);
					holder.additional_text.setVisibility(View.GONE);
				}

				if (rowItem.isArrowVisible()) {
					holder.right_arrow.setVisibility(View.VISIBLE);
				} else {
					holder.right_arrow.setVisibility(View.GONE);
				}

				if (rowItem.isClickable()) {
					// A new listener is made on each bind because a recycled view gets a different
					// position. The listener converts that position back to the full-list index
					// for the fragment.
					holder.layout.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            fragment.onRowSelected(toDataPosition(position));
                        }
                    });
					holder.layout.setEnabled(true);
				} else {
					holder.layout.setOnClickListener(null);
					holder.layout.setEnabled(false);
				}
				break;

			// Header rows (type 1) show the divider instead of the underline, use the accent color
			// and never respond to clicks.
			case SettingsRowData.SETTINGS_HEADER_ROW:
				holder.divider.setVisibility(View.VISIBLE);
				holder.underline.setVisibility(View.GONE);
				holder.text.setText(rowItem.getTitle());
				holder.text.setTextColor(context.getResources().getColor(R.color.ambi_main_color_enabled));
				holder.status_layout.setVisibility(View.GONE);
				holder.additional_text.setVisibility(View.GONE);
				holder.right_arrow.setVisibility(View.GONE);

				holder.layout.setOnClickListener(null);
				holder.layout.setEnabled(false);
				break;
		}

		// The fragment defaults missing images to img_empty, so both zero and that drawable mean
		// no icon.
		if (rowItem.getImageResource() != 0 && rowItem.getImageResource() != R.drawable.img_empty) {
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setImageResource(rowItem.getImageResource());
		} else {
			holder.image.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Android requires getItemViewType to return 0 or 1 when this is 2, so item types must stay in
	 * that range.
	 */
	public int getViewTypeCount() {
		return 2;
	}

	public class ViewHolder {
        @BindView(R.id.settings_item_layout)
        View layout;
        @BindView(R.id.settings_item_text)
        TextView text;
		@BindView(R.id.settings_item_image)
		ImageView image;
        @BindView(R.id.settings_item_additional_text)
        TextView additional_text;
		@BindView(R.id.settings_status_layout)
		View status_layout;
		@BindView(R.id.settings_status_image)
		ImageView status_image;
		@BindView(R.id.settings_status_text)
		TextView status_text;
        @BindView(R.id.settings_right_arrow_image)
        ImageView right_arrow;
		@BindView(R.id.divider)
		View divider;
		@BindView(R.id.underline)
		View underline;

		public ViewHolder(View view) {
			ButterKnife.bind(this, view);
		}
	}
}
