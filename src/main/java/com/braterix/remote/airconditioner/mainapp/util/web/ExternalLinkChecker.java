/*
 * Tells whether a web view has no real page to go back to.
 */
package com.braterix.remote.airconditioner.mainapp.util.web;

import android.webkit.WebBackForwardList;
import android.webkit.WebView;

public final class ExternalLinkChecker {
    public static boolean isPreviousPageBlank(WebView view) {

        String previousURL = "";

        WebBackForwardList webBackForwardList = view.copyBackForwardList();

        // With no list, or the current entry at index 0, previousURL stays empty and the result is
        // true; history [about:blank, page] at index 1 also gives true.
        if (webBackForwardList != null && webBackForwardList.getCurrentIndex() > 0) {
            previousURL = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1).getUrl();
        }

        if (previousURL.isEmpty() || previousURL.contains("about:blank")) {
            return true;
        }
        return false;
    }
}
