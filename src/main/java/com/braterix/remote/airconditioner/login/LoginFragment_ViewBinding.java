/*
 * Connects a LoginFragment to its inflated layout. The constructor looks up each view in source by
 * id, casts it where the field has a specific type, and stores it in the matching package-visible
 * field of the fragment. unbind sets every one of those fields back to null. The bound views span
 * the welcome, email login, sign-up and reset-password forms, plus the scroll, web-view, progress
 * and server-status widgets. The layout holding all these ids must already be inflated into source
 * when the constructor runs.
 */
package com.braterix.remote.airconditioner.login;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.views.CustomEditText.CustomAutoCompleteClearEditText;
import com.braterix.remote.airconditioner.mainapp.views.CustomEditText.CustomPasswordEditText;

/**
 * As an Unbinder, it lets its holder release the fragment's view references by calling unbind
 * once.
 */
public class LoginFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; a null value here means the bindings were already
   * cleared.
   */
  private LoginFragment target;

  /**
   * Meant to run on the main thread, where the views were inflated.
   */
  @UiThread
  public LoginFragment_ViewBinding(LoginFragment target, View source) {
    this.target = target;

    // ButterKnife throws IllegalStateException when an id is missing from source or the view is
    // not of the requested class. The quoted field name is used only in that message.
    target.mScrollView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.login_scrollview, "field \'mScrollView\'", ScrollView.class);
    target.mWebViewLayout = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.login_webview_layout, "field \'mWebViewLayout\'", RelativeLayout.class);
    target.mBgImageView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.login_image, "field \'mBgImageView\'", ImageView.class);
    target.mLogoImageView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.login_logo_imageview, "field \'mLogoImageView\'", ImageView.class);
    // These containers are bound as plain View, so any view type under these ids is accepted.
    target.mWelcomeView = butterknife.internal.Utils.findRequiredView(source, R.id.welcome_view, "field \'mWelcomeView\'");
    target.mLoginView = butterknife.internal.Utils.findRequiredView(source, R.id.email_login_form, "field \'mLoginView\'");
    target.mSignupView = butterknife.internal.Utils.findRequiredView(source, R.id.signup_login_form, "field \'mSignupView\'");
    target.mResetPasswordView = butterknife.internal.Utils.findRequiredView(source, R.id.resetpassword_login_form, "field \'mResetPasswordView\'");
    target.mProgressView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.login_progress, "field \'mProgressView\'", ProgressBar.class);
    target.mLoginFormView = butterknife.internal.Utils.findRequiredView(source, R.id.login_form, "field \'mLoginFormView\'");
    target.mWelcomeLogin = butterknife.internal.Utils.findRequiredView(source, R.id.welcome_login, "field \'mWelcomeLogin\'");
    target.mWelcomeSignup = butterknife.internal.Utils.findRequiredView(source, R.id.welcome_signup, "field \'mWelcomeSignup\'");
    target.mWelcomeDemo = butterknife.internal.Utils.findRequiredView(source, R.id.welcome_demo, "field \'mWelcomeDemo\'");
    // The cast is to the project's custom edit text classes, so the layout must declare these
    // views as those classes or their subclasses.
    target.mEmailView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.email, "field \'mEmailView\'", CustomAutoCompleteClearEditText.class);
    target.mPasswordView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.password, "field \'mPasswordView\'", CustomPasswordEditText.class);
    target.mForgotPassword = butterknife.internal.Utils.findRequiredView(source, R.id.login_lost_password, "field \'mForgotPassword\'");
    target.mLoginTermsOfUseView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.login_tos_text, "field \'mLoginTermsOfUseView\'", TextView.class);
    target.mLoginButton = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.login_button, "field \'mLoginButton\'", Button.class);
    target.mLoginServerStatusImage = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.server_status_login_image, "field \'mLoginServerStatusImage\'", ImageView.class);
    target.mLoginServerStatusText = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.server_status_login_text, "field \'mLoginServerStatusText\'", TextView.class);
    // The sign-up form: email, two password fields, the terms checkbox with its text, the create
    // button and its own server status widgets.
    target.mSignup_EmailView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.signup_email, "field \'mSignup_EmailView\'", CustomAutoCompleteClearEditText.class);
    target.mSignup_YourPasswordView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.signup_your_password, "field \'mSignup_YourPasswordView\'", CustomPasswordEditText.class);
    target.mSignup_ConfirmPasswordView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.signup_confirm_password, "field \'mSignup_ConfirmPasswordView\'", CustomPasswordEditText.class);
    target.mSignupTermsOfCheckBox = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.signup_tos_checkbox, "field \'mSignupTermsOfCheckBox\'", CheckBox.class);
    target.mSignupTermsOfTextView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.signup_tos_textview, "field \'mSignupTermsOfTextView\'", TextView.class);
    target.mSignupCreateAccountButton = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.create_account_button, "field \'mSignupCreateAccountButton\'", Button.class);
    target.mSignupServerStatusImage = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.server_status_signup_image, "field \'mSignupServerStatusImage\'", ImageView.class);
    target.mSignupServerStatusText = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.server_status_signup_text, "field \'mSignupServerStatusText\'", TextView.class);
    // The reset-password form has only an email field and a button.
    target.mResetPassword_EmailView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.resetpassword_email, "field \'mResetPassword_EmailView\'", CustomAutoCompleteClearEditText.class);
    target.mResetPasswordButton = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.resetpassword_button, "field \'mResetPasswordButton\'", Button.class);
  }

  @Override
  public void unbind() {
    // Copied to a local so the field can be cleared before the fragment's fields are reset.
    LoginFragment target = this.target;
    // A second unbind fails here instead of resetting fields on an already released fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so the binding no longer keeps the fragment reachable and any later call hits
    // the check above.
    this.target = null;

    // Each field the constructor set is reset, in the same order. Afterwards the fragment's code
    // reads null from all of them until a new binding is made.
    target.mScrollView = null;
    target.mWebViewLayout = null;
    target.mBgImageView = null;
    target.mLogoImageView = null;
    target.mWelcomeView = null;
    target.mLoginView = null;
    target.mSignupView = null;
    target.mResetPasswordView = null;
    target.mProgressView = null;
    target.mLoginFormView = null;
    target.mWelcomeLogin = null;
    target.mWelcomeSignup = null;
    target.mWelcomeDemo = null;
    target.mEmailView = null;
    target.mPasswordView = null;
    target.mForgotPassword = null;
    target.mLoginTermsOfUseView = null;
    target.mLoginButton = null;
    target.mLoginServerStatusImage = null;
    target.mLoginServerStatusText = null;
    target.mSignup_EmailView = null;
    target.mSignup_YourPasswordView = null;
    target.mSignup_ConfirmPasswordView = null;
    target.mSignupTermsOfCheckBox = null;
    target.mSignupTermsOfTextView = null;
    target.mSignupCreateAccountButton = null;
    target.mSignupServerStatusImage = null;
    target.mSignupServerStatusText = null;
    target.mResetPassword_EmailView = null;
    target.mResetPasswordButton = null;
  }
}
