/*
 * Turns a comfort-feedback choice into new humidex values for one device, then sends the feedback
 * through that device's poller. submitFeedback reads the current humidex, temperature and humidity
 * and builds a humidex scale around the chosen index. It stores the scale and a target in the
 * device's modes, starts the poller's transmit timer and then calls sendFeedback. In both methods
 * the param argument serves as the device id.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.main;

import android.content.Context;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.mainapp.settings2.SettingValue;

import java.util.Arrays;

public class FeedbackController {

    public void submitFeedback(Context context, int index, String feedback, String param, FeedbackCallback callback) {
        String deviceId = param;

        double hxd = AmbiApplication.getInstance().getAppDataManager().getController(deviceId).getHumidex();
        double temperature = AmbiApplication.getInstance().getAppDataManager().getController(deviceId).getTemperature();
        double humidity = AmbiApplication.getInstance().getAppDataManager().getController(deviceId).getHumidity();

        double[] scale = new double[7];
        double[] reverse = new double[7];

        for (int i = 0; i < scale.length; i++) {
            // Entries drop by 1.5 per step, and the entry at the chosen index equals the current
            // humidex. With hxd 30 and index 2 this gives [33, 31.5, 30, 28.5, 27, 25.5, 24].
            scale[i] = hxd + 1.5 * (index - i);
            // Each pass writes the same value, hxd + 1.5 × (index − 3), so every entry of reverse
            // holds it. With hxd 30 and index 2, that is 28.5.
            reverse[scale.length - 1 - i] = hxd + 1.5 * (index - 3);
        }

        // index must be 0 to 6, or this lookup throws.
        double feedbackValue = reverse[index];
        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=HUMIDEX"
                + " current_humidex=" + hxd
                + " feedback_index=" + index
                + " target_humidex=" + feedbackValue
                + " scale=" + Arrays.toString(scale)
                + " current_temperature=" + temperature
                + " current_humidity=" + humidity);
        AmbiApplication.getInstance().getAppDataManager().getModes(deviceId).setHumidexValues(scale);
        AmbiApplication.getInstance().getAppDataManager().getModes(deviceId).setHumidity(feedbackValue);
        AmbiApplication.getInstance().getAppDataManager().getPoller(deviceId).startTransmitTimer(new SettingValue(""));

        // Passes false as the final flag to the poller.
        sendFeedback(context, index, feedback, param, callback, false);
    }

    public void sendFeedback(Context context, int index, String feedback, String param, FeedbackCallback callback, boolean b) {
        String deviceId = param;
        // the feedback index is sent mirrored around the "comfortable" entry (3)
        AmbiApplication.getInstance().getAppDataManager().getPoller(deviceId).applyComfortFeedback(context, callback, 3 - index, b);
    }

    public interface FeedbackCallback {
        void onResult(boolean result);
    }
}
