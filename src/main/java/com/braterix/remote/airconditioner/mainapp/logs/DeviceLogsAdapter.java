/*
 * Turns a flat list of DeviceLog entries into a RecyclerView list made of one title header,
 * per-day date rows and log rows. setLogs copies the logs into items, adding a synthetic DeviceLog
 * with section type 1 after the last entry of each day and one with section type 2 at the very
 * end. getItemViewType and onBindViewHolder read items from the back, so the input shows reversed,
 * with each day's date row above its entries. onCreateViewHolder picks the holder class from the
 * view type, and onBindViewHolder fills event rows by log type from the entry's info and AC-state
 * JSON.
 */
package com.braterix.remote.airconditioner.mainapp.logs;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.core.ClimateSettings;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class DeviceLogsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Display list: the given logs in order, interleaved with synthetic header entries and ending
     * with the section-2 title entry. It is always read back to front.
     */
    List<DeviceLog> items = new ArrayList<>();
    /**
     * Passed to each DeviceLog's getDay, getDateString and getTimeString.
     */
    String timeZone;

    public DeviceLogsAdapter(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Rebuilds items from logs, refreshes the whole list and returns true, or returns false and
     * leaves the list alone. Example: logs a and b on day 1 and c on day 2 give items a, b, D1, c,
     * D2, T, where D is a date entry and T the title entry; on screen this reads T, D2, c, D1, b,
     * a.
     */
    public boolean setLogs(List<DeviceLog> logs) {
        // An empty items list always forces a rebuild, so the first call fills the list whatever
        // the hash codes are.
        if (logs.hashCode() != items.hashCode() || items.isEmpty()) {
            items.clear();

            for (int i = 0; i < logs.size(); i++) {
                DeviceLog single_log = logs.get(i);
                items.add(single_log);
                // A day ends at the final log or where the next log's getDay differs. The i + 1
                // lookup is reached only when i is not the last index, because the left side
                // short-circuits.
                if ((i == logs.size() - 1) || (single_log.getDay(this.timeZone) != logs.get(i + 1).getDay(this.timeZone))) {
                    // this is the last item of the day
                    DeviceLog header_log = new DeviceLog();
                    // Section type 1 marks a date row, which carries the created_on of that day's
                    // last entry.
                    header_log.setSectionType(1);
                    header_log.setCreated_on(single_log.getCreated_on());
                    items.add(header_log);

                }
            }

            // This entry becomes position 0, the title row, once items is read back to front. It
            // is added even for an empty logs list, so items is never empty after a rebuild.
            DeviceLog header_log = new DeviceLog();
            header_log.setSectionType(2);
            items.add(header_log);

            // Any row may have changed, so the whole data set is invalidated.
            notifyDataSetChanged();
            return true;
        }
        return false;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // View type 2 yields the title header and 1 a date row. Any other value, which
        // getItemViewType only produces as position + 100, inflates an event row.
        if (viewType == 2) {
            View view_event = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_device_logs_header, parent, false);
            holder = new HeaderViewHolder(view_event);
            ((HeaderViewHolder) holder).header_textview.setText("Ambi Climate " + parent.getContext().getString(R.string.CommonString_Deployments));
        } else if (viewType == 1) {
            View view_event = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_device_logs_date, parent, false);
            holder = new DateViewHolder(view_event);
        } else {
            View view_event = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_device_logs_item, parent, false);
            holder = new LogsViewHolder(view_event);
        }
        return holder;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 maps to the last element of items; with 6 items, position 1 reads items[4].
        // Positions are non-negative, so event types start at 100 and never collide with 1 or 2,
        // and an event holder is only reused at its own position.
        int sectionType = items.get(getItemCount() - 1 - position).getSectionType();
        if (sectionType == 2 || sectionType == 1) {
            return sectionType;
        }
        // every event row gets its own view type, offset past the section types
        return position + 100;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position_) {
        // Uses the same back-to-front index as getItemViewType, so the cast below matches the
        // holder class created for this position.
        final DeviceLog item = items.get(getItemCount() - 1 - position_);
        // The title row's text is already set in onCreateViewHolder, so nothing is bound here.
        if (item.getSectionType() == 2) {
            return;
        } else if (item.getSectionType() == 1) {
            ((DateViewHolder) holder).date.setText(item.getDateString(timeZone));
            return;
        } else {
            LogsViewHolder view = ((LogsViewHolder) holder);
            ((LogsViewHolder) holder).date.setText(item.getTimeString(timeZone));

            // Null when getUser is null, since shortenUser passes null through.
            String user = shortenUser(item.getUser());

            // Restores the default style before the type-specific branches change it: the value
            // takes the origin's colours, all three views get a normal typeface and the row full
            // opacity. A rebound holder therefore does not keep an earlier tint.
            view.type.setTextColor(view.origin.getTextColors());
            view.date.setTypeface(view.type.getTypeface(), Typeface.NORMAL);
            view.type.setTypeface(view.type.getTypeface(), Typeface.NORMAL);
            view.origin.setTypeface(view.type.getTypeface(), Typeface.NORMAL);
            holder.itemView.setAlpha(1.0f);
            // Unknown types fall to default, which sets only the time and keeps whatever value and
            // origin text the holder already shows.
            String type = item.getType();
            switch (type) {
                case "control_target":
                    // Origin matching ignores case. Any origin containing both "open" and "api"
                    // counts as the open API, and an unmatched origin is shown verbatim.
                    String origin = item.getInfo().get("origin").getAsString();
                    if (origin.equalsIgnoreCase("skynet")) {
                        ((LogsViewHolder) holder).origin.setText(((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.CommonString_AISettings));
                    } else if (origin.equalsIgnoreCase("User")) {
                        ((LogsViewHolder) holder).origin.setText(user);
                        ((LogsViewHolder) holder).origin.setLines(1);
                    } else if (origin.equalsIgnoreCase("timer")) {
                        ((LogsViewHolder) holder).origin.setText(((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.DeploymentLogs_TimerOrigin));
                    } else if (origin.equalsIgnoreCase("Reverse")) {
                        ((LogsViewHolder) holder).origin.setText(((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.DeploymentLogs_ReverseOrigin));
                    } else if (origin.equalsIgnoreCase("FailedReverse")) {
                        ((LogsViewHolder) holder).origin.setText(((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.DeploymentLogs_FailedReverseOrigin));
                    } else if (origin.toLowerCase().contains("open") && origin.toLowerCase().contains("api")) {
                        ((LogsViewHolder) holder).origin.setText(((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.DeploymentLogs_OpenAPIOrigin));
                    } else if (origin.equalsIgnoreCase("Remote")) {
                        ((LogsViewHolder) holder).origin.setText(((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.DeploymentLogs_RemoteOrigin));
                    } else if (origin.equalsIgnoreCase("Geo")) {
                        ((LogsViewHolder) holder).origin.setText(((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.DeploymentLogs_GeolocationOrigin));
                    } else {
                        ((LogsViewHolder) holder).origin.setText(origin);
                    }

                    // The mode comes from info "quantity". Its getColor colour tints the value,
                    // except that white is replaced by the ambi_light_font colour.
                    ControlMode mode = ClimateSettings.parseMode(item.getInfo().get("quantity").getAsString());
                    Log.e("ambideploylog", "control_target - mode: " + mode.toString() + ", origin: " + origin);
                    view.type.setTextColor(mode.getColor());
                    if (mode.getColor() == Color.WHITE) {
                        view.type.setTextColor(view.date.getContext().getResources().getColor(R.color.ambi_light_font));
                    }

                    // A JSON null value, comfort mode or off mode shows a label with no number.
                    // Manual mode gets its label only when the value is null, and any other mode
                    // with a null value shows its capitalised name.
                    if (item.getInfo().get("value").isJsonNull() || mode == ControlMode.COMFORT || mode == ControlMode.OFF) {
                        String text = "";
                        if (mode == ControlMode.COMFORT) {
                            // no value for comfort
                            text = ((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.CommonString_ComfortMode);
                        } else if (mode == ControlMode.MANUAL) {
                            text = ((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.CommonString_ManualMode);
                        } else if (mode == ControlMode.OFF) {
                            text = ((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.CommonString_Off);
                        } else {
                            text = AmbiUtils.capitalize(mode.toString());
                        }
                        ((LogsViewHolder) holder).type.setText(text);
                    } else {
                        // The value is treated as a temperature converted by toDisplayTemperature;
                        // the away branch may replace it.
                        String valueString = AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(item.getInfo().get("value").getAsDouble()));
                        String modeString = "";
                        if (mode == ControlMode.TEMPERATURE) {
                            modeString = ((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.CommonString_Temperature_ShortForm) + " " + ((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.CommonString_Mode_Singular);
                        } else if (mode == ControlMode.AWAY) {
                            modeString = ((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.CommonString_AwayMode);
                            // Quantity is matched by substring: "umidity" shows the raw value as a
                            // percent, "pper" puts the below-label on a second line and "ower" the
                            // above-label. Dropping the first letter lets both "Humidity" and
                            // "humidity" match.
                            if (item.getInfo().get("quantity").getAsString().contains("umidity")) {
                                valueString = AmbiUtils.formatPercent(false, item.getInfo().get("value").getAsDouble());
                            } else if (item.getInfo().get("quantity").getAsString().contains("pper")) {
                                valueString = "\n" + ((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.DeploymentLogs_TempBelowLabel, valueString);
                                view.type.setLines(2);
                            } else if (item.getInfo().get("quantity").getAsString().contains("ower")) {
                                valueString = "\n" + ((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.DeploymentLogs_TempAboveLabel, valueString);
                                view.type.setLines(2);
                            }
                        } else {
                            modeString = AmbiUtils.capitalize(mode.toString());
                        }
                        ((LogsViewHolder) holder).type.setText(modeString + " " + valueString);
                    }
                    break;
                case "remote_deployment":
                    Log.e("ambideploylog", "remote_deployment - " + item.toString());
                    // Without AC state only the origin is set, and the value text keeps what the
                    // holder had.
                    JsonObject ac_state = item.getACState();
                    if (ac_state != null) {
                        String power = ac_state.get("power").getAsString();

                        if (power != null && power.equalsIgnoreCase("off")) {
                            ((LogsViewHolder) holder).type.setText(((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.CommonString_Off));
                        } else {
                            // Any power other than off shows the temperature if the key exists;
                            // otherwise the value text is left unchanged.
                            JsonElement temperature = ac_state.get("temperature");
                            if (temperature != null) {
                                String text = AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(temperature.getAsDouble()));
                                ((LogsViewHolder) holder).type.setText(text);
                            }
                        }
                    }
                    ((LogsViewHolder) holder).origin.setText(((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.DeploymentLogs_RemoteOrigin));
                    break;
                case "user_feedback":
                    ((LogsViewHolder) holder).origin.setText(user);
                    ((LogsViewHolder) holder).origin.setLines(1);
                    String[] strings = ((LogsViewHolder) holder).date.getContext().getResources().getStringArray(R.array.comfort_strings);
                    // Negates and rounds the feedback, adds 3 and clamps the result to the array
                    // bounds. Feedback 2 gives round(-2.0) + 3 = 1, so comfort_strings[1].
                    // Feedback -4 gives 7, cut to the last index, and feedback 5 gives -2, raised
                    // to 0.
                    int index = Math.min(Math.max(0, Math.round(-item.getInfo().get("feedback").getAsFloat()) + 3), strings.length - 1);
                    ((LogsViewHolder) holder).type.setText(strings[index]);
                    break;
                case "ir_deployment":
                    String source = item.getInfo().get("source").getAsString();
                    // An empty source counts as the AI origin, just like one containing "skynet";
                    // other sources show the shortened user name.
                    if (source.toLowerCase().contains("skynet") || source.isEmpty()) {
                        ((LogsViewHolder) holder).origin.setText(((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.CommonString_AISettings));
                    } else if (source.toLowerCase().contains("open") && source.toLowerCase().contains("api")) {
                        ((LogsViewHolder) holder).origin.setText(((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.DeploymentLogs_OpenAPIOrigin));
                    } else {
                        ((LogsViewHolder) holder).origin.setText(user);
                        ((LogsViewHolder) holder).origin.setLines(1);
                    }
                    Log.e("ambideploylog", "ir_deployment - " + item.toString());
                    String button = null;
                    // button is null when there is no AC state or its button entry is JSON null.
                    // Otherwise it is lowercased, so the later contains checks compare lowercase
                    // text.
                    if (item.getACState() == null || item.getACState().get("button").isJsonNull()) {
                        button = null;
                    } else {
                        button = item.getACState().get("button").getAsString().toLowerCase();
                    }
                    String value = "";
                    // With no button, the info status is shown raw and the row is done. A
                    // temperature button keeps value empty, and any other button takes its own
                    // AC-state entry, or empty if that is missing or null.
                    if (button == null || isTemperature(button)) {
                        if (button == null) {
                            value = item.getInfo().get("status").getAsString();
                            ((LogsViewHolder) holder).type.setText(value);
                            break;
                        }
                    } else {
                        if (item.getACState() == null || !item.getACState().has(button) || item.getACState().get(button).isJsonNull()) {
                            value = "";
                        } else {
                            value = item.getACState().get(button).getAsString();
                        }
                    }
                    if (button == null) {
                        break;
                    }
                    // && binds tighter than ||, so this reads as (power button with value on) or
                    // (any temperature button).
                    if (button.contains("power") && value.equalsIgnoreCase("on") || isTemperature(button)) {
                        // Gson's getAsDouble on a JSON null throws UnsupportedOperationException,
                        // which the catch turns into the plain button-and-value text.
                        try {
                            // Without a temperature entry the row shows the capitalised button,
                            // plus the capitalised value when there is one.
                            if (item.getACState() == null || item.getACState().get("temperature") == null) {
                                if (value.isEmpty()) {
                                    ((LogsViewHolder) holder).type.setText(AmbiUtils.capitalize(button));
                                } else {
                                    ((LogsViewHolder) holder).type.setText(AmbiUtils.capitalize(button) + " " + AmbiUtils.capitalize(value));
                                }
                                break;
                            }
                            double temperature = item.getACState().get("temperature").getAsDouble();
                            // A power-on with a non-empty mode, or a temperature that
                            // AmbiUtils.isLowTemperature accepts, is prefixed with the mode name.
                            // Otherwise the short temperature label is used.
                            if (button.contains("power") && value.equalsIgnoreCase("on") && item.getACState().get("mode") != null && !item.getACState().get("mode").getAsString().isEmpty()) {
                                ((LogsViewHolder) holder).type.setText(item.getACState().get("mode").getAsString() + " " + AmbiUtils.formatDecimalOrInt(temperature, true, true));
                            } else if (AmbiUtils.isLowTemperature(temperature)) {
                                ((LogsViewHolder) holder).type.setText(item.getACState().get("mode").getAsString() + " " + AmbiUtils.formatDecimalOrInt(temperature, true, true));
                            } else {
                                ((LogsViewHolder) holder).type.setText(((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.CommonString_Temperature_ShortForm) + " " + AmbiUtils.formatDecimalOrInt(temperature, true, true));
                            }
                        } catch (UnsupportedOperationException ex) {
                            // temperature key is there but cast failed
                            if (value.isEmpty()) {
                                ((LogsViewHolder) holder).type.setText(AmbiUtils.capitalize(button));
                            } else {
                                ((LogsViewHolder) holder).type.setText(AmbiUtils.capitalize(button) + " " + AmbiUtils.capitalize(value));
                            }
                        }
                    } else {
                        // An off value shows just the Off label for a power button, and the button
                        // name followed by Off for others.
                        if (value.equalsIgnoreCase("off")) {
                            if (button.contains("power")) {
                                ((LogsViewHolder) holder).type.setText(((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.CommonString_Off));
                            } else {
                                ((LogsViewHolder) holder).type.setText(AmbiUtils.capitalize(button) + " " + ((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.CommonString_Off));
                            }
                        } else if (button.equalsIgnoreCase("mode")) {
                            // The mode button shows the mode label and value, followed by the
                            // temperature when the AC state has a readable one.
                            try {
                                if (item.getACState() == null || item.getACState().get("temperature") == null) {
                                    ((LogsViewHolder) holder).type.setText(((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.CommonString_Mode_Singular) + ": " + AmbiUtils.capitalize(value));
                                    break;
                                }
                                double temperature = item.getACState().get("temperature").getAsDouble();
                                ((LogsViewHolder) holder).type.setText(((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.CommonString_Mode_Singular) + ": " + AmbiUtils.capitalize(value) + " " + AmbiUtils.formatDecimalOrInt(temperature, true, true));
                            } catch (UnsupportedOperationException ex) {
                                // temperature key is there but cast failed
                                ((LogsViewHolder) holder).type.setText(((LogsViewHolder) holder).date.getContext().getResources().getString(R.string.CommonString_Mode_Singular) + ": " + AmbiUtils.capitalize(value));
                            }
                        } else {
                            // Any other button shows its capitalised name, followed by the
                            // capitalised value when there is one.
                            if (value.isEmpty()) {
                                ((LogsViewHolder) holder).type.setText(AmbiUtils.capitalize(button));
                            } else {
                                ((LogsViewHolder) holder).type.setText(AmbiUtils.capitalize(button) + " " + AmbiUtils.capitalize(value));
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Matches "temp" anywhere, ignoring case, so a name like "Temperature" counts.
     */
    boolean isTemperature(String value) {
        return value.toLowerCase().contains("temp");
    }

    // cuts the user name down to at most 16 characters
    private String shortenUser(String user) {
        // A null name, or one of 16 or fewer characters, is returned unchanged.
        if (user != null && user.length() > 16) {
            user = user.substring(0, 16);
        }
        return user;
    }

    public class LogsViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.log_time) AutoResizeTextView date;
        @BindView(R.id.log_value) TextView type;
        @BindView(R.id.log_source) TextView origin;

        public LogsViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.header_textview) AutoResizeTextView header_textview;

        public HeaderViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    public class DateViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.date_textview) TextView date;

        public DateViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

}
