/*
 * Looks up the zone screen's four views in source and stores them in a GeolocationFragment's
 * fields, then clears those fields in unbind. Construction needs a layout containing every listed
 * id, or the required lookups throw.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.ui.FakeListView;

public class GeolocationFragment_ViewBinding implements Unbinder {
	private GeolocationFragment target;

	@UiThread
	public GeolocationFragment_ViewBinding(GeolocationFragment target, View source) {
		this.target = target;

		target.mLocationEditText = Utils.findRequiredViewAsType(source, R.id.location_editext, "field "
																		+ "'mLocationEditText'", EditText.class);
		target.mLocationEditImage = Utils.findRequiredViewAsType(source, R.id.location_edit_image, "field "
																			+ "'mLocationEditImage'", ImageView.class);
		// Looked up without a class, so mAddRuleLayout keeps the plain View type.
		target.mAddRuleLayout = Utils.findRequiredView(source, R.id.geolocation_add_layout, "field "
																		   + "'mAddRuleLayout'");
		target.mList = Utils.findRequiredViewAsType(source, R.id.zones_list, "field 'mList'", FakeListView.class);
	}

	@Override
	public void unbind() {
		GeolocationFragment target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		// Clearing target before the fields makes a repeated unbind throw at the check above.
		this.target = null;

		target.mLocationEditText = null;
		target.mLocationEditImage = null;
		target.mAddRuleLayout = null;
		target.mList = null;
	}
}
