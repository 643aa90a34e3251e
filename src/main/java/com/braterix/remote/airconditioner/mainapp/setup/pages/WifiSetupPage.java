/*
 * Runs a five-page flow for changing a device's Wi-Fi connection and hands the network work to a
 * ConfigWifiHelper that setup builds with the device id. fillMainView drives each page: page 0
 * shows the current network, page 1 shows reset instructions, page 2 starts the helper for the
 * device, and page 3 restarts the helper and shows the online setup form. Pages 0 and 3 also get
 * an advanced-settings panel through fillAdditionalView, and page 2 offers a help layout behind
 * the neutral button. setup must run before any page method, since wifiStep, resources and
 * activity are null until then.
 */
package com.braterix.remote.airconditioner.mainapp.setup.pages;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.setup.ConfigActivity;
import com.braterix.remote.airconditioner.mainapp.setup.LocationListAdapter;
import com.braterix.remote.airconditioner.mainapp.setup.SetupStepCallback;
import com.braterix.remote.airconditioner.mainapp.setup.pairing.ConfigWifiHelper;
import com.braterix.remote.airconditioner.mainapp.tutorial.TutorialHelper;

import java.util.ArrayList;

public class WifiSetupPage implements ConfigActivity.PageController {
    /**
     * Returned by getPageCount, so pages are numbered 0 to 4.
     */
    static int pageCount = 5;

    AmbiApplication app;

    String deviceId = "";
    Resources resources;
    ConfigActivity activity;
    ArrayList<String> choices = new ArrayList<String>();
    LocationListAdapter choiceAdapter = null;
    /**
     * Replaced when page 3 is filled, so later calls act on the restarted helper.
     */
    ConfigWifiHelper wifiStep;

    public WifiSetupPage(String deviceId) {
        this.deviceId = deviceId;

        app = AmbiApplication.getInstance();
    }

    @Override
    public int getHelpLayoutResId(int page) {
        // Only page 2 has a help layout, matching the help button that getNeutralText returns for
        // that page.
        if (page == 2) {
            return R.layout.config_new_device_help_v2;
        }

        return 0;
    }

    @Override
    public String getHelpTitle(int page) {
        return resources.getString(R.string.DeviceSetup_HelpDialogTitle);
    }

    @Override
    public String getWebUrl() {
        return deviceId;
    }

    @Override
    public String getPositiveText(int page) {
        // Page 0 uses the change-Wi-Fi title as its positive action, while page 4, the end page,
        // has neither a positive nor a negative button.
        if (page == 0) {
            return resources.getString(R.string.DeviceSetupIntroduction_ChangeWifiTitle);
        }
        if (page == 4) {
            return "";
        }
        return resources.getString(R.string.CommonString_Next);
    }

    @Override
    public String getNegativeText(int page) {
        if (page == 4) {
            return "";
        }
        return resources.getString(R.string.CommonString_Cancel);
    }

    @Override
    public String getNeutralText(int page) {
        if (page == 2) {
            return resources.getString(R.string.DeviceSetup_HelpButtonTitle);
        }
        return "";
    }

