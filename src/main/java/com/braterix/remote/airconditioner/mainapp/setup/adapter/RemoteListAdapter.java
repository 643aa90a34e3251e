/*
 * Backs a ListView of pairing remotes in which each DeviceEntry is either a brand header (type 0,
 * showing its company) or a model row (type 1, showing its model). BrandFilter builds the visible
 * subset from the full list using the search text, an optional group key whose DeviceGroup gives
 * an index range, and an optional set of profile ids; publishResults then swaps in that subset,
 * refreshes the list and calls updateLayout to give the ListView a fixed height. Above
 * scrollThreshold visible items the list is capped in height, and its touch listener decides when
 * the list scrolls itself and when the enclosing view may take the gesture. The chosen remote is
 * only stored here through setSelection for callers to read back.
 */
package com.braterix.remote.airconditioner.mainapp.setup.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.core.DeviceEntry;
import com.braterix.remote.airconditioner.mainapp.core.DeviceGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RemoteListAdapter extends BaseAdapter implements Filterable {

    private Context context;
    /**
     * Read by getCount, getItem and getView; replaced by each non-empty filter result.
     */
    private List<DeviceEntry> visibleItems = new ArrayList<>();
    private List<DeviceEntry> allItems;
    private Map<String, DeviceGroup> groupMap;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Profile ids a model must match to pass the filter; an empty list means no profile
     * restriction.
     */
    private List<Integer> categoryIds = new ArrayList<>();
    /**
     * Empty means the whole list; otherwise a key into groupMap whose start and end indices bound
     * the filter's scan.
     */
    private String groupKey = "";
    private BrandFilter filter;
    /**
     * Y position of the previous touch event, updated on every move so each diff is measured
     * against the last event rather than the first.
     */
    private float touchStartY = 0;
    /**
     * Serves both as the item count above which the list scrolls inside a capped height and as the
     * number of rows that cap allows.
     */
    private final int scrollThreshold = 30;
    /**
     * -1 and empty strings mean nothing has been selected; only setSelection changes these three
     * fields.
     */
    int selectedIndex = -1;
    String selectedId = "";
    String selectedName = "";


    private ListView listView;
    private TextView emptyView;
    private ProgressBar progressBar;

    public RemoteListAdapter(Context context, List<DeviceEntry> allItems, Map<String, DeviceGroup> groupMap, List<Integer> categoryIds, ListView listView, TextView emptyView, ProgressBar progressBar) {
        this.context = context;
        this.listView = listView;
        this.emptyView = emptyView;
        this.progressBar = progressBar;
        this.allItems = allItems;
        this.groupMap = groupMap;
        this.categoryIds = categoryIds;
        // Until the first non-empty filter result is published, the visible list is the very same
        // list object as allItems.
        visibleItems = this.allItems;


        // With a null listView no listeners are attached, but updateLayout and publishResults
        // still use listView, emptyView and progressBar, so those need real views.
        if(listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.e("ambipair", "item click:" + Integer.toString(position));
                    if (itemClickListener != null) {
                        // The entry comes from the adapter behind the clicked list, which is the
                        // filtered visible list, not allItems.
                        DeviceEntry item = (DeviceEntry) parent.getAdapter().getItem(position);
                        // brand headers are not clickable
                        if (item.getType() == 0) {
                            return;
                        }
                        itemClickListener.onItemClick(parent, view, position, id);
                    }
                }
            });

            // Only when the list is capped (more than scrollThreshold items) does this listener
            // stop the parent from intercepting; it hands the gesture back to the parent once the
            // list has reached its top or bottom, so the outer view can keep scrolling.
            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    float y = event.getY();

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchStartY = y;
                            if (exceedsThreshold()) {
                                view.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (exceedsThreshold()) {
                                // Example: previous y 200, current y 215 gives diff 15, a downward
                                // drag; if the first visible position is above 0 the list can
                                // still scroll up and keeps the gesture, at position 0 the parent
                                // gets it.
                                int diff = (int) (y - touchStartY);
                                touchStartY = y;
                                if (diff > 0) //data going down
                                {
                                    ListView list = (ListView) view;
                                    if (list.getFirstVisiblePosition() > 0) {
                                        view.getParent().requestDisallowInterceptTouchEvent(true);
                                    } else {
                                        view.getParent().requestDisallowInterceptTouchEvent(false);
                                    }
                                } else if (diff < 0) //data going up
                                {
                                    ListView list = (ListView) view;
                                    // At the bottom when the last visible index reaches count - 1,
                                    // e.g. 39 of 40 items, so further upward drags go to the
                                    // parent.
                                    if (list.getLastVisiblePosition() >= getCount() - 1) {
                                        view.getParent().requestDisallowInterceptTouchEvent(false);
                                    } else {
                                        view.getParent().requestDisallowInterceptTouchEvent(true);
                                    }
                                }
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            if (exceedsThreshold()) {
                                view.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                            break;
                    }

                    // The event is still passed to the list's own handling so its scrolling and
                    // clicks keep working, and returning true marks it consumed.
                    view.onTouchEvent(event);
                    return true;
                }
            });
        }
    }

    /**
     * Measures row 0 with unspecified size specs and sizes the whole list from that one height.
     * Example with 48px rows: 10 items give (10 + 0.5) * 48 = 504px, showing every row; 40 items
     * exceed 30 and give 48 * 30.5 = 1464px, so the list scrolls inside that height.
     */
    public void updateLayout() {
        if(visibleItems.size() > 0) {
            View listItem = getView(0, null, listView);
            listItem.measure(0, 0);

            if (exceedsThreshold()) {
                // These LinearLayout params replace whatever layout params the list had before.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(listItem.getMeasuredHeight() * (scrollThreshold + 0.5)));
                listView.setLayoutParams(params);
            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((getCount() + 0.5) * listItem.getMeasuredHeight()));
                listView.setLayoutParams(params);
            }
            listView.setSelection(0);
        }
        // Runs even when there are no items: the list is shown, and the empty text and progress
        // bar are hidden.
        listView.setVisibility(View.VISIBLE);
        listView.setFocusable(false);
        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Example: 31 visible items gives true, 30 gives false.
     */
    public boolean exceedsThreshold() {
        return getCount() > scrollThreshold;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so the same entry gets a different id after the filter
        // changes.
        return position;
    }


    @Override
    public int getViewTypeCount() {
        // Two view types match the entry type values 0 and 1, which getItemViewType returns
        // directly; entry types must stay within that range for view recycling to work.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < visibleItems.size()) {
            return visibleItems.get(position).getType();
        }
        // A position past the end reports the header type instead of throwing.
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is enabled; clicks on headers are dropped in the item-click listener instead.
        return true;
    }

    /**
     * On a fresh row, inflates the layout for the row's type and stores its TextView in a holder
     * tag; a recycled row is only handed back for the same view type, so the tag is cast to the
     * matching holder and just relabelled.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ItemHolder itemHolder = null;
        BrandHolder brandHolder = null;

        DeviceEntry thisItem = visibleItems.get(position);

        int thisType = getItemViewType(position);

        if (convertView == null) {
            switch (thisType) {
                case 0:
                    convertView = inflater.inflate(R.layout.config_pairing_new_remote_brand, null);
                    brandHolder = new BrandHolder();
                    brandHolder.label = convertView.findViewById(R.id.config_pairing_brand_text);
                    brandHolder.label.setText(thisItem.getCompany());
                    convertView.setTag(brandHolder);
                    break;

                case 1:
                    convertView = inflater.inflate(R.layout.config_pairing_new_remote_item, null);
                    itemHolder = new ItemHolder();
                    itemHolder.label = convertView.findViewById(R.id.config_pairing_remote_text);
                    itemHolder.label.setText(thisItem.getModel());
                    convertView.setTag(itemHolder);
                    break;
                default:
                    break;
            }
        } else {
            switch (thisType) {
                case 0:
                    brandHolder = (BrandHolder) convertView.getTag();
                    brandHolder.label.setText(thisItem.getCompany());
                    break;

                case 1:
                    itemHolder = (ItemHolder) convertView.getTag();
                    itemHolder.label.setText(thisItem.getModel());
                    break;

                default:
                    break;
            }
        }

        return convertView;
    }

    /**
     * Only records the values; it neither moves the ListView selection nor redraws any row.
     */
    public void setSelection(int index, String id, String name) {
        selectedIndex = index;
        selectedId = id;
        selectedName = name;
    }

    public int getSelectedIndex() { return  selectedIndex; }

    public String getSelectedId() { return  selectedId; }

    public String getSelectedName() { return  selectedName; }

    /**
     * View holders cache each row's label so recycled rows skip findViewById.
     */
    static class BrandHolder {
        private TextView label;
    }

    static class ItemHolder {
        private TextView label;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new BrandFilter();
        }
        return filter;
    }

    /**
     * Takes effect only on the next filter call.
     */
    public void setGroupKey(String key) {
        groupKey = key;
    }

    public void clearGroupKey() {
        groupKey = "";
    }

    /**
     * Builds the visible list from allItems; headers are never matched themselves and are only
     * emitted once, just before the first matching model that follows them, so brands with no
     * matches drop out.
     */
    private class BrandFilter extends Filter {

        @Override
        protected synchronized FilterResults performFiltering(CharSequence charSequence) {
            final List<DeviceEntry> list = new ArrayList<>();
            // Lowercased so matching is a case-insensitive substring test against company and
            // model.
            String filterString = charSequence != null ? charSequence.toString().toLowerCase() : "";
            FilterResults results = new FilterResults();

            if (charSequence == null || charSequence.length() == 0) {
                // A key missing from groupMap is treated the same as no group.
                if (groupKey.isEmpty() || (!groupKey.isEmpty() && !groupMap.containsKey(groupKey))) {
                    if (categoryIds.isEmpty()) {
                        // With no text, group or profile ids the result is allItems itself, so
                        // publishing makes visibleItems the same list object again.
                        results.values = allItems;
                        results.count = allItems.size();
                    } else {
                        // Example: [BrandA header, m1 profile 3, m2 profile 5, BrandB header, m3
                        // profile 5] with categoryIds [3] yields [BrandA, m1]; BrandB is dropped
                        // because none of its models match.
                        DeviceEntry lastHeader = null;
                        boolean brandAdded = false;
                        for (int i = 0; i < allItems.size(); i++) {
                            if (allItems.get(i).getType() == 0) {
                                lastHeader = allItems.get(i);
                                brandAdded = false;
                            } else {
                                if (categoryIds.isEmpty()) {
                                    if (!brandAdded) {
                                        list.add(lastHeader);
                                        brandAdded = true;
                                    }

                                    list.add(allItems.get(i));
                                } else {
                                    // Each matching id appends the entry again, so duplicate ids
                                    // in categoryIds produce duplicate rows.
                                    for (int j = 0; j < categoryIds.size(); j++) {
                                        if (allItems.get(i).getProfileId() == categoryIds.get(j)) {
                                            if (!brandAdded) {
                                                list.add(lastHeader);
                                                brandAdded = true;
                                            }

                                            list.add(allItems.get(i));
                                        }
                                    }
                                }
                            }
                        }
                        results.values = list;
                        results.count = list.size();
                    }
                } else {
                    // Scans the group's range from start up to but not including end, skipping
                    // indices past the list's end; with profile ids set, headers in the range are
                    // kept only if their own profile id matches too.
                    DeviceGroup group = groupMap.get(groupKey);
                    int startIndex = group.getStartIndex();
                    int endIndex = group.getEndIndex();
                    for (int i = startIndex; i < endIndex; i++) {
                        if (i < allItems.size()) {
                            if (categoryIds.isEmpty()) {
                                list.add(allItems.get(i));
                            } else {
                                for (int j = 0; j < categoryIds.size(); j++) {
                                    if (allItems.get(i).getProfileId() == categoryIds.get(j)) {
                                        list.add(allItems.get(i));
                                    }
                                }
                            }
                        }
                    }
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                int startIndex = 0;
                int endIndex = allItems.size();
                // In this branch a non-empty key is looked up directly, so it must be present in
                // groupMap.
                if (!groupKey.isEmpty()) {
                    startIndex = groupMap.get(groupKey).getStartIndex();
                    endIndex = groupMap.get(groupKey).getEndIndex();
                }

                DeviceEntry lastHeader = null;
                boolean brandAdded = false;
                for (int i = startIndex; i < endIndex; i++) {

                    if (i < allItems.size()) {

                        // Company and model must be non-null for every entry in the scanned range,
                        // headers included.
                        String itemValue = (allItems.get(i).getCompany()).toLowerCase();
                        String itemLabel = (allItems.get(i).getModel()).toLowerCase();

                        if (allItems.get(i).getType() == 0) {
                            lastHeader = allItems.get(i);
                            brandAdded = false;
                        } else if (itemLabel.contains(filterString) || itemValue.contains(filterString)) {
                            if (categoryIds.isEmpty()) {
                                if (!brandAdded) {
                                    list.add(lastHeader);
                                    brandAdded = true;
                                }

                                list.add(allItems.get(i));
                            } else {
                                for (int j = 0; j < categoryIds.size(); j++) {
                                    if (allItems.get(i).getProfileId() == categoryIds.get(j)) {
                                        if (!brandAdded) {
                                            list.add(lastHeader);
                                            brandAdded = true;
                                        }

                                        list.add(allItems.get(i));
                                    }
                                }
                            }
                        }
                    }
                }
                results.values = list;
                results.count = list.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // With no matches the list is hidden and the empty view shown, but visibleItems is
            // left as it was, so getCount still reports the previous results.
            Log.e("ambipair", "publishResults");
            if (results.count == 0) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {
                // The cast needs results.values to be an ArrayList, which includes allItems when
                // it is returned unchanged.
                visibleItems = (ArrayList<DeviceEntry>) results.values;
                notifyDataSetChanged();

                // Resizes the list for the new item count.
                updateLayout();
            }
        }
    }
}
