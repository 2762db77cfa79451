/*
 * Runs off the UI thread to settle the stored database backup state. When database_backup_state is
 * 1 it deletes the backup tables in one transaction, sets expire_backups_timestamp to -1 and falls
 * through so that, as for 2, the state is reset to 0. Any other value leaves the preferences as
 * they are, though the editor is still committed.
 */
package com.cynotra.notepad.activity;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.cynotra.notepad.dataprovider.DatabaseHelper;

final class BackupStateThread extends Thread {

	private final AccountHandler handler;

	BackupStateThread(final AccountHandler accountHandler) {
		super();
		this.handler = accountHandler;
	}

	@Override
	public final void run() {
		super.run();
		final SharedPreferences tempPrefs = PreferenceManager.getDefaultSharedPreferences(this.handler.account.getApplicationContext());
		final int backupState = tempPrefs.getInt("database_backup_state", 0);
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.handler.account.getApplicationContext()).edit();
		switch (backupState) {
			case 1:
				// drop the backups
				final DatabaseHelper helper = new DatabaseHelper(this.handler.account.getApplicationContext());
				final SQLiteDatabase database = helper.getWritableDatabase();
				// endTransaction in the finally block rolls back if clearBackups throws, because
				// setTransactionSuccessful is then skipped.
				database.beginTransaction();
				try {
					DatabaseHelper.clearBackups(database);
					database.setTransactionSuccessful();
				}
				finally {
					database.endTransaction();
				}
				database.close();
				editor.putLong("expire_backups_timestamp", -1L);
				// fall through to reset the state
			case 2:
				editor.putInt("database_backup_state", 0);
				break;
		}
		editor.commit();
	}
}
