/*
 * Web view client for the setup activity: every URL loads inside the view, a progress bar is shown
 * from page start to page finish, and loading the form-submission resource marks the activity's
 * web view as submitted. doClearHistory arms a one-shot history wipe that is applied at the next
 * page finish.
 */
package com.braterix.remote.airconditioner.mainapp.util.web;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.braterix.remote.airconditioner.mainapp.setup.ConfigActivity;

public class WebViewHandler extends WebViewClient {
    private ProgressBar progressBar;
    private ConfigActivity mDisplayer;
    private boolean clearHistory = false;

    public WebViewHandler(ConfigActivity displayerActivity, ProgressBar pb) {
        progressBar = pb;
        mDisplayer = displayerActivity;
    }

    /**
     * False for every URL, in both overloads, so links never leave the view whatever their scheme.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        progressBar.setVisibility(View.VISIBLE);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // Checked for every resource, so a page that loads the submit URL more than once sets the
        // flag each time; nothing here ever sets it back to false.
        if (mDisplayer != null) {
            if (url.contains("https://forms.example/app/form/submit/")) {
                mDisplayer.setWebViewSubmitted(true);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);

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
