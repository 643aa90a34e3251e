/*
 * Hosts the demo intro in one container: the topic list fragment first, then a tutorial page for a
 * chosen topic. The list fragment is kept under the tag "DEMO_INTRO" so it can be found again
 * after recreation and asked to handle Back. Tutorial pages go on the back stack, so Back returns
 * to the list.
 */
package com.braterix.remote.airconditioner.mainapp.demo;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseAppCompatActivity;

public class DemoIntroActivity extends BaseAppCompatActivity {

    /**
     * The intro fragment: created on first launch, or found again by tag after the activity is
     * recreated.
     */
    private DemoIntroFragment mFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_intro);
        ButterKnife.bind(this);

        setTitle(getString(R.string.Login_DemoButtonTitle));
        setV2ActionBarStyle("");

        // The fragment is added only without saved state, because after recreation the fragment
        // manager restores it itself and a second add would stack a duplicate.
        if (savedInstanceState == null) {
            mFragment = new DemoIntroFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.demo_intro_activity_container, mFragment, "DEMO_INTRO")
                    .commit();
        } else {
            mFragment = (DemoIntroFragment) getSupportFragmentManager().findFragmentByTag("DEMO_INTRO");
        }

    }

    /**
     * Called by DemoIntroFragment with the tapped topic's index into demo_intro_strings;
     * DemoTutorFragment reads it back from the "POS" argument.
     */
    protected void changeToTutor(int pos) {
        Fragment nextFragment = new DemoTutorFragment();
        Bundle args = new Bundle();
        args.putInt("POS", pos);
        nextFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.demo_intro_activity_container, nextFragment, "DEMO_TUTOR")
                .addToBackStack("DEMO_TUTOR")
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Back pops an entry when the platform fragment manager has one. Otherwise the intro
        // fragment may close its web page or step back through it, and the default handling runs
        // only when that fragment is absent or returns false.
        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            DemoIntroFragment fragment = (DemoIntroFragment) getSupportFragmentManager().findFragmentByTag("DEMO_INTRO");
            if (fragment == null || !fragment.handleBackPress())
                super.onBackPressed();
        }
    }
}
