/*
 * Runs a six-page air-conditioner pairing flow for one device inside ConfigActivity. Pages 0 and 1
 * use a RemotePairingPage for Wi-Fi and remote selection, pages 2 to 4 use PairingTestHelper to
 * test and confirm a profile, and page 5 shows the outcome. The "validid" value put into page
 * bundles is read back from the activity's stacked bundle on page 5 to choose between the
 * completion layout and the result layout. pendingState is reset on each fill and returned by
 * getPageAfterButton; the already-paired dialog and canGoBack set it to 5 to jump to the last
 * page. cancelRequested records a dialog cancel and makes back navigation send an unpair request.
 */
package com.braterix.remote.airconditioner.mainapp.setup.pages;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.net.ResponseCallback;
import com.braterix.remote.airconditioner.net.ApiClient;
import com.braterix.remote.airconditioner.request.BetaApplianceRequest;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog;
import com.braterix.remote.airconditioner.mainapp.setup.ConfigActivity;
import com.braterix.remote.airconditioner.mainapp.setup.SetupStepCallback;
import com.braterix.remote.airconditioner.mainapp.setup.pairing.PairingTestHelper;
import com.braterix.remote.airconditioner.mainapp.setup.pairing.RemotePairingPage;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class PairingStepProvider implements ConfigActivity.PageController {

    /**
     * Static, so the page count is shared by every instance; getPageCount returns it.
     */
    static int stepCount = 6;
    AmbiApplication appContext;
    RemotePairingPage pairingFlow;
    /**
     * -10 means no pending jump; getPageBundle compares against this value.
     */
    int pendingState = -10;
    Resources resources = null;
    String deviceId = ""; // the current device being addressed
    /**
     * activity, resources and appContext stay null until setup runs, so setup must come before any
     * method that uses them.
     */
    ConfigActivity activity = null;
    PairingTestHelper stepHelper = new PairingTestHelper();
    ArrayList<String> pendingIds = null;
    int progress = 0;
    boolean cancelRequested = false;
    boolean wasCancelled = false;

    public PairingStepProvider(String deviceId) {
        releaseFlow();
        this.deviceId = deviceId;
    }

    @Override
    public String getPositiveText(int page) {
        // Pages 0 to 5 show no positive text; only pages outside that range get "Next".
        switch (page) {
            case 0:
                return "";
            case 1:
                return "";
            case 5:
                return "";
            case 2:
                return "";
            case 3:
                return "";
            case 4:
                return "";
            default:
                return resources.getString(R.string.CommonString_Next);
        }
    }

    @Override
    public String getNegativeText(int page) {
        switch (page) {
            case 0:
                return "";
            case 1:
                return "";
            default:
                // Pages 0 and 1 are handled above, so "Cancel" only appears for negative pages
                // such as the start page.
                if (page < 2) {
                    return resources.getString(R.string.CommonString_Cancel);
                } else {
                    return "";
                }
        }
    }

    @Override
    public int getPageAfterButton(int page, ConfigActivity.PageController.ButtonType button) {
        // The same pending jump is reported whatever the page or button.
        return pendingState;
    }

    @Override
    public void setup(Resources resources, ConfigActivity configTarget) {
        this.activity = configTarget;
        this.resources = resources;
        this.appContext = AmbiApplication.getInstance();
    }

    @Override
    public String getNeutralText(int page) {
        if (page == 1 && pairingFlow != null) {
            return "";
        }
        return "";
    }

    @Override
    public ConfigActivity.PageController.HelpButton[] getHelpButtons(int page) {
        // Help buttons, help content and help layout exist only on page 1 and only while a pairing
        // flow is alive.
        if (page != 1 || pairingFlow == null) {
            return null;
        }
        return pairingFlow.getButtons();
    }

    @Override
    public ConfigActivity.PageController.HelpContent getHelpContent(int page) {
        if (page != 1 || pairingFlow == null) {
            return null;
        }
        return pairingFlow.getInstructionInfo();
    }

    @Override
    public void onHelpHidden(int page) {
        if (page != 1 || pairingFlow == null) {
            return;
        }
        pairingFlow.cancelIfPairing();
    }

    @Override
    public int getPageCount() {
        return stepCount;
    }

    @Override
    public String getWebUrl() {
        return deviceId;
    }

    @Override
    public void fillMainView(View view, SetupStepCallback callback, Bundle bundle, int page) {
        // Cleared so that a jump set on an earlier page does not carry over to the page now being
        // filled.
        pendingState = -10;
        switch (page) {
            case 0: {
                int interruptPage = 0;
                if (pairingFlow != null) {
                    // Page 0 rebuilds the flow; the continue level of any earlier flow is kept
                    // before that flow is cancelled.
                    interruptPage = pairingFlow.getContinueLevel();
                    releaseFlow();
                }
                String deviceName = "";
                // The name is looked up only for a non-empty id, and getDevice must then return a
                // device.
                if (deviceId != null && !deviceId.isEmpty()) {
                    deviceName = appContext.getAppDataManager().getDevice(this.deviceId).getName();
                }
                this.pairingFlow = new RemotePairingPage(this.activity, this.deviceId, deviceName, callback, 2, interruptPage);
                this.pairingFlow.bindWifiViews(view);
                break;
            }
            case 1:
                // Page 1 normally reuses the flow built on page 0 and only creates one, at level
                // 0, if none exists.
                if (pairingFlow == null) {
                    String deviceName = "";
                    if (deviceId != null && !deviceId.isEmpty()) {
                        deviceName = appContext.getAppDataManager().getDevice(this.deviceId).getName();
                    }
                    pairingFlow = new RemotePairingPage(this.activity, this.deviceId, deviceName, callback, 2, 0);
                }
                pairingFlow.bindViews(view);
                // Page 1 starts not ready; the callback is handed to the flow created above.
                callback.isReady(false);
                break;
            case 2:
                stepHelper.bindTestInfo(view, callback, this.activity);
                break;
            case 3: {
                ArrayList<String> mDid = new ArrayList<String>();
                // Needs the flow from page 0 or 1; the selected remote index is passed as a
                // one-element string list.
                mDid.add(String.valueOf(pairingFlow.getRemoteAdapter().getSelectedIndex()));
                Log.e("ambipair", "Test brand & remote: " + pairingFlow.getRemoteAdapter().getSelectedId() + " , " + pairingFlow.getRemoteAdapter().getSelectedName());
                stepHelper.startPairingTest(true, this.deviceId, view, mDid, pairingFlow.getRemoteAdapter().getSelectedId(), pairingFlow.getRemoteAdapter().getSelectedName(), callback, this.activity, 0, false);
                break;
            }
            case 4:
                stepHelper.setupConfirmView(view, callback, this.activity);
                break;
            case 5: {
                callback.isReady(true);
                final int validId = getValidId();
                // This test must match the one in getMainLayoutResId, or showSetupComplete looks up
                // views that are missing from the inflated layout.
                if (validId >= 0 || validId == -65) {
                    showSetupComplete(view, validId);
                    break;
                }
                // Reached only when the test above failed, so the success argument is always false
                // here.
                stepHelper.setupResultView(this.activity, view, (validId >= 0 || validId == -65), activity.getStackedBundle().getBoolean("ARG_CANCELLED"), callback);
            }
            default:
                break;
        }
    }

    private int getValidId() {
        // -1 when no earlier page stored a "validid".
        return activity.getStackedBundle().getInt("validid", -1);
    }

    private void showSetupComplete(View view, final int validId) {
        final ImageView ivStep1 = (ImageView) view.findViewById(R.id.config_select_setup_1st_step_circle);
        final ImageView ivStep2 = (ImageView) view.findViewById(R.id.config_select_setup_2nd_step_circle);
        final ImageView ivStep3 = (ImageView) view.findViewById(R.id.config_select_setup_3rd_step_circle);

        final ImageView ivStep2Sub = (ImageView) view.findViewById(R.id.config_select_setup_2nd_step_image);
        final ImageView ivStep3Sub = (ImageView) view.findViewById(R.id.config_select_setup_3rd_step_image);

        TextView mTvWelcome = (TextView) view.findViewById(R.id.config_select_setup_steps_welcome_text);

        final AutoResizeTextView mBtnStart = (AutoResizeTextView) view.findViewById(R.id.config_new_device_start);
        final AutoResizeTextView mBtnInvite = (AutoResizeTextView) view.findViewById(R.id.config_new_device_invite);

        // All three step circles are marked done and the Wi-Fi and AC step images shown full.
        ivStep1.setImageResource(R.drawable.icn_newsetup_step_checked);
        ivStep2.setImageResource(R.drawable.icn_newsetup_step_checked);
        ivStep3.setImageResource(R.drawable.icn_newsetup_step_checked);

        ivStep2Sub.setImageResource(R.drawable.icn_newsetup_step_wifi_full);
        ivStep3Sub.setImageResource(R.drawable.icn_newsetup_step_ac_full);

        mTvWelcome.setText(resources.getString(R.string.AddDevice_SetupStepCompleteMessage));

        mBtnStart.setText(resources.getString(R.string.CommonString_Done));
        mBtnInvite.setVisibility(View.GONE);

        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appContext.logIntercomEvent("AN_SETUP_COMPLETE_END");
                // Only a real profile id counts as success: validid 7 finishes with true, -65
                // finishes with false.
                activity.onFinish(validId >= 0 && validId != -65);
            }
        });
    }

    @Override
    public int getMainLayoutResId(int page) {
        switch (page) {
            case 0:
                return R.layout.config_pairing_current_ap;
            case 1:
                return R.layout.config_pairing_new_remote;
            case 5: {
                final int validId = this.getValidId();
                // An id of 0 or more, or -65, selects the completion layout; any other value, -1
                // included, gives the result screen.
                if (validId >= 0 || validId == -65) {
                    return R.layout.config_new_device_setup_steps;
                }
                return R.layout.config_last_screen;
            }
            case 2:
                return R.layout.config_testing_start;
            case 3:
                return R.layout.config_testing_first_try;
            case 4:
                return R.layout.config_pairing_new_confirm_profile;
            default:
                // Unknown pages, including the start page -13, have no main layout.
                return 0;
        }
    }

    @Override
    public String getPageTitle(int page) {
        if (page == 3 || page == 2) {
            return resources.getString(R.string.CommonString_TestPairing);
        } else if (page == 4) {
            return resources.getString(R.string.ACPairingResult_ConfirmProfileTitle);
        } else if (page == 5) {
            return resources.getString(R.string.ACPairingResult_EndRemoteTestSuccessTitle);
        }
        return resources.getString(R.string.CommonString_AcPairing);
    }

    @Override
    public Bundle getPageBundle(int page) {
        Bundle bundle = new Bundle();

        // wasCancelled is set in canGoBack; from then on every page bundle carries ARG_CANCELLED.
        if (wasCancelled) {
            bundle.putBoolean("ARG_CANCELLED", true);
        }

        switch (page) {
            case 1:
                // A pending jump here means page 1 is being skipped, so -65 is stored to reach the
                // completion screen without a real profile.
                if (this.pendingState != -10) {
                    bundle.putInt("validid", -65);
                } else {
                    appContext.logIntercomEvent("AN_AC_PAIRING_SUBMIT_UPDATE");
                }
                break;
            case 4: {
                Log.e("ambipair", "working id: " + stepHelper.getConfirmedProfileId());
                // The profile confirmed on page 4 becomes the "validid" that page 5 tests.
                bundle.putInt("validid", stepHelper.getConfirmedProfileId());
                appContext.logIntercomEvent("AN_AC_PAIRING_CONFIRM_PROFILE");
                break;
            }
            case 0:
                // Building page 0's bundle is what triggers the already-paired dialog.
                showAlreadyPairedDialog();
                break;
            case 3:
                stepHelper.saveProfileBundle(bundle);
                break;
            default:
                break;
        }
        return bundle;
    }

    @Override
    public void submitBundle(Bundle bundle) {
        // The flow is finished and dropped so that a later release does not cancel it.
        if (pairingFlow != null) {
            this.pairingFlow.finishPairing();
            this.pairingFlow = null;
        }
        forgetDevice(bundle);
    }

    private void forgetDevice(Bundle resultBundle) {
        // -1 means no "validid" was stored; any other value, -65 included, queues the device as a
        // pending item.
        if (resultBundle.getInt("validid", -1) == -1) {
            return;
        }
        this.appContext.addPendingItem(this.deviceId);
    }

    private void unpairDevice(final String deviceId) {
        // On success the device's profile id is reset to 0 and the device is queued as pending.
        ApiClient.getInstance().getRequestManager().addRequest(new BetaApplianceRequest(deviceId, 0), new ResponseCallback<JSONObject, Void>() {
            @Override
            public Void parseResponse(JSONObject object) {
                // All success work is done while parsing; onResult does nothing.
                return onSuccess(object);
            }

            @Override
            public void onResult(Void result) {
                ignoreResult(result);
            }

            public Void onSuccess(JSONObject jsonObject) {
                AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=AC_UNPAIRING_BETA_APPLIANCE status=OK");
                appContext.logIntercomEvent("setup-unpair-ok");
                appContext.getAppDataManager().getController(deviceId).setProfileId(0);
                appContext.addPendingItem(deviceId);
                return null;
            }

            public void ignoreResult(Void result) {
            }

            @Override
            public void onError(VolleyError error) {
                // The over-cap branch is taken only when error.networkResponse is non-null and error.networkResponse.statusCode equals
                // 403; everything else is logged as a plain failure.
                if (error.networkResponse == null || error.networkResponse.statusCode != 403) {
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=AC_UNPAIRING_BETA_APPLIANCE status=onError");
                    appContext.logIntercomEvent("setup-unpair-fail");
                } else {
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.ERROR, "category=AC_UNPAIRING_LIMIT device_id=" + deviceId);
                    appContext.logIntercomEvent("setup-unpair-over-cap");
                }
            }
        }, "BetaAppliance");
    }

    private void showAlreadyPairedDialog() {

        // The dialog appears only when the device already has a profile (id above 0) and the user
        // has not already chosen to pair again.
        if (!(appContext.getAppDataManager().getController(this.deviceId).getProfileId() > 0) || this.cancelRequested) {
            return;
        }

        final AppDialog dialog = AppDialog.newSingleButtonDialog("",
                resources.getString(R.string.ACPairingMenu_AlreadyPairedAlertMessage),
                resources.getString(R.string.ACPairingMenu_ContinueCurrentPairButtonTitle),
                resources.getString(R.string.ACPairingMenu_PairAgainButtonTitle));
        dialog.setListener(new AppDialog.DialogListener() {

            @Override
            public void onResult(AppDialog.DialogListener.ButtonAction action, int flag, String title,
                                 String message) {
                if (action == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                    // "Continue current pair" jumps straight to page 5; "Pair again" sets
                    // cancelRequested, which later makes back navigation unpair.
                    pendingState = 5;
                    activity.isNext();
                    Log.e("ambires", "CONFIRM");
                    cancelRequested = false;
                } else if (action == AppDialog.DialogListener.ButtonAction.CANCEL) {
                    Log.e("ambires", "CANCEL");
                    cancelRequested = true;
                }
                // The listener is cleared after the first result so that a second result is not
                // handled.
                dialog.setListener((AppDialog.DialogListener) null);
            }
        });
        activity.display(dialog);
    }

    private void releaseFlow() {
        if (this.pairingFlow != null) {
            this.pairingFlow.onCancel();
            this.pairingFlow = null;
        }
    }

    @Override
    public void release() {
        this.releaseFlow();
    }

    @Override
    public int getBackTargetPage(int page) {
        // Back from page 1 goes to -14, first unpairing if the user chose to pair again.
        if (page == 1) {
            if (this.cancelRequested) {
                this.unpairDevice(this.deviceId);
            }
            return -14;
        } else if (page == 4) {
            return 0;
        }
        return -1;
    }

    @Override
    public boolean canGoBack(int page) {
        // For any real page, back is allowed only after a pair-again choice, which also unpairs.
        // Otherwise it jumps to page 5 marked as cancelled and blocks the normal back step.
        if (page >= 0) {
            if (this.cancelRequested) {
                this.unpairDevice(this.deviceId);
                return true;
            }
            pendingState = 5;
            wasCancelled = true;
            activity.isNext();
            return false;
        }
        return true;
    }

    @Override
    public int getStartPage() {
        // Negative page number, so it falls outside the layout and button cases above.
        return -13;
    }

    @Override
    public boolean canCancel(int page) {
        // The final result page cannot be cancelled.
        return page != 5;
    }

    @Override
    public void fillAdditionalView(View view, int page) {
    }

    @Override
    public String getContentText(int page) {
        return "";
    }

    @Override
    public boolean isPageValid(int page) {
        return true;
    }


    @Override
    public void onLocationResult() {
    }

    @Override
    public String getHelpTitle(int page) {
        return "";
    }

    @Override
    public int getAdditionalLayoutResId(int page) {
        return 0;
    }

    @Override
    public int getHelpLayoutResId(int page) {
        switch (page) {
            case 0:
                return 0;
            case 1:
                return pairingFlow != null ? pairingFlow.getLayoutResId() : 0;
            case 2:
                return 0;
            case 3:
                return 0;
            case 4:
                return 0;
            case 5:
                return 0;
            default:
                return 0;
        }
    }
}
