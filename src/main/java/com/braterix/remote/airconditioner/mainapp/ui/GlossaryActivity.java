/*
 * Shows a glossary as a list of expandable entries, reading titles, texts and icon ids from three
 * parallel resource arrays. The adapter keeps one expanded flag per entry, with the first entry
 * open at start. It reapplies those flags in getView because list rows are reused, and a row click
 * toggles its text and records the new state.
 */
package com.braterix.remote.airconditioner.mainapp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseAppCompatActivity;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GlossaryActivity extends BaseAppCompatActivity {
    ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);
        setTitle(getString(R.string.CommonString_Glossary));
        setV2ActionBarStyle("");

        // The icons are read as resource ids (0 if an item is not a resource), and the TypedArray
        // is recycled once they are copied, as TypedArray requires.
        TypedArray array = getResources().obtainTypedArray(R.array.glossary_icons);
        int[] imgs = new int[array.length()];

        for (int i = 0; i < array.length(); i++) {
            imgs[i] = array.getResourceId(i, 0);
        }
        array.recycle();

        mList = (ListView) findViewById(R.id.main_list);
        mList.setAdapter(new GlossaryAdapter(
                Arrays.asList(getResources().getStringArray(R.array.glossary_titles)),
                Arrays.asList(getResources().getStringArray(R.array.glossary_content)),
                imgs
        ));
    }

    /**
     * titles, contents and icons are matched by position, so contents and icons must be at least
     * as long as titles or getView fails with an index error.
     */
    class GlossaryAdapter extends ArrayAdapter<String> {
        List<String> titles;
        List<String> contents;
        int[] icons;
        /**
         * Holds one flag per title; with an empty title array no entry is opened.
         */
        List<Boolean> expandedStates = new ArrayList<>();

        public GlossaryAdapter(List<String> titles, List<String> contents, int[] icons) {
            super(GlossaryActivity.this, R.layout.glossary_item, titles);
            this.titles = titles;
            this.contents = contents;
            this.icons = icons;

            for (String title : titles) {
                expandedStates.add(false);
            }

            if (expandedStates.size() > 0) {
                expandedStates.set(0, true);
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.glossary_item, null);
            }
            View headerTextview = convertView.findViewById(R.id.header_textview);
            final AutoResizeTextView glossaryTitle = (AutoResizeTextView) convertView.findViewById(R.id.glossary_title);
            final ImageView glossaryImg = (ImageView) convertView.findViewById(R.id.glossary_icon);
            final ImageView expandIcon = (ImageView) convertView.findViewById(R.id.expand_icon);
            final TextView glossaryContent = (TextView) convertView.findViewById(R.id.glossary_content);

            // Only the first row shows the header text, so a reused row must hide it again.
            if (position == 0)
                headerTextview.setVisibility(View.VISIBLE);
            else
                headerTextview.setVisibility(View.GONE);

            glossaryTitle.setText(titles.get(position));
            glossaryContent.setText(contents.get(position));
            glossaryImg.setImageResource(icons[position]);

            // The state comes from expandedStates rather than from the reused view, which may
            // still show another entry's expansion.
            if (expandedStates.get(position)) {
                glossaryContent.setVisibility(View.VISIBLE);
                expandIcon.setImageResource(R.drawable.icn_arrow_collapse_grey);
            } else {
                glossaryContent.setVisibility(View.GONE);
                expandIcon.setImageResource(R.drawable.icn_arrow_expand_grey);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle follows the current visibility of the text, then stores the new
                    // state so a row scrolled away and back keeps it.
                    if (glossaryContent.getVisibility() == View.VISIBLE) {
                        AmbiUtils.collapseView(glossaryContent);
                        expandedStates.set(position, false);
                        expandIcon.setImageResource(R.drawable.icn_arrow_expand_grey);
                    } else {
                        // The last argument asks for a scroll when the row sits near the bottom:
                        // with the last visible position at 7, rows 6 and beyond pass true.
                        AmbiUtils.expandViewWithScroll(glossaryContent, mList, position >= (mList.getLastVisiblePosition() - 1));
                        expandedStates.set(position, true);
                        expandIcon.setImageResource(R.drawable.icn_arrow_collapse_grey);
                    }
                }
            });

            return convertView;
        }
    }
}