    @Override
    public void fillMainView(View page, final SetupStepCallback next, Bundle prevBundle, int pageID) {
        switch (pageID) {
            case 0:
                wifiStep.initCurrentNetwork(page, next);
                break;
            case 1:
                page.findViewById(R.id.config_new_device_buy).setVisibility(View.GONE);
                page.findViewById(R.id.config_new_device_invite).setVisibility(View.GONE);

                ((TextView) page.findViewById(R.id.config_new_device_intro_content)).setText(R.string.DeviceSetupIntroduction_WifiSetupIntroResetAmbi);
                ((ImageView) page.findViewById(R.id.config_new_device_intro_imageview)).setImageResource(R.drawable.img_setup_device_reset);

                // The reset instructions need no input, so the step is ready at once.
                next.isReady(true);
                break;
            case 2:
                app.logIntercomEvent("AN_SETUP_1_WIFI_INTRODUCTION");
                wifiStep.setDeviceAndStart(next, deviceId);
                // Page 2 starts out not ready, after the helper has been handed the callback.
                next.isReady(false);
                break;
            case 3:
                // The helper is restarted in mode 2, and the returned instance replaces wifiStep
                // before the online form is built.
                wifiStep = wifiStep.restartWithMode(2);
                wifiStep.initOnlineSetup(page, next, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void fillAdditionalView(View page, int pageID) {
        // Only pages 0 and 3 have an additional layout in getAdditionalLayoutResId, so only they
        // get advanced settings.
        if (pageID == 0) {
            wifiStep.initAdvSettings(page, pageID);
        } else if (pageID == 3) {
            wifiStep.initAdvSettings(page, pageID);
        }
    }

    @Override
    public boolean canCancel(int page) {
        app.logIntercomEvent("AN_SETUP_CANCEL");

        return true;
    }

    @Override
    public boolean canGoBack(int page) {
        // Back is blocked only on page 4.
        return (page != 4);
    }

    @Override
    public int getBackTargetPage(int page) {
        return -1;
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public int getStartPage() {
        return -13;
    }

    @Override
    public boolean isPageValid(int page) {
        return true;
    }

    @Override
    public String getContentText(int page) {
        String text = "";

        switch (page) {
            // Only page 2 has body text: the connect and reset instructions separated by a blank
            // line.
            case 2:
                text = (resources.getString(R.string.DeviceSetupIntroduction_DeviceSetupIntroConnectAmbi) + "\n\n" + resources.getString(R.string.DeviceSetupIntroduction_DeviceSetupIntroResetAmbi));
                break;
            default:
                break;
        }
        return text;
    }

    @Override
    public void setup(Resources resources, ConfigActivity activity) {
        this.activity = activity;
        this.resources = resources;
        // submitBundle, release and page 3 restart this helper with the same mode 2.
        wifiStep = new ConfigWifiHelper(app, activity, resources, 2, this.deviceId, 1);
    }

    @Override
    public void onHelpHidden(int page) {

    }

    @Override
    public int getAdditionalLayoutResId(int pageID) {
        if (pageID == 0) {
            return R.layout.config_wifi_advanced_setting;
        } else if (pageID == 3) {
            return (R.layout.config_wifi_advanced_setting);
        }

        return 0;
    }

    @Override
    public int getMainLayoutResId(int pageID) {
        int id;
        switch (pageID) {
            case 0:
                id = R.layout.config_wifi_current_ap;
                break;
            case 1:
                id = R.layout.config_new_device_intro;
                break;
            case 3:
                id = R.layout.config_wifi_wifi;
                break;
            case 4:
                id = R.layout.config_location_end;
                break;
            default:
                // Page 2 and any unknown page id get no main layout.
                id = 0;
                break;
        }
        return id;
    }

    @Override
    public String getPageTitle(int pageID) {

        if (pageID == 0) {
            return resources.getString(R.string.DeviceSettings_WifiSettingsCellTitle);
        } else {
            return resources.getString(R.string.DeviceSetupIntroduction_ChangeWifiTitle);
        }
    }

    @Override
    public Bundle getPageBundle(int page) {
        Bundle bundle = new Bundle();

        switch (page) {
            // Building the bundle for page 3 finishes the activity, and the bundle stays empty for
            // every page.
            case 3:
                activity.onFinish(true);
                break;
            default:
                break;
        }
        return bundle;
    }

    @Override
    public void submitBundle(Bundle bundle) {
        Log.e("ambilog", bundle.toString());

        // Here the returned helper is not assigned back to wifiStep, unlike page 3 in
        // fillMainView.
        wifiStep.restartWithMode(2);
    }

    @Override
    public void release() {
        wifiStep.restartWithMode(2);
    }

    @Override
    public int getPageAfterButton(int page, ButtonType type) {
        // The helper is cleaned up on every button press, before the next page is chosen.
        wifiStep.cleanup();

        if (page == 2 && type == ButtonType.POSITIVE) {
            // A positive press on page 2 stays on page 2 when the permission tutorial is shown;
            // otherwise it falls through to -10.
            if ((new TutorialHelper(activity)).showLocationPermissionTutorial(false, false, false)) {
                return 2;
            }
        } else if (page == 2 &&
                type == ButtonType.NEUTRAL) {
            // The neutral help button on page 2 leads to -12, and every other case returns -10.
            return -12;
        }
        return -10;
    }

    @Override
    public HelpButton[] getHelpButtons(int page) {
        return null;
    }

    @Override
    public HelpContent getHelpContent(int page) {
        return null;
    }

    @Override
    public void onLocationResult() {

    }
}
