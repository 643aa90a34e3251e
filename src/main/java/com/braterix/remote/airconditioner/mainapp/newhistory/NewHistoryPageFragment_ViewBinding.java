/*
 * Looks up the page's card container, scroll view, progress bar and message label in the inflated
 * page and stores them on the fragment. onCreateView triggers it through ButterKnife.bind(this,
 * view), so these fields are usable only after that call; unbind clears them once, and a second
 * call throws IllegalStateException.
 */
package com.braterix.remote.airconditioner.mainapp.newhistory;

import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;

public class NewHistoryPageFragment_ViewBinding implements Unbinder {
	private NewHistoryPageFragment target;

	@UiThread
	public NewHistoryPageFragment_ViewBinding(NewHistoryPageFragment target, View source) {
		this.target = target;

		// A missing or mistyped view id fails here with an exception naming the field.
		target.list = Utils.findRequiredViewAsType(source, R.id.history_list, "field 'list'", ViewGroup.class);
		target.scrollView = Utils.findRequiredViewAsType(source, R.id.history_scrollview, "field 'scrollView'", ScrollView.class);
		target.progressBar = Utils.findRequiredViewAsType(source, R.id.history_progress, "field 'progressBar'", ProgressBar.class);
		target.mText = Utils.findRequiredViewAsType(source, R.id.history_message, "field 'mText'", TextView.class);
	}

	@Override
	public void unbind() {
		NewHistoryPageFragment target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.list = null;
		target.scrollView = null;
		target.progressBar = null;
		target.mText = null;
	}
}
