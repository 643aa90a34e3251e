/*
 * Builds a row of navigation buttons inside the given group. It makes one button per string in the
 * strings array, takes the icon from the image array at the same index, and applies the theme
 * colours. A click on a button reaches the listener as onItemClick with a null parent, the
 * button's index as position and id 0. The listener is read at click time, so it may be set after
 * construction.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;
import com.braterix.remote.airconditioner.mainapp.util.ThemeColors;

public class NavigationBar {
    ThemeColors styler;

    AdapterView.OnItemClickListener itemClickListener;

    public NavigationBar(ViewGroup p, Context context) {
        // Theme colours come from the parent group's context, while the strings and icons come
        // from the given context.
        styler = new ThemeColors(p.getContext());
        String[] buttonStrings = context.getResources().getStringArray(R.array.natvigationbar_strings);
        TypedArray imageResources = context.getResources().obtainTypedArray(R.array.navigationbar_img);

        for (int i = 0; i < buttonStrings.length; i++) {
            // The number of strings sets the button count. If the image array is shorter,
            // getResourceId returns 0 for the missing icons.
            p.addView(createButtonView(context, i, p, imageResources.getResourceId(i, 0), buttonStrings[i]));
        }
        // The typed array is released only after every button has read its icon.
        imageResources.recycle();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        this.itemClickListener = l;
    }

    private View createButtonView(Context context,
                                  final int position,
                                  ViewGroup parent,
                                  int resId,
                                  String name) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.new_device_bottom_navingation_view, parent, false);
        ButtonViewHolder btnHolder = new ButtonViewHolder(view);
        btnHolder.icon.setImageResource(resId);
        btnHolder.title.setText(name);
        styler.tintIcon(btnHolder.icon);
        styler.applyTheme(btnHolder.background);
        btnHolder.title.setTextColor(styler.getTextColor());

        // position is captured per button, so each listener reports its own index.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(null, view, position, 0);
                }
            }
        });
        return view;
    }

    /**
     * Holds one button's title, icon and background views, filled by ButterKnife.bind when
     * constructed.
     */
    class ButtonViewHolder {
        @BindView(R.id.button_title)
        AutoResizeTextView title;
        @BindView(R.id.button_icon)
        ImageView icon;
        @BindView(R.id.button_background)
        View background;

        ButtonViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
