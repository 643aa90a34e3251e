/*
 * Shows a four-step dashboard tutorial as a translucent dialog at the bottom of the screen, with
 * Next and Back buttons that move mStep between 0 and 3. Every step change goes through
 * updateContent, which redraws the box and reports the step to the parent fragment through
 * onActivityResult with request code 1000. The back key reports RESULT_OK to the parent instead.
 * The dialog must be shown as a child of a fragment, since getParentFragment() is used without a
 * null check. The step survives recreation through DashboardTutorialStateSaver, and dismissal is
 * forwarded to the parent when the parent listens for it.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;

public class DashboardTutorialDialogFragment extends DialogFragment {

    /**
     * Gates both restore calls; it starts true and is not reassigned in this class.
     */
    private static boolean restoreEnabled = true;

    Dialog mDialog;

    @BindView(R.id.dashboard_tutorial_mainview)
    View mMainView;

    @BindView(R.id.dashboard_tutorial_title)
    AutoResizeTextView mTitle;

    @BindView(R.id.dashboard_tutorial_content)
    AutoResizeTextView mContent;

    @BindView(R.id.dashboard_tutorial_back_button)
    Button mBackButton;

    @BindView(R.id.dashboard_tutorial_next_button)
    Button mNextButton;

    /**
     * Current tutorial step, kept between 0 and 3 by the two button listeners; it selects what
     * updateContent draws.
     */
    int mStep = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.new_device_dashboard_tutorial_dialog, null);
        ButterKnife.bind(this, view);

        // The back key does not close the dialog. It only notifies the parent with request code
        // 1000 and RESULT_OK (-1), which the parent can tell apart from the step reports of 0 to
        // 3.
        mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar) {
            @Override
            public void onBackPressed() {
                getParentFragment().onActivityResult(1000, Activity.RESULT_OK, getActivity().getIntent());
            }
        };
        // A transparent window background leaves only the inflated box, with its own drawable,
        // visible.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
        mDialog.getWindow().setContentView(view);

        // Sizes the window to its content and pins it to the bottom edge, raised by twice the
        // icon's intrinsic height; an icon 48 px tall gives y = 96 px.
        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        Drawable icon = getResources().getDrawable(R.drawable.icn_nav_analytics_white);
        params.gravity = Gravity.BOTTOM;
        params.y = icon.getIntrinsicHeight() * 2;

        // Outside taps are ignored and back is overridden, so the dialog closes through Next on
        // the last step or through a dismiss from elsewhere.
        mDialog.setCanceledOnTouchOutside(false);

        mNextButton.setOnClickListener(mNextListener);
        mBackButton.setOnClickListener(mBackListener);

        // Restoring before updateContent makes the restored step, not step 0, the one that is
        // drawn and reported.
        if (restoreEnabled && savedInstanceState != null) {
            DashboardTutorialStateSaver.restoreState(this, savedInstanceState);
        }
        updateContent();

        return mDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) parentFragment).onDismiss(dialog);
        }
    }

    private View.OnClickListener mNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On the last step the button reads "Got it" and closes the dialog, which then reaches
            // the parent through onDismiss.
            if (mStep >= 3) {
                mDialog.dismiss();
            } else {
                mStep++;
                updateContent();
            }
        }
    };

    private View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back stops at step 0, where updateContent has also hidden the button.
            if (mStep > 0) {
                mStep--;
                updateContent();
            }
        }
    };

    private void updateContent() {
        // The default branch covers step 0 and any out-of-range value. A stray step 5 would still
        // draw the first box, while the button rules below would show Back and "Got it".
        switch (mStep) {
            default:
                mMainView.setBackgroundResource(R.drawable.dashboard_tut_box_01);
                mTitle.setText(getString(R.string.DashboardTutorial_AnalyticsTitle));
                mContent.setText(getString(R.string.DashboardTutorial_AnalyticsContent));
                break;

            case 1:
                mMainView.setBackgroundResource(R.drawable.dashboard_tut_box_02);
                mTitle.setText(getString(R.string.DashboardTutorial_AirFlowTitle));
                mContent.setText(getString(R.string.DashboardTutorial_AirFlowContent));
                break;

            case 2:
                mMainView.setBackgroundResource(R.drawable.dashboard_tut_box_03);
                mTitle.setText(getString(R.string.DashboardTutorial_DeviceManagerTitle));
                mContent.setText(getString(R.string.DashboardTutorial_DeviceManagerContent));
                break;

            case 3:
                mMainView.setBackgroundResource(R.drawable.dashboard_tut_box_04);
                mTitle.setText(getString(R.string.DashboardTutorial_ModesTitle));
                mContent.setText(getString(R.string.DashboardTutorial_ModesContent));
                break;
        }

        if (mStep == 0) {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            mBackButton.setVisibility(View.INVISIBLE);
        } else {
            mBackButton.setVisibility(View.VISIBLE);
        }

        if (mStep >= 3) {
            mNextButton.setText(getString(R.string.DashboardTutorial_GotItButtonTitle));
        } else {
            mNextButton.setText(getString(R.string.CommonString_Next));
        }

        // Every redraw, including the first one from onCreateDialog, sends the step as the result
        // code so that the parent can follow the tutorial.
        getParentFragment().onActivityResult(1000, mStep, getActivity().getIntent());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // A second restore runs here, before the superclass call.
        if (restoreEnabled && savedInstanceState != null) {
            DashboardTutorialStateSaver.restoreState(this, savedInstanceState);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This fragment's own state is written before the superclass adds its state.
        DashboardTutorialStateSaver.saveState(this, outState);
        super.onSaveInstanceState(outState);
    }

}
