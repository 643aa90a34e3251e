/*
 * Renders an icon-based tutorial page. It styles the title, main text and subtext with two bundled
 * fonts, fills the top and bottom icon rows, and can place one extra icon using RelativeLayout
 * rules. Yes/no buttons appear only for pages with a button: yes calls the host's
 * onLocationRequest and no goes back. The single close button shows only on a last page that has
 * no yes/no pair.
 */
package com.braterix.remote.airconditioner.mainapp.tutorial;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

import java.util.List;

public class TutorialIconFragment extends BaseFragment {
    private TutorialLauncher.TutorialPage page;
    private boolean lastPage = false;

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // As in the action page, restored state replaces setPage's values, so a recreated fragment
        // still has its page.
        if (savedInstanceState != null && savedInstanceState.containsKey("arg_page")) {
            page = TutorialLauncher.TutorialPage.fromBundle(savedInstanceState.getBundle("arg_page"));
            lastPage = savedInstanceState.getBoolean("arg_last", false);
        }
        View root = inflater.inflate(R.layout.new_tutorial_fragment, container, false);
        RelativeLayout layout = (RelativeLayout) root.findViewById(R.id.new_tutorial_layout);
        if (page != null) {
            Typeface juicyFont = ResourcesCompat.getFont(getActivity(), R.font.felt_tip_roman);
            Typeface macFont = ResourcesCompat.getFont(getActivity(), R.font.bebas_light);
            ViewGroup topIcons = (ViewGroup) root.findViewById(R.id.new_tutorial_top_icons);
            ViewGroup bottomIcons = (ViewGroup) root.findViewById(R.id.new_tutorial_bottom_icons);
            TextView mainTextTv = (TextView) root.findViewById(R.id.new_tutorial_main_text);
            TextView titleTv = (TextView) root.findViewById(R.id.new_tutorial_title);
            TextView subTv = (TextView) root.findViewById(R.id.new_tutorial_sub_text);
            ImageView logo = (ImageView) root.findViewById(R.id.new_tutorial_logo);

            View btn = root.findViewById(R.id.new_tutorial_button);
            View yes = root.findViewById(R.id.new_tutorial_yes);
            View no = root.findViewById(R.id.new_tutorial_no);

            yes.setVisibility(page.hasButton() ? View.VISIBLE : View.GONE);
            no.setVisibility(page.hasButton() ? View.VISIBLE : View.GONE);
            // The no button and the close button both go back through the activity, whose
            // onBackPressed may show the one-time location dialog instead of leaving.
            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((NewTutorialActivity) getActivity()).onLocationRequest(page.isForGeolocation());
                }
            });

            subTv.setTypeface(juicyFont);
            mainTextTv.setTypeface(macFont);
            titleTv.setTypeface(macFont);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });

            // INVISIBLE keeps the button's space. hasButton false with lastPage true shows it;
            // hasButton true, or any earlier page, hides it.
            btn.setVisibility((page.hasButton() || !lastPage) ? View.INVISIBLE : View.VISIBLE);
            logo.setVisibility(page.hasLogo() ? View.VISIBLE : View.GONE);

            // Icons are added in list order, each built by createIcon.
            for (Integer icon : page.getTopIcons()) {
                topIcons.addView(createIcon(icon));
            }
            for (Integer icon : page.getBottomIcons()) {
                bottomIcons.addView(createIcon(icon));
            }

            if (page.getMainText() != null) {
                // The main text and title are upper-cased before setHtmlOrText, while the subtext
                // is set as given.
                AmbiUtils.setHtmlOrText(mainTextTv, page.getMainText().toUpperCase());
            }
            if (page.getSubText() != null) {
                subTv.setText(page.getSubText());
            }
            if (page.getTitle() != null) {
                AmbiUtils.setHtmlOrText(titleTv, page.getTitle().toUpperCase());
            }

            // An extra icon id of 0 means none. Otherwise the icon is added to the outer
            // RelativeLayout first and given its rules afterwards, because setLayoutParams
            // replaces the params that addView assigned.
            if (page.getExtraIcon() != 0) {
                ImageView icn = createIcon(page.getExtraIcon());
                layout.addView(icn);
                setLayoutRules(icn, page.getExtraIconLayout());
            }
        }
        return root;
    }

    /**
     * Builds an ImageView for a drawable resource, with 22dp of padding on every side converted to
     * pixels for the current screen.
     */
    ImageView createIcon(int id) {
        ImageView icn = new ImageView(getContext());
        int padding = AmbiUtils.dpToPx(getContext(), 22.0F);
        icn.setPadding(padding, padding, padding, padding);
        icn.setImageResource(id);
        return icn;
    }

    /**
     * Each integer is passed to addRule as a verb with no anchor view, so only parent-relative
     * rules such as ALIGN_PARENT_TOP or CENTER_IN_PARENT fit. An empty list leaves the icon at the
     * layout's top-left.
     */
    void setLayoutRules(View view, List<Integer> rules) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (Integer rule : rules) {
            params.addRule(rule);
        }
        view.setLayoutParams(params);
    }

    void setPage(TutorialLauncher.TutorialPage page) {
        this.page = page;
    }

    /**
     * Saves the values that onCreateView restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (page != null) {
            outState.putBundle("arg_page", page.toBundle());
        }
        outState.putBoolean("arg_last", lastPage);
    }

}
