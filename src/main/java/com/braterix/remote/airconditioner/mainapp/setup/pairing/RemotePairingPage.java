/*
 * Runs the remote-selection step of air-conditioner setup, with two ways to pick a remote. The
 * first is a searchable list of remote entries that can be filtered by brand, built by a
 * background task. The second is a signal-capture flow: it fetches the device's local IP, connects
 * to it, captures IR codes one mode at a time and sends them to a lookup that returns matching
 * profile ids. The integer `step` selects the layout, help buttons and instruction content, and
 * `showStep` changes it and asks the activity to redraw its help overlay. During capture the
 * control path runs `startCaptureListener` → `fetchDeviceIp` → `connectOrFinish` →
 * `connectToDevice` → `listenForIrSignal` → `sendCaptureRequest` → `showRemoteResults`, with
 * `handler` timers guarding each wait and `cancelPairing` tearing everything down.
 */
package com.braterix.remote.airconditioner.mainapp.setup.pairing;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.core.DeviceEntry;
import com.braterix.remote.airconditioner.mainapp.core.DeviceGroup;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog;
import com.braterix.remote.airconditioner.mainapp.setup.ConfigActivity;
import com.braterix.remote.airconditioner.mainapp.setup.SetupStepCallback;
import com.braterix.remote.airconditioner.mainapp.setup.adapter.RemoteItemAdapter;
import com.braterix.remote.airconditioner.mainapp.setup.adapter.RemoteListAdapter;
import com.braterix.remote.airconditioner.mainapp.setup.wifi.WifiSetupController;
import com.braterix.remote.airconditioner.mainapp.setup.wifi.WifiSetupState;
import com.braterix.remote.airconditioner.mainapp.util.RtlUtil;
import com.braterix.remote.airconditioner.net.ApiClient;
import com.braterix.remote.airconditioner.net.ResponseCallback;
import com.braterix.remote.airconditioner.request.DeviceLocalIpRequest;
import com.braterix.remote.airconditioner.request.FindRemoteRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemotePairingPage {

    /* Pages */
    int step = 0;

    /* Pairing options */
    // 0 = MODE, 1 = COOL, 2 = HEAT, 3 = DRY, 4 = FAN
    int captureMode = 0;
    /**
     * Mode in which the most recent new code was captured, or -1 until one is.
     * `startCaptureListener` resets it, and `getCapturedModeName` reports it in the cancel event.
     */
    int lastCaptureMode = -1;
    /**
     * Makes sure `nextModeListener` offers the "press the button again" page (step 5) at most once
     * per capture run; `startCaptureListener` clears it.
     */
    boolean modeAgainShown = false;
    /**
     * True while a find-remote request is in flight. `resetFilter` ignores taps while it is set,
     * and `bindViews`, `onError` and `showRemoteResults` clear it.
     */
    boolean busy = false;
    boolean pending = true;
    /**
     * Filled from the local-IP response. `connectOrFinish` treats an empty string or the text
     * "null" as no address.
     */
    String deviceIp = "";
    /**
     * Distinct IR codes captured in the current run, in arrival order. A code that is already
     * present is not added again. The list is cleared when capture starts and again when results
     * arrive.
     */
    List<String> capturedCodes = new ArrayList<>();
    /**
     * The same list object is handed to `RemoteListAdapter` in `buildAdapter`, so clearing it here
     * also changes what the adapter sees.
     */
    List<Integer> irProfileIds = new ArrayList<>();
    /**
     * Answer to the first start-condition call in `connectToDevice`. It stays null until that
     * answer arrives, which `deviceRunnable` checks, and `cancelPairing` sends it back to the
     * controller.
     */
    String deviceId = null;
    /**
     * Created on first use in `connectToDevice`. Until then it is null, so `waitForPressListener`
     * and the cleanup methods skip their timer calls.
     */
    Handler handler = null;
    /**
     * Ticks counted by `timeoutRunnable` since the last IR signal or press prompt. Each received
     * signal resets it to 0.
     */
    int timeoutCount = 0;
    /**
     * Only used by `getHelpLayoutId`: a value of 1 gives help layout 11, and any other value gives
     * 1.
     */
    private int pairingType = 1;

    ConfigActivity activity;
    ListView remoteList;
    TextView noResultText;
    RemoteListAdapter remoteAdapter;
    ProgressBar progressBar;

    /**
     * Set when either Wi-Fi button is pressed and cleared at the start of each `bindWifiViews`.
     */
    private boolean nextClicked = false;
    /**
     * `updateWifiView` shows the continue button on the not-connected view only when this is 1 or
     * more.
     */
    private int continueLevel = 0;
    ScrollView mainScrollView;
    Spinner brandSpinner;
    EditText searchFilter;
    Button clearAllFilterButton;
    Button notListedButton;
    TextView titleText;
    ImageView sameNetworkImage;
    TextView sameNetworkText;
    Button okButton;
    Button continueButton;
    private SetupStepCallback pairingListener;
    View wifiProgressSpinner;
    String remoteBrand;
    WifiSetupController commsClient;
    RelativeLayout irCodeLayout;
    EditText irCodeEditText;
    ImageView instructionIcon;
    View doAutoPairingLayout;
    TextView doAutoPairingText;
    ImageView infoIcon;
    String remoteId;

    /**
     * Replaced on every `bindViews` and cancelled in `cancelPairing`.
     */
    RemoteListLoadTask loadTask;

    /**
     * Stores the arguments and creates a first `WifiSetupController` whose message sender only
     * logs. `bindWifiViews` shuts this controller down and replaces it.
     */
    public RemotePairingPage(ConfigActivity activity, String remoteId, String remoteBrand, SetupStepCallback pairingListener, int pairingType, int continueLevel) {
        this.activity = activity;
        this.remoteId = remoteId;
        this.remoteBrand = remoteBrand;
        this.pairingType = pairingType;
        this.pairingListener = pairingListener;
        this.continueLevel = continueLevel;

        commsClient = new WifiSetupController(AmbiApplication.getInstance(), new WifiSetupController.MessageSender() {
            @Override
            public void send(String message) {
                Log.e("ambipair", "commsResponse");
            }
        }, new WifiSetupState(), new ArrayList<>());
    }

    /**
     * Steps 7 and 9 share the same progress layout. Any value outside 0 to 9, which in practice is
     * step 10 set by `timeoutRunnable`, falls through to the disconnected layout.
     */
    public int getLayoutResId() {
        if (step == 2) {
            return R.layout.config_pairing_new_remote_info;
        } else if (step == 1) {
            return R.layout.config_pairing_new_remote_not_listed;
        } else if (step == 0) {
            return R.layout.config_pairing_new_remote_instruction;
        } else if (step == 3) {
            return R.layout.config_pairing_new_remote_autopair_start;
        } else if (step == 4) {
            return R.layout.config_pairing_new_remote_autopair_press_button;
        } else if (step == 5) {
            return R.layout.config_pairing_new_remote_autopair_button_again;
        } else if (step == 6) {
            return R.layout.config_pairing_new_remote_autopair_signal_received;
        } else if (step == 7) {
            return R.layout.config_pairing_new_remote_autopair_same_wifi_progress;
        } else if (step == 8) {
            return R.layout.config_pairing_new_remote_autopair_same_wifi;
        } else if (step == 9) {
            return R.layout.config_pairing_new_remote_autopair_same_wifi_progress;
        } else {
            return R.layout.config_pairing_new_remote_autopair_same_wifi_disconnected;
        }
    }

    /**
     * Steps 0 to 2 are list and help pages, so only a capture in progress is cancelled. Going
     * through `onCancel` also logs the cancel event.
     */
    public void cancelIfPairing() {
        if (step >= 3 && step <= 10) {
            onCancel();
        }
    }

    /**
     * Steps 5, 7 and 9 return null because they only wait for a signal or a network reply. Step 10
     * falls into the last branch and, like step 8, lets the user restart capture through
     * `startCaptureListener`. The step-4 button's title is formatted with the current mode name,
     * so it changes as `captureMode` advances.
     */
    public ConfigActivity.PageController.HelpButton[] getButtons() {
        if (step == 2 || step == 0) {
            return new ConfigActivity.PageController.HelpButton[]{
                    new ConfigActivity.PageController.HelpButton(R.id.pairing_remote_info_ok_button,
                            0),
            };

        } else if (step == 1) {
            return new ConfigActivity.PageController.HelpButton[]{
                    new ConfigActivity.PageController.HelpButton(R.id.pairing_remote_info_ok_button,
                            0),
                    new ConfigActivity.PageController.HelpButton(R.id.pairing_remote_info_missing_button,
                            1)
            };
        } else if (step == 3) {
            return new ConfigActivity.PageController.HelpButton[]{
                    new ConfigActivity.PageController.HelpButton(R.id.pairing_remote_info_ok_button,
                            2, waitForPressListener, null)
            };

        } else if (step == 4) {
            return new ConfigActivity.PageController.HelpButton[]{
                    new ConfigActivity.PageController.HelpButton(R.id.autopair_no_mode_button,
                            2, modeUnavailableListener, activity.getString(R.string.ACPairingMenu_AutoPairPressButtonTitle, getModeName()))
            };

        } else if (step == 5) {
            return null;
        } else if (step == 6) {
            return new ConfigActivity.PageController.HelpButton[]{
                    new ConfigActivity.PageController.HelpButton(R.id.autopair_next_button,
                            2, nextModeListener, null),
                    new ConfigActivity.PageController.HelpButton(R.id.autopair_done_button,
                            2, doneListener, null)
            };

        } else if (step == 7) {
            return null;
        } else if (step == 8) {
            return new ConfigActivity.PageController.HelpButton[]{
                    new ConfigActivity.PageController.HelpButton(R.id.pairing_remote_info_ok_button,
                            2, startCaptureListener, null)
            };

        } else if (step == 9) {
            return null;

        } else {
            return new ConfigActivity.PageController.HelpButton[]{
                    new ConfigActivity.PageController.HelpButton(R.id.pairing_remote_info_ok_button,
                            2, startCaptureListener, null)
            };
        }
    }

    /**
     * Only steps 4 to 7 carry instruction content. Step 4 pairs the mode-specific prompt with the
     * matching image from `getPressButtonImage`, and step 7 sets the main text to an empty string.
     */
    public ConfigActivity.PageController.HelpContent getInstructionInfo() {
        if (step == 4) {
            return new ConfigActivity.PageController.HelpContent(R.id.autopair_textview,
                    activity.getString(R.string.ACPairingMenu_AutoPairPressButtonInstruction, getModeName()), 0, null, R.id.autopair_imageview, getPressButtonImage());

        } else if (step == 5) {
            return new ConfigActivity.PageController.HelpContent(R.id.autopair_textview,
                    activity.getString(R.string.ACPairingMenu_AutoPairButtonAgainInstruction, getModeName()), 0, null, 0, 0);

        } else if (step == 6) {
            return new ConfigActivity.PageController.HelpContent(0, null, R.id.autopair_sub_textview,
                    activity.getString(R.string.ACPairingMenu_AutoPairSignalReceivedMessage), 0, 0);

        } else if (step == 7) {
            return new ConfigActivity.PageController.HelpContent(R.id.autopair_textview, "", 0, null, 0, 0);

        } else {
            return null;
        }
    }

    /**
     * Maps `captureMode` for prompts and event data. A value of 0, or any value outside 1 to 4,
     * yields "MODE".
     */
    private String getModeName() {
        String modeName = "MODE";
        if (captureMode == 1) {
            modeName = "COOL";
        } else if (captureMode == 2) {
            modeName = "HEAT";
        } else if (captureMode == 3) {
            modeName = "DRY";
        } else if (captureMode == 4) {
            modeName = "FAN";
        }
        return modeName;
    }

    /**
     * Unlike `getModeName`, a negative value, meaning nothing was captured yet, yields "NULL" and
     * 0 yields "MODE". For example, cancelling before any code arrives reports "NULL".
     */
    private String getCapturedModeName() {
        String modeName = "MODE";
        if (lastCaptureMode < 0) {
            modeName = "NULL";
        } else if (lastCaptureMode == 1) {
            modeName = "COOL";
        } else if (lastCaptureMode == 2) {
            modeName = "HEAT";
        } else if (lastCaptureMode == 3) {
            modeName = "DRY";
        } else if (lastCaptureMode == 4) {
            modeName = "FAN";
        }
        return modeName;
    }

    /**
     * Uses the same mapping as `getModeName`, so the picture always matches the mode named in the
     * step-4 prompt.
     */
    private int getPressButtonImage() {
        return captureMode == 1 ? R.drawable.graphic_autopair_press_cool :
                captureMode == 2 ? R.drawable.graphic_autopair_press_heat :
                        captureMode == 3 ? R.drawable.graphic_autopair_press_dry :
                                captureMode == 4 ? R.drawable.graphic_autopair_press_fan :
                                        R.drawable.graphic_autopair_press_mode;
    }

    /**
     * Looks up the list-page views, wires their listeners and starts a new `RemoteListLoadTask`.
     * Each call starts its own load, and the list stays hidden behind the progress bar until that
     * load finishes.
     */
    public void bindViews(View parent) {
        // Clears a busy flag left over from an earlier request so `resetFilter` works again on the
        // new views.
        busy = false;

        mainScrollView = (ScrollView) parent.findViewById(R.id.config_pairing_main_scrollview);
        titleText = (TextView) parent.findViewById(R.id.config_pairing_title);
        remoteList = (ListView) parent.findViewById(R.id.config_pairing_list);
        noResultText = (TextView) parent.findViewById(R.id.config_pairing_no_result_text);
        progressBar = (ProgressBar) parent.findViewById(R.id.config_pairing_progress);
        infoIcon = (ImageView) parent.findViewById(R.id.config_pairing_info_icon);
        instructionIcon = (ImageView) parent.findViewById(R.id.config_pairing_instruction_icon);
        clearAllFilterButton = (Button) parent.findViewById(R.id.config_pairing_clear_all_filter_button);
        notListedButton = (Button) parent.findViewById(R.id.config_pairing_not_listed_button);
        irCodeLayout = (RelativeLayout) parent.findViewById(R.id.config_pairing_ircode_layout);
        irCodeEditText = (EditText) parent.findViewById(R.id.config_pairing_ircode_edittext);

        resetSearchState(0, "");

        doAutoPairingLayout = parent.findViewById(R.id.config_pairing_do_auto_pairing_layout);
        doAutoPairingText = (TextView) parent.findViewById(R.id.config_pairing_do_auto_pairing_text);
        // Wraps the layout's existing text and underlines its whole length.
        SpannableString content = new SpannableString(doAutoPairingText.getText());
        content.setSpan(new UnderlineSpan(), 0, doAutoPairingText.getText().length(), 0);
        doAutoPairingText.setText(content);

        brandSpinner = (Spinner) parent.findViewById(R.id.config_pairing_brand_spinner);
        setupBrandSpinner();
        searchFilter = (EditText) parent.findViewById(R.id.config_pairing_search_filter);

        searchFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // The adapter is built asynchronously, so typing before the load finishes filters
                // nothing.
                if (remoteAdapter != null) {
                    remoteAdapter.getFilter().filter(charSequence);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Tapping the clear drawable (left in RTL, right otherwise) empties the search text
        searchFilter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (RtlUtil.isRtl(activity)) {
                        // In RTL layouts the hit zone runs from the field's left edge up to
                        // `infoIcon`'s right edge plus the start drawable's width. For example,
                        // left 0, icon right 40 and drawable width 24 mean a release at raw x 64
                        // or less clears the text. Returning true consumes the release so the
                        // field does not also handle it.
                        if (motionEvent.getRawX() <= searchFilter.getLeft() + infoIcon.getRight() + searchFilter.getCompoundDrawables()[0]
                                .getBounds().width()) {
                            if (!searchFilter.getText().equals("")) {
                                searchFilter.setText("");
                            }
                            return true;
                        }
                    } else {
                        // In LTR layouts the hit zone is the end drawable's width back from the
                        // field's right edge. For example, right 600 and drawable width 24 mean a
                        // release at raw x 576 or more clears the text.
                        if (motionEvent.getRawX() >= searchFilter.getRight() - searchFilter.getCompoundDrawables()[2]
                                .getBounds().width()) {
                            if (!searchFilter.getText().equals("")) {
                                searchFilter.setText("");
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // Uses the same hit test as the search field but checks that the drawable exists first.
        // Instead of clearing text, it drops the profile-id constraint through `resetFilter`.
        irCodeEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (RtlUtil.isRtl(activity)) {
                        if (irCodeEditText.getCompoundDrawables()[0] != null && motionEvent.getRawX() <= irCodeEditText.getLeft() + instructionIcon.getRight() + irCodeEditText.getCompoundDrawables()[0]
                                .getBounds().width()) {
                            resetFilter();
                            return true;
                        }
                    } else {
                        if (irCodeEditText.getCompoundDrawables()[2] != null && motionEvent.getRawX() >= irCodeEditText.getRight() - irCodeEditText.getCompoundDrawables()[2]
                                .getBounds().width()) {
                            resetFilter();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // Opens the info page (step 2). It sets `step` directly and makes the same activity call
        // as `showStep`.
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step = 2;
                activity.showHelpWithLayoutChange(getHelpLayoutId(), activity.getResources().getColor(R.color.white), R.drawable.icn_close_new);
            }
        });

        // Resets every filter: the captured profile ids, the brand (index 0 is the "all brands"
        // entry), the adapter's group key and the search text. It then moves focus to the title
        // and scrolls to the top.
        clearAllFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                irProfileIds.clear();
                brandSpinner.setSelection(0);
                if (remoteAdapter != null) {
                    remoteAdapter.clearGroupKey();
                }
                searchFilter.setText("");
                resetSearchState(0, "");
                if (remoteAdapter != null) {
                    remoteAdapter.notifyDataSetChanged();
                }
                titleText.requestFocus();
                mainScrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        // The "not listed" button and the auto-pairing link both start the capture flow rather
        // than a separate page.
        notListedButton.setOnClickListener(startCaptureListener);

        instructionIcon.setOnClickListener(instructionListener);

        doAutoPairingLayout.setOnClickListener(startCaptureListener);

        loadTask = new RemoteListLoadTask();
        loadTask.execute(new Void[0]);
    }

    /**
     * Skipped while a find-remote request runs or while the list is still loading; while loading,
     * `remoteAdapter` may not exist yet. Otherwise it drops the profile-id constraint and
     * re-applies the current search text, so the list again shows every text match.
     */
    private void resetFilter() {
        if (busy || progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        irProfileIds.clear();
        resetSearchState(0, "");
        remoteAdapter.getFilter().filter(searchFilter.getText().toString());
    }

    private int getHelpLayoutId() {
        if (pairingType == 1) {
            return 11;
        } else {
            return 1;
        }
    }

    /**
     * Every step change in the capture flow goes through here. It sets the step and then passes
     * the help layout id, white colour and close icon to the activity.
     */
    private void showStep(int step) {
        this.step = step;
        activity.showHelpWithLayoutChange(getHelpLayoutId(), activity.getResources().getColor(R.color.white), R.drawable.icn_close_new);
    }

    /**
     * A fresh controller replaces the one from any earlier bind, which stops watching the Wi-Fi. A
     * null parent keeps the views from the previous bind.
     */
    public void bindWifiViews(View parent) {
        commsClient.shutdown();
        commsClient = new WifiSetupController(AmbiApplication.getInstance(), new WifiSetupController.MessageSender() {
            @Override
            public void send(String message) {
                Log.e("ambipair", "commsResponse");
            }
        }, new WifiSetupState(), new ArrayList<>());

        if (parent != null) {
            titleText = (TextView) parent.findViewById(R.id.config_wifi_text_first);
            wifiProgressSpinner = parent.findViewById(R.id.config_wifi_wifi_progress_spin);
            sameNetworkImage = (ImageView) parent.findViewById(R.id.config_wifi_same_network_image);
            sameNetworkText = (TextView) parent.findViewById(R.id.config_wifi_same_network_text);
            okButton = (Button) parent.findViewById(R.id.config_wifi_ok_button);
            continueButton = (Button) parent.findViewById(R.id.config_wifi_continue_button);
        }
        // Starts from a "checking" state: title and spinner visible, result views hidden.
        // `updateWifiView` is then called immediately.
        titleText.setVisibility(View.VISIBLE);
        wifiProgressSpinner.setVisibility(View.VISIBLE);
        sameNetworkImage.setVisibility(View.GONE);
        sameNetworkText.setVisibility(View.GONE);
        okButton.setVisibility(View.INVISIBLE);
        continueButton.setVisibility(View.GONE);
        nextClicked = false;

        // Both buttons mark the page as clicked and advance the setup through the same listener
        // call.
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nextClicked = true;
                pairingListener.isNext();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nextClicked = true;
                pairingListener.isNext();
            }
        });

        // Always called with true here, so the spinner is hidden and `pairingListener.isNext()`
        // runs as soon as the views are bound.
        updateWifiView(true);
    }

    /**
     * Asks the server for the local IP of `remoteId`. A network error and a response without an IP
     * are handled the same way: retry with one fewer retry left, and once none are left, show step
     * 8 on the UI thread. `startCaptureListener` passes 2, so at most three requests are made.
     */
    public void fetchDeviceIp(final int retries) {
        ApiClient.getInstance().getRequestManager().addRequest(new DeviceLocalIpRequest(remoteId), new ResponseCallback<JSONObject, String>() {
            @Override
            public String parseResponse(JSONObject result) {
                return parseIp(result);
            }

            @Override
            public void onResult(String result) {
                handleIp(result);
            }

            @Override
            public void onError(VolleyError error) {
                Log.e("ambipair", "fetchDeviceIp: fail");
                if (retries > 0) {
                    fetchDeviceIp(retries - 1);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showStep(8);
                        }
                    });
                }
            }

            // Expects `{"data":{"ip":...}}`. A missing key is caught, and the resulting null sends
            // `handleIp` down the retry path.
            public String parseIp(JSONObject result) {
                try {
                    JSONObject data = result.getJSONObject("data");
                    return data.getString("ip");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            // A non-null IP is stored and used at once to try a connection. Null either retries or
            // ends on step 8.
            public void handleIp(String result) {
                if (!(result == null)) {
                    deviceIp = result;
                    Log.e("ambipair", "fetchDeviceIp: " + deviceIp);
                    onDeviceIpFound();
                } else {
                    if (retries > 0) {
                        fetchDeviceIp(retries - 1);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showStep(8);
                            }
                        });
                    }
                }
            }
        }, "BetaAppliance");
    }

    public void onDeviceIpFound() {
        connectOrFinish();
    }

    /**
     * The text "null", compared without case, counts as absent because org.json returns a JSON
     * null as that text. Without an address the flow shows step 8 and stops both the connection
     * and the timers.
     */
    public void connectOrFinish() {
        if (deviceIp != null && deviceIp.length() > 0 && !deviceIp.equalsIgnoreCase("null")) {
            connectToDevice();
        } else {
            showStep(8);
            cleanupConnection(true);
        }
    }


    /**
     * When connected, it hides the "same network" hint and advances the setup. When not connected,
     * it shows the hint and the OK button (and the continue button if `continueLevel` allows it),
     * then stops the connection and the timers.
     */
    private void updateWifiView(boolean isConnected) {
        wifiProgressSpinner.setVisibility(View.GONE);
        if (isConnected) {
            if (sameNetworkImage != null) {
                sameNetworkImage.setVisibility(View.GONE);
            }
            if (sameNetworkText != null) {
                sameNetworkText.setVisibility(View.GONE);
            }
            pairingListener.isNext();
        } else {
            if (titleText != null) {
                titleText.setVisibility(View.GONE);
            }
            if (sameNetworkImage != null) {
                sameNetworkImage.setVisibility(View.VISIBLE);
            }
            if (sameNetworkText != null) {
                sameNetworkText.setVisibility(View.VISIBLE);
            }
            if (okButton != null) {
                okButton.setVisibility(View.VISIBLE);
            }

            if ((continueButton != null) && (continueLevel >= 1)) {
                continueButton.setVisibility(View.VISIBLE);
            } else {
                continueButton.setVisibility(View.GONE);
            }
            cleanupConnection(true);
        }
    }

    /**
     * Watchdog posted three seconds after a successful connect. If the first start-condition reply
     * has not arrived by then (`deviceId` still null), it falls back to step 8 and disconnects.
     */
    Runnable deviceRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e("ambipair", "ambiDeviceRunnable");
            if (deviceId == null) {
                showStep(8);
                cleanupConnection(true);
            }
        }
    };

    /**
     * Reschedules itself every second while a capture page other than 7 is showing. Starting from
     * 0, the count reaches 5 on the fifth run, and the sixth run (about six seconds after the
     * first post with no signal) cancels capture and shows step 10. `onCancel` resets step to 0
     * first, so the 10 must be set afterwards. Leaving the step range stops the chain.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e("ambipair", "connectionTimeoutRunnable " + timeoutCount);
            if (step >= 3 && step <= 10 && step != 7) {
                if (timeoutCount >= 5) {
                    onCancel();
                    showStep(10);
                } else {
                    timeoutCount++;
                    handler.postDelayed(timeoutRunnable, 1000);
                }
            }
        }
    };

    /**
     * Opens the controller connection to `deviceIp` on port 8070 with auto-connect on; a nonzero
     * return means failure and leads to step 8. On success it chains two start-condition calls.
     * The first, sent with "", records its reply as `deviceId` and shows step 3. The second, sent
     * with "0", starts listening for IR signals.
     */
    private void connectToDevice() {
        pending = true;
        Log.e("ambipair", "Connecting to device: " + deviceIp);
        commsClient.setAutoConnect(true);
        int connection = commsClient.connect(deviceIp, 8070);
        if (connection != 0) {
            Log.e("ambipair", "Not connected to device: " + deviceIp);
            showStep(8);
            cleanupConnection(true);
        } else {
            Log.e("ambipair", "Connected to device: " + deviceIp);

            // Cleared before the first start-condition call so `deviceRunnable` can tell that no
            // reply has arrived yet.
            deviceId = null;
            commsClient.setStartCondition("", new WifiSetupController.StartConditionListener() {
                @Override
                public void onStartConditionResult(String str) {
                    // A reply arrived, so the three-second fallback to step 8 must not fire.
                    if (handler != null) {
                        handler.removeCallbacks(deviceRunnable);
                    }
                    showStep(3);
                    Log.e("ambipair", "Connected to device onFc: " + str);
                    deviceId = str;
                    commsClient.setStartCondition("0", new WifiSetupController.StartConditionListener() {
                        @Override
                        public void onStartConditionResult(String str) {
                            listenForIrSignal();
                        }
                    });
                }
            });

            // An existing handler may still hold a watchdog from an earlier connect, which is
            // removed before the new one is posted.
            if (handler == null) {
                handler = new Handler();
            } else {
                handler.removeCallbacks(deviceRunnable);
            }
            handler.postDelayed(deviceRunnable, 3000);

        }
    }

    /**
     * Turns off auto-connect before stopping the connection. With `stopTimeout` set, it also
     * removes both pending timers. Every call in this class passes true.
     */
    private void cleanupConnection(boolean stopTimeout) {
        if (commsClient != null) {
            commsClient.setAutoConnect(false);
            commsClient.stopConnection();
        }
        if (handler != null && stopTimeout) {
            handler.removeCallbacks(deviceRunnable);
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Runs from `onPreExecute` on the UI thread. It hides the list, the empty-result text and the
     * help overlay until `showAdapter` attaches the adapter.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        remoteList.setVisibility(View.GONE);
        noResultText.setVisibility(View.GONE);
        activity.hideHelp();
    }

    /**
     * Brand choices are the room manager's groups, with an "all brands" entry inserted at index 0.
     * Picking index 0 clears the adapter's group key; any other pick uses that group's name. Both
     * cases re-apply the current search text, so brand and text filters combine.
     */
    private void setupBrandSpinner() {
        List<DeviceGroup> options = new ArrayList<>(AmbiApplication.getInstance().getRoomManager().getGroups().values());
        options.add(0, new DeviceGroup(activity.getResources().getString(R.string.ACPairingMenu_RemoteLisAllBrands), -1, -1));
        RemoteItemAdapter spinnerAdapter = new RemoteItemAdapter(activity, android.R.layout.simple_spinner_item, options);
        brandSpinner.setAdapter(spinnerAdapter);
        brandSpinner.setSelection(0);
        brandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (remoteAdapter != null) {
                    if (i == 0) {
                        remoteAdapter.clearGroupKey();
                        remoteAdapter.getFilter().filter(searchFilter.getText().toString());
                    } else {
                        remoteAdapter.setGroupKey(((DeviceGroup) brandSpinner.getSelectedItem()).getName());
                        remoteAdapter.getFilter().filter(searchFilter.getText().toString());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Every received code, even an empty one, resets the timeout count. A code already captured
     * shows step 6 again without adding it. A new code is kept only while step 4 or 5 is showing;
     * it is then logged with the mode and all codes so far, and recorded as captured in the
     * current mode. Codes arriving on any other step are dropped.
     */
    public void listenForIrSignal() {
        commsClient.startPolling(new WifiSetupController.InfraredListener() {
            @Override
            public void onInfraredReceived(String result) {
                timeoutCount = 0;
                if (!result.isEmpty()) {
                    Log.e("ambipair", "onRx: " + result);
                    if (capturedCodes.contains(result)) {
                        if (capturedCodes.size() > 0) {
                            showStep(6);
                        }
                    } else if (step == 4 || step == 5) {
                        capturedCodes.add(result);

                        if (capturedCodes.size() > 0) {
                            HashMap<String, String> intercomData = new HashMap<>();
                            intercomData.put("mode", getModeName());
                            intercomData.put("irCode", capturedCodes.toString());
                            AmbiApplication.getInstance().logIntercomEventWithData("AN_REMOTE_SIGNAL_CAPTURE_2_CAPTURED", intercomData);
                            lastCaptureMode = captureMode;

                            showStep(6);
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts a fresh capture run. It resets the mode to MODE, clears earlier codes, shows the
     * progress page (step 9) and fetches the device IP with two retries.
     */
    private View.OnClickListener startCaptureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            captureMode = 0;
            modeAgainShown = false;
            lastCaptureMode = -1;
            capturedCodes.clear();
            AmbiApplication.getInstance().logIntercomEvent("AN_REMOTE_SIGNAL_CAPTURE_1_START");
            showStep(9);
            fetchDeviceIp(2);
        }
    };

    /**
     * Restarts the one-second timeout chain from zero as the press-button page (step 4) appears.
     * The removal first prevents two chains from running at once.
     */
    private View.OnClickListener waitForPressListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            timeoutCount = 0;

            if (handler != null) {
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 1000);
            }
            showStep(4);
        }
    };

    /**
     * Skips a mode the user's remote lacks, logging which mode was skipped, and prompts for the
     * next one. For example, mode 2 (HEAT) becomes 3 (DRY). At mode 4 (FAN) no modes are left, so
     * whatever was captured is submitted.
     */
    private View.OnClickListener modeUnavailableListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (captureMode < 4) {
                if (step == 6 && captureMode == 0) {
                    showStep(5);
                } else {
                    HashMap<String, String> intercomData = new HashMap<>();
                    intercomData.put("mode", getModeName());
                    AmbiApplication.getInstance().logIntercomEventWithData("AN_REMOTE_SIGNAL_CAPTURE_MODE_UNAVAILABLE", intercomData);

                    captureMode++;
                    showStep(4);
                }

            } else {
                retryCapture();
            }
        }
    };

    /**
     * After a signal on mode 0, the first press shows step 5 so the user presses MODE again.
     * `modeAgainShown` limits this to once. Later presses advance the mode: 0 → 1 (COOL) and
     * onward, and after mode 4 the captured codes are submitted.
     */
    private View.OnClickListener nextModeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (captureMode < 4) {
                if (step == 6 && captureMode == 0 && !modeAgainShown) {
                    modeAgainShown = true;
                    showStep(5);
                } else {
                    captureMode++;
                    showStep(4);
                }
            } else {
                retryCapture();
            }
        }
    };

    /**
     * Ends capture early and submits the codes gathered so far.
     */
    private View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            retryCapture();
        }
    };

    private View.OnClickListener notListedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            step = 1;
            activity.showHelpWithLayoutChange(getHelpLayoutId(), activity.getResources().getColor(R.color.white), R.drawable.icn_close_new);
        }
    };

    private View.OnClickListener instructionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            step = 0;
            activity.showHelpWithLayoutChange(getHelpLayoutId(), activity.getResources().getColor(R.color.white), R.drawable.icn_close_new);
        }
    };

    /**
     * The cancel event is logged only when not finishing and only while a capture step is showing,
     * and the step is checked before being reset to 0. The controller is torn down inside the
     * start-condition reply, so teardown waits for the controller to answer with `deviceId`. Both
     * timers and any running list load are stopped immediately.
     */
    public void cancelPairing(boolean isFinishing) {
        if (!isFinishing) {
            if (step >= 3 && step <= 10) {
                HashMap<String, String> intercomData = new HashMap<>();
                intercomData.put("last_capture_mode", getCapturedModeName());
                AmbiApplication.getInstance().logIntercomEventWithData("AN_REMOTE_SIGNAL_CAPTURE_CANCELLED", intercomData);
            }
        }

        step = 0;

        if (commsClient != null) {
            commsClient.setStartCondition(deviceId, new WifiSetupController.StartConditionListener() {
                @Override
                public void onStartConditionResult(String str) {
                    Log.e("ambipair", "clean up");

                    commsClient.shutdown();
                    commsClient.stopConnection();
                    commsClient.stopPolling();
                    commsClient.setStartCondition("", null);
                }
            });
        }
        if (handler != null) {
            handler.removeCallbacks(deviceRunnable);
            handler.removeCallbacks(timeoutRunnable);
        }

        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * Builds the list adapter in the background and attaches it on the UI thread. `showLoading`
     * hides the list while the build runs.
     */
    class RemoteListLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return buildAdapter(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showAdapter(aVoid);
        }

        protected Void buildAdapter(Void... params) {
            remoteAdapter = new RemoteListAdapter(activity,
                    AmbiApplication.getInstance().getRoomManager().getEntries(),
                    AmbiApplication.getInstance().getRoomManager().getGroups(),
                    irProfileIds,
                    remoteList,
                    noResultText,
                    progressBar);
            return null;
        }

        /**
         * Attaches the adapter and wires item clicks. A click stores the entry's profile id,
         * company and model as the selection, logs them with the position, and advances setup.
         */
        protected void showAdapter(Void aVoid) {
            super.onPostExecute(aVoid);
            remoteList.setAdapter(remoteAdapter);
            remoteAdapter.updateLayout();

            remoteAdapter.setItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    DeviceEntry entry = (DeviceEntry) remoteAdapter.getItem(position);
                    remoteAdapter.setSelection(entry.getProfileId(), entry.getCompany(), entry.getModel());

                    AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=AC_SELECT_REMOTE_LIST item=" + position + " profileId=" + entry.getProfileId() + " Brand=" + entry.getCompany() + " Remote=" + entry.getModel());

                    pairingListener.isNext();
                }
            });
        }
    }

    /**
     * Shows the searching page (step 7) and marks the page busy. It then posts the codes with
     * `remoteBrand`; the reply is parsed into profile ids on success.
     */
    private void sendCaptureRequest(final List<String> codes) {
        Log.e("ambipair", "Execute request: " + codes.size());
        Log.e("ambipair", "Arguments: " + new JSONArray(codes).toString());

        if (codes.size() > 0) {
            String code = codes.get(0);
            if (code.length() > 4) {
                code.substring(0, 4);
            }
        }

        showStep(7);
        busy = true;

        ApiClient.getInstance().getRequestManager().addRequest(new FindRemoteRequest(codes, remoteBrand), new ResponseCallback<String, List<Integer>>() {
            @Override
            public List<Integer> parseResponse(String result) {
                return parseRemoteIds(result);
            }

            @Override
            public void onResult(List<Integer> result) {
                showRemoteResults(result);
            }

            // On failure the dialog offers a retry, which resends the current `capturedCodes`. The
            // listener is removed after the first button press so the dialog cannot fire it twice.
            @Override
            public void onError(VolleyError error) {
                Log.e("ambipair", "findRemotes: fail");
                busy = false;

                final AppDialog dialog = AppDialog.newSingleButtonDialog("",
                        activity.getString(R.string.ACPairingTest_SendSignalFailedMessage),
                        activity.getString(R.string.CommonString_TryAgain),
                        activity.getString(R.string.CommonString_Cancel));
                dialog.setListener(new AppDialog.DialogListener() {
                    @Override
                    public void onResult(ButtonAction action, int id, String message, String author) {
                        if (action == ButtonAction.CONFIRM) {
                            sendCaptureRequest(capturedCodes);
                        } else if (action == ButtonAction.CANCEL) {
                            activity.hideHelp();
                        }
                        dialog.setListener(null);
                    }
                });
                activity.display(dialog);
            }

            // Expects `data.irprofile_ids` as an array of arrays and takes the first number of
            // each. For example, `[[12,3],[40,1]]` gives `[12, 40]`. A JSON error keeps the ids
            // read so far. The shared `irProfileIds` list is emptied here, and the ids go only
            // into the returned list.
            public synchronized List<Integer> parseRemoteIds(String result) {
                irProfileIds.clear();
                List<Integer> ids = new ArrayList<>();
                try {
                    JSONObject json = new JSONObject(result);
                    JSONArray data = json.getJSONObject("data").getJSONArray("irprofile_ids");
                    for (int i = 0; i < data.length(); i++) {
                        JSONArray pair = data.getJSONArray(i);
                        ids.add(pair.getInt(0));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("ambipair", "findRemotes: Results:" + ids.toString());
                AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=AC_PAIR_FIND_REMOTE" + " result=" + ids.toString() + " mode=" + captureMode);
                return ids;
            }

            // Ends the capture run. Codes are cleared and the step returns to 0 whatever the
            // outcome. The first returned id becomes the adapter selection with empty company and
            // model, and setup advances. No ids shows a message dialog instead, and both paths log
            // completion.
            public void showRemoteResults(List<Integer> result) {
                busy = false;
                step = 0;
                capturedCodes.clear();
                if (result.size() > 0) {
                    HashMap<String, String> intercomData = new HashMap<>();
                    intercomData.put("irp_id", String.valueOf(result.get(0)));
                    AmbiApplication.getInstance().logIntercomEventWithData("AN_REMOTE_SIGNAL_CAPTURE_3_COMPATIBLE_IRPID", intercomData);
                    remoteAdapter.setSelection(result.get(0), "", "");
                    pairingListener.isNext();
                } else {
                    final AppDialog dialog = AppDialog.newMessageDialog("",
                            activity.getString(R.string.ACPairingTest_EmptyIRProfileAlert), activity.getString(R.string.CommonString_OK));
                    dialog.setListener(new AppDialog.DialogListener() {
                        @Override
                        public void onResult(ButtonAction action, int id, String message, String author) {
                            if (action == ButtonAction.CONFIRM) {
                                activity.hideHelp();
                            }
                            dialog.setListener(null);
                        }
                    });
                    activity.display(dialog);
                }
                AmbiApplication.getInstance().logIntercomEvent("AN_REMOTE_SIGNAL_CAPTURE_COMPLETED");
            }

        }, "RX");
    }

    /**
     * Submits captured codes if there are any; with none, it closes the help overlay.
     */
    private void retryCapture() {
        if (capturedCodes.size() > 0) {
            sendCaptureRequest(capturedCodes);
        } else {
            activity.hideHelp();
        }
    }

    /**
     * Null until the load task has finished.
     */
    public RemoteListAdapter getRemoteAdapter() {
        return remoteAdapter;
    }

    /**
     * Logs the cancel event through `cancelPairing(false)`. `finishPairing` passes true and skips
     * that event, which is the only difference between the two.
     */
    public void onCancel() {
        Log.e("ambisetup", "CANCELLED");
        cancelPairing(false);
    }

    public void finishPairing() {
        Log.e("ambipair", "onFinish");
        cancelPairing(true);
    }

    public int getContinueLevel() {
        return continueLevel;
    }

    private void resetSearchState(int selectType, String filter) {
    }
}
