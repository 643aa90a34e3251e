/*
 * Empty common base class for the app's support-library fragments.
 */
package com.braterix.remote.airconditioner.baseactivity;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
