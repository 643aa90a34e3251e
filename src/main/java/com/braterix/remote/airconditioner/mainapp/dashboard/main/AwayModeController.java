/*
 * Drives a vertical drag slider on an air-conditioner dashboard, drawing fading dot tracks above
 * and below a drag handle, threshold labels, and, in AWAY mode, a panel of three preset icons.
 * Drag callbacks from the bound view open the overlay through show, rebuild the pending command in
 * moveTo, and redraw dots in refreshDots. A Handler-posted runnable closes the overlay after a
 * delay. Closing hands the last pending command to the device poller's transmit timer unless
 * pauseTransmit has set userDragging. bind must run before any method that touches views, and the
 * static hideDelay is shared by every instance.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.main;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.control.AwayMode;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.settings2.SettingValue;
import com.braterix.remote.airconditioner.mainapp.core.DeviceRegistry;
import com.braterix.remote.airconditioner.mainapp.dashboard.callbacks.ColorScale;
import com.braterix.remote.airconditioner.mainapp.dashboard.callbacks.ModeSelectionListener;
import com.braterix.remote.airconditioner.mainapp.dashboard.callbacks.PowerToggleListener;
import com.braterix.remote.airconditioner.mainapp.dashboard.controls.SliderMath;
import com.braterix.remote.airconditioner.mainapp.dashboard.views.ConstrainedDragAndDropView;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.ViewVisibility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AwayModeController {

    private PowerToggleListener callback;

    private ColorScale curveProvider;
    private ModeSelectionListener statusListener;
    private String upperText = "";
    private String lowerText = "";
    private ConstrainedDragAndDropView dragView;
    private ViewGroup dotContainer;
    private View dragHandle;
    private TextView upperLabel;
    private TextView lowerLabel;
    private View awayPanel;
    private ImageView coolingIcon;
    private ImageView dryingIcon;
    private ImageView heatingIcon;
    private String deviceId;
    private DeviceRegistry deviceManager;

    /**
     * Set at drag start when mode is not OFF, and by applyPreset; cleared by close. pauseTransmit
     * and resumeTransmit act only while it is true.
     */
    private boolean transmitPending;
    /**
     * Selects the dot colour curve and the icon set; setMode closes the overlay before it changes.
     */
    private ControlMode mode;
    /**
     * Last mode forwarded to the status listener; starting at UNKNOWN lets the first real report
     * through.
     */
    private ControlMode reportedMode;

    private boolean dragAllowed;
    private boolean active;
    /**
     * Set only by pauseTransmit and cleared at drag start; while true, drag moves and dot taps are
     * ignored and close does not start the transmit timer.
     */
    private boolean userDragging;
    /**
     * Rebuilt by every moveTo; whatever it holds when close runs is what the poller transmits.
     */
    private SettingValue pendingCommand;
    /**
     * Cached pixel size of one dot; 0 means it has not been computed yet.
     */
    private int dotSizePx;
    private Handler handler;
    /**
     * Handle Y recorded at drag start, compared in moveTo to choose temp_up or temp_down.
     */
    private float dragStartY;
    private final int dotTag = 24;
    /**
     * Static, so a change made by one instance affects the next close scheduled by any other.
     */
    private static int hideDelay = 3500;

    private Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            close();
        }
    };

    /**
     * new Handler() binds to the calling thread's Looper, so the constructor must run on a thread
     * that has one, normally the main thread.
     */
    public AwayModeController(String deviceId) {
        this.deviceManager = AmbiApplication.getInstance().getAppDataManager();
        this.transmitPending = false;
        this.mode = ControlMode.OFF;
        this.reportedMode = ControlMode.UNKNOWN;
        this.dragAllowed = true;
        this.active = false;
        this.userDragging = false;
        this.pendingCommand = new SettingValue("");
        this.dotSizePx = 0;
        this.handler = new Handler();
        this.dragStartY = 0.0F;
        this.deviceId = deviceId;
    }

    public void setCallback(PowerToggleListener callback) {
        this.callback = callback;
    }

    public void setStatusListener(ModeSelectionListener statusListener) {
        this.statusListener = statusListener;
    }

    public void setCurveProvider(ColorScale curveProvider) {
        this.curveProvider = curveProvider;
    }

    /**
     * Converts 4dp to pixels once and reuses it; a zero result is recomputed on every call.
     */
    private int getDotSize() {
        if (this.dotSizePx != 0) {
            return this.dotSizePx;
        } else {
            this.dotSizePx = AmbiUtils.dpToPx(this.getContext(), 4.0F);
            return this.dotSizePx;
        }
    }

    private Context getContext() {
        return AmbiApplication.getInstance().getApplicationContext();
    }

    /**
     * Each dot is one dot wide and tall, with one dot of side margin and half a dot above and
     * below. Tapping a dot rebuilds the pending command and restarts the close timer, as a drag
     * move does.
     */
    private ImageView createDotView() {
        ImageView dot = new ImageView(this.getContext());
        dot.setImageResource(R.drawable.dashboard_temperature_dot);
        // Tag 24 is how removeDots later tells dots apart from the container's other children.
        dot.setTag(Integer.valueOf(24));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.getDotSize(), this.getDotSize());
        params.setMargins(this.getDotSize(), this.getDotSize() / 2, this.getDotSize(), this.getDotSize() / 2);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        dot.setLayoutParams(params);
        dot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(AwayModeController.this.dragAllowed && !AwayModeController.this.userDragging) {
                    AwayModeController.this.moveTo(view.getY(), true);
                }

            }
        });
        return dot;
    }

    /**
     * Collects the tagged children first and removes them afterwards, because removing by index
     * inside the first loop would shift later children down and skip some.
     */
    public void removeDots() {
        ArrayList dots = new ArrayList();

        for(int index = 0; index < this.dotContainer.getChildCount(); ++index) {
            View child = this.dotContainer.getChildAt(index);
            if(child.getTag() != null && ((Integer)child.getTag()).intValue() == 24) {
                dots.add(child);
            }
        }

        Iterator iterator = dots.iterator();

        while(iterator.hasNext()) {
            View dot = (View)iterator.next();
            this.dotContainer.removeView(dot);
        }

    }

    /**
     * Redraws both dot tracks from the handle's current edges; returns early when inactive, in a
     * mode without a slider, or before a dot size is known. upperValue and lowerValue are accepted
     * but the layout uses only the geometry.
     */
    public void layoutDots(double handleTop, double handleBottom, int containerHeight, float upperValue, float lowerValue) {
        if(!this.isActive()) {
            return;
        }
        if(this.mode != ControlMode.TEMPERATURE && this.mode!=ControlMode.MANUAL && this.mode!=ControlMode.AWAY) {
            return;
        }
        int dotSize = this.getDotSize();
        if(dotSize == 0) {
            return;
        }
        int spacing = dotSize * 2;
        this.removeDots();
        // Dots stop 15dp short of the handle's top edge, adjusted by its bottom padding.
        double upperLimit = handleTop + (double)this.dragHandle.getPaddingBottom() - (double) AmbiUtils.dpToPx(this.getContext(), 15.0F);

        // Dots step down from one spacing below the top and appear only below the upper label plus
        // 8dp. Alpha rises from 0.2 to 0.9 toward the handle: with upperLimit 200, a dot at y=100
        // gets 100/200*0.7+0.2 = 0.55.
        for(int dotY = spacing; (double)(dotY + dotSize) < upperLimit; dotY += spacing) {
            if((double)(dotY + dotSize) > (double)this.upperLabel.getBottom() + (double) AmbiUtils.dpToPx(this.getContext(), 8.0F)) {
                ImageView dot = this.createDotView();
                dot.setAlpha((float)((double)dotY / upperLimit * 0.7F + 0.2F));
                this.dotContainer.addView(dot);
                dot.setY((float)dotY);
            }
        }

        int bottomEdge = containerHeight - dotSize;
        double lowerLimit = handleBottom - (double)this.dragHandle.getPaddingTop();

        // Dots step up from the bottom and must sit 8dp above the lower label. Alpha is 0.9 next
        // to the handle and 0.2 at the bottom: with lowerLimit 300 and bottomEdge 500, y=400 gives
        // 0.2+(1-0.5)*0.7 = 0.55.
        for(int dotY = bottomEdge - spacing; (double)dotY > lowerLimit; dotY -= spacing) {
            if((double)dotY < (double)this.lowerLabel.getTop() - (double) AmbiUtils.dpToPx(this.getContext(), 8.0F)) {
                ImageView dot = this.createDotView();
                dot.setAlpha((float)(0.2F + (1.0D - ((double)dotY - lowerLimit) / ((double)bottomEdge - lowerLimit)) * 0.7F));
                this.dotContainer.addView(dot);
                dot.setY((float)dotY);
            }
        }

        // A label is blanked while the handle overlaps it. It fades in only when it was empty, so
        // repeated layouts during a drag do not restart the fade.
        if(handleTop <= (double)this.upperLabel.getBottom()) {
            this.upperLabel.setText("");
        } else {
            if(this.upperLabel.getText().length() == 0) {
                ViewVisibility.fadeIn(this.upperLabel);

            }
            this.upperLabel.setText(this.upperText);
        }

        if(handleBottom >= (double)this.lowerLabel.getTop()) {
            this.lowerLabel.setText("");

        } else {
            if(this.lowerLabel.getText().length() == 0) {
                ViewVisibility.fadeIn(this.lowerLabel);
            }

            this.lowerLabel.setText(this.lowerText);
        }
    }

    public void setUpperText(String text) {
        this.upperText = text;
    }

    public void setLowerText(String text) {
        this.lowerText = text;
    }

    /**
     * Needs the labels from bind; the next layoutDots shows nothing until new texts are set.
     */
    public void clearTexts() {
        this.upperText = "";
        this.lowerText = "";
        this.upperLabel.setText("");
        this.lowerLabel.setText("");
    }

    // Later closes use the shorter delay.
    private void scheduleClose() {
        // Cancelling first keeps a single close queued. The delay is read before the reset to
        // 1500, so this call uses whatever the caller last set.
        this.handler.removeCallbacks(this.closeRunnable);
        this.handler.postDelayed(this.closeRunnable, hideDelay);
        hideDelay = 1500;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Shows the track that holds the dots, without opening the overlay.
     */
    public void showControls() {
        ViewVisibility.fadeIn(this.dotContainer);
    }

    /**
     * Does nothing when already open or when dragging is disabled. In AWAY mode the delay is
     * raised to 3500 so the preset panel stays up longer.
     */
    private void show() {
        if(this.isActive() || !this.dragAllowed) {
            return;
        }
        hideDelay = 1500;
        if(this.mode == ControlMode.AWAY) {
            boolean heatingSupported = AmbiApplication.getInstance().getAppDataManager().getSettings(this.deviceId).supportsHeat();
            AwayMode awayMode = AmbiApplication.getInstance().getAppDataManager().getModes(this.deviceId).getTemperatureType();
            this.heatingIcon.setVisibility(View.VISIBLE);
            // Heating stays visible without heat support only when heating is already the selected
            // preset.
            if(!heatingSupported && awayMode != AwayMode.TEMPERATURE_LOWER) {
                this.heatingIcon.setVisibility(View.GONE);
            }

            this.awayPanel.setVisibility(View.VISIBLE);
            ViewVisibility.fadeIn(this.awayPanel);
            hideDelay =3500;
            if(this.statusListener != null) {
                this.statusListener.onDismissed();
            }
        }

        ViewVisibility.fadeIn(this.dotContainer);
        this.active = true;
        this.notifyCallback();
    }

    /**
     * Passes true to the power-toggle listener; show, close and applyPreset all call it.
     */
    private void notifyCallback() {
        if(this.callback != null) {
            this.callback.onPowerChanged(true);
        }

    }

    /**
     * Cancels any queued close even when already inactive. The overlay state is cleared and the
     * dots removed before the poller is handed the pending command.
     */
    public void close() {
        this.handler.removeCallbacks(this.closeRunnable);
        if(!this.isActive()) {
            return;
        }

        Log.e("ambiaway","closing");
        ViewVisibility.fadeOut(this.awayPanel);
        this.active = false;
        this.transmitPending = false;
        this.notifyCallback();
        this.removeDots();
        if(!this.userDragging) {
            Log.e("ambiaway","Transmit timer");
            this.deviceManager.getPoller(this.deviceId).startTransmitTimer(this.pendingCommand);
        }

    }

    /**
     * Stores the chosen preset and restarts the poller's request timer. It then rebuilds the label
     * texts before redrawing the dots at the handle's current position, so the labels show the new
     * preset, and gives the panel the long close delay.
     */
    private void applyPreset(AwayMode awayMode) {
        this.deviceManager.getModes(this.deviceId).setTemperatureType(awayMode);
        // transmitPending is cleared while the callback runs and then set again, so it ends true.
        this.transmitPending = false;
        this.notifyCallback();
        this.transmitPending = true;
        this.deviceManager.getPoller(this.deviceId).startRequestTimer();
        this.updateLabels(awayMode);
        this.layoutDots((double)this.dragHandle.getY(), (double)(this.dragHandle.getY() + (float)this.dragHandle.getHeight()), this.dragView.getHeight(), SliderMath.fractionToValue(awayMode, 1.0F), SliderMath.fractionToValue(awayMode, 0.0F));
        hideDelay = 3500;
        this.scheduleClose();
    }

    /**
     * Label values are the preset's range ends at fractions 1 and 0. Humidity is shown as a
     * rounded percent, for example 27.6 becomes "28%"; temperature is converted to the display
     * unit, rounded, then formatted as degrees.
     */
    public void updateLabels(AwayMode awayMode) {
        float upperValue = SliderMath.fractionToValue(awayMode, 1.0F);
        float lowerValue = SliderMath.fractionToValue(awayMode, 0.0F);
        String upper = awayMode == AwayMode.HUMIDITY_UPPER?Math.round(upperValue) + "%":AmbiUtils.formatDegrees(false,Math.round(AmbiApplication.toDisplayTemperature(upperValue)));
        String lower = awayMode == AwayMode.HUMIDITY_UPPER?Math.round(lowerValue) + "%":AmbiUtils.formatDegrees(false, Math.round(AmbiApplication.toDisplayTemperature(lowerValue)));
        this.setUpperText(upper);
        this.setLowerText(lower);

    }


    /**
     * Stores the views and wires every listener; the preset panel starts invisible, and the preset
     * icons do nothing while the overlay is inactive.
     */
    public void bind(final ConstrainedDragAndDropView dragView,final  View dragHandle,final  TextView upperLabel, final  TextView lowerLabel,final  ViewGroup awayPanel,final ViewGroup dotContainer,final  View closeArea) {
        this.dragView = dragView;
        this.dotContainer = dotContainer;
        this.dragHandle = dragHandle;
        this.upperLabel = upperLabel;
        this.lowerLabel = lowerLabel;
        this.awayPanel = awayPanel;
        this.coolingIcon = (ImageView)awayPanel.findViewById(R.id.device_away_mode_cooling);
        this.dryingIcon = (ImageView)awayPanel.findViewById(R.id.device_away_mode_drying);
        this.heatingIcon = (ImageView)awayPanel.findViewById(R.id.device_away_mode_heating);
        closeArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AwayModeController.this.close();
            }
        });
        this.awayPanel.setVisibility(View.INVISIBLE);
        this.coolingIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(!AwayModeController.this.isActive()) {
                    return;
                }
                AwayModeController.this.applyPreset(AwayMode.TEMPERATURE_UPPER);
            }
        });
        this.dryingIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(!AwayModeController.this.isActive()) {
                    return;
                }
                AwayModeController.this.applyPreset(AwayMode.HUMIDITY_UPPER);
            }
        });
        this.heatingIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(!AwayModeController.this.isActive()) {
                    return;
                }
                AwayModeController.this.applyPreset(AwayMode.TEMPERATURE_LOWER);
            }
        });
        this.dragView.setConstrainedDragAndDropListener(new ConstrainedDragAndDropView.DragListener() {
            // Clears any pause, marks a transmit as pending unless the mode is OFF, and records
            // the start Y. It opens the overlay, then calls onDragEnd right away to restart the
            // request timer and redraw the dots.
            public void onDragStart(MotionEvent event) {
                AwayModeController.this.userDragging = false;
                if(AwayModeController.this.dragAllowed) {
                    if(AwayModeController.this.mode != ControlMode.OFF) {
                        AwayModeController.this.transmitPending = true;
                    }

                    AwayModeController.this.dragStartY = AwayModeController.this.dragHandle.getY();
                    AwayModeController.this.show();
                    onDragEnd(event);
                }
            }

            public void onDragMove(MotionEvent event) {
                // Touch Y plus half the handle height, clamped to [h/2, viewHeight-h/2]. With a
                // 40px handle in a 400px view, y=-30 gives -10, clamped to 20, and y=390 gives
                // 410, clamped to 380.
                float position = Math.min(Math.max(event.getY() + (float)(AwayModeController.this.dragHandle.getHeight() / 2), (float)(AwayModeController.this.dragHandle.getHeight() / 2)), (float)(AwayModeController.this.dragView.getHeight() - AwayModeController.this.dragHandle.getHeight() / 2));
                if(AwayModeController.this.dragAllowed && !AwayModeController.this.userDragging) {
                    AwayModeController.this.moveTo(position, true);
                }
            }

            public void onDragEnd(MotionEvent event) {
                if(AwayModeController.this.dragAllowed) {
                    AwayModeController.this.deviceManager.getPoller(deviceId).startRequestTimer();
                     AwayModeController.this.refreshDots();
                }
            }
        });
    }

    /**
     * Closes only on a real change, before the new mode takes effect; the icons are refreshed
     * either way.
     */
    public void setMode(ControlMode mode) {
        if(this.mode != mode) {
            this.close();
        }
        this.mode = mode;
        this.updateIcons(mode);
    }

    /**
     * With no listener set, the value is not stored, so the first report after a listener is
     * attached still gets forwarded.
     */
    public void setReportedMode(ControlMode reportedMode) {
        if(this.statusListener != null && this.reportedMode != reportedMode) {
            this.reportedMode = reportedMode;
            this.statusListener.onControlModeSelected(reportedMode);
        }

    }

    public ControlMode getMode() {
        return this.mode;
    }

    /**
     * Cancels the queued close and redraws the dots before rebuilding the command; the close is
     * requeued only when scheduleClose is true.
     */
    private void moveTo(float position, boolean scheduleClose) {
        this.handler.removeCallbacks(this.closeRunnable);
        this.refreshDots();

        // Rebuilt on every move; only the last command before close is transmitted. Non-MANUAL
        // modes send "power". MANUAL sends "temp_down" when the handle sits lower than at drag
        // start, since a larger Y is lower on screen.
        this.pendingCommand = new SettingValue("temp_up");
        if (this.mode != ControlMode.MANUAL) {
            this.pendingCommand.setValue("power");
        }else if(this.dragStartY < this.dragHandle.getY()) {
            this.pendingCommand.setValue("temp_down");
        }

        if(scheduleClose) {
            this.scheduleClose();
        }

    }

    /**
     * fraction is 1 with the handle at the top and 0 at the bottom: in a 400px view with a 40px
     * handle, y=90 gives 1-90/360 = 0.75. curveProvider must be set before this runs in
     * TEMPERATURE, AWAY or multi-option MANUAL mode.
     */
    private void refreshDots() {
        if(!this.dragAllowed) {
            return;
        }
        this.handler.removeCallbacks(this.closeRunnable);
        List temperatures = this.deviceManager.getSettings(this.deviceId).getOptions("temperature");
        float fraction = 1.0F - this.dragHandle.getY() / (float)(this.dragView.getHeight() - this.dragHandle.getHeight());
        // The -1 pair stays for any other mode and for MANUAL with at most one temperature option.
        float[] colors = new float[]{-1.0F, -1.0F};
        if(this.mode == ControlMode.MANUAL && temperatures.size() > 1) {
            colors = this.curveProvider.getMidColors(fraction);
        } else if(this.mode == ControlMode.TEMPERATURE) {
            colors = this.curveProvider.getHighColors(fraction);
        } else if(this.mode == ControlMode.AWAY) {
            colors = this.curveProvider.getLowColors(fraction);
        }

        this.layoutDots((double)this.dragHandle.getY(), (double)(this.dragHandle.getY() + (float)this.dragHandle.getHeight()), this.dragView.getHeight(), colors[0], colors[1]);
    }

    /**
     * Requires bind, because it forwards the flag to the drag view.
     */
    public void setDragAllowed(boolean dragAllowed) {
        this.dragAllowed = dragAllowed;
        this.dragView.setAllowVerticalDrag(dragAllowed);
    }
    public boolean isTransmitPending() {
        return this.transmitPending;
    }

    /**
     * Only while open with a transmit pending. It holds the poller's request timer and cancels the
     * close, and userDragging then blocks moves and the transmit on close.
     */
    public void pauseTransmit() {
        if(this.isActive() && this.transmitPending) {
            this.userDragging = true;
            this.handler.removeCallbacks(this.closeRunnable);
            this.deviceManager.getPoller(deviceId).holdRequestTimer();
        }

    }

    /**
     * Resets the drag and closes. userDragging is still true, so close skips the transmit timer,
     * and it stays true until the next drag start.
     */
    public void resumeTransmit() {
        if(this.isActive() && this.transmitPending && this.userDragging) {
            this.dragView.resetDrag();
            this.handler.removeCallbacks(this.closeRunnable);
            this.close();
        }

    }

    /**
     * AWAY highlights the currently selected preset icon; any other mode hides the panel and
     * clears all three images with resource 0.
     */
    public void updateIcons(ControlMode mode) {
        if(mode == ControlMode.AWAY) {
            AwayMode awayMode = this.deviceManager.getModes(this.deviceId).getTemperatureType();
            this.heatingIcon.setImageResource(awayMode == AwayMode.TEMPERATURE_LOWER ? R.drawable.icn_away_heat_active_white : R.drawable.icn_away_heat_rest_white);
            this.coolingIcon.setImageResource(awayMode == AwayMode.TEMPERATURE_UPPER ? R.drawable.icn_away_cooling_active_white : R.drawable.icn_away_cooling_rest_white);
            this.dryingIcon.setImageResource(awayMode == AwayMode.HUMIDITY_UPPER ? R.drawable.icn_away_humidity_active_white : R.drawable.icn_away_humidity_rest_white);
        } else {
            ViewVisibility.hide(this.awayPanel);
            this.heatingIcon.setImageResource(0);
            this.coolingIcon.setImageResource(0);
            this.dryingIcon.setImageResource(0);
        }

    }
}
