/*
 * Fills a RecyclerView with room rows inflated from one layout, with the title and icon coloured
 * from the current theme. The list is kept only when it passes the size and demo-id check in
 * setItems. Each bind sets the row's text and icon visibility, and it attaches a click handler
 * that captures that row's room and passes it to the listener given at construction.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.dropwdown;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.demo.DemoUtils;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;
import com.braterix.remote.airconditioner.mainapp.util.ThemeColors;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for the room dropdown. Rows come from setItems, and clicks on non-header
 * rows go to the listener.
 */
public class DropdownAdapter extends RecyclerView.Adapter<DropdownAdapter.DropdownViewHolder> {

    /**
     * Its icon and title fields are filled by the ButterKnife bind call in the constructor,
     * through the generated binding class.
     */
    class DropdownViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.dropdown_icon)
        ImageView icon;

        @BindView(R.id.dropdown_title)
        AutoResizeTextView title;

        public DropdownViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
    private List<DropdownModel.Room> items = new ArrayList<>();

    DropdownModel.OnRoomSelectedListener listener;

    public DropdownAdapter(DropdownModel.OnRoomSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public DropdownViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves adding the row to the parent to the RecyclerView.
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_dropdown_item, parent, false);
        DropdownViewHolder ret = new DropdownViewHolder(root);

        // Colours are applied once, when a holder is created, so recycled holders keep them across
        // binds.
        ThemeColors colors = new ThemeColors(parent.getContext());
        ret.title.setTextColor(colors.getTextColor());
        colors.tintIcon(ret.icon);

        return ret;
    }

    public void setItems(List<DropdownModel.Room> rooms) {
        // List.hashCode combines the element hashes in order, and Room hashes name, header and id.
        // A list with matching values therefore counts as unchanged, and no refresh happens.
        if (rooms.hashCode() == items.hashCode()) {
            return;
        }
        items.clear();
        // Lists with two or fewer entries, and lists whose second entry has a demo id, leave the
        // adapter empty. For example, a three-entry list whose index 1 room has a demo id shows no
        // rows.
        if (rooms.size() > 2) {
            if (!DemoUtils.isDemoId(rooms.get(1).getRoomId())) {
                items.addAll(rooms);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(DropdownViewHolder holder, int position) {
        // An out-of-range position throws here, before the null check below.
        final DropdownModel.Room room = items.get(position);

        if (null == holder) {
            return;
        }

        holder.title.setText(room.name);
        // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned between header
        // and room rows.
        holder.icon.setVisibility(room.header ? View.VISIBLE : View.INVISIBLE);

        if (!room.header) {
            holder.itemView.setClickable(true);
            // A new listener is set on every bind, replacing the one from the holder's previous
            // position, so the click always reports the room now shown.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRoomSelected(room);
                    }
                }
            });
        } else {
            // Header rows are display-only, so click handling is turned off on this recycled row
            // view.
            holder.itemView.setClickable(false);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
