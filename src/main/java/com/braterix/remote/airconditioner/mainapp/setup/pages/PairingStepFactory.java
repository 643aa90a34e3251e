package com.braterix.remote.airconditioner.mainapp.setup.pages;

import android.os.Bundle;

import com.braterix.remote.airconditioner.mainapp.setup.ConfigActivity;

public class PairingStepFactory {

    /**
     * Styles 1 and 2 share NewDeviceSetupPages; any other unknown style returns null. Missing name
     * or id arguments become empty strings, but arguments itself must not be null for styles 0, 3
     * and 4.
     */
    public static ConfigActivity.PageController create(int style, Bundle arguments) {
        ConfigActivity.PageController pageController = null;
        switch (style) {
            case 0:
                pageController = new LocationSetupPage(arguments.getString("arg_name", ""), arguments.getString("arg_id", ""));
                break;
            case 1:
            case 2:
                pageController = new NewDeviceSetupPages(style);
                break;
            case 3:
                pageController = new PairingStepProvider(arguments.getString("arg_id", ""));
                break;
            case 4:
                pageController = new WifiSetupPage(arguments.getString("arg_id", ""));
                break;
            default:
                break;
        }
        return pageController;
    }
}
