/*
 * Lets the user calibrate one device's temperature and humidity sensor offsets on a shared
 * vertical seek bar and saves them to the server. onCreate shows a progress view and fetches the
 * device with initLoad true. parseDevice reads the stored offsets and latest readings into fields
 * and copies the offsets into the user offsets, then handleDeviceResult reveals the screen and
 * positions the bar. Dragging rewrites the selected mode's user offset. OK either closes when
 * nothing changed or refetches the device with initLoad false, and that fetch's success posts the
 * new offsets through updateDeviceRequest. The edited humidity offset excludes a term of -4 times
 * the temperature offset, which is removed on load and added back on save; each failed request
 * opens a retry dialog.
 */
package com.braterix.remote.airconditioner.mainapp.sensorcompensation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.net.ApiClient;
import com.braterix.remote.airconditioner.net.HttpClientFactory;
import com.braterix.remote.airconditioner.net.ResponseCallback;
import com.braterix.remote.airconditioner.request.DeviceRequest;
import com.braterix.remote.airconditioner.request.DeviceUpdateRequest;
import com.braterix.remote.airconditioner.baseactivity.BaseDeviceActivity;
import com.braterix.remote.airconditioner.mainapp.core.ClimateStatus;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorCompensationActivity extends BaseDeviceActivity {

    @BindView(R.id.content_textview) TextView mContentText;
    @BindView(R.id.compensation_temperature_imageview) ImageView mTemperatureImage;
    @BindView(R.id.compensation_humidity_imageview) ImageView mHumidityImage;
    @BindView(R.id.compensation_seekbar) SensorCompensationVerticalSeekBar mSeekBar;
    @BindView(R.id.compensation_seektext) TextView mSeekText;
    @BindView(R.id.compensation_progressbar) View mProgressBar;
    @BindView(R.id.compensation_scrollview) View mScrollView;
    @BindView(R.id.compensation_layout) View rootView;
    @BindView(R.id.compensation_reset_default_button) Button mResetButton;
    @BindView(R.id.compensation_ok_button) Button mOKButton;
    @BindView(R.id.seekbar_max_textview) TextView mSeekBarMaxText;
    @BindView(R.id.seekbar_min_textview) TextView mSeekBarMinText;

    /**
     * Progress is counted in tenths from the minimum. Temperature progress 0..60 maps to offsets
     * -3.0..+3.0, and humidity progress 0..200 maps to -10.0..+10.0.
     */
    private static final int TEMP_PROGRESS_MAX = 30;
    private static final int TEMP_PROGRESS_MIN = -30;
    private static final int HUMI_PROGRESS_MAX = 100;
    private static final int HUMI_PROGRESS_MIN = -100;
    private static final int TEMP_SCALE = 10;
    private static final int HUMI_SCALE = 10;
    private static final int SEEKMODE_TEMPERATURE = 0;
    private static final int SEEKMODE_HUMIDITY = 1;

    /**
     * Selects which of the two user offsets the single seek bar reads and writes.
     */
    private int mSeekMode = SEEKMODE_TEMPERATURE;
    /**
     * Holds max minus min for the current mode; the initial 60 matches the default temperature
     * mode.
     */
    private int mProgressStep = 60;

    /**
     * Server-side offsets, compared with the user offsets when OK is pressed to decide whether
     * anything must be saved.
     */
    private double mTemperatureAPIOffset = 0;
    private double mHumidityAPIOffset = 0;
    /**
     * Offsets the bar shows and edits. They are copied from the server values only on the initial
     * load, so the refetch before saving keeps the user's choice.
     */
    private double mTemperatureUserOffset = 0;
    private double mHumidityUserOffset = 0;
    // -273 marks a missing sensor reading
    private double mTemperatureSensorData = -273;
    private double mHumiditySensorData = -273;

    /**
     * Passes the device id under the "device_id" extra.
     */
    public static void startActivity(final Activity activity, String deviceId) {
        Intent i = new Intent(activity, SensorCompensationActivity.class);
        i.putExtra("device_id", deviceId);
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_compensation);
        ButterKnife.bind(this);
        setTitle(getString(R.string.DeviceSettings_SensorCompensationCellTitle));
        setV2ActionBarStyle("");

        // Thumb-relative text placement needs the seek bar's real height and Y, which are 0 before
        // layout. The listener waits for a non-zero root height, removes itself so it runs once,
        // then sets up the bar.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {

                        int height = rootView.getHeight();
                        if (height != 0) {
                            // removeOnGlobalLayoutListener exists only from API 16; older versions
                            // offer only the removeGlobalOnLayoutListener name.
                            if (Build.VERSION.SDK_INT < 16) {
                                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            initSeekBar();
                        }
                    }
                }
        );

        // Switching mode swaps icons and text, then redraws the bar from the new mode's stored
        // offset and range.
        mTemperatureImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSeekMode = SEEKMODE_TEMPERATURE;
                mTemperatureImage.setImageResource(R.drawable.sensor_control_temperature_active);
                mHumidityImage.setImageResource(R.drawable.sensor_control_humidity_inactive);
                mContentText.setText(getResources().getString(R.string.SensorCom_CalibrateTemperatureMessage));
                updateSeekBar();
            }
        });

        mHumidityImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSeekMode = SEEKMODE_HUMIDITY;
                mTemperatureImage.setImageResource(R.drawable.sensor_control_temperature_inactive);
                mHumidityImage.setImageResource(R.drawable.sensor_control_humidity_active);
                mContentText.setText(getResources().getString(R.string.SensorCom_CalibrateHumidityMessage));
                updateSeekBar();
            }
        });

        // Resets only the offset of the mode on screen, and to 0 rather than to the server value.
        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSeekMode == SEEKMODE_HUMIDITY) {
                    mHumidityUserOffset = 0;
                } else {
                    mTemperatureUserOffset = 0;
                }
                updateSeekBar();
            }
        });

        mOKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When both offsets still equal the server values the screen closes without a
                // request. Otherwise the device is fetched again, and that fetch's success path
                // performs the update.
                if (mTemperatureUserOffset == mTemperatureAPIOffset
                        && mHumidityUserOffset == mHumidityAPIOffset) {
                    finish();
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mScrollView.setVisibility(View.INVISIBLE);
                    getDeviceRequest(mDeviceId, false);
                }
            }
        });

        // Content stays hidden until the first device response arrives.
        mProgressBar.setVisibility(View.VISIBLE);
        mScrollView.setVisibility(View.INVISIBLE);

        getDeviceRequest(mDeviceId, true);
    }

    private void initSeekBar() {
        // Runs before the listener is attached, so this first setProgress cannot write back into
        // the user offsets. The bar is positioned again once the device data arrives.
        updateSeekBar();
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mSeekMode == SEEKMODE_HUMIDITY) {
                    // Progress back to offset, e.g. humidity progress 150 gives (150 - 100) / 10 =
                    // 5.0.
                    mHumidityUserOffset = (progress + HUMI_PROGRESS_MIN) / (double) HUMI_SCALE;
                } else {
                    mTemperatureUserOffset = (progress + TEMP_PROGRESS_MIN) / (double) TEMP_SCALE;
                }
                displaySensorValue(progress);
                mSeekText.setY(setSeekTextPosition(progress));
                // Any progress change is treated as user input here, which enables both buttons.
                updateButton(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSeekBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stops the scrolling parent from taking vertical drags while the thumb is
                        // held, and hands control back on release.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Forwards the event to the seek bar's own handler and consumes it.
                v.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Redraws the bar for the current mode: sets the range, converts the stored offset to
     * progress, updates the labels and the value text, and refreshes the buttons.
     */
    private void updateSeekBar() {
        int progressAmount;
        if (mSeekMode == SEEKMODE_HUMIDITY) {
            // Humidity range is 200 steps; for example an offset of -2.5 becomes -25 + 100 = 75.
            mProgressStep = HUMI_PROGRESS_MAX - HUMI_PROGRESS_MIN;
            mSeekBar.setMax(mProgressStep);
            // Offset to progress: 1.5 * 10 + 30 = 45 for temperature. The result is rounded to
            // the nearest step.
            progressAmount = (int) Math.round(mHumidityUserOffset * HUMI_SCALE - HUMI_PROGRESS_MIN);
            mSeekBarMaxText.setText("+" + 10 + "%");
            mSeekBarMinText.setText("-" + 10 + "%");
        } else {
            mProgressStep = TEMP_PROGRESS_MAX - TEMP_PROGRESS_MIN;
            mSeekBar.setMax(mProgressStep);
            progressAmount = (int) Math.round(mTemperatureUserOffset * TEMP_SCALE - TEMP_PROGRESS_MIN);
            // The metric labels match the ±3.0 temperature offset range.
            if (AmbiApplication.getInstance().isMetricUnit()) {
                mSeekBarMaxText.setText("+3°");
                mSeekBarMinText.setText("-3°");
            } else {
                // 3 * 1.8 = 5.4
                mSeekBarMaxText.setText("+" + AmbiUtils.formatDegrees(false, 5.4f));
                mSeekBarMinText.setText(AmbiUtils.formatDegrees(false, -5.4f));
            }
        }
        // The bar, text, label position and buttons are all derived from the same progressAmount,
        // so they stay consistent.
        mSeekBar.setProgress(progressAmount);
        displaySensorValue(progressAmount);
        mSeekText.setY(setSeekTextPosition(progressAmount));
        // Passing false leaves the reset button enabled only while the current offset is non-zero.
        updateButton(false);
    }

    /**
     * Reset is enabled after user input or while the current mode's offset differs from 0, and
     * dimmed otherwise. OK is enabled once anything differs from the server values.
     */
    private void updateButton(boolean fromUser) {
        if (mSeekMode == SEEKMODE_HUMIDITY) {
            if (fromUser || mHumidityUserOffset != 0) {
                mResetButton.setEnabled(true);
                mResetButton.setTextColor(getResources().getColor(R.color.ambi_main_color_enabled));
            } else {
                mResetButton.setEnabled(false);
                mResetButton.setTextColor(getResources().getColor(R.color.ambi_main_color_half));
            }
        } else {
            if (fromUser || mTemperatureUserOffset != 0) {
                mResetButton.setEnabled(true);
                mResetButton.setTextColor(getResources().getColor(R.color.ambi_main_color_enabled));
            } else {
                mResetButton.setEnabled(false);
                mResetButton.setTextColor(getResources().getColor(R.color.ambi_main_color_half));
            }
        }
        // This method only ever enables OK; nothing in this class disables it.
        if (fromUser
                || mHumidityUserOffset != mHumidityAPIOffset
                || mTemperatureUserOffset != mTemperatureAPIOffset) {
            mOKButton.setEnabled(true);
        }
    }

    /**
     * Value is a progress amount. It is shown as the offset alone when no reading exists, or as
     * the reading with the offset applied.
     */
    private void displaySensorValue(final double value) {
        if (mSeekMode == SEEKMODE_HUMIDITY) {
            double displayValue;
            if(mHumiditySensorData == -273) {
                displayValue = (value + HUMI_PROGRESS_MIN) / HUMI_SCALE;
            } else {
                // With a reading, humidity = reading + humidity offset - 4 × temperature offset,
                // e.g. 40 + 5.0 - 4 × 0.5 = 43.0.
                displayValue = mHumiditySensorData + (value + HUMI_PROGRESS_MIN) / HUMI_SCALE
                        + mTemperatureUserOffset * -4;
            }
            mSeekText.setText(AmbiUtils.formatPercent(false, displayValue));
        } else {
            double displayValue;
            if(mTemperatureSensorData == -273) {
                displayValue = (value + TEMP_PROGRESS_MIN) / TEMP_SCALE;
            } else {
                // For example, a reading of 22.0 with progress 45 shows 1.5 + 22.0 = 23.5.
                displayValue = (value + TEMP_PROGRESS_MIN) / TEMP_SCALE + mTemperatureSensorData;
            }
            // An offset alone is a difference, so Fahrenheit scales it by 1.8 without adding 32.
            mSeekText.setText(mTemperatureSensorData == -273 && !AmbiApplication.getInstance().isMetricUnit() ? AmbiUtils.formatDegrees(false, displayValue * 1.8) : AmbiUtils.formatDegreesConverted(false, displayValue,!AmbiApplication.getInstance().isMetricUnit()));
        }
    }

    /**
     * Converts progress to a pixel distance from the top of the usable track, with the maximum at
     * the top. Example: height 500, thumb offset 20, max 60, progress 45 gives p = 0.25 and (500 -
     * 40) × 0.25 = 115.
     */
    private int calSeekPosition(final int progress) {
        float p = 1.0f - (float)progress / (float)mSeekBar.getMax();
        return (int)((mSeekBar.getHeight() - 2 * mSeekBar.getThumbOffset()) * p);
    }

    /**
     * Adds the bar's own Y and half the thumb offset, using integer division, so the value text
     * follows the thumb.
     */
    private float setSeekTextPosition(final int progress) {
        return (mSeekBar.getY() + calSeekPosition(progress) + mSeekBar.getThumbOffset() / 2);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fetches the device's offsets and readings. initLoad true reveals the screen on success;
     * initLoad false treats the fetch as the first step of saving and continues to the update.
     */
    private void getDeviceRequest(final String deviceId, final boolean initLoad) {
        ApiClient.getInstance().getRequestManager().addRequest(new DeviceRequest(deviceId), new ResponseCallback() {
            @Override
            public Object parseResponse(Object response) {
                return parseDevice((JSONObject) response);
            }

            @Override
            public void onResult(Object result) {
                handleDeviceResult((String) result);
            }

            // Returns "OK" on a parsed response and null otherwise; handleDeviceResult shows the
            // failure dialog for null.
            public String parseDevice(final JSONObject response) {

                Log.e("ambireq", "Get Device: " + response);
                if (response != null) {
                    try {
                        mTemperatureAPIOffset = response.getDouble("temperature_device_offset");
                        // the device humidity offset includes -4 times the temperature offset
                        mHumidityAPIOffset = response.getDouble("humidity_device_offset") -
                                mTemperatureAPIOffset * -4;

                        // Without a sensors object the reading fields keep their earlier values,
                        // which start at -273.
                        if(response.has("sensors") && !response.isNull("sensors")) {
                            JSONObject sensors = response.getJSONObject("sensors");

                            ClimateStatus climateStatus = AmbiApplication.getInstance().getAppDataManager().getStatus(deviceId);

                            // get latest temperature values
                            try {
                                JSONArray tempArray = sensors.getJSONObject("temperature").getJSONArray("data");
                                // an empty array means no reading is available
                                if(tempArray.length() > 0) {
                                    // The first entry's created_on string is matched against the
                                    // cached status. On a match the cached temperature is reused;
                                    // otherwise the reading is recomputed and written into the
                                    // cache.
                                    String temperatureUnit = tempArray.getJSONObject(0)
                                            .getString("created_on");

                                    if(climateStatus.getTemperatureUnit().equals(temperatureUnit)) {
                                        mTemperatureSensorData = climateStatus.getTemperature();
                                    } else {
                                        // Removes the server offset to get the raw reading, e.g.
                                        // 23.0 - 1.0 = 22.0; the chosen offset is added back for
                                        // display.
                                        mTemperatureSensorData = tempArray.getJSONObject(0)
                                                .getDouble("value") - mTemperatureAPIOffset;
                                        AmbiApplication.getInstance().getAppDataManager()
                                                .getStatus(deviceId).setTemperature(
                                                mTemperatureAPIOffset,
                                                mTemperatureSensorData,
                                                temperatureUnit);
                                    }
                                } else {
                                    mTemperatureSensorData = -273;
                                }
                            } catch (JSONException je){
                                // A missing temperature object or data array counts as no reading.
                                mTemperatureSensorData = -273;
                            }

                            // get latest humidity values
                            try {
                                JSONArray humidArray = sensors.getJSONObject("humidity").getJSONArray("data");
                                // an empty array means no reading is available
                                if(humidArray.length() > 0) {
                                    String humidityUnit = humidArray.getJSONObject(0)
                                            .getString("created_on");

                                    if(climateStatus.getHumidityUnit().equals(humidityUnit)) {
                                        mHumiditySensorData = climateStatus.getHumidity();
                                    } else {
                                        // Subtracts the full device humidity offset, e.g. 4.0 +
                                        // 0.5 × -4 = 2.0.
                                        mHumiditySensorData = humidArray.getJSONObject(0)
                                                .getDouble("value") - (mHumidityAPIOffset + mTemperatureAPIOffset * -4);
                                        AmbiApplication.getInstance().getAppDataManager()
                                                .getStatus(deviceId).setHumidity(
                                                mHumidityAPIOffset,
                                                mHumiditySensorData,
                                                humidityUnit);
                                    }
                                } else {
                                    mHumiditySensorData = -273;
                                }
                            } catch (JSONException je){
                                mHumiditySensorData = -273;
                            }
                        }

                        // Only the first load seeds the user offsets; a refetch before saving
                        // leaves the user's values untouched.
                        if (initLoad) {
                            mTemperatureUserOffset = mTemperatureAPIOffset;
                            mHumidityUserOffset = mHumidityAPIOffset;
                        }

                        return "OK";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A null response or any JSON error on the offsets leads here.
                return null;
            }

            // Continues the flow chosen by initLoad on success, or opens a retry dialog on
            // failure.
            public void handleDeviceResult(final String status) {
                if (status != null) {
                    if (initLoad) {
                        mProgressBar.setVisibility(View.GONE);
                        mScrollView.setVisibility(View.VISIBLE);
                        updateSeekBar();
                    } else {
                        updateDeviceRequest(deviceId);
                    }
                } else {
                    displayFailGetAPIMessage(initLoad);
                }
            }

            @Override
            public void onError(VolleyError error) {
                // networkResponse is null when no HTTP response arrived, so an empty status code
                // is logged in that case.
                Log.e("ambireq", "Get Device Error: " + error + ":" + (error.networkResponse == null ? "" : error.networkResponse.statusCode));
                displayFailGetAPIMessage(initLoad);
            }
        }, "DeviceDetail");
    }

    /**
     * Posts the user offsets to the device, then closes the screen on success or offers a retry on
     * error.
     */
    private void updateDeviceRequest(final String deviceId) {
        final long mMeasureTime = System.currentTimeMillis();

        // Adds back the term removed on load, e.g. 4.0 + 0.5 × -4 = 2.0, the value the server
        // originally held.
        final double finalHumidityOffset = mHumidityUserOffset +
                mTemperatureUserOffset * -4;

        DeviceUpdateRequest request = new DeviceUpdateRequest(
                deviceId,
                AmbiApplication.getInstance().getAppDataManager().getController(deviceId).getHost(),
                "",
                String.valueOf(mTemperatureUserOffset),
                String.valueOf(finalHumidityOffset));

        ApiClient.getInstance().getRequestManager().addRequest(request, new ResponseCallback() {
            @Override
            public Object parseResponse(Object response) {
                return parseUpdateResponse((JSONObject) response);
            }

            @Override
            public void onResult(Object result) {
                handleUpdateResult((Void) result);
            }

            public Void parseUpdateResponse(final JSONObject response) {
                // Only logs the outcome with the request start time; returns null because the
                // result carries nothing.
                HttpClientFactory.logApiSuccess(response, "SensorCom - TempOffset: " +
                        mTemperatureUserOffset +
                        " UserHumiOffset: " + mHumidityUserOffset +
                        " FinalHumiOffset: " + finalHumidityOffset
                        , mMeasureTime, "POST", "Device", deviceId);
                return null;
            }

            public void handleUpdateResult(final Void result) {
                // A successful save closes the calibration screen.
                finish();
            }

            @Override
            public void onError(VolleyError error) {
                Log.e("ambireq", "Update Device Error: " + error + ":" + (error.networkResponse == null ? "" : error.networkResponse.statusCode));
                HttpClientFactory.logApiError(error, mMeasureTime, "POST", "Device", deviceId);
                displayFailUpdateAPIMessage();
            }
        }, "DeviceOnline");
    }


    /**
     * Uses the update-error text when the failed fetch was part of saving. Try again repeats the
     * fetch with the same initLoad, and cancel closes the screen.
     */
    private void displayFailGetAPIMessage(final boolean initLoad) {
        Resources res = getResources();
        String confirmButtonText = res.getString(R.string.SensorCom_GetDevice_Volley_Error);
        if (!initLoad) {
            confirmButtonText = res.getString(R.string.SensorCom_UpdateDevice_Volley_Error);
        }
        final AppDialog dialog = AppDialog.newSingleButtonDialog(
                res.getString(R.string.DeviceSettings_SensorCompensationCellTitle),
                confirmButtonText,
                res.getString(R.string.CommonString_TryAgain),
                res.getString(R.string.CommonString_Cancel));
        dialog.setListener(new AppDialog.DialogListener() {
            @Override
            public void onResult(ButtonAction action, int res, String value1, String value2) {
                if (action == ButtonAction.CONFIRM) {
                    getDeviceRequest(mDeviceId, initLoad);
                } else {
                    finish();
                }
                // Drops the listener after the first answer so the dialog keeps no reference to
                // this activity.
                dialog.setListener(null);
            }
        });
        dialog.attachActivity(this);
    }

    /**
     * Try again reposts with the user offsets current at that moment; cancel closes the screen
     * without saving.
     */
    private void displayFailUpdateAPIMessage() {
        Resources res = getResources();
        String confirmButtonText = res.getString(R.string.SensorCom_UpdateDevice_Volley_Error);
        AppDialog dialog = AppDialog.newSingleButtonDialog(
                res.getString(R.string.DeviceSettings_SensorCompensationCellTitle),
                confirmButtonText,
                res.getString(R.string.CommonString_TryAgain),
                res.getString(R.string.CommonString_Cancel));
        dialog.setListener(new AppDialog.DialogListener() {
            @Override
            public void onResult(ButtonAction action, int res, String value1, String value2) {
                if (action == ButtonAction.CONFIRM) {
                    updateDeviceRequest(mDeviceId);
                } else {
                    finish();
                }
            }
        });
        dialog.attachActivity(this);
    }
}
