package com.cynotra.notepad.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * The form's account spinner: its last item ("enter new") shows the email field, any account
 * hides it. The spinner's own first selection is not reported.
 */
final class EmailSelectedListener implements AdapterView.OnItemSelectedListener {

	private final SignIn signIn;

	EmailSelectedListener(final SignIn activity) {
		super();
		this.signIn = activity;
	}

	@Override
	public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		final boolean enterNew = position == parent.getCount() - 1;
		this.signIn.mEmailField.setVisibility(enterNew ? View.VISIBLE : View.GONE);
		if (enterNew) {
			this.signIn.mEmailField.requestFocus();
		} else {
			this.signIn.mEmailWarning.setVisibility(View.GONE);
		}
		if (this.signIn.mFirstSpinnerSelection) {
			this.signIn.mMetrics.trackEvent(enterNew ? "AK Email Address Entry Selected" : "AK Email Address Selected", this.signIn.getFormParams());
		}
		this.signIn.mFirstSpinnerSelection = true;
	}

	@Override
	public final void onNothingSelected(final AdapterView<?> parent) {
		// with no account chosen the address is typed
		this.signIn.mEmailField.setVisibility(View.VISIBLE);
	}
}
