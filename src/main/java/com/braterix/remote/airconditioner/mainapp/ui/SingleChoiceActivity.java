/*
 * Shows a list of strings with one row checked and returns the chosen index to the caller. The
 * caller passes the header text, the option array and an initial index as intent extras. Tapping a
 * row makes it the selection and refreshes the list. Pressing back returns the current index with
 * RESULT_OK. The selection lives in the activity's selectedPos, which the adapter reads each time
 * it draws a row.
 */
package com.braterix.remote.airconditioner.mainapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseAppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SingleChoiceActivity extends BaseAppCompatActivity {

    /**
     * Extra keys for the header text, the option array, and the selected index, which is used for
     * both input and result.
     */
    public static final String STRING_HEADER = "string_header";
    public static final String STRING_ARRAY = "string_array";
    public static final String SELECTED_POS = "selected_pos";
    ListView mList;

    /**
     * Replaced in onCreate by the extra, defaulting to 0, before the adapter is built.
     */
    private int selectedPos = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);
        setV2ActionBarStyle("");

        Intent i = getIntent();
        String header = i.getStringExtra(STRING_HEADER);
        // The array extra must be present, since Arrays.asList rejects a null array.
        String[] array = i.getStringArrayExtra(STRING_ARRAY);
        selectedPos = i.getIntExtra(SELECTED_POS, 0);

        mList = (ListView) findViewById(R.id.main_list);

        mList.setAdapter(new ChoiceAdapter(header, Arrays.asList(array)));
        this.setTitle(header);
    }

    /**
     * Row adapter: the first row also shows the header above its option, and the check marks come
     * from selectedPos, so only that row shows checked.
     */
    class ChoiceAdapter extends ArrayAdapter<String> {

        String header = "";
        List<String> items;
        List<Boolean> checkedStates = new ArrayList<Boolean>();

        public ChoiceAdapter(String header, List<String> items) {
            super(SingleChoiceActivity.this, R.layout.single_choice_item, items);
            this.header = header;
            this.items = items;
            for (String item : items) {
                checkedStates.add(false);
            }
            // The initial index must lie within the array, or this call throws
            // IndexOutOfBoundsException.
            checkedStates.set(selectedPos, true);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.single_choice_item, null);
            }

            // The local TextView named header hides the header field, hence this.header below for
            // the text.
            TextView header = (TextView) convertView.findViewById(R.id.header_textview);
            View contentLayout = convertView.findViewById(R.id.content_layout);
            TextView content = (TextView) convertView.findViewById(R.id.content_textview);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.content_checkbox);

            // Rows are recycled, so visibility is reset for every position rather than only set on
            // row 0.
            if (position == 0) {
                header.setVisibility(View.VISIBLE);
                header.setText(this.header);
            } else {
                header.setVisibility(View.GONE);
            }
            content.setText(items.get(position));

            // Set both ways because a recycled row keeps its previous check state.
            if (selectedPos == position) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            // Example: options A, B, C with initial index 1 show B checked; tapping C sets
            // selectedPos to 2, and the redraw moves the check to C.
            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    selectedPos = position;
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        // The index is returned whether or not it changed; untouched, it is the initial one.
        i.putExtra(SELECTED_POS, selectedPos);
        setResult(RESULT_OK, i);
        super.onBackPressed();
    }
}
