/*
 * Shows the application version and hides a restore panel behind a timed input sequence.
 * detectUnlockSequence keeps the last six input times and sets restoreUnlocked when their gaps
 * match. updateRestoreView then picks which of three containers to show from restoreInitiated,
 * restoreUnlocked and the backup state preference. Those three values survive recreation through
 * the instance-state bundle, and onResume clears any partial sequence and redraws, so the panel
 * shown after a rotation matches the saved state.
 */
package com.cynotra.notepad.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Window;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cynotra.notepad.R;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class About extends Activity {

	GoogleAnalyticsTracker tracker;
	/**
	 * Input times in arrival order; -1 marks an empty slot, and once touchCount is 5 the newest
	 * time sits in slot 5.
	 */
	private long[] touchTimes = new long[6];
	private int touchCount = 0;
	private boolean restoreUnlocked = false;
	boolean restoreInitiated = false;
	static Thread backgroundThread;
	/**
	 * Loaded from database_backup_state; only the value 1 lets an unlocked restore panel appear.
	 */
	private int backupState = 0;

	/**
	 * Draws the activity view, reads the application version and the backup
	 * state, and registers the touch and button listeners.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.dialog_about);
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start(getString(R.string.google_analytics_code), 30, this);
		tracker.trackPageView("/About");
		final TextView versionInfo =
		 (TextView) findViewById(R.id.versionInfo);
		final PackageManager pm = getPackageManager();
		PackageInfo pi;
		final SharedPreferences p =
		 PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		backupState = p.getInt("database_backup_state", 0);
		try {
			pi = pm.getPackageInfo("com.cynotra.notepad", 0);
			versionInfo.setText("Version " + pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// this should be impossible, the app would not get
			// this far without itself being installed.
			versionInfo.setText("Version 4.8.15.16.23.42");
			e.printStackTrace();
		}
		// get icon for display
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);

		// listen for events
		findViewById(R.id.versionContainer).getRootView().setOnTouchListener(new AboutTouchListener(this));
		((TextView) findViewById(R.id.restore_textview)).setText(Html.fromHtml(getString(R.string.restore_text)));
		final Button restore = (Button) findViewById(R.id.restore_button);
		final Button cancelRestore = (Button) findViewById(R.id.restore_cancel_button);
		restore.setOnClickListener(new AboutButtonListener(this));
		cancelRestore.setOnClickListener(new AboutCloseListener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing here means presses made before a pause never count toward an unlock.
		resetTouchTimes();
		updateRestoreView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (tracker != null) tracker.stop();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// These are read before onResume runs, so its updateRestoreView call uses the restored
		// flags rather than the defaults.
		restoreUnlocked = savedInstanceState.getBoolean("restoreUnlocked", false);
		restoreInitiated = savedInstanceState.getBoolean("restoreInitiated", false);
		backupState = savedInstanceState.getInt("backupState", 0);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("restoreUnlocked", restoreUnlocked);
		outState.putBoolean("restoreInitiated", restoreInitiated);
		outState.putInt("backupState", backupState);
		super.onSaveInstanceState(outState);
	}


	/**
	 * Feeds releases of the D-pad center key into the restore unlock
	 * sequence and updates the view once it is unlocked.
	 */
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
			if (detectUnlockSequence(System.currentTimeMillis())) {
				updateRestoreView();
			}
		} else {
			return super.onKeyUp(keyCode, event);
		}
		// The center key counts as handled whether or not it completed the sequence.
		return true;
	}

	/**
	 * Marks the restore as started, so updateRestoreView shows its progress.
	 */
	static void prepareRestore(final About about) {
		about.restoreInitiated = true;
	}

	private void resetTouchTimes() {
		for (int touchTimeIndex = 0; touchTimeIndex < 6; ++touchTimeIndex)
			touchTimes[touchTimeIndex] = -1;
		touchCount = 0;
	}

	/**
	 * The first five calls only fill slots 0 to 4. From the sixth call on, slot 5 takes the new
	 * time, after older times shift left once it is full, and the last six times are checked. For
	 * example, 0, 400, 800, 2800, 3200, 3600 unlock: 800 - 0 = 800 <= 1500, the gap 2800 - 800 =
	 * 2000 lies in 1000 to 3000, and 3600 - 2800 = 800 <= 1500.
	 */
	final boolean detectUnlockSequence(long time) {
		if (touchCount == 5) {
			if (touchTimes[touchCount] > -1)
				for (int i = 1; i < 6; ++i)
					touchTimes[i-1] = touchTimes[i];
			touchTimes[touchCount] = time;

			if (touchTimes[2] - touchTimes[0] <= 1500 && // two fast clicks, then
			 touchTimes[3] - touchTimes[2] >= 1000 && // one slow touch and
			 touchTimes[3] - touchTimes[2] <= 3000 && // two fast again
			 touchTimes[5] - touchTimes[3] <= 1500) {
				// Emptying the window makes another unlock need a full new sequence.
				resetTouchTimes();
				restoreUnlocked = true;
				tracker.trackEvent("About", "RestoreUnlocked", "", 0);
				return true;
			}
		} else {
			touchTimes[touchCount++] = time;
		}
		return false;
	}

	final void updateRestoreView() {
		// A started restore outranks the unlocked state, so the progress view wins once
		// prepareRestore has run.
		if (restoreInitiated) {
			findViewById(R.id.versionContainer).setVisibility(View.GONE);
			findViewById(R.id.restoreContainer).setVisibility(View.GONE);
			findViewById(R.id.restoreProgressContainer).setVisibility(View.VISIBLE);
			setTitle(R.string.restore_title);
			getWindow().setFeatureDrawableResource(
			 Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
		} else if (restoreUnlocked) {
			if (backupState == 1) {
				findViewById(R.id.versionContainer).setVisibility(View.GONE);
				findViewById(R.id.restoreContainer).setVisibility(View.VISIBLE);
				findViewById(R.id.restoreProgressContainer).setVisibility(View.GONE);
				setTitle(R.string.restore_title);
				getWindow().setFeatureDrawableResource(
				 Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
			} else {
				// Without a backup the unlock is dropped, so the user must repeat the whole
				// sequence after a backup exists.
				Toast.makeText(this, R.string.toast_backup_unavailable, Toast.LENGTH_SHORT).show();
				restoreUnlocked = false;
			}
		}
	}
}
