/*
 * Shows the demo's topic list with a header row and a "learn more" footer, plus a web page that
 * replaces the list when the footer button is tapped. Tapping a topic asks DemoIntroActivity to
 * open the tutorial for it. The web view is built on first use; if that fails, the link opens in
 * another app through an ACTION_VIEW intent. The activity calls handleBackPress, which steps back
 * through web history and then brings the list back.
 */
package com.braterix.remote.airconditioner.mainapp.demo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.mainapp.util.web.ExternalLinkChecker;
import com.braterix.remote.airconditioner.mainapp.util.web.ProgressWebViewClient;

public class DemoIntroFragment extends BaseFragment {

    /**
     * These three fields are filled by ButterKnife.bind in onCreateView and are null before it
     * runs.
     */
    @BindView(R.id.main_list)
    ListView mListView;

    @BindView(R.id.demo_webview_layout)
    RelativeLayout mWebViewLayout;

    @BindView(R.id.webview_progressbar)
    ProgressBar mWebView_Progress;

    /**
     * Null until openUrl first calls initWebView, and stays null if creating it threw.
     */
    private WebView mWebView;

    private ArrayAdapter<String> mAdapter;

    /**
     * Both this and mWebView must be non-null for the page to open inside the fragment; either one
     * null means the outside app is used.
     */
    private ProgressWebViewClient mWebViewClient;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.demo_intro_fragment, container, false);
        ButterKnife.bind(this, v);

        LayoutInflater headerInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = headerInflater.inflate(R.layout.demo_intro_header, null, false);
        // The header is added as not selectable and takes list position 0, so every topic row sits
        // one position after its index in demo_intro_strings.
        mListView.addHeaderView(headerView, null, false);

        LayoutInflater footerInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = footerInflater.inflate(R.layout.overview_footer, null, false);
        Button footerButton = (Button) footerView.findViewById(R.id.overview_footer_button);
        footerButton.setText(getResources().getString(R.string.Demo_LearnMoreButtonTitle));
        footerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl("http://www.vendor.example/");
            }
        });

        // The footer is added with the default selectable setting; its button handles its own
        // clicks through the listener above.
        mListView.addFooterView(footerView);

        // Each topic row shows one entry of demo_intro_strings in the demo_intro_item_text view.
        mAdapter = new ArrayAdapter<>(getContext(), R.layout.demo_intro_item, R.id.demo_intro_item_text,
                getResources().getStringArray(R.array.demo_intro_strings));
        mListView.setAdapter(mAdapter);
        // The topic count is compared with the list count in the click handler to tell whether
        // header and footer rows are present.
        final int stringCount = getResources().getStringArray(R.array.demo_intro_strings).length;
        Log.e("ambidemo", "mListView.getCount():" + mListView.getCount() + " , array_size:" + stringCount);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // With a header and a footer, the count exceeds stringCount and i is moved down by
                // one. Example: 5 topics make a count of 7, and tapping the first topic gives i =
                // 1, sent as 0. A tap on the footer row outside its button gives 6, sent as 5,
                // which DemoTutorFragment clamps to the last topic, 4.
                if (mListView.getCount() > stringCount)
                    ((DemoIntroActivity) getActivity()).changeToTutor(i - 1);
                else
                    ((DemoIntroActivity) getActivity()).changeToTutor(i);
            }
        });
        return v;
    }

    /**
     * Creates the web view in code and inserts it at child index 0 so it is drawn beneath the
     * layout's other children, such as the progress bar. Any exception is swallowed;
     * mWebViewClient then stays null and openUrl uses the outside app instead.
     */
    private void initWebView() {
        try {
            mWebView = new WebView(getActivity());
            RelativeLayout.LayoutParams wVParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            mWebView.setLayoutParams(wVParams);
            mWebViewLayout.addView(mWebView, 0);
            mWebViewClient = new ProgressWebViewClient(getActivity(), mWebView_Progress);
        } catch (Exception ignore) {
        }
    }

    private void openUrl(String url) {
        if (mWebView == null) {
            initWebView();
        }

        // Fallback when the web view or its client could not be made: the URL goes to whatever app
        // handles ACTION_VIEW.
        if (mWebView == null || mWebViewClient == null) {
            Uri requestUri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, requestUri);
            startActivity(intent);
        } else {
            ((DemoIntroActivity) getActivity()).hideActionBar();
            mListView.setVisibility(View.GONE);
            mWebViewLayout.setVisibility(View.VISIBLE);
            mWebView.setWebViewClient(mWebViewClient);
            // Mixed-content settings exist only from Lollipop on, so older versions skip this
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Works with Android 5.0 or later
                mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            mWebView.getSettings().setLoadsImagesAutomatically(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setDisplayZoomControls(false);
            mWebView.getSettings().setJavaScriptEnabled(true);
            // Hardware layering is used from KitKat on; older versions draw the web view in
            // software.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            mWebViewClient.doClearHistory();
            mWebView.loadUrl(url);
        }
    }

    /**
     * Returns true when it consumed Back. It returns false when no web view has been made yet or
     * the list is showing, and the activity then handles Back itself.
     */
    public boolean handleBackPress() {
        if (mWebView == null || mWebViewClient == null) {
            return false;
        }

        if (mWebViewLayout.getVisibility() == View.VISIBLE) {

            // Web history is followed back only while an earlier page exists and
            // ExternalLinkChecker does not report it as blank; otherwise the page is closed and
            // the list comes back.
            if (mWebView.canGoBack() && !ExternalLinkChecker.isPreviousPageBlank(mWebView)) {
                mWebView.goBack();
                return true;
            } else {
                ((DemoIntroActivity) getActivity()).showActionBar();
                mListView.setVisibility(View.VISIBLE);
                mWebViewLayout.setVisibility(View.GONE);
                // Loading a blank page replaces the current one, so it no longer runs while
                // hidden; the next openUrl loads its own URL over it.
                mWebView.loadUrl("about:blank");
                return true;
            }
        } else {
            return false;
        }
    }
}
