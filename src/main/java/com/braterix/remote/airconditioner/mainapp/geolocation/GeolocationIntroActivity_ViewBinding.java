/*
 * Binds the intro activity's pager, dot container and two buttons by id into its fields, and
 * clears them on unbind. The layout must already be set, since every lookup is required and fails
 * on a missing id or wrong type.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation;

import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;

public class GeolocationIntroActivity_ViewBinding implements Unbinder {
	private GeolocationIntroActivity target;

	@UiThread
	public GeolocationIntroActivity_ViewBinding(GeolocationIntroActivity target, View source) {
		this.target = target;

		target.mPager = Utils.findRequiredViewAsType(source, R.id.geolocation_pager, "field 'mPager'",
				ViewPager.class);
		target.mDots = Utils.findRequiredViewAsType(source, R.id.activity_pager_indicator, "field 'mDots'",
				LinearLayout.class);
		target.mSkipButton = Utils.findRequiredViewAsType(source, R.id.skip_button, "field "
																		  + "'mSkipButton'", Button.class);
		target.mNextButton = Utils.findRequiredViewAsType(source, R.id.next_button, "field 'mNextButton'",
				Button.class);
	}

	@Override
	public void unbind() {
		GeolocationIntroActivity target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		// Nulling target first makes any second unbind throw at the check above.
		this.target = null;

		target.mPager = null;
		target.mDots = null;
		target.mSkipButton = null;
		target.mNextButton = null;
	}
}
