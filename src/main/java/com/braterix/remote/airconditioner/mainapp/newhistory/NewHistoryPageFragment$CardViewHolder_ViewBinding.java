/*
 * Connects a card holder's caption TextView and wrapper ViewGroup from an inflated card layout,
 * and clears both on unbind; a second unbind throws IllegalStateException.
 */
package com.braterix.remote.airconditioner.mainapp.newhistory;

import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braterix.remote.airconditioner.R;

public class NewHistoryPageFragment$CardViewHolder_ViewBinding implements Unbinder {
	private NewHistoryPageFragment.CardViewHolder target;

	@UiThread
	public NewHistoryPageFragment$CardViewHolder_ViewBinding(NewHistoryPageFragment.CardViewHolder target, View source) {
		this.target = target;

		// The source here is the card layout l that CardViewHolder.bind passes to
		// ButterKnife.bind.
		target.text = Utils.findRequiredViewAsType(source, R.id.card_text, "field 'text'", TextView.class);
		target.card = Utils.findRequiredViewAsType(source, R.id.card_view, "field 'card'", ViewGroup.class);
	}

	@Override
	public void unbind() {
		NewHistoryPageFragment.CardViewHolder target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.text = null;
		target.card = null;
	}
}
