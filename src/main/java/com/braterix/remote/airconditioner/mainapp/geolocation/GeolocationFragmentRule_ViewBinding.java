/*
 * Binds the rule screen's seven views into a GeolocationFragmentRule's fields when constructed,
 * and nulls those fields again in unbind so the fragment stops holding view references. The
 * constructor needs a view tree that already contains every listed id. Each binding may be unbound
 * only once.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.ui.FakeListView;
import com.braterix.remote.airconditioner.mainapp.ui.OnlySeekableSeekBar;

public class GeolocationFragmentRule_ViewBinding implements Unbinder {
	private GeolocationFragmentRule target;

	@UiThread
	public GeolocationFragmentRule_ViewBinding(GeolocationFragmentRule target, View source) {
		this.target = target;

		// findRequiredViewAsType throws if the id is absent or the view is not of the given class;
		// the quoted field name is only used in that error message.
		target.mRuleNameEditText = Utils.findRequiredViewAsType(source, R.id.rule_name_editext, "field 'mRuleNameEditText'",
				EditText.class);
		// findRequiredView is untyped, so the arrival and departure layouts stay plain Views.
		target.mArrivalLayout = Utils.findRequiredView(source, R.id.geolocation_arrival_layout, "field "
																		 + "'mArrivalLayout'");
		target.mDepartureLayout = Utils.findRequiredView(source, R.id.geolocation_departure_layout, "field "
																			   + "'mDepartureLayout'");
		target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.radius_seekbar, "field 'mSeekBar'", OnlySeekableSeekBar.class);
		target.mList = Utils.findRequiredViewAsType(source, R.id.devices_list, "field 'mList'", FakeListView.class);
		target.mRemoveButton = Utils.findRequiredViewAsType(source, R.id.remove_button, "field 'mRemoveButton'",
				Button.class);
		target.mConfirmButton = Utils.findRequiredViewAsType(source, R.id.confirm_button, "field 'mConfirmButton'",
				Button.class);
	}

	@Override
	public void unbind() {
		GeolocationFragmentRule target = this.target;
		// target was cleared by the first unbind, so any second call fails here instead of
		// silently doing nothing.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mRuleNameEditText = null;
		target.mArrivalLayout = null;
		target.mDepartureLayout = null;
		target.mSeekBar = null;
		target.mList = null;
		target.mRemoveButton = null;
		target.mConfirmButton = null;
	}
}
