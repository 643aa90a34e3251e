/*
 * Runs a multi-page device setup wizard. A PageController, built by PairingStepFactory from the
 * controller type in the launch extras, supplies every page's texts, layouts, buttons and
 * navigation targets. Each forward step pushes the page's bundle onto mData and each backward step
 * pops bundles off it. On success the merged stack, plus any picked location, goes to the
 * controller's submitBundle. The activity also manages a slide-up help panel, an extra overlay
 * layout and a lazily created WebView, and the back key closes these in that order before it moves
 * between pages. While the activity is paused, dialogs wait in a static queue and are replayed in
 * onResume; page, location and data stack survive recreation through onSaveInstanceState and
 * restoreData.
 */
package com.braterix.remote.airconditioner.mainapp.setup;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseAppCompatActivity;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog;
import com.braterix.remote.airconditioner.mainapp.setup.pages.PairingStepFactory;
import com.braterix.remote.airconditioner.mainapp.ui.LocationPickerActivity;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.AppUtils;
import com.braterix.remote.airconditioner.mainapp.util.UrlBuilder;
import com.braterix.remote.airconditioner.mainapp.util.web.ExternalLinkChecker;
import com.braterix.remote.airconditioner.mainapp.util.web.WebChromeHandler;
import com.braterix.remote.airconditioner.mainapp.util.web.WebViewHandler;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Implements SetupStepCallback so that page views filled by the controller can report readiness
 * (isReady), advance (isNext) and go back with extra data (isPrevious) through this activity.
 */
public class ConfigActivity extends BaseAppCompatActivity implements SetupStepCallback {

    /**
     * Name and id of the notification channel used by dialogNotify; on Android O and later the
     * channel is registered on every call, which the platform treats as a no-op once a channel
     * with this id exists.
     */
    private static final String NOTIFICATION_CHANNEL_NAME = "Device Setup";
    private static final String NOTIFICATION_CHANNEL_ID =
            "com.braterix.remote.airconditioner.mainapp.setup.ANDROID";
    /**
     * ARG_LAT and ARG_LNG serve as keys both in the saved instance state and in the merged bundle
     * passed to submitBundle.
     */
    public static final String ARG_LAT = "arg_lat";
    public static final String ARG_LNG = "arg_lng";
    public static final String ARG_DEVICE_ID = "arg_id";
    public static final String ARG_DEVICE_NAME = "arg_name";
    /**
     * Package-private keys for saved state; ARG_DATA is a prefix with the stack index appended,
     * giving keys such as arg_data0, arg_data1, and ARG_CONTROLLER is read from the launch bundle
     * to pick the controller.
     */
    static final String ARG_PAGE = "arg_page";
    static final String ARG_DATA = "arg_data";
    static final String ARG_CONTROLLER = "arg_type";
    static final String ARG_BUNDLE = "arg_bundle";

    /**
     * Static, so it is shared by every instance and outlives recreation: dialogs queued by a
     * paused instance are shown by whichever instance resumes next.
     */
    static Queue<AppDialog> mSavedDialogs = new LinkedList<>();

    /**
     * Stack of per-page bundles, one pushed by Next or Neutral for each forward move and popped by
     * popStack on backward moves; getStackedBundle merges it in order.
     */
    List<Bundle> mData = new ArrayList<>();

    TextView mLogView;
    TextView mContent;
    ProgressBar mWebProgressBar;
    Button mNext;
    Button mCancel;
    Button mNeutral;
    ViewGroup mHelpContainer;
    View mHelpBlurView;
    View mHelpView;
    ImageButton mHelpClose;
    TextView mHelpTitle;
    ScrollView mHelpScroll;
    ScrollView mScroll;
    ScrollView mAdditionalScroll;
    WebView mWebView;
    WebViewHandler mWebViewClient;
    WebChromeHandler mWebChromeClient;
    /**
     * The launch extras, saved under ARG_BUNDLE so that the same controller type can be rebuilt
     * after recreation.
     */
    Bundle startBundle;

    PageController mController;
    /**
     * helpVisible mirrors whether the help panel is slid in; mPaused is true between onPause and
     * onResume and routes dialogs into the queue.
     */
    boolean helpVisible = false;
    boolean mPaused = false;
    /**
     * Set by onFinish(true) so that onDestroy skips release() once the data has been submitted.
     */
    boolean mSubmitted = false;
    boolean mWebViewSubmitted = false;
    LatLng mLocation = null;
    int mCurrentPage = 0;
    /**
     * Last bundle removed by popStack, passed to fillMainView; only popStack replaces it, so
     * forward moves still see the bundle popped most recently, or an empty one if nothing was
     * popped yet.
     */
    Bundle mLastBundle = new Bundle();
    /**
     * Gate for the Next button, cleared on every page change and set again through isReady; id
     * numbers the notifications so that each one is distinct.
     */
    boolean ready = false;
    int id = 0;

