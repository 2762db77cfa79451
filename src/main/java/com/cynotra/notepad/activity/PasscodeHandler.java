/*
 * Runs the passcode screen's state machine on the main thread, driven by messages from the digit
 * watcher and the account-password check. Message 0 checks the four digits against the stored
 * passcode, counting failures and falling back to account-password entry or a timed lockout.
 * Messages 1 and 2 take a new passcode twice and save it only when both entries match, and 3 to 6
 * act on the account-password result. It reads and writes PasscodeActivity's state, buffer, fields
 * and preferences directly.
 */
package com.cynotra.notepad.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cynotra.notepad.R;

final class PasscodeHandler
		extends Handler {
	private final PasscodeActivity	activity;

	PasscodeHandler(final PasscodeActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void handleMessage(final Message message) {
		switch (message.what) {
			// Check the entered passcode against the stored one
			case 0: {
				// An empty field adds nothing, so digits 1, empty, 3, 4 give "134", which does not
				// equal a stored four-digit passcode.
				this.activity.passcodeBuffer = new StringBuffer(4);
				this.activity.passcodeBuffer
					.append((this.activity.digitField0.getText() != null)
							&& (this.activity.digitField0.length() > 0)
							? this.activity.digitField0.getText().charAt(0) : "");
				this.activity.passcodeBuffer
					.append((this.activity.digitField1.getText() != null)
							&& (this.activity.digitField1.length() > 0)
							? this.activity.digitField1.getText().charAt(0) : "");
				this.activity.passcodeBuffer
					.append((this.activity.digitField2.getText() != null)
							&& (this.activity.digitField2.length() > 0)
							? this.activity.digitField2.getText().charAt(0) : "");
				this.activity.passcodeBuffer
					.append((this.activity.digitField3.getText() != null)
							&& (this.activity.digitField3.length() > 0)
							? this.activity.digitField3.getText().charAt(0) : "");

				// With no passcode saved, the seven-character default "not set" cannot equal an
				// entry of at most four characters.
				final String	passcode
						= this.activity.preferences.getString("prefs_passcode", "not set");

				if (passcode.equals(this.activity.passcodeBuffer.toString()) == true) {
					final SharedPreferences.Editor	editor
							= this.activity.preferences.edit();

					// A correct code clears the failure count and any lockout time before the
					// target activity opens.
					editor.remove("prefs_passcode_timestamp_second");
					editor.remove("prefs_passcode_tries");
					editor.commit();
					this.activity.tracker.trackEvent("Passcode", "PasscodeSuccess", "", 0);
					PasscodeActivity.startTargetActivity(this.activity);
				}
				else {
					this.activity.digitField0.setText("");
					this.activity.digitField1.setText("");
					this.activity.digitField2.setText("");
					this.activity.digitField3.setText("");

					this.activity.footerText.setText(this.activity.getString(R.string.passcode_passcode_incorrect));
					this.activity.footerText.setVisibility(View.VISIBLE);
					this.activity.digitField0.requestFocus();
					this.activity.passcodeBuffer = null;

					// The failure count lives in preferences, so it survives leaving and reopening
					// the screen; only a correct entry or the account-password reset in case 3
					// clears it.
					int tries
							= this.activity.preferences.getInt("prefs_passcode_tries", 0);

					++tries;
					this.activity.preferences.edit()
						.putInt("prefs_passcode_tries", tries)
						.commit();
					// State 2 routes the next completed entry back to this check, as the watcher
					// maps state 2 to message 0.
					this.activity.state = 2;

					// With a sync account, the fifth failure and each later one switch to
					// account-password entry in state 3; without one, the tenth and later failures
					// lock the fields.
					if ((this.activity.hasSyncAccount == true) && (tries >= 5)) {
						this.activity.tracker.trackEvent("Passcode", "PasscodeSnapticFailover", "",0);
						this.activity.state = 3;
						this.activity.headerText.setText(this.activity.getString(R.string.passcode_enter_password));
						this.activity.passcodeContainer.setVisibility(View.GONE);
						this.activity.passwordContainer.setVisibility(View.VISIBLE);
						this.activity.passwordField.requestFocus();
						this.activity.footerText.setText(this.activity.getString(R.string.passcode_passcode_incorrect_switch_to_password));
						this.activity.footerText.setVisibility(View.VISIBLE);
						this.activity.forgotPasswordFooter.setVisibility(View.VISIBLE);
					}
					else if ((this.activity.hasSyncAccount == false) && (tries >= 10)) {
						this.activity.tracker.trackEvent("Passcode", "PasscodeFailover", "", 0);
						// Lock the passcode fields for ten minutes
						this.activity.preferences.edit()
							.putLong("prefs_passcode_timestamp_second",
									System.currentTimeMillis() + 600000L)
							.commit();
						// The stored end time is now plus 600000 ms, ten minutes; disabling all
						// four fields stops the watcher from sending further checks.
						this.activity.digitField0.setEnabled(false);
						this.activity.digitField1.setEnabled(false);
						this.activity.digitField2.setEnabled(false);
						this.activity.digitField3.setEnabled(false);
						this.activity.footerText.setText(this.activity.getString(R.string.passcode_passcode_incorrect_exceeded));
						this.activity.footerText.setVisibility(View.VISIBLE);
					}
				}
				break;
			}

			// First entry of a new passcode
			case 1: {
				// The first entry stays in passcodeBuffer across the screen reset below so case 2
				// can compare against it.
				this.activity.passcodeBuffer = new StringBuffer(4);
				this.activity.passcodeBuffer
					.append((this.activity.digitField0.getText() != null)
							&& (this.activity.digitField0.length() > 0)
							? this.activity.digitField0.getText().charAt(0) : "");
				this.activity.passcodeBuffer
					.append((this.activity.digitField1.getText() != null)
							&& (this.activity.digitField1.length() > 0)
							? this.activity.digitField1.getText().charAt(0) : "");
				this.activity.passcodeBuffer
					.append((this.activity.digitField2.getText() != null)
							&& (this.activity.digitField2.length() > 0)
							? this.activity.digitField2.getText().charAt(0) : "");
				this.activity.passcodeBuffer
					.append((this.activity.digitField3.getText() != null)
							&& (this.activity.digitField3.length() > 0)
							? this.activity.digitField3.getText().charAt(0) : "");

				this.activity.headerText.setText(this.activity.getString(R.string.passcode_enter_new_passcode_again));
				this.activity.digitField0.setText("");
				this.activity.digitField1.setText("");
				this.activity.digitField2.setText("");
				this.activity.digitField3.setText("");

				this.activity.footerText.setText("");
				this.activity.footerText.setVisibility(View.INVISIBLE);
				this.activity.digitField0.requestFocus();
				// State 1 makes the watcher send message 2 for the next completed entry.
				this.activity.state = 1;

				((LinearLayout)this.activity.findViewById(R.id.passcode_container)).startAnimation(
						AnimationUtils.makeInAnimation(this.activity.getApplicationContext(), false));
				break;
			}

			// Second entry of a new passcode
			case 2: {
				// Check that the buffer matches to what the user entered
				// in the previous screen
				final StringBuffer	reentered
						= new StringBuffer(4)
						.append((this.activity.digitField0.getText() != null)
								&& (this.activity.digitField0.length() > 0)
								? this.activity.digitField0.getText().charAt(0) : "")
						.append((this.activity.digitField1.getText() != null)
								&& (this.activity.digitField1.length() > 0)
								? this.activity.digitField1.getText().charAt(0) : "")
						.append((this.activity.digitField2.getText() != null)
								&& (this.activity.digitField2.length() > 0)
								? this.activity.digitField2.getText().charAt(0) : "")
						.append((this.activity.digitField3.getText() != null)
								&& (this.activity.digitField3.length() > 0)
								? this.activity.digitField3.getText().charAt(0) : "");

				// This compare relies on case 1 having filled passcodeBuffer, which the state 1
				// set there ensures.
				if ((this.activity.passcodeBuffer.toString().equals(reentered.toString()) == true)) {
					// Change it in preferences and end activity
					this.activity.tracker.trackEvent("Passcode", "PasscodeSet", "", 0);
					this.activity.preferences.edit()
						.putString("prefs_passcode",
								this.activity.passcodeBuffer.toString())
						.commit();
					// RESULT_OK tells the caller that the new passcode was saved.
					this.activity.setResult(Activity.RESULT_OK);
					this.activity.finish();
				}
				else {
					// Restart flow
					this.activity.headerText.setText(this.activity.getString(R.string.passcode_enter_new_passcode));
					this.activity.digitField0.setText("");
					this.activity.digitField1.setText("");
					this.activity.digitField2.setText("");
					this.activity.digitField3.setText("");
					this.activity.footerText.setText(this.activity.getString(R.string.passcode_enter_new_passcode_incorrect));
					this.activity.footerText.setVisibility(View.VISIBLE);
					this.activity.digitField0.requestFocus();
					this.activity.passcodeBuffer = null;
					// Back to state 0, so the next entry is taken as a fresh first entry through
					// message 1.
					this.activity.state = 0;

					((LinearLayout)this.activity.findViewById(R.id.passcode_container)).startAnimation(
							AnimationUtils.makeInAnimation(this.activity.getApplicationContext(), false));
				}
				break;
			}

			// Account password accepted: reset the passcode
			case 3: {
				// The passcode, failure count and lockout are removed and passcode_preference is
				// turned off, so the lock is disabled rather than replaced.
				final SharedPreferences.Editor	editor
						= this.activity.preferences.edit();

				editor.remove("prefs_passcode");
				editor.remove("prefs_passcode_timestamp_second");
				editor.remove("prefs_passcode_tries");
				editor.putBoolean("passcode_preference", false);
				editor.commit();
				Toast.makeText(this.activity.getApplicationContext(), R.string.passcode_reset, Toast.LENGTH_LONG).show();
				this.activity.tracker.trackEvent("Passcode", "PasscodeSnapticSuccess", "", 0);
				PasscodeActivity.startTargetActivity(this.activity);
				break;
			}

			// Account password incorrect
			case 4: {
				// Re-enabling the button undoes the disable done in PasscodeRetryListener before
				// the online check.
				this.activity.passwordButton.setEnabled(true);
				this.activity.passwordField.setText("");
				this.activity.footerText.setText(this.activity.getString(R.string.passcode_password_incorrect));
				this.activity.footerText.setVisibility(View.VISIBLE);
				break;
			}

			// Account password could not be checked
			case 5:
			// Messages 5 and 6 share one error text; both, like case 4, clear the field and
			// re-enable the button for another try.
			case 6: {
				this.activity.passwordButton.setEnabled(true);
				this.activity.passwordField.setText("");
				this.activity.footerText.setText(this.activity.getString(R.string.passcode_password_error));
				this.activity.footerText.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
}
