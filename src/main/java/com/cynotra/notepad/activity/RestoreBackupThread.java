/*
 * Restores the database from its backup tables on a worker thread after a one-second pause, then
 * resets the backup preferences, turns sync_enable_preference off and finishes
 * AboutButtonListener.about with result 1. The restore and the clearing of the backups share one
 * transaction, so a failure in either rolls both back. An interrupted sleep skips the whole
 * restore.
 */
package com.cynotra.notepad.activity;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.cynotra.notepad.dataprovider.DatabaseHelper;

final class RestoreBackupThread extends Thread {

	private final AboutButtonListener owner;

	RestoreBackupThread(final AboutButtonListener aboutButtonListener) {
		super();
		this.owner = aboutButtonListener;
	}

	@Override
	public final void run() {
		super.run();
		try {
			// wait a second before restoring
			Thread.sleep(1000);
			final DatabaseHelper helper = new DatabaseHelper(this.owner.about.getApplicationContext());
			final SQLiteDatabase database = helper.getWritableDatabase();
			database.beginTransaction();
			try {
				// restore backups
				DatabaseHelper.restoreTables(database);
				DatabaseHelper.clearBackups(database);
				database.setTransactionSuccessful();
			}
			finally {
				database.endTransaction();
			}
			database.close();
			// update preferences
			final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.owner.about.getApplicationContext()).edit();
			editor.putLong("expire_backups_timestamp", -1L);
			editor.putInt("database_backup_state", 0);
			editor.putBoolean("sync_enable_preference", false);
			editor.commit();
			// report the restore to the caller
			this.owner.about.setResult(1);
			this.owner.about.tracker.trackEvent("About", "RestoredBackup", "", 0);
			this.owner.about.finish();
		}
		catch (final InterruptedException e) {
			e.printStackTrace();
		}
	}
}
