/*
 * Renders a tutorial page that is not icon-based, choosing one of three layouts by the page's
 * format and wiring its buttons. Formats 3 and 4 get a yes/no layout: for 4 the yes button just
 * goes back, and for 3 it calls the host activity's onLocationRequest. Other formats get a single
 * button that goes back. The page and last-page flag come from setPage and setLastPage before
 * creation, or from saved state after recreation.
 */
package com.braterix.remote.airconditioner.mainapp.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;

public class TutorialActionFragment extends BaseFragment {
    /**
     * Null until setPage or a saved-state restore supplies it. With a null page, the plain layout
     * is inflated and left unfilled.
     */
    private TutorialLauncher.TutorialPage page;
    private boolean lastPage = false;

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state overrides whatever setPage supplied, since a fragment restored by the
        // framework is built without setPage.
        if (savedInstanceState != null && savedInstanceState.containsKey("arg_page")) {
            page = TutorialLauncher.TutorialPage.fromBundle(savedInstanceState.getBundle("arg_page"));
            lastPage = savedInstanceState.getBoolean("arg_last", false);
        }
        LinearLayout root;
        if (page != null) {
            if (page.getFormat() == 2) {
                root = (LinearLayout) inflater.inflate(R.layout.new_tutorial2_dash_tutor_fragment, container, false);
            } else if (page.getFormat() == 3 || page.getFormat() == 4) {
                root = (LinearLayout) inflater.inflate(R.layout.new_tutorial2_permission_fragment, container, false);
            } else {
                root = (LinearLayout) inflater.inflate(R.layout.new_tutorial2_ontimer_fragment, container, false);
            }
        } else {
            root = (LinearLayout) inflater.inflate(R.layout.new_tutorial2_ontimer_fragment, container, false);
        }

        if (page != null) {
            AutoResizeTextView titleTv = (AutoResizeTextView) root.findViewById(R.id.new_tutorial_title);
            AutoResizeTextView mainTextTv = (AutoResizeTextView) root.findViewById(R.id.new_tutorial_main_text);
            ImageView topImage = (ImageView) root.findViewById(R.id.new_tutorial_image);
            // Both formats share the yes/no layout; only the button texts and the yes action
            // differ.
            if (page.getFormat() == 3 || page.getFormat() == 4) {
                Button yes = (Button) root.findViewById(R.id.new_tutorial_yes);
                Button no = (Button) root.findViewById(R.id.new_tutorial_no);
                if (page.getFormat() == 4) {
                    yes.setText(getString(R.string.Onboarding_NotificationYesButtonTitle));
                    no.setText(getString(R.string.Onboarding_NotificationNoButtonTitle));
                    yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getActivity().onBackPressed();
                        }
                    });
                } else {
                    yes.setText(getString(R.string.Onboarding_LocationYesButtonTitle));
                    no.setText(getString(R.string.Onboarding_LocationNoButtonTitle));
                    // The cast requires the host to be NewTutorialActivity. The page's geolocation
                    // flag selects the GPS-only path.
                    yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((NewTutorialActivity) getActivity()).onLocationRequest(page.isForGeolocation());
                        }
                    });
                }
                // The no button is hidden entirely when skipping is off, but its back action is
                // wired either way.
                no.setVisibility(page.isShowSkip() ? View.VISIBLE : View.GONE);
                no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getActivity().onBackPressed();
                    }
                });
            } else {
                View btn = root.findViewById(R.id.new_tutorial_button);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });
            }

            // An image id of 0 means no image, and the view is removed from the layout rather than
            // left blank.
            if (page.getImageId() != 0) {
                topImage.setImageResource(page.getImageId());
            } else {
                topImage.setVisibility(View.GONE);
            }
            if (page.getTitle() != null) {
                // The title also becomes the activity title, so the page whose view was created
                // most recently sets what the activity shows.
                getActivity().setTitle(page.getTitle());
                AmbiUtils.setHtmlOrText(titleTv, page.getTitle());
            }
            if (page.getMainText() != null) {
                AmbiUtils.setHtmlOrText(mainTextTv, page.getMainText());
            }
        }
        return root;
    }

    void setPage(TutorialLauncher.TutorialPage page) {
        this.page = page;
    }

    /**
     * Saves the page and the flag under the keys onCreateView reads back.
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
