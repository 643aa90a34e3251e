/*
 * Keeps a running log of appliance events as rows in a LinearLayout, with a progress bar that
 * shows while events are under way. onEventStart adds a row tagged with a counter and returns that
 * counter as the event id. onEventSuccess and onEventError use that id to find the row, restyle it
 * after 1.2 s and remove it after 5 s. The progress bar is hidden 3 s after the latest success or
 * error by one shared Runnable. Every delay is posted on one Handler, so reset can cancel them all
 * at once.
 */
package com.braterix.remote.airconditioner.mainapp.logs;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.core.ApplianceController;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogsViewHolder implements ApplianceController.EventCallback {

    @BindView(R.id.logs)
    LinearLayout mParent;
    @BindView(R.id.progressBar)
    ProgressBar mProgressBar;
    @BindView(R.id.progressBarFail)
    View mProgressBarFail;

    /**
     * Next event id, also used as the row tag. reset does not zero it, so ids keep rising and
     * never repeat an id whose delayed tasks might still be pending.
     */
    int mEventCount = 0;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * holder; all row styling, row removal and hiding run there.
     */
    Handler mHandler = new Handler();
    /**
     * A single shared instance, so removeCallbacks in onEventStart and scheduleHide can cancel a
     * hide posted earlier.
     */
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mProgressBar.setVisibility(View.INVISIBLE);
            mProgressBarFail.setVisibility(View.GONE);
        }
    };

    public LogsViewHolder(View v) {
        // Binding must come first: the visibility calls below use the fields it fills.
        ButterKnife.bind(this, v);
        mProgressBarFail.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressBar.setIndeterminate(true);
    }

    public void reset() {
        // A null token removes every pending callback, covering row styling, row removal and the
        // hide task.
        mHandler.removeCallbacksAndMessages(null);
        mProgressBarFail.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mParent.removeAllViews();
    }

    // Child views are tagged -11 (time), -10 (message) and -9 (status icon) so they can be found later
    View createRow(String rightValue, String leftValue) {
        // rightValue fills the first text view in the row (the start time, from onEventStart) and
        // leftValue the second (the message). The negative child tags can never equal an event id,
        // which starts at 0.
        LinearLayout rl = new LinearLayout(mParent.getContext());
        rl.setOrientation(LinearLayout.HORIZONTAL);
        rl.setGravity(Gravity.CENTER_VERTICAL);

        Typeface typeface = ResourcesCompat.getFont(mParent.getContext(), R.font.avenirnext_medium);

        TextView rightSideView = new TextView(mParent.getContext());
        rightSideView.setPadding(16, 0, 0, 0);
        rightSideView.setText(rightValue);
        rightSideView.setTypeface(typeface);
        rightSideView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        rightSideView.setTextColor(Color.WHITE);
        rightSideView.setTag(-11);

        TextView leftSideView = new TextView(mParent.getContext());
        leftSideView.setPadding(16, 0, 0, 0);
        leftSideView.setText(leftValue);
        leftSideView.setTypeface(typeface);
        leftSideView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        leftSideView.setTextColor(Color.WHITE);
        leftSideView.setTag(-10);

        ImageView successFailIcon = new ImageView(mParent.getContext());
        successFailIcon.setPadding(16, 0, 0, 0);
        successFailIcon.setImageResource(R.drawable.icn_success_white);
        successFailIcon.setTag(-9);
        // The icon starts hidden and holds the success image. The error path swaps in the fail
        // image before showing it.
        successFailIcon.setVisibility(View.INVISIBLE);

        rl.addView(rightSideView);
        rl.addView(leftSideView);
        rl.addView(successFailIcon);

        return rl;
    }

    @Override
    public int onEventStart(String message) {
        Log.e("ambinotif", "ON REQUEST START");
        // Time of day when the event starts in 24-hour form, for example "14:05:09".
        String date = new SimpleDateFormat("HH:mm:ss").format(new Date());
        // Cancels a pending hide, so an event that starts within 3 s of the last finish keeps the
        // bar visible.
        mHandler.removeCallbacks(mHideRunnable);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setIndeterminate(true);

        View row = createRow(date, message);
        // The Integer tag lets the later findViewWithTag(eventId) calls match this row by equals.
        row.setTag(mEventCount);

        mParent.addView(row);

        // Post-increment returns the old value, so the first event gets id 0 and the next gets 1.
        return mEventCount++;
    }

    @Override
    public void onEventSuccess(final int eventId) {
        Log.e("ambinotif", "ON REQUEST SUCCESS");
        // The null check skips the styling if reset already removed the row within the 1.2 s
        // delay.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mParent.findViewWithTag(eventId) != null) {
                    TextView rightsideBoldView = (TextView) mParent.findViewWithTag(eventId).findViewWithTag(-11);
                    rightsideBoldView.setTypeface(rightsideBoldView.getTypeface(), Typeface.BOLD);

                    TextView message = (TextView) mParent.findViewWithTag(eventId).findViewWithTag(-10);
                    message.setTypeface(message.getTypeface(), Typeface.BOLD);

                    final ImageView imageView = (ImageView) mParent.findViewWithTag(eventId).findViewWithTag(-9);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        }, 1200);
        // Both outcomes restart the 3 s hide and queue removal at 5 s, so a styled row stays
        // visible for about 3.8 s (5 − 1.2).
        scheduleHide();
        removeRow(eventId);

    }

    @Override
    public void onEventError(final int eventId) {
        Log.e("ambinotif", "ON REQUEST ERROR");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mParent.findViewWithTag(eventId) != null) {
                    TextView rightsideBoldView = (TextView) mParent.findViewWithTag(eventId).findViewWithTag(-11);
                    // Error rows reuse the colour of ControlMode.TEMPERATURE for both texts and
                    // get the fail icon.
                    rightsideBoldView.setTextColor(ControlMode.TEMPERATURE.getColor());
                    rightsideBoldView.setTypeface(rightsideBoldView.getTypeface(), Typeface.BOLD);
                    TextView message = (TextView) mParent.findViewWithTag(eventId).findViewWithTag(-10);
                    message.setTextColor(ControlMode.TEMPERATURE.getColor());
                    message.setTypeface(message.getTypeface(), Typeface.BOLD);
                    final ImageView imageView = (ImageView) mParent.findViewWithTag(eventId).findViewWithTag(-9);
                    imageView.setImageResource(R.drawable.icn_fail_white);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        }, 1200);
        scheduleHide();
        removeRow(eventId);

    }

    public void removeRow(final int eventId) {
        // The row is found by its event-id tag when the 5 s delay ends, not when this method is
        // called.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View row = mParent.findViewWithTag(eventId);
                mParent.removeView(row);
            }
        }, 5000);
    }

    public void scheduleHide() {
        // Removing before posting keeps at most one hide pending. With overlapping events, the bar
        // hides 3 s after the last finish unless a new start cancels the hide.
        mHandler.removeCallbacks(mHideRunnable);

        mHandler.postDelayed(mHideRunnable, 3000);
    }
}
