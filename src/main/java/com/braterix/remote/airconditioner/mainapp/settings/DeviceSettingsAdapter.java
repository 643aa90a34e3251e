/*
 * Feeds the settings list from a list of SettingsRowData, leaving out rows whose data indices are
 * in hiddenPositions. Every list position is mapped to a data index by toDataPosition before an
 * item is read. That data index is also what the fragment receives for clicks and seekbar setup.
 * All rows share one layout, and getView shows or hides its divider, underline, arrow, seekbar and
 * image according to the item's type and flags.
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

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.ui.OnlySeekableSeekBar;

import java.util.List;

public class DeviceSettingsAdapter extends ArrayAdapter<SettingsRowData> {

    Context context;

    DeviceSettingsFragment fragment;

    List<SettingsRowData> items;

    /**
     * Data indices of rows left out of the list. The caller's list itself is stored, so later
     * changes to it change the count and the mapping.
     */
    List<Integer> hiddenPositions;

    public DeviceSettingsAdapter(Context context, DeviceSettingsFragment fragment, List<SettingsRowData> resource, List<Integer> hiddenPositions) {
        super(context, R.layout.devices_menu_settings_item, resource);
        this.context = context;
        this.fragment = fragment;
        this.items = resource;
        this.hiddenPositions = hiddenPositions;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 rows are drawn as dividers, type 2 rows carry a seekbar, and any other value is a
        // plain row; getViewTypeCount allows only 0 to 2.
        return items.get(toDataPosition(position)).getType();
    }

    @Override
    public int getCount() {
        return items.size() - hiddenPositions.size();
    }

    /**
     * Steps past each hidden index at or below the running position, which needs hiddenPositions
     * in ascending order. With hidden [1, 3], list position 2 becomes 3 after index 1 and then 4
     * after index 3.
     */
    private int toDataPosition(int position) {
        for (Integer pos : hiddenPositions) {
            if (pos <= position) position++;
        }
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SettingsRowData item = items.get(toDataPosition(position));
        int type = getItemViewType(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            // One layout serves every type, and the holder is cached in the tag so a recycled view
            // reuses its bound fields.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.devices_menu_settings_item, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (type != 1) {
            viewHolder.divider.setVisibility(View.GONE);
            viewHolder.underline.setVisibility(View.VISIBLE);
            viewHolder.text.setText(item.getTitle());
            viewHolder.text.setTextColor(context.getResources().getColor(R.color.ambi_light_font));
            if (item.isArrowVisible())
                viewHolder.right_arrow.setVisibility(View.VISIBLE);
            else
                viewHolder.right_arrow.setVisibility(View.GONE);
            // Clickable rows report the data index, not the list position, to the fragment.
            // Non-clickable rows must have their listener cleared and be disabled, or a recycled
            // view would keep an earlier row's click.
            if (item.isClickable()) {
                viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.onItemClick(toDataPosition(position));
                    }
                });
                viewHolder.layout.setEnabled(true);
            } else {
                viewHolder.layout.setOnClickListener(null);
                viewHolder.layout.setEnabled(false);
            }
            if (type == 2) {
                //seekbar
                viewHolder.seekbar.setVisibility(View.VISIBLE);
                // The fragment configures the seekbar for this data index each time the row is
                // shown, since a recycled row still carries an earlier row's seekbar state.
                fragment.setupSeekBar(viewHolder.seekbar, toDataPosition(position));
            } else {
                viewHolder.seekbar.setVisibility(View.GONE);
            }
        } else {
            //divider
            viewHolder.divider.setVisibility(View.VISIBLE);
            viewHolder.underline.setVisibility(View.GONE);
            viewHolder.text.setText(item.getTitle());
            viewHolder.text.setTextColor(context.getResources().getColor(R.color.ambi_main_color_enabled));
            viewHolder.right_arrow.setVisibility(View.GONE);
            viewHolder.seekbar.setVisibility(View.GONE);
            viewHolder.layout.setOnClickListener(null);
            viewHolder.layout.setEnabled(false);
        }
        // Both 0 and img_empty mean the row has no icon.
        if (item.getImageResource() != 0 && item.getImageResource() != R.drawable.img_empty) {
            viewHolder.image.setVisibility(View.VISIBLE);
            viewHolder.image.setImageResource(item.getImageResource());
        } else
            viewHolder.image.setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, because ListView recycles views
        // separately per type.
        return 3;
    }

    public class ViewHolder {

        @BindView(R.id.settings_item_layout)
        View layout;

        @BindView(R.id.settings_item_text)
        TextView text;

        @BindView(R.id.settings_item_image)
        ImageView image;

        @BindView(R.id.settings_right_arrow_image)
        ImageView right_arrow;

        @BindView(R.id.settings_seekbar)
        OnlySeekableSeekBar seekbar;

        @BindView(R.id.divider)
        View divider;

        @BindView(R.id.underline)
        View underline;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

}
