/*
 * Watches one passcode digit field. It keeps a single digit, moves focus to the next field, and on
 * a field built with advance set sends the message matching the activity's state. States 0, 1 and
 * 2 map to messages 1, 2 and 0, which PasscodeHandler treats as first entry of a new code, second
 * entry, and check of the stored code.
 */
package com.cynotra.notepad.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class PasscodeDigitWatcher
		implements TextWatcher {
	private final PasscodeActivity	activity;
	private EditText			field;
	private EditText			nextField;
	private Boolean				advance;

	public PasscodeDigitWatcher(final PasscodeActivity activity,
			final EditText field, final EditText nextField, final Boolean advance) {
		this.activity = activity;
		this.field = field;
		this.nextField = nextField;
		this.advance = advance;
	}

	@Override
	public final void afterTextChanged(final Editable s) {
		// s is the EditText's content
		final int	length
				= s.toString().length();

		if (length > 0) {
			final char	c = s.toString().charAt(length - 1);

			if ((c >= '0') && (c <= '9')) {
				// Keep only the last digit typed
				if (length > 1) {
					// Typing into a filled field appends, e.g. "3" then "7" gives "37", which is
					// reset to "7"; this setText runs the watcher again with length 1.
					this.field.setText(Character.toString(c));
				}

				if (this.nextField != null) {
					this.nextField.requestFocus();
				}

				// Any other state, such as 3 in password mode, sends nothing.
				if (advance == true) {
					// Hand the completed entry to the handler for the current state
					switch (this.activity.state) {
						case 0: {
							this.activity.handler.sendEmptyMessage(1);
							break;
						}

						case 1: {
							this.activity.handler.sendEmptyMessage(2);
							break;
						}

						case 2: {
							this.activity.handler.sendEmptyMessage(0);
							break;
						}
					}
				}
			}
			else {
				// A non-digit clears the field, which runs the watcher again with length 0 and
				// does nothing.
				this.field.setText("");
			}
		}
	}

	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count,
			final int after) {
	}

	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int before,
			final int count) {
	}
}
