/*
 * Drives a web view that shows a progress bar while pages load and hands links with schemes other
 * than http and https to other apps through a view intent. Both URL-override callbacks apply the
 * same rule, one taking a string and one taking the request object on Android N and later. A
 * caller can ask for a one-shot history wipe with doClearHistory; the flag is consumed by the next
 * finished page.
 */
package com.braterix.remote.airconditioner.mainapp.util.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class ProgressWebViewClient extends WebViewClient {
    private ProgressBar progressBar;
    private Activity mDisplayer;
    private boolean clearHistory = false;

    public ProgressWebViewClient(Activity displayerActivity, ProgressBar pb) {
        progressBar = pb;
        mDisplayer = displayerActivity;
    }

    /**
     * Returning true stops the web view from loading the URL itself, while false lets http and
     * https pages load in place; a mailto: link, for example, starts an activity and the view
     * stays on its current page.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // links with other than http(s) schemes are opened by other apps
        if (!(url.startsWith("http:") || url.startsWith("https:"))) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // When no installed app handles the scheme the exception is swallowed, and true is
            // still returned, so the view does not try to load the URL either.
            try {
                mDisplayer.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no installed app handles this scheme; the link is ignored
            }
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // links with other than http(s) schemes are opened by other apps
        String url = request.getUrl().toString();
        if (!(url.startsWith("http:") || url.startsWith("https:"))) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                mDisplayer.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no installed app handles this scheme; the link is ignored
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Both views are made visible at the start of every load, so a view its host had hidden
        // reappears on any navigation.
        progressBar.setVisibility(View.VISIBLE);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);

        // The flag is reset before clearing so each doClearHistory call acts on one page finish
        // only; clearing after the new page has loaded keeps that page as the current entry.
        if (clearHistory) {
            clearHistory = false;

            view.clearHistory();
        }

        super.onPageFinished(view, url);

    }

    public void doClearHistory() {
        clearHistory = true;
    }
}
