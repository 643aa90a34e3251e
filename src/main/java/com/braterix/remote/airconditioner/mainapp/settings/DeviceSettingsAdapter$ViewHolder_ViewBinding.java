/*
 * Butter Knife binding for DeviceSettingsAdapter.ViewHolder: the constructor fills each of the
 * holder's seven view fields from the row view, and unbind() clears them again.
 */
package com.braterix.remote.airconditioner.mainapp.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.ui.OnlySeekableSeekBar;

/**
 * ButterKnife.bind finds this class by the holder's class name plus _ViewBinding, so the name must
 * keep this form.
 */
public class DeviceSettingsAdapter$ViewHolder_ViewBinding implements Unbinder {
	private DeviceSettingsAdapter.ViewHolder target;

	/**
	 * Each lookup throws if the id is missing, and the typed lookups also throw if the view is not
	 * the requested class. The quoted field name only appears in that error message.
	 */
	@UiThread
	public DeviceSettingsAdapter$ViewHolder_ViewBinding(DeviceSettingsAdapter.ViewHolder target, View source) {
		this.target = target;

		target.layout = Utils.findRequiredView(source, R.id.settings_item_layout, "field 'layout'");
		target.text = Utils.findRequiredViewAsType(source, R.id.settings_item_text, "field 'text'", TextView.class);
		target.image = Utils.findRequiredViewAsType(source, R.id.settings_item_image, "field 'image'", ImageView.class);
		target.right_arrow = Utils.findRequiredViewAsType(source, R.id.settings_right_arrow_image, "field 'right_arrow'", ImageView.class);
		target.seekbar = Utils.findRequiredViewAsType(source, R.id.settings_seekbar, "field 'seekbar'", OnlySeekableSeekBar.class);
		target.divider = Utils.findRequiredView(source, R.id.divider, "field 'divider'");
		target.underline = Utils.findRequiredView(source, R.id.underline, "field 'underline'");
	}

	@Override
	@CallSuper
	public void unbind() {
		DeviceSettingsAdapter.ViewHolder target = this.target;
		// A second unbind() throws, since the first call clears the target reference.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.layout = null;
		target.text = null;
		target.image = null;
		target.right_arrow = null;
		target.seekbar = null;
		target.divider = null;
		target.underline = null;
	}
}
