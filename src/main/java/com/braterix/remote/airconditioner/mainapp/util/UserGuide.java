/*
 * Picks the user guide PDF address from the app's language code: zh or zh_CN selects a Chinese
 * guide, ja a Japanese one, and any other code the default guide.
 */
package com.braterix.remote.airconditioner.mainapp.util;

import com.braterix.remote.airconditioner.AmbiApplication;

public final class UserGuide {

    public static String getUserGuideUrl() {
        String url = "http://static.appvendor.example/user_guide/UserGuide.pdf";
        String s = AmbiApplication.getInstance().getLanguage();
        if (s.equals("zh") || s.equals("zh_CN")) {
            url = "http://static.appvendor.example/user_guide/UserGuide_zh.pdf";
        } else if (s.equals("ja")) {
            url = "http://static.appvendor.example/user_guide/UserGuide_jp.pdf";
        }
        return url;
    }

}
