/*
 * Inflates the device action bar into the given group and applies the theme's text colour and
 * styling to the title. Clicks on the title go to a listener that can be set later. The setters
 * update the date, title text and image with its content description.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;
import com.braterix.remote.airconditioner.mainapp.util.ThemeColors;

public class TitleViewHolder {

    @BindView(R.id.action_bar_title)
    AutoResizeTextView mTitle;
    @BindView(R.id.action_bar_image)
    ImageView mImage;
    @BindView(R.id.device_title_date)
    AutoResizeTextView mDateText;

    private View.OnClickListener clickListener;

    public TitleViewHolder(ViewGroup viewGroup) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.new_device_actionbar, viewGroup, false);
        // Fields are bound before they are themed and before the view is added to the group.
        ButterKnife.bind(this, view);

        ThemeColors styler = new ThemeColors(viewGroup.getContext());
        mTitle.setTextColor(styler.getTextColor());
        styler.applyTheme(mTitle);
        mTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so it may be set after construction.
                if (clickListener != null) {
                    clickListener.onClick(view);
                }
            }
        });
        viewGroup.addView(view);
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setDate(String dateText) {
        // Each call makes the date visible and sets its size to 14 sp.
        mDateText.setVisibility(View.VISIBLE);
        mDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mDateText.setText(dateText);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setImage(int resId, String description) {
        mImage.setImageResource(resId);
        mImage.setContentDescription(description);
    }
}
