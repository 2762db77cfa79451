/*
 * Full-screen waiting screen for Facebook sign-in. With the AUTH_FACEBOOK action and a token extra
 * it shows the Facebook message and runs FacebookAuthTask on that token, while any other action
 * finishes it at once. Back and search are consumed on both key down and key up, so neither
 * reaches the default handling while it waits.
 */
package com.cynotra.notepad.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import com.cynotra.notepad.R;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class Busy extends Activity {

	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.busy);
		
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", 30, this);
		tracker.trackPageView("/Busy");

		String action = getIntent().getAction();
		if ("com.cynotra.notepad.activity.busy.action.AUTH_FACEBOOK".equals(action)) {
			// With the right action but no token extra, nothing starts and the screen stays open.
			if (getIntent().hasExtra("com.cynotra.notepad.activity.busy.extra.FACEBOOK_TOKEN")) {
				((TextView) findViewById(R.id.busy_text)).setText(R.string.busy_facebook_message);
				new FacebookAuthTask(this).execute(getIntent().getStringExtra("com.cynotra.notepad.activity.busy.extra.FACEBOOK_TOKEN")); 
			}
		} else {
			finish(); 
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (tracker != null) tracker.stop();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
		case (KeyEvent.KEYCODE_SEARCH): {
			return true;
		}

		case KeyEvent.KEYCODE_BACK: {
			return true;
		}
		}
		// Every other key falls through to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
		case (KeyEvent.KEYCODE_SEARCH): {
			return true;
		}

		case KeyEvent.KEYCODE_BACK: {
			return true;
		}
		}
		return super.onKeyUp(keyCode, event);
	}
}
