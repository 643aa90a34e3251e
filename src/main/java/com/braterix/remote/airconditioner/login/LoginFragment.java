/*
 * Runs the sign-in screen: it switches between a welcome, log-in, sign-up and reset-password page,
 * sends each form to the server, and opens a web view for the terms of use. A successful log-in
 * stores the session, then loadDevices fetches the account's units and hands over to the first
 * unit's dashboard or to setup, finishing this screen. Sign-up and reset go through the Retrofit
 * service and come back to the log-in page with the server's message. Showing the log-in or
 * sign-up page triggers checkServerStatus, whose answer paints both pages' status views.
 * showProgress swaps the form for a spinner while any request runs.
 */
package com.braterix.remote.airconditioner.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceActivity;
import com.braterix.remote.airconditioner.mainapp.demo.DemoUtils;
import com.braterix.remote.airconditioner.mainapp.overview.DeviceItem;
import com.braterix.remote.airconditioner.mainapp.setup.ConfigActivity;
import com.braterix.remote.airconditioner.mainapp.util.web.ExternalLinkChecker;
import com.braterix.remote.airconditioner.mainapp.util.web.ProgressWebViewClient;
import com.braterix.remote.airconditioner.mainapp.views.CustomEditText.CustomAutoCompleteClearEditText;
import com.braterix.remote.airconditioner.mainapp.views.CustomEditText.CustomPasswordEditText;
import com.braterix.remote.airconditioner.net.ApiClient;
import com.braterix.remote.airconditioner.net.ResponseCallback;
import com.braterix.remote.airconditioner.request.UserCredentialRequest;
import com.braterix.remote.airconditioner.request.UserDashboardRequest;
import com.braterix.remote.airconditioner.retrofitobjects.APIData;
import com.braterix.remote.airconditioner.retrofitobjects.AppStatus;
import com.braterix.remote.airconditioner.retrofitobjects.UserMessageResponse;
import com.braterix.remote.airconditioner.retrofitobjects.UserSignupResponse;
import com.braterix.remote.airconditioner.status.StatusRequest;

import org.json.JSONObject;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The welcome page with its log-in, sign-up and reset-password pages. One page shows at a time;
 * back returns to the welcome page (reset returns to log-in) and closes the screen from there.
 */
public class LoginFragment extends BaseFragment {

    ScrollView mScrollView;
    RelativeLayout mWebViewLayout;
    ImageView mBgImageView, mLogoImageView;
    ProgressBar mProgressView;
    /**
     * The four pages showPage switches between; mLoginFormView is the view showProgress hides
     * behind the spinner.
     */
    View mWelcomeView, mLoginView, mSignupView, mResetPasswordView, mLoginFormView;
    View mWelcomeLogin, mWelcomeSignup, mWelcomeDemo, mForgotPassword;
    CustomAutoCompleteClearEditText mEmailView, mSignup_EmailView, mResetPassword_EmailView;
    CustomPasswordEditText mPasswordView, mSignup_YourPasswordView, mSignup_ConfirmPasswordView;
    /**
     * The status text and image views on the log-in and sign-up pages, all updated together by
     * showServerStatus.
     */
    TextView mLoginTermsOfUseView, mLoginServerStatusText, mSignupTermsOfTextView, mSignupServerStatusText;
    Button mLoginButton, mSignupCreateAccountButton, mResetPasswordButton;
    ImageView mLoginServerStatusImage, mSignupServerStatusImage;
    CheckBox mSignupTermsOfCheckBox;

    private Unbinder unbinder;
    private WebView mWebView;
    private ProgressWebViewClient mWebViewClient;
    private AmbiApplication mApp;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        unbinder = ButterKnife.bind(this, view);
        mApp = AmbiApplication.getInstance();

        // With no arguments, or an id of 0 or less, the layout's own background image is kept.
        int imageRes = getArguments() == null ? 0 : getArguments().getInt(LoginActivity.ARG_RES, 0);
        if (imageRes > 0) {
            mBgImageView.setImageResource(imageRes);
        }

        mWelcomeLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(mLoginView);
            }
        });
        mWelcomeSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(mSignupView);
            }
        });
        mWelcomeDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DemoUtils.openDemo(getActivity());
            }
        });
        mForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(mResetPasswordView);
            }
        });
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        mSignupCreateAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignup();
            }
        });
        mResetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptResetPassword();
            }
        });
        mLoginTermsOfUseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(getString(R.string.Login_TermsOfUseUrl));
            }
        });
        mSignupTermsOfTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(getString(R.string.Login_TermsOfUseUrl));
            }
        });

        // The welcome page is always shown first, even when stored credentials then start loading
        // the units.
        showPage(mWelcomeView);
        // Stored credentials skip the form and go straight to the account's units.
        if (mApp.getLoginManager().loadCredentials()) {
            checkServerStatus();
            loadDevices();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    private void showPage(View page) {
        // Exactly one of the four pages is visible afterwards. The web view layout is not in this
        // set, so it is hidden separately in handleBackPressed.
        for (View each : new View[]{mWelcomeView, mLoginView, mSignupView, mResetPasswordView}) {
            each.setVisibility(each == page ? View.VISIBLE : View.GONE);
        }
        // Only these two pages carry the server status views, so only they ask for a fresh status.
        if (page == mLoginView || page == mSignupView) {
            checkServerStatus();
        }
    }

    /**
     * Back steps through the layers in order: web history, then out of the web view, then from
     * reset to log-in, then from log-in or sign-up to welcome, and from welcome it closes the
     * activity.
     */
    public void handleBackPressed() {
        if (mWebViewLayout.getVisibility() == View.VISIBLE) {
            // The web view layout is only made visible by openUrl, which creates mWebView first.
            // Back stays inside the page history unless the previous entry is blank.
            if (mWebView.canGoBack() && !ExternalLinkChecker.isPreviousPageBlank(mWebView)) {
                mWebView.goBack();
            } else {
                mWebViewLayout.setVisibility(View.GONE);
                // Loading a blank page clears the closed page, so the next openUrl does not
                // briefly show it.
                mWebView.loadUrl("about:blank");
            }
        } else if (mResetPasswordView.getVisibility() == View.VISIBLE) {
            showPage(mLoginView);
        } else if (mWelcomeView.getVisibility() != View.VISIBLE) {
            showPage(mWelcomeView);
        } else {
            getActivity().finish();
        }
    }

    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Marks the first empty field and returns false, or returns true when both are filled.
     */
    private boolean checkFilled(TextView... fields) {
        // Fields are checked in the order given, so only the first empty one gets the error and
        // focus. Text of only spaces counts as empty.
        for (TextView field : fields) {
            if (field.getText().toString().trim().isEmpty()) {
                field.setError(getString(R.string.Login_ErrorFieldRequired));
                field.requestFocus();
                return false;
            }
        }
        return true;
    }

    private void attemptLogin() {
        if (!checkFilled(mEmailView, mPasswordView)) {
            return;
        }
        final String email = mEmailView.getText().toString().trim();
        // Unlike the e-mail, the password is not trimmed, so leading or trailing spaces are sent.
        final String password = mPasswordView.getText().toString();
        // The spinner stays on after a successful log-in, because loadDevices runs next and either
        // leaves the screen or hides it on failure.
        showProgress(true);
        ApiClient.getInstance().getRequestManager().addRequest(new UserCredentialRequest(email, password, true), new ResponseCallback<JSONObject, Void>() {
            @Override
            public Void parseResponse(JSONObject response) {
                // The answer's user_id and token go into the session with the typed credentials. A
                // missing key gives an empty string from optString.
                AccountSession session = mApp.getLoginManager();
                session.setEmail(email);
                session.setPassword(password);
                session.setUserId(response.optString("user_id"));
                session.setToken(response.optString("token"));
                return null;
            }

            @Override
            public void onResult(Void result) {
                // The credentials are saved before loadDevices, so they are in store for the next
                // start's loadCredentials check.
                mApp.getLoginManager().saveCredentials();
                mApp.getLoginManager().registerUser();
                mApp.refreshIfLoggedIn();
                loadDevices();
            }

            // Set by onError when the failing request got an HTTP answer from the server. onFailed
            // then treats that as a wrong password, and the absence of any answer as no
            // connection.
            private boolean refused;

            @Override
            public void onError(VolleyError error) {
                refused = error.networkResponse != null;
            }

            @Override
            public void onFailed() {
                showProgress(false);
                if (refused) {
                    mPasswordView.setError(getString(R.string.Login_ErrorIncorrectPassword));
                    mPasswordView.requestFocus();
                } else {
                    Toast.makeText(getActivity(), R.string.Login_ErrorNoConnection, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Loads the account's units into the device manager, then opens the first unit's dashboard, or
     * the new-unit setup when there is none.
     */
    private void loadDevices() {
        showProgress(true);
        // The request uses the user id the session holds, which comes from the log-in answer or
        // from stored credentials.
        ApiClient.getInstance().getRequestManager().addRequest(new UserDashboardRequest(mApp.getLoginManager().getUserId(), false), new ResponseCallback<JSONObject, Void>() {
            @Override
            public Void parseResponse(JSONObject response) {
                mApp.getDeviceManager().update(response);
                return null;
            }

            @Override
            public void onResult(Void result) {
                // The fragment may be detached by the time the answer arrives; then nothing is
                // opened.
                if (getActivity() == null) {
                    return;
                }
                String deviceId = null;
                // Location header rows are skipped by isAtStart, so the first real unit in list
                // order is chosen, and its address is passed on as the device id.
                for (DeviceItem item : mApp.getDeviceManager().getDevices()) {
                    if (item.isAtStart()) {
                        deviceId = item.address;
                        break;
                    }
                }
                if (deviceId != null) {
                    Intent intent = new Intent(getActivity(), DeviceActivity.class);
                    intent.putExtra(DeviceActivity.ARG_DEVICE_ID, deviceId);
                    startActivity(intent);
                } else {
                    // A setup left after its location step (its temp_* prefs kept) resumes at the Wi-Fi step.
                    ConfigActivity.start(getActivity(), mApp.getPrefs().contains("temp_device_ver") ? 2 : 1);
                }
                // The sign-in screen is closed in both cases, so back from the dashboard or setup
                // does not return here.
                getActivity().finish();
            }

            @Override
            public void onFailed() {
                showProgress(false);
                // On failure the user lands on the log-in page, even when the load followed stored
                // credentials from the welcome page.
                showPage(mLoginView);
                Toast.makeText(getActivity(), R.string.Login_ErrorNoConnection, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void attemptSignup() {
        if (!checkFilled(mSignup_EmailView, mSignup_YourPasswordView)) {
            return;
        }
        final String email = mSignup_EmailView.getText().toString().trim();
        String password = mSignup_YourPasswordView.getText().toString();
        // Compared exactly as typed, without trimming, so "abc" and "abc " do not match.
        if (!password.equals(mSignup_ConfirmPasswordView.getText().toString())) {
            mSignup_ConfirmPasswordView.setError(getString(R.string.Signup_ErrorPasswordMismatch));
            mSignup_ConfirmPasswordView.requestFocus();
            return;
        }
        if (!mSignupTermsOfCheckBox.isChecked()) {
            // The error mark alone may not be noticed on a check box, so a toast repeats it.
            mSignupTermsOfCheckBox.setError(getString(R.string.Signup_ErrorTermsNotAccepted));
            Toast.makeText(getActivity(), R.string.Signup_ErrorTermsNotAccepted, Toast.LENGTH_LONG).show();
            return;
        }
        showProgress(true);
        // Sign-up uses the Retrofit service of the api package, not the Volley request manager
        // that log-in uses.
        com.braterix.remote.airconditioner.api.ApiClient.getService().signUp(email, password).enqueue(new Callback<APIData<UserSignupResponse>>() {
            @Override
            public void onResponse(Call<APIData<UserSignupResponse>> call, Response<APIData<UserSignupResponse>> response) {
                // An HTTP error from sign-up shows a sign-up failure rather than the no-connection
                // message, which is kept for onFailure.
                if (!response.isSuccessful()) {
                    showProgress(false);
                    Toast.makeText(getActivity(), R.string.Signup_ErrorFailed, Toast.LENGTH_LONG).show();
                    return;
                }
                // The new account gets its validation e-mail; its message is shown on the log-in
                // page, with the e-mail filled in.
                com.braterix.remote.airconditioner.api.ApiClient.getService().validateEmail(email).enqueue(new MessageCallback());
                mEmailView.setText(email);
                showPage(mLoginView);
            }

            @Override
            public void onFailure(Call<APIData<UserSignupResponse>> call, Throwable t) {
                showProgress(false);
                Toast.makeText(getActivity(), R.string.Login_ErrorNoConnection, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void attemptResetPassword() {
        if (!checkFilled(mResetPassword_EmailView)) {
            return;
        }
        showProgress(true);
        // The e-mail is trimmed here too. Only a successful answer or an HTTP error moves the user
        // back to log-in; a network failure leaves the reset page showing.
        com.braterix.remote.airconditioner.api.ApiClient.getService().forgotPassword(mResetPassword_EmailView.getText().toString().trim()).enqueue(new MessageCallback());
    }

    /**
     * Shows the answer's data.message and returns to the log-in page.
     */
    private class MessageCallback implements Callback<APIData<UserMessageResponse>> {
        @Override
        public void onResponse(Call<APIData<UserMessageResponse>> call, Response<APIData<UserMessageResponse>> response) {
            showProgress(false);
            // A successful answer with no body or no data is handled like a network error.
            if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                Toast.makeText(getActivity(), response.body().data.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), R.string.Login_ErrorNoConnection, Toast.LENGTH_LONG).show();
            }
            showPage(mLoginView);
        }

        @Override
        public void onFailure(Call<APIData<UserMessageResponse>> call, Throwable t) {
            showProgress(false);
            // Unlike onResponse, a failure keeps the current page so the form can be sent again.
            Toast.makeText(getActivity(), R.string.Login_ErrorNoConnection, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the API for its status, and the status page for the service's state (its indicator:
     * none, minor, major, critical or maintenance).
     */
    private void checkServerStatus() {
        // Two independent requests run: the Volley one only stores the status page's indicator
        // (empty when the answer has no status object), and only the Retrofit one below updates
        // the views.
        ApiClient.getInstance().getRequestManager().addRequest(new StatusRequest(), new ResponseCallback<JSONObject, Void>() {
            @Override
            public Void parseResponse(JSONObject response) {
                JSONObject status = response.optJSONObject("status");
                mApp.setConnectionState(status == null ? "" : status.optString("indicator"));
                return null;
            }
        });
        com.braterix.remote.airconditioner.api.ApiClient.getService().getAppStatus().enqueue(new Callback<AppStatus>() {
            @Override
            public void onResponse(Call<AppStatus> call, Response<AppStatus> response) {
                // A missing body or a failure stores a fresh AppStatus, so getAppStatus never
                // returns an answer from an earlier check.
                mApp.setAppStatus(response.body() != null ? response.body() : new AppStatus());
                showServerStatus();
            }

            @Override
            public void onFailure(Call<AppStatus> call, Throwable t) {
                mApp.setAppStatus(new AppStatus());
                showServerStatus();
            }
        });
    }

    private void showServerStatus() {
        // The answer may arrive after onDestroyView has unbound the views; then there is nothing
        // to paint.
        if (mLoginServerStatusText == null) {
            return;
        }
        // A single flag drives both pages, so the log-in and sign-up status views always agree.
        boolean ok = mApp.getAppStatus().isOK();
        for (TextView text : new TextView[]{mLoginServerStatusText, mSignupServerStatusText}) {
            text.setText(ok ? R.string.Settings_ServerStateOperational : R.string.Settings_MobileCloudCantConnectStatus);
        }
        for (ImageView image : new ImageView[]{mLoginServerStatusImage, mSignupServerStatusImage}) {
            image.setImageResource(ok ? R.drawable.circle_server_status_available : R.drawable.circle_server_status_critical);
        }
    }

    private void openUrl(String url) {
        // The web view is created on the first call and reused afterwards.
        if (mWebView == null) {
            mWebView = new WebView(getActivity());
            mWebView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Index 0 puts the web view below the layout's other children, so they stay drawn on
            // top of it.
            mWebViewLayout.addView(mWebView, 0);
            mWebViewClient = new ProgressWebViewClient(getActivity(), mProgressView);
            mWebView.setWebViewClient(mWebViewClient);
        }
        // The layout is shown before loading, so the progress client's spinner is visible while
        // the page loads.
        mWebViewLayout.setVisibility(View.VISIBLE);
        mWebViewClient.doClearHistory();
        mWebView.loadUrl(url);
    }
}
