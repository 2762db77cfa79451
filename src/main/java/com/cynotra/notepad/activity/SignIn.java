/*
 * Runs the account screens: a disambiguation screen with an onboarding pager, and a sign-in or
 * sign-up form, chosen by the intent action in onCreate, which finishes at once for any other
 * action. onCreate restores four input flags, builds the analytics parameters, loads device
 * account emails into a spinner and shows or hides views by action and screen size. Click handlers
 * validate input and start SignInTask, open Google or Facebook authorization, or defer with a
 * stored reminder time; onActivityResult finishes after a successful Google or Facebook result.
 * Every finish runs through finishAndRecordHelp, which may store the app version code in
 * preferences. Listener and handler objects receive this activity and reach its package-visible
 * views and fields.
 */
package com.cynotra.notepad.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cynotra.notepad.R;
import com.cynotra.notepad.view.ImagePageIndicator;
import com.lorrebex.metrics.MPWrapper;
import com.notepad.onboarding.adapter.EmailSpinnerAdapter;
import com.notepad.onboarding.adapter.OnboardingPagerAdapter;
import com.social.facebook.FacebookClient;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account sign in/up/disambiguation entry point.
 */
public class SignIn extends Activity implements ViewPager.OnPageChangeListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A saved bundle exists only on re-creation; the keys must match those written in
		// onSaveInstanceState, and each defaults to false when missing.
		if (savedInstanceState != null) {
			mPasswordFirstCharTyped = savedInstanceState.getBoolean("mPasswordFirstChar", false);
			mEnteredEmailFirstChar = savedInstanceState.getBoolean("mEnteredEmailFirstChar", false);
			mFirstSpinnerSelection = savedInstanceState.getBoolean("mFirstSpinner", false);
			mAutoAdvanced = savedInstanceState.getBoolean("mAutoAdvanced", false);
		}
		final boolean onLaunch = getIntent().getBooleanExtra(EXTRA_ON_LAUNCH, false);
		final boolean accountReminder = getIntent().getBooleanExtra(EXTRA_ACCOUNT_REMINDER, false);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// analytics
		mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
		mAnalyticsTracker.start("UA-XXXXXXXX-X", 30, this);
		mMetrics = MPWrapper.getInstance(this);
		// Shared by most metrics events on this screen; onClickDefer adds never_again and removes
		// it again, so later events do not carry it.
		mEventParams = new JSONObject();
		try {
			mEventParams.put("on_launch", onLaunch);
			mEventParams.put("account_reminder", accountReminder);
		} catch (JSONException jse) { /* */ }
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The larger display side in pixels decides: 480x320 gives 480 < 640, so small, while
		// 800x480 is not small; the action-specific checks below can only turn it on.
		mSmallScreen = Math.max(metrics.widthPixels, metrics.heightPixels) < 640;

		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sign_in);
		mLogo = (ImageView)findViewById(R.id.logo);
		mPager = (ViewPager)findViewById(R.id.pager);
		mLeftArrow = (Button)findViewById(R.id.onboarding_left_arrow);
		mRightArrow = (Button)findViewById(R.id.onboarding_right_arrow);
		mPagerIndicator = (ImagePageIndicator)findViewById(R.id.pager_indicator);
		mPager.setAdapter(new OnboardingPagerAdapter(getApplicationContext()));
		mPagerIndicator.setViewPager(mPager);
		mPagerIndicator.setPageListener(this);
		mDisambiguationView = findViewById(R.id.sign_in_disambiguation);
		mSignInForm = findViewById(R.id.sign_in_form);
		mDeferContainer = (LinearLayout)findViewById(R.id.button_defer_container);
		mNeverAgainCheckBox = (CheckBox)findViewById(R.id.button_never_again);
		mDeferButton = (Button)findViewById(R.id.button_defer);
		mCaption = (TextView)findViewById(R.id.form_caption);
		mEmailField = (EditText)findViewById(R.id.form_entered_email);
		mEmailWarning = (TextView)findViewById(R.id.form_email_warning);
		mPasswordField = (EditText)findViewById(R.id.form_password);
		mPasswordWarning = (TextView)findViewById(R.id.form_password_warning);
		mTOUButton = (Button)findViewById(R.id.form_tou_button);
		mForgotPasswordButton = (Button)findViewById(R.id.form_forgot_password);
		mVerticalBar = findViewById(R.id.form_vertical_bar);
		mSwitchCaption = (TextView)findViewById(R.id.form_switch_caption);
		mSwitchButton = (Button)findViewById(R.id.form_switch_button);
		// fill account emails
		loadAccountEmails();
		final boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		String action = getIntent().getAction();
		if (ACTION_DISAMBIGUATION.equals(action)) {
			// The disambiguation screen counts as small in landscape, and the forms count as small
			// in portrait, whatever the pixel size.
			mSmallScreen |= isLandscape;
		} else if (ACTION_SIGN_UP.equals(action)) {
			mSmallScreen |= !isLandscape;
		} else if (ACTION_SIGN_IN.equals(action)) {
			mSmallScreen |= !isLandscape;
		}
		// The square-layout listener is always attached; the three height listeners, which feed
		// the logo centring, are attached only on small screens.
		mPager.getViewTreeObserver().addOnGlobalLayoutListener(new SignInSquareLayoutListener(this));
		if (mSmallScreen) {
			mLogo.getViewTreeObserver().addOnGlobalLayoutListener(new SignInLogoHeightListener(this));
			mDisambiguationView.getViewTreeObserver().addOnGlobalLayoutListener(new SignInDisambiguationHeightListener(this));
			mSignInForm.getViewTreeObserver().addOnGlobalLayoutListener(new SignInFormHeightListener(this));
		}
		if (ACTION_DISAMBIGUATION.equals(action)) {
			final boolean fromAccountReminder = getIntent().getBooleanExtra(EXTRA_ACCOUNT_REMINDER, false);
			final boolean fromOnLaunch = getIntent().getBooleanExtra(EXTRA_ON_LAUNCH, false);
			// set up views
			mSignInForm.setVisibility(View.GONE);
			mDisambiguationView.setVisibility(View.VISIBLE);
			// Small screens show the logo in place of the pager.
			mLogo.setVisibility(mSmallScreen ? View.VISIBLE : View.GONE);
			mPager.setVisibility(mSmallScreen ? View.GONE : View.VISIBLE);
			// Arrows and indicator appear only when the adapter has more than one page and the
			// pager itself is shown.
			if (mPager.getAdapter().getCount() > 1) {
				mLeftArrow.setVisibility(mSmallScreen ? View.GONE : View.VISIBLE);
				mRightArrow.setVisibility(mSmallScreen ? View.GONE : View.VISIBLE);
				mPagerIndicator.setVisibility(mSmallScreen ? View.GONE : View.VISIBLE);
			} else {
				mLeftArrow.setVisibility(View.GONE);
				mRightArrow.setVisibility(View.GONE);
				mPagerIndicator.setVisibility(View.GONE);
			}
			// The never-again box appears only for an account reminder; the defer row appears for
			// either an on-launch or a reminder entry.
			mNeverAgainCheckBox.setVisibility(fromAccountReminder ? View.VISIBLE : View.GONE);
			mDeferContainer.setVisibility((fromOnLaunch || fromAccountReminder) ? View.VISIBLE : View.GONE);
			mDeferButton.setText(fromAccountReminder ? getString(R.string.sign_in_disambiguation_no_thanks) : Html.fromHtml(getString(R.string.sign_in_disambiguation_defer)));
			if (fromAccountReminder) {
				mDeferButton.setBackgroundResource(R.drawable.sign_in_button_secondary_selector);
				mDeferButton.setTextColor(Color.BLACK);
			}
		} else if (ACTION_SIGN_UP.equals(action) || ACTION_SIGN_IN.equals(action)) {
			final boolean signIn = ACTION_SIGN_IN.equals(getIntent().getAction());
			final boolean isLandscapeOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			// set up views
			mLogo.setVisibility(View.GONE);
			if (isLandscapeOrientation) {
				mCaption.setVisibility(View.GONE);
			} else {
				mCaption.setVisibility(View.VISIBLE);
				mCaption.setText(signIn ? R.string.sign_in_caption : R.string.app_name_titlebar);
			}
			// Hides a submit button left visible from an earlier form before picking the one for
			// this action.
			if (mSubmitButton != null) {
				mSubmitButton.setVisibility(View.GONE);
			}
			if (signIn) {
				mTOUButton.setVisibility(View.GONE);
				mForgotPasswordButton.setVisibility(View.VISIBLE);
				mSubmitButton = (Button)findViewById(R.id.form_sign_in_button);
			} else {
				mTOUButton.setVisibility(View.VISIBLE);
				mForgotPasswordButton.setVisibility(View.GONE);
				mSubmitButton = (Button)findViewById(R.id.form_sign_up_button);
			}
			mSubmitButton.setVisibility(View.VISIBLE);
			mEmailField.setHint(signIn ? R.string.sign_in_enter_email_or_username_hint : R.string.sign_in_enter_new_email_hint);
			mEmailField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mEmailWarning.setVisibility(View.GONE);
			mPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mPasswordWarning.setVisibility(View.GONE);
			mTOUButton.setText(Html.fromHtml(getString(R.string.sign_up_tou_footer)));
			mForgotPasswordButton.setText(Html.fromHtml(getString(R.string.sign_in_forgot_password_footer)));
			mSwitchCaption.setText(signIn ? R.string.sign_up_switcher_caption : R.string.sign_in_switcher_caption);
			mSwitchButton.setText(signIn ? Html.fromHtml(getString(R.string.sign_up_switcher_button)) : Html.fromHtml(getString(R.string.sign_in_switcher_button)));
			mPager.setVisibility(View.GONE);
			mLeftArrow.setVisibility(View.GONE);
			mRightArrow.setVisibility(View.GONE);
			mPagerIndicator.setVisibility(View.GONE);
			mDisambiguationView.setVisibility(View.GONE);
			mSignInForm.setVisibility(View.VISIBLE);
			// mAccountParams is set only when loadAccountEmails filled the spinner, so this event
			// fires only when device emails are offered.
			if (mAccountParams != null && findViewById(R.id.form_emails).getVisibility() == View.VISIBLE) {
				try {
					mAccountParams.put("form_type", ACTION_SIGN_IN.equals(getIntent().getAction()) ? "sign_in" : "sign_up");
				} catch (JSONException jse) { /* */ }
				mMetrics.trackEvent("AK Email Addresses Displayed", mAccountParams);
			}
		} else {
			// finish() routes to finishAndRecordHelp(false), and the return skips the page-view
			// tracking below.
			finish();
			return;
		}
		mAnalyticsTracker.trackPageView("/SignIn");
		// The first onboarding slide is reported only when the pager is shown, that is on a
		// non-small disambiguation screen.
		if (!mSmallScreen && ACTION_DISAMBIGUATION.equals(action)) {
			mAnalyticsTracker.trackEvent("SignIn", "OnboardingSlideSeen", "0", 0);
			mMetrics.trackEvent("AK Reg Screen 1 Displayed", mEventParams);
		}
		if (onLaunch) {
			mAnalyticsTracker.trackEvent("SignIn", "OnLaunch", "Viewed", 0);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressWarnings({ "unused", "boxing" })
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only a back press on the on-launch disambiguation screen counts as abandoned; the key is
		// still passed on to the superclass, so the screen closes as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && ACTION_DISAMBIGUATION.equals(getIntent().getAction()) && getIntent().hasExtra(SignIn.EXTRA_ON_LAUNCH)) {
			mAnalyticsTracker.trackEvent("SignIn", "OnLaunch", "BackedOut", 0);
			mMetrics.trackEvent("AK Registration Abandoned", mEventParams);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outBundle) {
		// These keys are read back in onCreate; renaming one here needs the same change there.
		outBundle.putBoolean("mPasswordFirstChar", mPasswordFirstCharTyped);
		outBundle.putBoolean("mEnteredEmailFirstChar", mEnteredEmailFirstChar);
		outBundle.putBoolean("mFirstSpinner", mFirstSpinnerSelection);
		outBundle.putBoolean("mAutoAdvanced", mAutoAdvanced);
		super.onSaveInstanceState(outBundle);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the tracker session started in onCreate and flushes the metrics wrapper before the
		// activity goes away.
		if (mAnalyticsTracker != null) {
			mAnalyticsTracker.stop();
		}
		if (mMetrics != null) {
			mMetrics.flush();
		}
	}

	@Override
	public void finish() {
		// Plain finishes never record the help version; only paths that pass true do.
		finishAndRecordHelp(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is first offered to the Facebook client when one was created in
		// onClickFacebook; a failure only shows a toast and logs, and the request-code switch
		// still runs.
		if (mFacebook != null) {
			try {
				mFacebook.authorizeCallback(requestCode, resultCode, data);
			} catch (Exception e) {
				Toast.makeText(this, R.string.toast_facebook_auth_error, Toast.LENGTH_SHORT).show();
				Log.e(getString(R.string.app_name), "Facebook auth callback caused exception", e);
			}
		}
		switch (requestCode) {
			case REQUESTCODE_GOOGLE_AUTH:
			case REQUESTCODE_FACEBOOK_AUTH:
				// A cancelled or failed authorization leaves the screen open so the user can try
				// another method.
				if (resultCode == Activity.RESULT_OK) {
					// sign in successful, done.
					finishAndRecordHelp(true);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	// when requested and no help version is recorded yet, records the current version code before finishing
	void finishAndRecordHelp(boolean showHelp) {
		if (showHelp) {
			final int lastHelpShown = mPreferences.getInt("preferences_help_version_shown", 0);
			if (lastHelpShown == 0) {
				try {
					final int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					mPreferences.edit().putInt("preferences_help_version_shown", versionCode).commit();
				} catch (PackageManager.NameNotFoundException nnfe) { /* */ }
			}
		}
		super.finish();
	}

	@SuppressWarnings("boxing")
	public void onClickNeedAccount(View view) {
		startActivity(new Intent(SignIn.ACTION_SIGN_UP));
		// As with onClickHaveAccount, the on-launch disambiguation screen stays underneath.
		if (!SignIn.ACTION_DISAMBIGUATION.equals(getIntent().getAction()) || !getIntent().hasExtra(SignIn.EXTRA_ON_LAUNCH)) {
			finishAndRecordHelp(false);
		}
		// Tracking runs after the finish request, which is allowed because finishing does not stop
		// the current method.
		mAnalyticsTracker.trackEvent("SignIn", "Disambiguation", "SignUp", 0);
		mMetrics.trackEvent("AK Sign Up Clicked", mEventParams);
	}

	@SuppressWarnings("boxing")
	public void onClickHaveAccount(View view) {
		startActivity(new Intent(SignIn.ACTION_SIGN_IN));
		if (!SignIn.ACTION_DISAMBIGUATION.equals(getIntent().getAction()) || !getIntent().hasExtra(SignIn.EXTRA_ON_LAUNCH)) {
			finishAndRecordHelp(false);
		}
		mAnalyticsTracker.trackEvent("SignIn", "Disambiguation", "SignIn", 0);
		mMetrics.trackEvent("AK Sign In Clicked", mEventParams);
	}

	@SuppressWarnings("boxing")
	public void onClickDefer(View view) {
		// The on-launch path writes a reminder time one week ahead (604800000 ms is 7 x 24 x 60 x
		// 60 x 1000) and opens the note list with CLEAR_TOP so the existing list instance comes to
		// the front.
		if (getIntent().hasExtra(SignIn.EXTRA_ON_LAUNCH)) {
			// default to one week reminder, re-directing to the note-list
			mPreferences.edit()
					.putLong("preferences_account_reminder_timestamp", System.currentTimeMillis() + 604800000L)
					.commit();
			Intent noteList = new Intent(Intent.ACTION_MAIN, null, this, NoteList.class).addCategory(Intent.CATEGORY_LAUNCHER);
			noteList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(noteList);
		} else if (getIntent().hasExtra(SignIn.EXTRA_ACCOUNT_REMINDER)) {
			final long reminderTier;
			// A reminder time of -1 marks never-again; otherwise the same one-week offset applies,
			// e.g. now 1,000,000 ms gives 605,800,000. With neither extra present no preference is
			// written.
			if (mNeverAgainCheckBox.isChecked()) {
				reminderTier = -1L;
			} else {
				reminderTier = System.currentTimeMillis() + 604800000L;
			}
			mPreferences.edit()
					.putLong("preferences_account_reminder_timestamp", reminderTier)
					.commit();
		}
		// Deferring is treated as leaving onboarding, so the help version is recorded here.
		finishAndRecordHelp(true);
		mAnalyticsTracker.trackEvent(
				"SignIn",
				"Defer",
				(getIntent().hasExtra(SignIn.EXTRA_ACCOUNT_REMINDER) && mNeverAgainCheckBox.isChecked()) ? "NeverAgain" : "Clicked",
				0
		);
		if (getIntent().hasExtra(SignIn.EXTRA_ACCOUNT_REMINDER)) {
			try {
				mEventParams.put("never_again", mNeverAgainCheckBox.isChecked());
			} catch (JSONException jse) { /* */ }
		}
		mMetrics.trackEvent("AK Register Later Clicked", mEventParams);
		mEventParams.remove("never_again");
	}

	@Override
	public final void onPageSelected(int position) {
		// On the first page the left arrow hides, on the last page the right one, the other one
		// shows, and a middle page shows both.
		if (mPagerIndicator.getVisibility() == View.VISIBLE && mPager.getAdapter().getCount() > 1) {
			if (position == 0) {
				mLeftArrow.setVisibility(View.INVISIBLE);
				mRightArrow.setVisibility(View.VISIBLE);
			} else if (position == mPager.getAdapter().getCount() - 1) {
				mRightArrow.setVisibility(View.INVISIBLE);
				mLeftArrow.setVisibility(View.VISIBLE);
			} else {
				mLeftArrow.setVisibility(View.VISIBLE);
				mRightArrow.setVisibility(View.VISIBLE);
			}
		}
		// Each page selection starts its own thread with the selected position.
		new Thread(new OnboardingSlideRunnable(this, position)).start();
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { /* */ }

	@Override
	public final void onPageScrollStateChanged(int state) { /* */ }

	public void onClickGoogle(View view) {
		ConnectivityManager mgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// No ConnectivityManager or no active network counts as offline; the click is still
		// tracked below.
		if (mgr == null || mgr.getActiveNetworkInfo() == null) {
			Toast.makeText(this, R.string.snaptic_sync_account_toast_no_network, Toast.LENGTH_SHORT).show();
		} else {
			// The authorization page is built from the configured server URL plus GOOGLE_AUTH_URI,
			// and its result comes back to onActivityResult with REQUESTCODE_GOOGLE_AUTH.
			Intent authWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(NotePreference.getServerUrl(this) + GOOGLE_AUTH_URI));
			authWeb.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivityForResult(authWeb, REQUESTCODE_GOOGLE_AUTH);
		}
		mAnalyticsTracker.trackEvent("SignIn", "Google", "Clicked", 0);
		mMetrics.trackEvent("AK Google Sign-in Clicked", mEventParams);
	}

	public void onClickFacebook(View view) {
		// The client is created once and kept, because onActivityResult passes every result to the
		// same instance.
		if (mFacebook == null) {
			mFacebook = new FacebookClient(FACEBOOK_APP_ID);
		}
		FacebookClient fb = mFacebook;
		GoogleAnalyticsTracker analytics = mAnalyticsTracker;
		final Context ctx = getApplicationContext();
		ConnectivityManager mgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mgr == null || mgr.getActiveNetworkInfo() == null || fb == null) {
			Toast.makeText(ctx, R.string.snaptic_sync_account_toast_no_network, Toast.LENGTH_SHORT).show();
		} else {
			// Only the email permission is requested; FacebookAuthListener receives the client,
			// tracker and application context to handle the outcome.
			fb.authorize(this, new String[] { "email" }, new FacebookAuthListener(this, fb, analytics, ctx));
		}
		mAnalyticsTracker.trackEvent("SignIn", "Facebook", "Clicked", 0);
		mMetrics.trackEvent("AK Facebook Sign-in Clicked", mEventParams);
	}

	@SuppressWarnings("boxing")
	public void onClickGo(View view) {
		final boolean signIn = ACTION_SIGN_IN.equals(getIntent().getAction());
		boolean emailValid = false;
		String email = null;
		final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Hides the keyboard before validation so any warnings shown afterwards are not covered.
		imm.hideSoftInputFromWindow(mEmailField.getWindowToken(), 0); // hide keyboard
		// A visible text field wins; otherwise the selected spinner entry is used as the email.
		if (mEmailField.getVisibility() == View.VISIBLE) {
			email = mEmailField.getText().toString().trim();
			// Sign-in accepts any non-empty text as email or username; sign-up requires a match
			// with mEmailPattern, so "a b@c" fails.
			if (email == null || email.length() <= 0) {
				emailValid = false;
			} else if (signIn) {
				emailValid = true;
			} else {
				emailValid = mEmailPattern.matcher(email).matches();
			}
		} else {
			Spinner emailSpinner = (Spinner)findViewById(R.id.form_emails);
			email = (String)emailSpinner.getSelectedItem();
			emailValid = (email != null && email.length() > 0);
		}
		boolean passwordValid = false;
		String password = mPasswordField.getText().toString();
		// Sign-in accepts any non-empty password; sign-up needs at least MIN_PASSWORD_LENGTH
		// characters, so "abcde" (5) fails and "abcdef" passes.
		if (password == null) {
			passwordValid = false;
		} else if (signIn) {
			passwordValid = password.length() > 0;
		} else {
			if (password.length() < MIN_PASSWORD_LENGTH) {
				passwordValid = false;
			} else {
				passwordValid = true;
			}
		}
		if (emailValid && passwordValid) {
			// SignInTask receives 1 for sign-in and 0 for sign-up, both entry flags, and the email
			// and password as its two parameters.
			new SignInTask(
					this,
					signIn ? 1 : 0,
					getIntent().getBooleanExtra(EXTRA_ON_LAUNCH, false),
					getIntent().getBooleanExtra(EXTRA_ACCOUNT_REMINDER, false)
			).execute(new String[] { email, password });
			mAnalyticsTracker.trackEvent("SignIn", "Go", "Clicked", 0);
			mMetrics.trackEvent("AK Registration Submitted", getFormParams());
		} else {
			if (!signIn) {
				// For sign-up each validation message is removed and sent again at once, so the
				// handler runs both checks now instead of after a pending delay.
				mHandler.removeMessages(MESSAGE_PASSWORD_VALIDATION_TIMEOUT);
				mHandler.sendEmptyMessage(MESSAGE_PASSWORD_VALIDATION_TIMEOUT);
				mHandler.removeMessages(MESSAGE_EMAIL_VALIDATION_TIMEOUT);
				mHandler.sendEmptyMessage(MESSAGE_EMAIL_VALIDATION_TIMEOUT);
			}
			// track invalid submit clicks
			final JSONObject params = getFormParams();
			try {
				if (!emailValid && passwordValid) {
					mAnalyticsTracker.trackEvent("SignIn", "Go", "EmailInvalid", 0);
					params.put("form_problem", "Invalid Email");
				} else if (emailValid && !passwordValid) {
					mAnalyticsTracker.trackEvent("SignIn", "Go", "PasswordInvalid", 0);
					params.put("form_problem", "Invalid Password");
				} else {
					mAnalyticsTracker.trackEvent("SignIn", "Go", "EmailPasswordInvalid", 0);
					params.put("form_problem", "Invalid Email and Password");
				}
			} catch (JSONException jse) { /* */ }
			mMetrics.trackEvent("AK Registration Submitted", params);
			params.remove("form_problem");
		}
	}

	public void onClickTOU(View view) {
		Intent tos = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.uri_snaptic_terms_of_use)));
		// The flag lets the opened browser page be cleared from this task when the task is reset.
		tos.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(tos);
		mAnalyticsTracker.trackEvent("SignIn", "TermsOfUse", "Clicked", 0);
	}

	public void onClickForgotPassword(View view) {
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(NotePreference.getServerUrl(this) + SignIn.FORGOT_PASSWORD_URI));
		browser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(browser);
		mAnalyticsTracker.trackEvent("SignIn", "ForgotPassword", "Clicked", 0);
		mMetrics.trackEvent("AK Forgot Password Clicked", getFormParams());
	}

	public void onClickSwitchForm(View view) {
		// The other form opens with this screen's extras, and this one closes.
		final boolean signIn = ACTION_SIGN_IN.equals(getIntent().getAction());
		startActivity(new Intent(getIntent()).setAction(signIn ? ACTION_SIGN_UP : ACTION_SIGN_IN));
		// Switching forms never records the help version.
		finishAndRecordHelp(false);
		mAnalyticsTracker.trackEvent("SignIn", "SwitchForm", signIn ? "SignUp" : "SignIn", 0);
	}

	// redraws the indicator for the page the pager shows
	void updatePagerIndicator() {
		// Forces the indicator to redraw for the page the pager now shows.
		mPagerIndicator.invalidate();
	}

	public void onClickPreviousPage(View v) {
		final int currentPage = mPager.getCurrentItem();
		// The screen number is taken before the move, so clicking forward from page 0 reports
		// screen 1.
		mPager.setCurrentItem(mPager.getCurrentItem() - 1);
		mMetrics.trackEvent("AK Reg Screen " + (currentPage + 1) + " Back Arrow Clicked", mEventParams); // return screen value indexes from 1, client values from 0
	}

	public void onClickNextPage(View v) {
		final int currentPage = mPager.getCurrentItem();
		mPager.setCurrentItem(mPager.getCurrentItem() + 1);
		mMetrics.trackEvent("AK Reg Screen " + (currentPage + 1) + " FW Arrow Clicked", mEventParams); // return screen value indexes from 1, client values from 0
	}

	// vertically centers the logo in the visible frame above the shown panel
	void centerLogo() {
		// Offsets stay -1 until measured. The logo is placed only once its own offset and at
		// least one panel offset exist.
		if (mLogoOffset >= 0 && (mDisambiguationOffset >= 0 || mFormOffset >= 0)) {
			Rect visibleFrame = new Rect();
			mLogo.getWindowVisibleDisplayFrame(visibleFrame);
			RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams)mLogo.getLayoutParams();
			// The larger measured offset picks the panel: with the form still at -1 and the
			// disambiguation view measured, the disambiguation height is used. The margin is half
			// the free space, e.g. (800 - 500 - 100) / 2 = 100.
			if (mDisambiguationOffset > mFormOffset) {
				logoParams.topMargin = (visibleFrame.height() - mDisambiguationView.getHeight() - mLogo.getHeight()) / 2;
			} else {
				logoParams.topMargin = (visibleFrame.height() - mSignInForm.getHeight() - mLogo.getHeight()) / 2;
			}
			mLogo.setLayoutParams(logoParams);
			// Asks for a new layout pass so the changed top margin takes effect.
			mLogo.requestLayout();
		}
	}

	/**
	 * Reaches the platform account manager through reflection, fills the email spinner when any
	 * account exists, and otherwise shows the free-text email field; it always attaches the editor
	 * and text listeners to both fields.
	 */
	private void loadAccountEmails() {
		ArrayList<String> accountList = null;
		try {
			final Class<?> amClass = Class.forName("android.accounts.AccountManager");
			final Class<?> aClass = Class.forName("android.accounts.Account");
			Method gm = null;
			Method gaM = null;
			Method[] amMethods = amClass.getMethods();
			// Public methods are matched by name only, and the loop stops once both are found.
			for (Method m : amMethods) {
				if (m.getName().equals(AM_METHOD_GET)) {
					gm = m;
				} else if (m.getName().equals(AM_METHOD_GETACCOUNTSBYTYPE)) {
					gaM = m;
				}
				if (gm != null && gaM != null) {
					break;
				}
			}
			Field nF = aClass.getField("name");
			if (gm != null && gaM != null) {
				// get is static, so the receiver argument is ignored; this activity serves as the
				// required context.
				Object am = gm.invoke(amClass, this); // note: this needs to be an activity or context!
				Object[] googleAccounts = (Object[])gaM.invoke(am, "com.google");
				Object[] emailAccounts = (Object[])gaM.invoke(am, "com.android.email");
				Object[] exchangeAccounts = (Object[])gaM.invoke(am, "com.android.exchange");
				// Any account of the three types creates the list, even when no name contains "@";
				// the spinner then holds only the enter-new entry.
				if (googleAccounts.length > 0 || emailAccounts.length > 0 || exchangeAccounts.length > 0) {
					// Capacity covers every account plus the enter-new entry appended last.
					accountList = new ArrayList<String>(googleAccounts.length + emailAccounts.length + exchangeAccounts.length + 1);
					for (Object account : googleAccounts) {
						// Names without "@" are skipped: two Google accounts, one without "@", and
						// one Exchange account give [google name, exchange name, enter new].
						String nameVal = (String)nF.get(account);
						if (nameVal != null && nameVal.contains(ATSIGN)) {
							accountList.add(nameVal);
						}
					}
					for (Object account : emailAccounts) {
						String nameVal = (String)nF.get(account);
						if (nameVal != null && nameVal.contains(ATSIGN)) {
							accountList.add(nameVal);
						}
					}
					for (Object account : exchangeAccounts) {
						String nameVal = (String)nF.get(account);
						if (nameVal != null && nameVal.contains(ATSIGN)) {
							accountList.add(nameVal);
						}
					}
					accountList.add(getString(R.string.sign_in_spinner_enter_new));
					final Spinner emailList = (Spinner)findViewById(R.id.form_emails);
					emailList.setAdapter(new EmailSpinnerAdapter(this, accountList));
					mAccountParams = new JSONObject();
					try {
						mAccountParams.put("on_launch", getIntent().getBooleanExtra(EXTRA_ON_LAUNCH, false));
						mAccountParams.put("account_reminder", getIntent().getBooleanExtra(EXTRA_ACCOUNT_REMINDER, false));
						// The counts are raw account totals, including names filtered out above.
						mAccountParams.put("count_google", googleAccounts.length);
						mAccountParams.put("count_email", emailAccounts.length);
						mAccountParams.put("count_corp", exchangeAccounts.length);
					} catch (JSONException jse) { /* */ }
					emailList.setOnItemSelectedListener(new EmailSelectedListener(this));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without a list the spinner becomes INVISIBLE rather than GONE, so it keeps its space
		// while the text field is shown.
		if (accountList == null) {
			findViewById(R.id.form_emails).setVisibility(View.INVISIBLE);
			mEmailField.setVisibility(View.VISIBLE);
		}
		mEmailField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		mEmailField.setOnEditorActionListener(new SignInEmailEditorActionListener(this));
		mEmailField.addTextChangedListener(new EmailWatcher(this));
		mPasswordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		mPasswordField.setOnEditorActionListener(new SignInPasswordEditorActionListener(this));
		mPasswordField.addTextChangedListener(new SignInPasswordWatcher(this));
	}

	/**
	 * Returns null on the disambiguation screen; otherwise returns the one lazily built
	 * mBaseParams, whose form_type is refreshed on each call. Callers share this object, so any
	 * key they add stays until removed.
	 */
	final JSONObject getFormParams() {
		JSONObject params = null;
		if (ACTION_DISAMBIGUATION.equals(getIntent().getAction())) {
			return params;
		}
		try {
			if (mBaseParams == null) {
				mBaseParams = new JSONObject();
				mBaseParams.put("on_launch", getIntent().getBooleanExtra(SignIn.EXTRA_ON_LAUNCH, false));
				mBaseParams.put("account_reminder", getIntent().getBooleanExtra(SignIn.EXTRA_ACCOUNT_REMINDER, false));
			}
			mBaseParams.put("form_type", SignIn.ACTION_SIGN_IN.equals(getIntent().getAction()) ? "sign_in" : "sign_up");
		} catch (JSONException jse) { /* */ }
		params = mBaseParams;
		return params;
	}

	@SuppressWarnings("javadoc")
	public static final String ACTION_SIGN_IN = "com.cynotra.intent.SignIn.action.SIGN_IN";
	@SuppressWarnings("javadoc")
	public static final String ACTION_SIGN_UP = "com.cynotra.intent.SignIn.action.SIGN_UP";
	@SuppressWarnings("javadoc")
	public static final String ACTION_DISAMBIGUATION = "com.cynotra.intent.SignIn.action.DISAMBIGUATION";
	@SuppressWarnings("javadoc")
	public static final String EXTRA_ON_LAUNCH = "com.cynotra.intent.SignIn.extra.ON_LAUNCH";
	@SuppressWarnings("javadoc")
	public static final String EXTRA_ACCOUNT_REMINDER = "com.cynotra.intent.SignIn.extra.ACCOUNT_REMINDER";

	/**
	 * Account names must contain this to be offered as emails.
	 */
	private static final CharSequence ATSIGN = "@";
	/**
	 * These must match AccountManager method names exactly, since loadAccountEmails looks them up
	 * by name.
	 */
	private static final String AM_METHOD_GET = "get";
	private static final String AM_METHOD_GETACCOUNTSBYTYPE = "getAccountsByType";
	/**
	 * Applies only to sign-up; sign-in needs just a non-empty password.
	 */
	private static final int MIN_PASSWORD_LENGTH = 6;
	private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String GOOGLE_AUTH_URI = "/login/google?redirect_uri=aknotepad://&client_id=YOUR_CLIENT_ID&response_type=token&display=wap";
	private static final String FORGOT_PASSWORD_URI = "/forgotPasswordMobile.action";
	/**
	 * The two request codes must differ, though both lead to the same finish on RESULT_OK in
	 * onActivityResult.
	 */
	private static final int REQUESTCODE_GOOGLE_AUTH = 0;
	static final int REQUESTCODE_FACEBOOK_AUTH = 1;
	/**
	 * Message ids for mHandler, as SignInHandler reads them (1 checks the email, 2 the password).
	 * Re-sending one replaces any pending copy, because onClickGo removes it first.
	 */
	static final int MESSAGE_PASSWORD_VALIDATION_TIMEOUT = 2;
	static final int MESSAGE_EMAIL_VALIDATION_TIMEOUT = 1;

	private SharedPreferences mPreferences;
	GoogleAnalyticsTracker mAnalyticsTracker;
	MPWrapper mMetrics;
	JSONObject mEventParams;
	/**
	 * Built on the first getFormParams call and reused afterwards.
	 */
	private JSONObject mBaseParams;
	/**
	 * Stays null unless loadAccountEmails filled the spinner; onCreate checks that before
	 * tracking.
	 */
	private JSONObject mAccountParams;

	private FacebookClient mFacebook;

	ImageView mLogo;
	ViewPager mPager;
	private Button mLeftArrow;
	private Button mRightArrow;
	private ImagePageIndicator mPagerIndicator;

	private LinearLayout mDeferContainer;
	private CheckBox mNeverAgainCheckBox;
	private Button mDeferButton;
	View mDisambiguationView;

	View mSignInForm;
	private TextView mCaption;
	EditText mEmailField;
	TextView mEmailWarning;
	EditText mPasswordField;
	TextView mPasswordWarning;
	Button mSubmitButton;
	private Button mTOUButton;
	private Button mForgotPasswordButton;
	private View mVerticalBar;
	private TextView mSwitchCaption;
	private Button mSwitchButton;

	/**
	 * Decided in onCreate from pixel size, then widened by action and orientation; it selects logo
	 * versus pager and whether the height listeners are attached.
	 */
	private boolean mSmallScreen;

	final Pattern mEmailPattern = Pattern.compile("^[^@ ]+@([^@. ]+\\.)*[^@. ]+$");

	/**
	 * The initial -1 means not yet measured; centerLogo acts only once the logo offset and at
	 * least one panel offset are at least 0.
	 */
	int mDisambiguationOffset = -1;
	int mFormOffset = -1;
	int mLogoOffset = -1;

	/**
	 * These three flags and mAutoAdvanced survive re-creation through the saved bundle.
	 */
	boolean mPasswordFirstCharTyped = false;
	boolean mEnteredEmailFirstChar = false;
	boolean mFirstSpinnerSelection = false;

	boolean mAutoAdvanced = false;

	/**
	 * Created with the activity, so its messages are tied to this instance; onClickGo sends it the
	 * validation message ids.
	 */
	Handler mHandler = new SignInHandler(this);
}
