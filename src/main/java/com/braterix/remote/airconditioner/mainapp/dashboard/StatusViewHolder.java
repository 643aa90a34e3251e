/*
 * Inflates the device status bar, adds it to the parent, and updates its sensor readings, comfort
 * level and status message. A value of -273 stands for "no reading" and hides the matching text
 * and icon. setStatusMessage can hide the comfort and sensor fields; a later updateSensorValues or
 * setComfortLevel makes them visible again.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.ui.StatusIconBar;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;
import com.braterix.remote.airconditioner.mainapp.util.ThemeColors;

public class StatusViewHolder {

    @BindView(R.id.device_sensor_data_temperature)
    TextView mTextTemp;
    @BindView(R.id.device_sensor_data_humidity)
    TextView mTextHumi;
    @BindView(R.id.device_sensor_icon_temperature)
    View mIconTemp;
    @BindView(R.id.device_sensor_icon_humidity)
    View mIconHumi;
    @BindView(R.id.device_title_comfort_text)
    AutoResizeTextView mComfortText;
    @BindView(R.id.device_title_comfort_icon)
    ImageView mComfortIcon;
    @BindView(R.id.device_title_comfort)
    View mComfortView;
    @BindView(R.id.device_title_status_text)
    TextView mStatusTextView;

    String[] comfortStrings;
    private View.OnClickListener comfortClickListener;

    public StatusViewHolder(ViewGroup parent) {

        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.new_device_statusbar, parent, false);
        // Binding must happen before the views below are used, because until then the fields are
        // null.
        ButterKnife.bind(this, view);

        new ThemeColors(parent.getContext());

        parent.addView(view);

        // Comfort labels are indexed by comfort level; setComfortLevel clamps to this array's
        // size.
        comfortStrings = parent.getResources().getStringArray(R.array.comfort_strings);
        mComfortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so it may be set after construction.
                if (comfortClickListener != null) {
                    comfortClickListener.onClick(view);
                }
            }
        });
        // The status message starts hidden until setStatusMessage shows it.
        mStatusTextView.setVisibility(View.GONE);


    }

    public void setComfortClickListener(View.OnClickListener listener) {
        this.comfortClickListener = listener;
    }

    public void updateSensorValues(double temperatureCelsius, double humidity) {

        // The text is set before the visibility check, so a -273 reading is still formatted but
        // then hidden. The check compares the raw Celsius input, not the converted display value.
        mTextTemp.setText(AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(temperatureCelsius)));
        mTextHumi.setText(AmbiUtils.formatPercent(false, humidity));
        if (temperatureCelsius == -273.0) {
            mTextTemp.setVisibility(View.GONE);
            mIconTemp.setVisibility(View.GONE);
        } else {
            mTextTemp.setVisibility(View.VISIBLE);
            mIconTemp.setVisibility(View.VISIBLE);
        }
        // Humidity uses the same -273 value to mean no reading.
        if (humidity == -273) {
            mTextHumi.setVisibility(View.GONE);
            mIconHumi.setVisibility(View.GONE);
        } else {
            mTextHumi.setVisibility(View.VISIBLE);
            mIconHumi.setVisibility(View.VISIBLE);
        }
    }

    public void setComfortLevel(int comfortLevel) {

        // Clamps into the label range. With five labels, 7 becomes 4 and -2 becomes 0. The
        // temperature icon array must be at least as long as the label array.
        int cappedComfort = Math.min(Math.max(0, comfortLevel), comfortStrings.length - 1);

        mComfortView.setVisibility(View.VISIBLE);
        mComfortIcon.setImageResource(StatusIconBar.temperatureIcons[cappedComfort]);
        mComfortText.setText(AmbiUtils.capitalize(comfortStrings[cappedComfort]));
    }

    public void setStatusMessage(boolean show, String message, boolean disableAll) {
        // disableAll wins over show. It hides the message and comfort views but leaves the sensor
        // fields as they were.
        if (disableAll) {
            mStatusTextView.setVisibility(View.GONE);
            mComfortView.setVisibility(View.GONE);
        } else if (show) {
            mStatusTextView.setText(message);
            mStatusTextView.setVisibility(View.VISIBLE);
            mComfortView.setVisibility(View.GONE);
            mTextHumi.setVisibility(View.GONE);
            mIconHumi.setVisibility(View.GONE);
            mTextTemp.setVisibility(View.GONE);
            mIconTemp.setVisibility(View.GONE);
        } else {
            // The message is hidden and the other views keep their current visibility.
            mStatusTextView.setVisibility(View.GONE);
        }
    }
}
