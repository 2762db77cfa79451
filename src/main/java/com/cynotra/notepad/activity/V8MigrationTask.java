/*
 * Runs an update with no values on RESET_SERVER_MODIFIED_AT_URI in the background, then clears
 * key_v8_migration_needed, sets key_v8_migration_sync and sends message 3 to the Migrator's
 * handler.
 */
package com.cynotra.notepad.activity;

import android.os.AsyncTask;

import com.cynotra.notepad.Notes;

final class V8MigrationTask extends AsyncTask
{

    protected final Object doInBackground(Object[] params)
    {
        migrator.getContentResolver().update(Notes.RESET_SERVER_MODIFIED_AT_URI, null, null, null);
        return null;
    }

    protected final void onPostExecute(Object result)
    {
        super.onPostExecute(result);
        migrator.preferences.edit().putBoolean("key_v8_migration_needed", false).commit();
        migrator.preferences.edit().putBoolean("key_v8_migration_sync", true).commit();
        migrator.handler.sendEmptyMessage(3);
    }

    private V8MigrationTask(Migrator migrator)
    {
        this.migrator = migrator;
    }

    /**
     * The byte argument is never read; this constructor only forwards to the private one.
     */
    V8MigrationTask(Migrator migrator, byte ignored)
    {
        this(migrator);
    }

    final Migrator migrator;
}
