/*
 * Runs the settings screen. It builds the row list from parallel resource arrays, hands it with
 * the hidden-row indices to SettingsAdapter, and acts on row clicks by full-list index. Some rows
 * open a page in an in-screen web view that replaces the list until handleBackPress closes it;
 * others start pickers whose results return through onActivityResult by request code. The cloud
 * and server status rows (indices 12 and 13) are refreshed in place in the shared list. A footer
 * button offers sign-out, which clears the task and returns to login.
 */
package com.braterix.remote.airconditioner.mainapp.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.login.LoginActivity;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog.DialogListener;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog.DialogListener.ButtonAction;
import com.braterix.remote.airconditioner.mainapp.ui.GlossaryActivity;
import com.braterix.remote.airconditioner.mainapp.ui.SingleChoiceActivity;
import com.braterix.remote.airconditioner.mainapp.util.UserGuide;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.web.ExternalLinkChecker;
import com.braterix.remote.airconditioner.mainapp.util.web.ProgressWebViewClient;
import com.braterix.remote.airconditioner.retrofitobjects.AppStatus;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends BaseFragment {
    /**
     * Shared with the adapter by reference. An item's position here is its full-list index, which
     * every index-based switch in this class relies on.
     */
    private List<SettingsItem> rowItems = new ArrayList();
    private SettingsAdapter adapter;

    @BindView(R.id.main_list)
    ListView mListView;
    private WebView webView;
    private ProgressWebViewClient webViewClient;
    @BindView(R.id.settings_webview_layout)
    RelativeLayout mWebViewLayout;
    @BindView(R.id.webview_progressbar)
    ProgressBar mWebView_Progress;

    /**
     * Ascending full-list indices of rows whose visible flag is not 1.
     */
    private List<Integer> hiddenPositions = new ArrayList<>();

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated without a parent; ButterKnife then fills the list, web view container and
        // progress bar fields that later code uses.
        View view = layoutInflater.inflate(R.layout.settings_fragment, null);
        ButterKnife.bind(this, view);

        String versionName = "";
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            // Keeps the first three dot-separated parts, e.g. "2.4.17" becomes "2.4 (17)". Any
            // further parts are dropped, and names with fewer than three parts are used as they
            // are.
            String[] arrayOfVersion = versionName.split("\\.");

            if (arrayOfVersion.length >= 3) {
                versionName = arrayOfVersion[0] + "." + arrayOfVersion[1] + " (" + arrayOfVersion[2] + ")";
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the version text stays empty.
            e.printStackTrace();
        }

        String[] settings_strings = getResources().getStringArray(R.array.settings_strings);
        TypedArray settings_img = getResources().obtainTypedArray(R.array.settings_img);
        int[] settings_type = getResources().getIntArray(R.array.settings_type);
        int[] settings_visible = this.getResources().getIntArray(R.array.settings_visible);

        // The fields outlive the view, so without these clears a second onCreateView would append
        // a duplicate set of rows.
        rowItems.clear();
        hiddenPositions.clear();

        for (int i = 0; i < settings_strings.length; i++) {
            String string = settings_strings[i];
            // Row 11 carries the app version
            if (i == 11) {
                if (string.contains("%s")) {
                    string = string.replace("%s", versionName);
                } else {
                    string = string + " " + versionName;
                }
            }
            // The four arrays are read with the same index, so they must be equally long. An
            // absent image falls back to img_empty, which the adapter treats as no icon.
            rowItems.add(new SettingsItem(string, settings_img.getResourceId(i, R.drawable.img_empty), settings_type[i], i, isNavigableRow(i), isClickableRow(i), settings_visible[i] == 1));
            if (settings_visible[i] != 1) {
                hiddenPositions.add(i);
            }
        }

        // False is needed here because the adapter is only created further down. These calls also
        // require the arrays to have at least 14 rows.
        updateCloudStatus(false);
        updateServerStatus(false);

        LayoutInflater headerInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = headerInflater.inflate(R.layout.overview_header, null, false);
        TextView header_view = (TextView) headerView.findViewById(R.id.header_textview);
        header_view.setText(AmbiUtils.capitalize(getString(R.string.CommonString_Settings)));
        // Header and footer are added before setAdapter, which older Android versions require.
        mListView.addHeaderView(headerView);
        LayoutInflater footerInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = footerInflater.inflate(R.layout.settings_footer, null, false);
        Button signoutButton = (Button) footerView.findViewById(R.id.settings_signout_button);
        signoutButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                showSignOutDialog();
            }
        });
        Button learnMoreButton = (Button) footerView.findViewById(R.id.settings_learn_more_button);
        learnMoreButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Goes through openUrl, so the page appears in the in-screen web view whenever one
                // can be created.
                SettingsFragment.this.openUrl("http://www.vendor.example/");
            }
        });
        mListView.addFooterView(footerView);
        adapter = new SettingsAdapter(getActivity(), this, rowItems, hiddenPositions);
        mListView.setAdapter(adapter);
        // The typed array is only needed during the loop and is returned to the resources
        // afterwards.
        settings_img.recycle();
        return view;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 comes from the language picker in onRowSelected. The picked index goes
        // straight to changeLanguage, or -1 if the extra is missing.
        if (requestCode == 100) {
            Activity activity = getActivity();
            if (resultCode == activity.RESULT_OK) {
                AmbiApplication.getInstance().changeLanguage(getActivity(), data.getIntExtra("selected_pos", -1));
            }
            return;
        }
        if (requestCode == 200) {
            Activity activity = getActivity();
            if (resultCode == activity.RESULT_OK) {
                int position = data.getIntExtra("selected_pos", -1);

                if (position >= 0) {
                    // Index 1 is Fahrenheit because onRowSelected builds the choice list as
                    // Celsius, then Fahrenheit.
                    boolean useFahrenheit = position == 1;

                    AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=PREFERENCES status=USE_FAHRENHEIT value=" + String.valueOf(useFahrenheit));

                    AmbiApplication.getInstance().setMetricUnit(!useFahrenheit);
                    AmbiApplication.joinWithSeparator(new String[]{"Settings", "Use Fahrenheit", "" + useFahrenheit});
                    // Redraws the unit row, whose text reads the new setting.
                    adapter.notifyDataSetChanged();
                }
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void createWebView() {
        try {
            // Built lazily on first use. If creation throws, the fields may stay null and openUrl
            // falls back to an external viewer.
            webView = new WebView(getActivity());
            // Index 0 draws the web view beneath the progress bar.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(layoutParams);
            mWebViewLayout.addView(webView, 0);
            webViewClient = new ProgressWebViewClient(getActivity(), mWebView_Progress);
        } catch (Exception e) {
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void openUrl(String strUrl) {
        if (webView == null) {
            createWebView();
        }
        // Both fields must be non-null for the in-screen path; otherwise the URL goes to whatever
        // app handles ACTION_VIEW. In that path the host activity must be a SettingsActivity,
        // because it is cast in order to hide the action bar.
        if (webView != null && webViewClient != null) {
            ((SettingsActivity) getActivity()).hideActionBar();
            mListView.setVisibility(View.GONE);
            mWebViewLayout.setVisibility(View.VISIBLE);

            webView.setWebViewClient(webViewClient);

            if (Build.VERSION.SDK_INT >= 21) {
                // The setter only exists from API 21.
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            // JavaScript is on, and built-in zoom works by gesture with the on-screen controls
            // hidden.
            webView.getSettings().setJavaScriptEnabled(true);

            if (Build.VERSION.SDK_INT >= 19) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            webViewClient.doClearHistory();

            webView.loadUrl(strUrl);
        } else {
            Uri uri = Uri.parse(strUrl);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Returns true when the web panel consumed the back press, either by stepping back a page or
     * by closing the panel. False lets the caller handle the press as usual.
     */
    public boolean handleBackPress() {
        if (webView == null || webViewClient == null) {
            return false;
        }

        // When the panel is hidden the press is not consumed, even though a web view exists.
        if (mWebViewLayout.getVisibility() == View.VISIBLE) {
            // The view does not step back when the previous page is blank (the about:blank left by
            // an earlier close); the panel closes instead.
            if (webView.canGoBack() && !ExternalLinkChecker.isPreviousPageBlank
                    (webView)) {
                webView.goBack();
                return true;
            }

            ((SettingsActivity) getActivity()).showActionBar();
            mListView.setVisibility(View.VISIBLE);
            mWebViewLayout.setVisibility(View.GONE);
            // Replaces the page so it does not stay loaded behind the list.
            webView.loadUrl("about:blank");

            return true;
        } else {
            return false;
        }
    }


    /**
     * Connectivity is checked first, so with no network the row shows no-internet whatever the
     * stored app status is; a null status with a network means unknown. It is synchronized on the
     * fragment, like updateServerStatus. Pass true only after onCreateView has created the
     * adapter.
     */
    synchronized void updateCloudStatus(boolean shouldNotifyAdapter) {
        SettingsItem cloudStatusItem = rowItems.get(12);
        AppStatus appstatus = AmbiApplication.getInstance().getAppStatus();

        if (!AmbiUtils.isNetworkConnected(getContext())) {
            cloudStatusItem.setStatusText(getResources().getString(R.string.Settings_MobileNoInternetStatus));
            cloudStatusItem.setStatusImage(R.drawable.icn_mobile_cloud_disconnected);
        } else if (appstatus != null) {
            if (appstatus.isOK()) {
                cloudStatusItem.setStatusText(getResources().getString(R.string.Settings_MobileCloudConnectedStatus));
                cloudStatusItem.setStatusImage(R.drawable.icn_mobile_cloud_connected);
            } else {
                cloudStatusItem.setStatusText(getResources().getString(R.string.Settings_MobileCloudCantConnectStatus));
                cloudStatusItem.setStatusImage(R.drawable.icn_mobile_cloud_nocloud);
            }
        } else {
            cloudStatusItem.setStatusText(getResources().getString(R.string.Settings_MobileCloudUnknownStatus));
            cloudStatusItem.setStatusImage(R.drawable.icn_mobile_cloud_unknown);
        }
        // Writes back the same object the list already holds; the adapter sees the change through
        // the shared list.
        rowItems.set(12, cloudStatusItem);
        if (shouldNotifyAdapter) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps the connection state, compared ignoring case, to a text and a badge. For example,
     * "MINOR" and "minor" both give the disrupted text, and any value outside the five known ones
     * shows checking.
     */
    synchronized void updateServerStatus(boolean shouldNotifyAdapter) {
        SettingsItem serverStatusItem = rowItems.get(13);
        String state = AmbiApplication.getInstance().getConnectionState();

        if (state.equalsIgnoreCase("none")) {
            serverStatusItem.setStatusText(getResources().getString(R.string.Settings_ServerStateOperational));
            serverStatusItem.setStatusImage(R.drawable.circle_server_status_available);
        }
        else if (state.equalsIgnoreCase("maintenance")) {
            serverStatusItem.setStatusText(getResources().getString(R.string.Settings_ServerStateMaintenance));
            serverStatusItem.setStatusImage(R.drawable.circle_server_status_maintenance);
        }
        else if (state.equalsIgnoreCase("minor")) {
            serverStatusItem.setStatusText(getResources().getString(R.string.Settings_ServerStateDisrupted));
            serverStatusItem.setStatusImage(R.drawable.circle_server_status_minor);
        }
        else if (state.equalsIgnoreCase("major")) {
            serverStatusItem.setStatusText(getResources().getString(R.string.Settings_ServerStateMajorOutage));
            serverStatusItem.setStatusImage(R.drawable.circle_server_status_major);
        }
        else if (state.equalsIgnoreCase("critical")) {
            serverStatusItem.setStatusText(getResources().getString(R.string.Settings_ServerStateCriticalOutage));
            serverStatusItem.setStatusImage(R.drawable.circle_server_status_critical);
        } else {
            serverStatusItem.setStatusText(getResources().getString(R.string.Settings_ServerStateChecking));
            serverStatusItem.setStatusImage(R.drawable.icn_cloud_checking_grey);
        }
        rowItems.set(13, serverStatusItem);
        if (shouldNotifyAdapter) {
            adapter.notifyDataSetChanged();
        }
    }

    void showSignOutDialog() {
        final AppDialog dialog = AppDialog.newSingleButtonDialog(getString(R.string.Settings_SignOutCellTitle)
                , getString(R.string.Settings_SignOutMessage)
                , getString(R.string.Settings_SignOutCellTitle)
                , getString(R.string.CommonString_Cancel));
        dialog.setListener(new DialogListener() {
            @Override
            public void onResult(ButtonAction confirmOrCancel, int requestCode, String tag, String dialogResulString) {
                // Only a confirm logs out; any result then detaches the listener.
                if (confirmOrCancel == ButtonAction.CONFIRM) {
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=AUTH status=LOGOUT");
                    AmbiApplication.joinWithSeparator(new String[]{"Settings", "Log Out"});
                    AmbiApplication.getInstance().logout(false);
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK empties the back stack, so pressing back on the
                    // login screen cannot return to settings.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    getActivity().finish();
                }
                dialog.setListener(null);
            }
        });
        dialog.attachActivity(getActivity());
    }

    /**
     * Rows given a right arrow. isClickableRow and onRowSelected use the same full-list indices,
     * so all three must change together.
     */
    private boolean isNavigableRow(int position) {
        switch (position) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 13:
            case 15:
            case 16:
                return true;
            default:
                return false;
        }
    }

    private boolean isClickableRow(int position) {
        switch (position) {
            // Row 6 reacts to clicks without showing an arrow.
            case 6:
                return true;
        }
        return isNavigableRow(position);
    }

    /**
     * Logs the event and updates setup attributes before showing the Intercom messenger.
     */
    public void openIntercomMessenger() {
        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=SETTINGS status=CONTACT_US");
        AmbiApplication.joinWithSeparator(new String[]{"Settings", "Contact Us"});
        AmbiApplication.getInstance().updateIncompleteSetupAttributes(false);
        Intercom.client().displayMessenger();
    }

    /**
     * position is a full-list index already converted by the adapter, so hidden rows do not shift
     * these cases.
     */
    public void onRowSelected(int position) {
        switch (position) {
            case 1:
                openIntercomMessenger();
                break;
            case 2:
                AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=SETTINGS status=USERGUIDE");
                AmbiApplication.joinWithSeparator(new String[]{"Settings", "User Guide"});
                // The user guide address is appended as the url parameter of a document viewer
                // page, which opens in the in-screen web view.
                openUrl("http://docs.google.com/gview?embedded=true&url=" + UserGuide.getUserGuideUrl());
                break;
            case 4:
                AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=GLOSSARY");
                AmbiApplication.joinWithSeparator(new String[]{"Settings", "Glossary"});
                Intent intent = new Intent(getActivity(), GlossaryActivity.class);
                startActivity(intent);
                break;
            case 5:
                AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=FACEBOOK");
                AmbiApplication.joinWithSeparator(new String[]{"Settings", "Facebook"});
                openUrl("https://www.facebook.com/groups/ExampleUserGroup/?fref=ts");
                break;
            case 6:
                AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=RESET_TUTORIAL");
                AmbiApplication.joinWithSeparator(new String[]{"Settings", "Reset Tutorial"});
                AmbiApplication.getInstance().markAllTutorialsSeen();
                break;
            case 8:
                Intent languageIntent = new Intent(getActivity(), SingleChoiceActivity.class);
                languageIntent.putExtra("string_header", getString(R.string.Settings_LanguageCellTitle));
                languageIntent.putExtra("string_array", getResources().getStringArray(R.array.language_names));
                // The picker opens on the current choice. onActivityResult reads the pick under
                // the same selected_pos key for code 100.
                languageIntent.putExtra("selected_pos", AmbiApplication.getInstance().getLanguageIndex());
                startActivityForResult(languageIntent, 100);
                break;
            case 9:
                Intent temperatureIntent = new Intent(getActivity(), SingleChoiceActivity.class);
                // Order matters: index 0 is Celsius and 1 is Fahrenheit, matching the selected
                // position set below and the check in onActivityResult.
                String[] mStringArray = new String[]{getResources().getString(R.string.Settings_CF_CelsiusCellTitle), getResources().getString(R.string.Settings_CF_FahrenheitCellTitle)};
                temperatureIntent.putExtra("string_header", getString(R.string.Settings_TemperatureUnitCellTitle));
                temperatureIntent.putExtra("string_array", mStringArray);
                temperatureIntent.putExtra("selected_pos", AmbiApplication.getInstance().isMetricUnit() ? 0 : 1);
                startActivityForResult(temperatureIntent, 200);
                break;
            case 13:
                openUrl("http://status.vendor.example/");
                break;
            case 15:
                openUrl("http://static.vendor.example/mobile_app-terms_of_use/");
                break;
            case 16:
                openUrl("http://static.vendor.example/mobile_app-privacy_policy/");
                break;
        }
    }
}
