/*
 * Adapts a list of strings for a FakeListView, with an optional header row before the data rows
 * and an optional "add" row after them, and tracks which data rows are checked. The constructor
 * installs a click listener on the list. It turns each list position into a data index, toggles
 * the selection, then passes the click on to any listener given through setItemClickListener.
 * getView inflates every row fresh and sets its checkbox from selectedPosition (single choice) or
 * selectedIndices (multiple choice). The flags set by setAddLayout and setHeaderLayout change
 * getCount and every position-to-index mapping.
 */
package com.braterix.remote.airconditioner.mainapp.setup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.ui.FakeListView;
import com.braterix.remote.airconditioner.mainapp.util.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class LocationListAdapter extends ArrayAdapter {
    int itemLayoutRes;
    /**
     * Data index (header excluded) of the single selected row; -1 means nothing is selected.
     */
    int selectedPosition = -1;
    /**
     * Data indices checked in multiple-choice mode; entries are boxed Integers, so removal must go
     * by value.
     */
    ArrayList<Integer> selectedIndices = new ArrayList<Integer>();
    List<String> items;
    ChoiceMode choiceMode;
    AdapterView.OnItemClickListener itemClickListener;
    boolean hasAddItem = false;
    int addLayoutRes = 0;
    boolean hasHeader = false;
    int headerLayoutRes = 0;

    @Override
    public Object getItem(int index) {
        // Takes a data index, not a list position: no header offset is applied here, unlike in
        // getView and the click listener.
        return getItemText(index);
    }

    public LocationListAdapter(Context context, List<String> items, FakeListView fakeListView, int itemLayoutRes, ChoiceMode choiceMode) {
        super(context, itemLayoutRes, items);
        this.itemLayoutRes = itemLayoutRes;
        this.items = items;
        this.choiceMode = choiceMode;

        // With a null list no click handling is installed, and selection only changes through
        // selectPosition.
        if (fakeListView != null)
            fakeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Maps a list position to a data index; with a header, clicking list position
                    // 3 toggles data item 2.
                    int headerOffset = hasHeader ? -1 : 0;
                    // Clicks on the trailing add row and on the header never toggle a selection,
                    // but they still reach itemClickListener below.
                    if (!hasAddItem || position < getCount() - 1) {
                        if (!hasHeader || position != 0) {
                            toggleSelection(headerOffset + position);
                        }
                    }
                    // The forwarded position is the raw list position, header and add row
                    // included.
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(parent, view, position, id);
                }
            });
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setAddLayout(int addLayout) {
        this.hasAddItem = true;
        this.addLayoutRes= addLayout;
    }

    public void setHeaderLayout(int headerLayout) {
        this.hasHeader = true;
        this.headerLayoutRes= headerLayout;
    }

    @Override
    public int getCount() {
        // Example: 4 items with both a header and an add row give 4 + 1 + 1 = 6 rows.
        return items.size() + (hasAddItem ? 1 : 0) + (hasHeader ? 1 : 0);
    }

    public String getItemText(int position) {
        return items.get(position);
    }

    public int getDataCount() {
        return items.size();
    }

    /**
     * In multi-choice mode this flips membership in selectedIndices and refreshes the list.
     * Otherwise it delegates to selectPosition.
     */
    void toggleSelection(int position) {
        if (choiceMode == ChoiceMode.MULTIPLE_CHOICES) {
            int index = selectedIndices.indexOf(position);
            if (index >= 0) {
                // The cast selects remove(Object), so the value is removed rather than the element
                // at that index.
                selectedIndices.remove((Integer) position);
            } else {
                selectedIndices.add(position);
            }
            notifyDataSetChanged();
        } else {
            selectPosition(position);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // The header row is disabled so it does not act as a clickable list item; every other row,
        // the add row included, is enabled.
        if (hasHeader && position == 0)
            return false;
        else
            return true;
    }

    @Override
    public View getView(int position, View convertView,
        ViewGroup parent) {
        // convertView is never reused, so each call inflates a new row from the matching layout.
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        if (hasAddItem && position == getCount() - 1) {
            rowView = inflater.inflate(addLayoutRes, null);
            View plus = rowView.findViewById(R.id.plus);
            String text = AmbiApplication.getInstance().getString(R.string.LocationSetup_AddLocationPlaceholderText);
            // The placeholder text is shown next to a separate plus icon, so "+ " is stripped
            // first, then any "+" that remains.
            text = text.replace("+ ", "");
            text = text.replace("+", "");
            ((TextView) rowView.findViewById(R.id.textview_add_location)).setText(text);
            if (plus != null)
                new ThemeColors(getContext(), ThemeColors.Theme.LIGHT)
                        .tintIcon((ImageView) plus);
        } else if (hasHeader && position == 0) {
            rowView = inflater.inflate(headerLayoutRes, null);
        } else {
            rowView = inflater.inflate(itemLayoutRes, null);
        }

        TextView textView = (TextView) rowView.findViewById(R.id.config_location_device_item_text);
        // pos is the data index; for the add row it equals items.size(), which the bound check
        // below excludes from getting text.
        int pos = position + (hasHeader ? -1 : 0);
        if (textView != null && pos < items.size()) {
            textView.setText(items.get(pos));
        }

        // Handle checkbox checked state
        CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.config_location_device_item_checkbox);
        // With no multi-choice entries only selectedPosition checks the box; otherwise membership
        // in selectedIndices or a match with selectedPosition checks it.
        if (selectedIndices.size() == 0 && checkbox != null) {
            checkbox.setChecked(false);
            if (pos == selectedPosition)
                checkbox.setChecked(true);
        } else {
            if (checkbox != null) {
                checkbox.setChecked(false);
                int index = selectedIndices.indexOf(pos);
                if (index >= 0) {
                    checkbox.setChecked(true);
                }
                if (pos == selectedPosition) {
                    checkbox.setChecked(true);
                }
            }
        }
        return rowView;
    }

    /**
     * Positions already held in selectedIndices are ignored; selecting the current position again
     * clears it, so selectPosition(2) twice gives 2 and then -1.
     */
    public void selectPosition(int position) {
        int index = selectedIndices.indexOf(position);
        if (index < 0) {
            selectedPosition = (position == selectedPosition) ? -1 : position;
            notifyDataSetChanged();
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Any mode other than MULTIPLE_CHOICES sends clicks to selectPosition.
     */
    public static enum ChoiceMode {
        SINGLE_CHOICE,
        MULTIPLE_CHOICES
    }
}