    /**
     * Sets the ready flag at once, but the button colours change on the UI thread because callers
     * may report from other threads; the neutral button is only recoloured when readiness becomes
     * true, never back to disabled.
     */
    @Override
    public void isReady(boolean isReady) {
        if (isReady && mNext != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mNext.setTextColor(getResources().getColor(R.color.ambi_main_color_enabled));
                    mNeutral.setTextColor(getResources().getColor(R.color.ambi_main_color_enabled));
                }
            });
        } else if (mNext != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mNext.setTextColor(getResources().getColor(R.color.ambi_main_color_disabled));
                }
            });
        }
        ready = isReady;
    }

    /**
     * Posts a high-priority system notification for a dialog raised while paused, since the dialog
     * cannot be shown until the activity resumes.
     */
    void dialogNotify(String title, String text) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.icn_notify)
                        .setColor(getResources().getColor(R.color.ambi_main_color_enabled))
                        .setContentTitle(title)
                        .setContentText(text)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent resultIntent = new Intent(this, ConfigActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, which brings this activity forward (reusing the instance on top through
        // CLEAR_TOP and SINGLE_TOP) rather than starting a new one.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        // The post-increment gives each notification a new id, e.g. 0, 1, 2, so later ones stack
        // up instead of replacing earlier ones.
        notificationManager.notify(this.id++, builder.build());
    }

    /**
     * Ends the wizard successfully, which submits the stacked data.
     */
    public void isDone() {
        onFinish(true);
    }

    /**
     * Unlike display, queues the dialog silently while paused, without posting a notification.
     */
    public void displayNow(AppDialog dl) {
        if (mPaused) {
            mSavedDialogs.add(dl);
        } else {
            dl.attachActivity(this);
        }
    }

    /**
     * While paused, the dialog is both announced as a notification and queued for onResume;
     * otherwise it is attached immediately.
     */
    public void display(AppDialog dl) {
        if (mPaused) {
            dialogNotify(dl.getTitle(), dl.getContent());
            mSavedDialogs.add(dl);
        } else {
            dl.attachActivity(this);
        }
    }

    /**
     * Appends to the on-screen log view on the UI thread; the tag argument is not used.
     */
    public void log(String tag, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLogView.append(message + "\n");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        mPaused = false;
        // mPaused is cleared first, so each polled dialog goes through display's attach branch;
        // the queue drains in the order the dialogs were added.
        while (mSavedDialogs.size() > 0) {
            display(mSavedDialogs.poll());
        }
    }

    /**
     * Copies each argument through getString, so only String values arrive intact; a value of
     * another type is read back as null by Bundle.getString and stored as a null extra.
     */
    public static void start(Context context, int controllerType, Bundle args) {
        Intent i = new Intent(context, ConfigActivity.class);
        i.putExtra(ARG_CONTROLLER, controllerType);
        for (String key : args.keySet()) {
            i.putExtra(key, args.getString(key));
        }
        context.startActivity(i);
    }

    public static void start(Context context, int controllerType) {
        start(context, controllerType, new Bundle());
    }

    /**
     * Used as the off-screen translationY, placing the help panel just below the visible display.
     */
    int getScreenHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.y;
    }

    /**
     * Slides the panel up to translation 0 and shows the blur view behind it; the panel's contents
     * are left as they are.
     */
    public void showHelp(int bgColor, int imgresId) {
        helpVisible = true;
        mHelpBlurView.setVisibility(View.VISIBLE);
        mHelpClose.setImageResource(imgresId);
        mHelpClose.setContentDescription(getString(R.string.CommonString_Close));
        mHelpView.setBackgroundColor(bgColor);
        mHelpView.animate()
                .translationY(0);
    }

    /**
     * Rebuilds the help contents only when the controller gives a layout for the page; with a zero
     * id, the panel already inflated by onPageChange is shown unchanged.
     */
    public void showHelpWithLayoutChange(int currentPage, int bgColor, int imgresId) {
        if (mController.getHelpLayoutResId(currentPage) != 0) {
            mHelpContainer.removeAllViews();
            View v = getLayoutInflater().inflate(mController.getHelpLayoutResId(currentPage), null);
            mHelpContainer.addView(v);
            setCustomDynamicHelpLayout(v, currentPage);
            setAdditionalButtonInHelp(v, currentPage);
        }
        showHelp(bgColor, imgresId);
    }

    /**
     * Each field is applied only when its view id is non-zero, so a controller can fill just the
     * title, the message or the image; title and message go through setHtmlOrText.
     */
    public void setCustomDynamicHelpLayout(View v, int currentPage) {
        PageController.HelpContent helpContent = mController.getHelpContent(currentPage);
        if (helpContent != null) {
            if (helpContent.getTitleResId() != 0) {
                AmbiUtils.setHtmlOrText((TextView) v.findViewById(helpContent.getTitleResId()), helpContent.getTitle());
            }
            if (helpContent.getMessageResId() != 0) {
                AmbiUtils.setHtmlOrText((TextView) v.findViewById(helpContent.getMessageResId()), helpContent.getMessage());
            }
            if (helpContent.getImageViewId() != 0) {
                ((ImageView) v.findViewById(helpContent.getImageViewId())).setImageResource(helpContent.getImageResId());
            }
        }
    }

    /**
     * Wires help buttons by type: 1 closes help and opens the web view, 2 uses the controller's
     * listener and optional label, and any other value only closes help; ids that are not found in
     * the layout are skipped.
     */
    public void setAdditionalButtonInHelp(View v, int page){
        PageController.HelpButton[] btns = mController.getHelpButtons(page);
        if (btns != null){
            for (int i = 0; i < btns.length; i++){
                if (btns[i].getType() == 1){
                    Button btn = v.<Button>findViewById(btns[i].getViewId());
                    if (btn != null) {
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (helpVisible) {
                                    hideHelp();
                                }
                                displayWebView();
                            }
                        });
                    }
                }else if (btns[i].getType() == 2){
                    Button btn = v.<Button>findViewById(btns[i].getViewId());
                    if (btn != null) {
                        if (btns[i].getText() != null){
                            btn.setText(btns[i].getText());
                        }
                        btn.setOnClickListener(btns[i].getListener());
                    }
                }else{
                        Button btn = v.<Button>findViewById(btns[i].getViewId());
                        if (btn != null) {
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (helpVisible) {
                                        hideHelp();
                                    }
                                }
                            });
                        }
                }
            }
        }
    }

    /**
     * The slide-out animation runs only when help was showing, but the rest always runs, so
     * onHelpHidden fires on every call, including the one at the start of each page change.
     */
    public void hideHelp() {
        if (helpVisible) {
            mHelpView.animate()
                    .translationY(getScreenHeight());
        }
        helpVisible = false;
        mHelpBlurView.setVisibility(View.GONE);
        mHelpScroll.scrollTo(0, 0);
        mController.onHelpHidden(mCurrentPage);
    }

    /**
     * The additional layout counts as open only while its scroll view is visible; onPageChange
     * always hides it.
     */
    private boolean isAdditionalLayoutDisplaying() {
        return mAdditionalScroll.getVisibility() == View.VISIBLE;
    }

    /**
     * Builds the WebView on first use and adds it to the main layout with the
     * controller-independent clients, enabling JavaScript, storage and file access; any exception
     * is caught, which can leave the view or its clients null.
     */
    private void initWebView() {
        try {
            mWebView = new WebView(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mWebView.setLayoutParams(params);
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.config_mainview);
            //insert the webview as the second-to-last child of the main view.
            int index = layout.getChildCount();
            Log.e("ambisetup", "config_mainview getChildCount(): " + index);
            // Inserting at childCount - 1 keeps the current last child drawn above the web view;
            // e.g. with 5 children the view goes in at index 4, and an empty layout gets index 0.
            if (index >= 1)
                index -= 1;
            else
                index = 0;
            layout.addView(mWebView, index);
            mWebViewClient = new WebViewHandler(this, mWebProgressBar);
            mWebChromeClient = new WebChromeHandler(this);
            mWebView.setWebViewClient(mWebViewClient);
            mWebView.setWebChromeClient(mWebChromeClient);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setAppCacheEnabled(true);
            mWebView.getSettings().setDatabaseEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception x) {
        }
    }

    /**
     * Builds the page URL from the logged-in user id, the phone identifier and the controller's
     * web URL.
     */
    public void displayWebView() {
        if (mWebView == null) {
            initWebView();
        }

        String userId = AmbiApplication.getInstance().getLoginManager().getUserId();
        String deviceId = AppUtils.getPhoneIdentifier();
        String url = UrlBuilder.build(userId, deviceId, mController.getWebUrl());

        // All three objects must exist; if initWebView failed part-way, the URL is opened in an
        // external browser through ACTION_VIEW instead.
        if (mWebView != null && mWebViewClient != null && mWebChromeClient != null) {
            // Each load resets the submitted flag and clears the client's history, so back
            // navigation cannot return to a previous session's pages.
            setWebViewSubmitted(false);
            mWebViewClient.doClearHistory();
            mWebView.loadUrl(url);
        } else {
            Uri uri = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * False whenever initialisation is incomplete, so onBackPressed never touches a half-built web
     * view.
     */
    private boolean isWebViewDisplaying() {
        if (mWebView != null && mWebViewClient != null && mWebChromeClient != null) {
            return mWebView.getVisibility() == View.VISIBLE;
        }
        return false;
    }

    /**
     * The parameter, not the field it shadows, decides: if submitted, the view closes at once;
     * otherwise a confirmation dialog closes it only on CONFIRM.
     */
    public void hideWebView(boolean mWebViewSubmitted) {
        if (mWebViewSubmitted) {
            mWebView.setVisibility(View.GONE);
            setWebViewSubmitted(false);
            // Loading about:blank discards the displayed page so that it does not stay loaded
            // while the view is hidden.
            mWebView.loadUrl("about:blank");
        } else {
            AppDialog ad = AppDialog.newSingleButtonDialog(getResources().getString(R.string.DeviceSetup_CancelSetupTitle),
                    getResources().getString(R.string.DeviceSetup_CancelSetupMessage),
                    getResources().getString(R.string.CommonString_OK),
                    getResources().getString(R.string.CommonString_Cancel))
                    .setListener(new AppDialog.DialogListener() {
                @Override
                public void onResult(AppDialog.DialogListener.ButtonAction a, int id, String tag, String val) {
                    if (a == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                        mWebView.setVisibility(View.GONE);
                        setWebViewSubmitted(false);
                        mWebView.loadUrl("about:blank");
                    }
                }
            });
            ad.attachActivity(this);
        }
    }

    public void setWebViewSubmitted(boolean webViewSubmitted){
        mWebViewSubmitted = webViewSubmitted;
    }

    public boolean getWebViewSubmitted(){
        return mWebViewSubmitted;
    }

    /**
     * The location is saved only when set, and the stack is written as one bundle per index so
     * that restoreData can read it back in order.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBundle(ARG_BUNDLE, startBundle);
        savedInstanceState.putInt(ARG_PAGE, mCurrentPage);
        if (mLocation != null) {
            savedInstanceState.putDouble(ARG_LAT, mLocation.latitude);
            savedInstanceState.putDouble(ARG_LNG, mLocation.longitude);
        }
        Log.e("ambisetup", "onSaveInstance");
        for (int i = 0; i < mData.size(); i++) {
            savedInstanceState.putBundle(ARG_DATA + i, mData.get(i));
        }
    }

    /**
     * Reads indexed bundles until the first missing key, so the saved count need not be stored;
     * e.g. keys arg_data0 and arg_data1 give two entries. The bundles are appended, which relies
     * on mData being empty in a fresh instance.
     */
    void restoreData(Bundle savedInstanceState) {
        mLocation = null;
        if (savedInstanceState.containsKey(ARG_LAT) && savedInstanceState.containsKey(ARG_LNG)) {
            mLocation = new LatLng(savedInstanceState.getDouble(ARG_LAT), savedInstanceState.getDouble(ARG_LNG));
        }
        mCurrentPage = savedInstanceState.getInt(ARG_PAGE, 0);
        for (int i = 0; savedInstanceState.containsKey(ARG_DATA + i); i++) {
            Bundle b = savedInstanceState.getBundle(ARG_DATA + i);
            mData.add(b);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.config_activity);
        Log.e("ambisetup", "OnActivityCreate");
        mController = null;

        Bundle b = getIntent().getExtras();
        // Saved state takes priority over the intent extras, so a recreated activity keeps its own
        // launch bundle and stack.
        if (savedInstanceState != null) {
            startBundle = savedInstanceState.getBundle(ARG_BUNDLE);

            restoreData(savedInstanceState);
            mController = PairingStepFactory.create(startBundle.getInt(ARG_CONTROLLER, -1), startBundle);
            //a restored setup of controller type 1 on pages 11 to 14 restarts from page 10.
            if (startBundle.getInt(ARG_CONTROLLER, -1) == 1) {
                // A restored page of 12 becomes 10, whereas 10 or 15 stay as they are.
                if (mCurrentPage > 10 && mCurrentPage <= 14) {
                    mCurrentPage = 10;
                }
            }
        } else if (b != null) {
            startBundle = b;
            mController = PairingStepFactory.create(startBundle.getInt(ARG_CONTROLLER, -1), b);
        }

        // No extras or an unknown controller type leaves mController null; returning here matters
        // because everything below dereferences it.
        if (mController == null) {
            finish();
            return;
        }

        mController.setup(getResources(), this);
        // The page-0 title with spaces turned into underscores, e.g. "Add Device" becomes
        // "Add_Device", labels the remote start log entry.
        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=SETUP_START status=" + mController.getPageTitle(0).replace(" ", "_"));

        mLogView = (TextView) findViewById(R.id.log_view);
        mContent = (TextView) findViewById(R.id.config_main_content);
        mNext = (Button) findViewById(R.id.config_main_next);
        mCancel = (Button) findViewById(R.id.config_main_cancel);
        mNeutral = (Button) findViewById(R.id.config_main_neutral);
        mHelpContainer = (ViewGroup) findViewById(R.id.config_help_container);
        mHelpBlurView = findViewById(R.id.config_blur_view);
        mHelpView = findViewById(R.id.config_help_layout);
        mHelpClose = (ImageButton) findViewById(R.id.config_help_close);
        mHelpTitle = (TextView) findViewById(R.id.config_help_title);
        mHelpScroll = (ScrollView) findViewById(R.id.config_help_scrollview);
        mScroll = (ScrollView) findViewById(R.id.config_main_scrollview);
        mAdditionalScroll = (ScrollView) findViewById(R.id.config_additional_scrollview);
        mWebProgressBar = (ProgressBar) findViewById(R.id.config_webview_progressBar);

        // Any start page other than -13 overrides the page restored from saved state; only -13
        // keeps the restored or default page.
        int start = mController.getStartPage();
        if (start != -13) {
            mCurrentPage = start;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mController.getPageTitle(mCurrentPage));
        }

        mContent.setMovementMethod(LinkMovementMethod.getInstance());

        // Places the help panel one screen height down so that it starts off-screen and showHelp
        // can slide it in.
        mHelpView.setY(getScreenHeight());

        findViewById(R.id.config_help_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelp();
            }
        });

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the ready flag and the controller's validation must pass; the page bundle
                // is pushed before navigating so that the stack gains one entry per forward move.
                if (ready && mController.isPageValid(mCurrentPage)) {
                    mData.add(mController.getPageBundle(mCurrentPage));
                    onPageChange(mController.getPageAfterButton(mCurrentPage,
                            PageController.ButtonType.POSITIVE));
                }
            }
        });

        mNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int page = mController.getPageAfterButton(mCurrentPage, PageController.ButtonType.NEUTRAL);
                // A target of -12 toggles help instead of navigating, a target equal to the
                // current page does nothing, and any other target pushes the bundle and moves on.
                if (page != -12 && mCurrentPage != page) {
                    mData.add(mController.getPageBundle(mCurrentPage));
                    onPageChange(page);
                } else if (page == -12) {
                    if (helpVisible) {
                        hideHelp();
                    } else {
                        ConfigActivity.this.showHelp(ConfigActivity.this.getResources().getColor(R.color.background_title_grey), R.drawable.icn_ambi_close_black);
                    }
                }
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigActivity.this.onCancel(false);
            }
        });

        // A current page of -1 falls back to page 0 for the first page shown.
        onPageChange(mCurrentPage != -1 ? mCurrentPage : 0);
    }

    /**
     * Handles two kinds of results: a picked map location, stored and reported to the controller,
     * and file-chooser results (request 119) for uploads inside the web view.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LocationPickerActivity.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.e("ambisetup", "OnActivityResult");
                mLocation = LocationPickerActivity.onActivityResult(requestCode, data);
                if (mController != null) {
                    mController.onLocationResult();
                }
            }
        } else if ((requestCode == 119 || requestCode == 119) && mWebChromeClient != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later the chooser expects a Uri array; without a pending
                // callback the result is passed on to the superclass.
                if (requestCode != 119 || mWebChromeClient.getFilePathCallback() == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                Uri[] results = null;
                // Check that the response is a good one
                if (resultCode == Activity.RESULT_OK) {
                    // A null intent with a camera path means a photo was taken, so that path
                    // becomes the single result; a cancelled chooser leaves results null.
                    if (data == null) {
                        // If there is not data, then we may have taken a photo
                        if (mWebChromeClient.getCameraPhotoPath() != null) {
                            results = new Uri[]{Uri.parse(mWebChromeClient.getCameraPhotoPath())};
                        }
                    } else {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                // Delivering null tells the WebView that the chooser was cancelled; clearing the
                // callback afterwards allows the next chooser to start.
                mWebChromeClient.getFilePathCallback().onReceiveValue(results);
                mWebChromeClient.setFilePathCallback(null);
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                if (requestCode != 119 || mWebChromeClient.getUploadMessage() == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                if (requestCode == 119) {
                    if (mWebChromeClient.getUploadMessage() == null) {
                        return;
                    }
                    Uri result = null;
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            // Older WebViews take a single Uri, falling back to the captured image
                            // URI when no data is returned; a failure is shown as a toast and
                            // delivers null.
                            result = data == null ? mWebChromeClient.getCapturedImageURI() : data.getData();

                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "activity :" + e, Toast.LENGTH_LONG).show();
                        }
                    }
                    mWebChromeClient.getUploadMessage().onReceiveValue(result);
                    mWebChromeClient.setUploadMessage(null);
                }
            }

        }
    }

    /**
     * A negative target ends the wizard without submitting; for controller type 1, going back from
     * page 2, 6, 7 or 8 asks for cancel confirmation instead of changing page.
     */
    void OnPageBack(int backTarget) {
        if (backTarget < 0) {
            onFinish(false);
            return;
        }
        if (startBundle.getInt(ARG_CONTROLLER, -1) == 1 &&
                (mCurrentPage == 6 || mCurrentPage == 7 || mCurrentPage == 8 || mCurrentPage == 2)) {
            onCancel(false);
            return;
        }
        onPageChange(backTarget);
    }

    /**
     * Pops currentPage - backTarget bundles, stopping early when the stack empties. E.g. stack
     * [A,B,C,D], from page 5 to 3: D and then C are removed, leaving [A,B] with mLastBundle = C.
     * The count is the difference in page numbers, not the number of pushes.
     */
    private void popStack(int currentPage, int backTarget) {
        if (!mData.isEmpty()) {
            int numPage = currentPage - backTarget;
            Log.e("ambisetup", "OnPageBack: mData.size() before pop =" + mData.size() + " , " + String.valueOf(numPage));
            for (int i = 0; i < numPage && mData.size() > 0; i++) {
                mLastBundle = mData.get(mData.size() - 1);
                mData.remove(mData.size() - 1);
            }
        } else {
            mLastBundle = new Bundle();
        }

    }

    /**
     * Back closes, in this order, the web view (or steps back in its history), the additional
     * layout and the help panel; only then does it move between pages. On pages where canGoBack is
     * false it does nothing.
     */
    @Override
    public void onBackPressed() {
        if (isWebViewDisplaying()) {
            if (mWebView.canGoBack() && !ExternalLinkChecker.isPreviousPageBlank(mWebView)) {
                mWebView.goBack();
            } else {
                hideWebView(getWebViewSubmitted());
            }
        } else if (isAdditionalLayoutDisplaying()) {
            hideAdditionalLayout();
        } else if (helpVisible) {
            hideHelp();
        } else if (mController.canGoBack(mCurrentPage)) {
            int backTarget = mController.getBackTargetPage(mCurrentPage);
            // -14 ends the wizard without submitting, -1 means the previous page number, and any
            // other value is the explicit target.
            if (backTarget == -14) {
                onFinish(false);
            } else if (backTarget != -1) {
                OnPageBack(backTarget);
            } else {
                OnPageBack(mCurrentPage - 1);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mPaused = true;
    }

    /**
     * Marks the page ready and then posts a click, so the advance runs after the current UI work
     * and still goes through Next's validation and bundle push.
     */
    @Override
    public void isNext() {
        isReady(true);
        mNext.post(new Runnable() {
            @Override
            public void run() {
                mNext.performClick();
            }
        });
    }

    /**
     * After going back one page, myBundle is merged into whichever bundle is then on top of the
     * stack, so its values reach the final submission. The new page has already been filled from
     * mLastBundle, and the merge runs even when OnPageBack cancelled or finished instead.
     */
    @Override
    public void isPrevious(Bundle myBundle) {
        if (mController.canGoBack(mCurrentPage)) {
            OnPageBack(mCurrentPage - 1);
            //merge the given bundle into the last page's bundle in the stack.
            if (!mData.isEmpty() && myBundle != null) {
                mData.get(mData.size() - 1).putAll(myBundle);
            }
        }
    }

    /**
     * Central page switch: -11 finishes successfully, -10 advances one page or finishes on the
     * last page, and a lower non-negative page pops the stack. E.g. with 6 pages and current page
     * 5, -10 finishes; from page 3 it shows page 4.
     */
    public void onPageChange(int page) {
        hideHelp();
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
        }
        ready = false;

        if (page == -11 || (mCurrentPage == mController.getPageCount() - 1 && page == -10)) {
            onFinish(true);
            return;
        } else if (page >= 0 && page < mCurrentPage) {
            // Forward targets never pop here; -10 is turned into a page number only after this
            // check, so it cannot pop.
            popStack(mCurrentPage, page);
        }
        if (page == -10) {
            page = mCurrentPage + 1;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mController.getPageTitle(page));
        }

        mNext.setText(mController.getPositiveText(page));
        mCancel.setText(mController.getNegativeText(page));
        mNeutral.setText(mController.getNeutralText(page));

        mHelpTitle.setText(mController.getHelpTitle(page));
        mHelpScroll.scrollTo(0, 0);
        mScroll.scrollTo(0, 0);

        // An empty label hides its button, which is how the controller removes Cancel, Neutral or
        // Next from a page.
        if (mCancel.getText().length() == 0) {
            mCancel.setVisibility(View.GONE);
        } else {
            mCancel.setVisibility(View.VISIBLE);
        }

        if (mNeutral.getText().length() == 0) {
            mNeutral.setVisibility(View.GONE);
        } else {
            mNeutral.setVisibility(View.VISIBLE);
        }

        if (mNext.getText().length() == 0) {
            mNext.setVisibility(View.GONE);
        } else {
            mNext.setVisibility(View.VISIBLE);
        }

        // The current page is updated before the views are filled, so controller callbacks made
        // during fillMainView see the new page.
        mCurrentPage = page;
        View helpView = null;
        ViewGroup mc = (ViewGroup) findViewById(R.id.config_container);
        ViewGroup ac = (ViewGroup) findViewById(R.id.config_additional_container);

        mc.removeAllViews();
        ac.removeAllViews();

        // The help panel is rebuilt for every page that has a help layout; otherwise the previous
        // page's help view stays in the container.
        if (mController.getHelpLayoutResId(page) != 0) {
            mHelpContainer.removeAllViews();
            View v = getLayoutInflater().inflate(mController.getHelpLayoutResId(page), null);
            mHelpContainer.addView(v);
            helpView = v;

            setAdditionalButtonInHelp(v, page);
        }

        int resId = mController.getMainLayoutResId(page);
        if (resId != 0) {
            View v = getLayoutInflater().inflate(resId, null);
            mController.fillMainView(v, ConfigActivity.this, mLastBundle, page);

            LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // These two layouts get MATCH_PARENT height so they fill the container; every other
            // main layout wraps its content.
            if (resId == R.layout.config_new_device_select_ver || resId == R.layout.config_testing_start) {
                mainLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
            }
            mc.setLayoutParams(mainLayoutParams);
            mc.addView(v);
        } else {
            // Without a main layout the controller fills the help view instead, which is null when
            // the page has no help layout either.
            mController.fillMainView(helpView, ConfigActivity.this, mLastBundle, page);
        }

        if (mController.getAdditionalLayoutResId(page) != 0) {
            View v = getLayoutInflater().inflate(mController.getAdditionalLayoutResId(page), null);
            ac.addView(v);
            mController.fillAdditionalView(v, page);
        }
        // The additional layout is filled but stays hidden until showAdditionalLayout is called.
        mAdditionalScroll.setVisibility(View.GONE);

        String content = mController.getContentText(page);
        mContent.setVisibility(View.VISIBLE);
        // Empty content text hides the text view, so pages without body text take up no space.
        if (content.isEmpty()) {
            mContent.setVisibility(View.GONE);
        }
        AmbiUtils.setHtmlOrText(mContent, content);
        setTitle(mController.getPageTitle(page));
    }

    /**
     * Shows the overlay only when the current page has an additional layout, and replaces the
     * action-bar title with the given one until hideAdditionalLayout restores the page title.
     */
    public void showAdditionalLayout(String title) {
        if (mCurrentPage >= 0 && mController.getAdditionalLayoutResId(mCurrentPage) != 0) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
            mAdditionalScroll.setVisibility(View.VISIBLE);
        }
    }

    public void hideAdditionalLayout() {
        mAdditionalScroll.setVisibility(View.GONE);

        if (getSupportActionBar() != null && mCurrentPage >= 0) {
            getSupportActionBar().setTitle(mController.getPageTitle(mCurrentPage));
        }
    }

    /**
     * Merges the stack in order, so later pages overwrite earlier keys (A{x=1} then B{x=2} gives
     * x=2); the location goes in last and overrides any lat/lng keys from the pages.
     */
    public Bundle getStackedBundle() {
        Bundle b = new Bundle();
        for (int i = 0; i < mData.size(); i++) {
            b.putAll(mData.get(i));
        }
        if (mLocation != null) {
            b.putDouble(ARG_LAT, mLocation.latitude);
            b.putDouble(ARG_LNG, mLocation.longitude);
        }
        return b;
    }

    /**
     * A true state logs, submits the merged data and sets mSubmitted so that onDestroy skips
     * release; both paths close the activity.
     */
    public void onFinish(boolean state) {
        if (state) {
            AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=SETUP_FINISH status=" + mController.getPageTitle(0).replace(" ", "_"));
            mController.submitBundle(getStackedBundle());
            mSubmitted = true;
        }
        finish();
    }

    @Override
    public void onDestroy() {
        // mController is null when onCreate finished early, and release runs only for setups that
        // were not submitted.
        if (!mSubmitted && mController != null) {
            mController.release();
        }
        super.onDestroy();
    }

    /**
     * Ignored on pages that cannot go back; canCancel is checked when the dialog is confirmed,
     * using the page current at that moment.
     */
    public void onCancel(boolean finished) {
        if (!mController.canGoBack(mCurrentPage)) {
            return;
        }
        AppDialog ad = AppDialog.newSingleButtonDialog(getResources().getString(R.string.DeviceSetup_CancelSetupTitle),
                getResources().getString(R.string.DeviceSetup_CancelSetupMessage),
                getResources().getString(R.string.CommonString_OK),
                getResources().getString(R.string.CommonString_Cancel))
                .setListener(new AppDialog.DialogListener() {
            @Override
            public void onResult(AppDialog.DialogListener.ButtonAction a, int id, String tag, String val) {
                if (a == AppDialog.DialogListener.ButtonAction.CONFIRM && mController.canCancel(mCurrentPage)) {
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=SETUP_CANCEL status=" + mController.getPageTitle(0).replace(" ", "_"));
                    onFinish(false);
                }
            }
        });
        ad.attachActivity(this);
    }

    public LatLng getLocation() {
        return mLocation;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Contract each setup flow implements; the activity asks it about every page by number and
     * reacts to the special negative values described at each caller.
     */
    public interface PageController {
        enum ButtonType {
            POSITIVE, NEGATIVE, NEUTRAL
        }

        /**
         * Tells setCustomDynamicHelpLayout which views of the help layout to fill; a zero view id
         * leaves that element untouched.
         */
        public static class HelpContent{
            int titleResId = 0;
            String title = null;
            int messageResId = 0;
            String message = null;
            int imageViewId = 0;
            int imageResId = 0;

            public HelpContent(int titlelayoutid, String page_title, int msglayoutid, String page_message, int imagelayoutid, int imgresId){
                titleResId = titlelayoutid;
                title = page_title;
                messageResId = msglayoutid;
                message = page_message;
                imageViewId = imagelayoutid;
                imageResId = imgresId;
            }

            int getTitleResId(){
                return titleResId;
            }

            String getTitle(){
                return title;
            }

            int getMessageResId(){
                return messageResId;
            }

            String getMessage(){
                return message;
            }

            int getImageViewId(){
                return imageViewId;
            }

            int getImageResId(){
                return imageResId;
            }
        }

        /**
         * Binds a button in the help layout; its type selects the behaviour in
         * setAdditionalButtonInHelp, and the two-argument constructor leaves listener and text
         * null.
         */
        public static class HelpButton{
            int viewId = 0;
            int type = 0;
            View.OnClickListener listener = null;
            String text = null;

            public HelpButton(int layoutviewid, int btnType){
                viewId = layoutviewid;
                type = btnType;
            }

            public HelpButton(int layoutviewid, int btnType, View.OnClickListener btnListener, String btnText){
                viewId = layoutviewid;
                type = btnType;
                listener = btnListener;
                text = btnText;
            }

            int getViewId(){
                return viewId;
            }

            int getType(){
                return type;
            }

            View.OnClickListener getListener(){
                return listener;
            }

            String getText(){
                return text;
            }
        }

        /**
         * Used only to detect the last page, where -10 finishes instead of advancing.
         */
        int getPageCount();

        /**
         * Returning -13 keeps the restored or default page; any other value becomes the first
         * page.
         */
        int getStartPage();

        /**
         * Called once in onCreate, before the page-0 title is read and before any page is shown.
         */
        void setup(Resources resources, ConfigActivity ca);

        /**
         * Receives the merged stack plus the location when the wizard finishes successfully.
         */
        void submitBundle(Bundle bundle);

        int getHelpLayoutResId(int page);

        String getHelpTitle(int page);

        /**
         * savedVal is the activity's mLastBundle, i.e. the bundle most recently popped off the
         * stack or an empty one.
         */
        void fillMainView(View v, SetupStepCallback ca, Bundle savedVal, int page);

        void fillAdditionalView(View v, int page);

        int getMainLayoutResId(int page);

        int getAdditionalLayoutResId(int page);

        /**
         * Besides page numbers, the activity acts on -10 (next page), -11 (finish) and -12 (toggle
         * help, neutral button only).
         */
        int getPageAfterButton(int page, ButtonType type);

        String getPositiveText(int page);

        String getNegativeText(int page);

        String getNeutralText(int page);

        /**
         * Called from onDestroy only when nothing was submitted.
         */
        void release();

        String getPageTitle(int page);

        String getContentText(int page);

        boolean canCancel(int page);

        /**
         * Gates the back key, isPrevious and the cancel dialog.
         */
        boolean canGoBack(int page);

        /**
         * Checked together with the ready flag before Next advances.
         */
        boolean isPageValid(int page);

        /**
         * Called on every hideHelp, including the one at each page change, with the page current
         * at that moment.
         */
        void onHelpHidden(int page);

        void onLocationResult();

        /**
         * -14 finishes without submitting and -1 means the previous page.
         */
        int getBackTargetPage(int page);

        /**
         * Pushed onto the stack whenever the page is left forward through Next or Neutral.
         */
        Bundle getPageBundle(int page);

        String getWebUrl();

        HelpContent getHelpContent(int page);

        HelpButton[] getHelpButtons(int page);
    }
}
