/*
 * Rewrites each row of the backup notes table in the background. The constructor queries that
 * table on the calling thread, sizes the Migrator's progress bar to its row count and adds that
 * count to migratedNotesCount. migrate then writes each row and publishes one step per row, and
 * onPostExecute clears key_v9_migration_needed and sends message 5 to the handler.
 */
package com.cynotra.notepad.activity;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.cynotra.notepad.Notes;
import com.cynotra.util.TextUtil;

/**
 * Runs the same note pass as V7MigrationTask, reading BACKUP_URI and writing through
 * BACKUP_SILENT_URI, with no sync-table step.
 */
final class V9MigrationTask extends AsyncTask
{

    protected final Object doInBackground(Object[] params)
    {
        return migrate();
    }

    protected final void onPostExecute(Object result)
    {
        super.onPostExecute(result);
        // Cleared even when the query failed or some updates threw, since migrate catches those
        // failures itself.
        migrator.preferences.edit().putBoolean("key_v9_migration_needed", false).commit();
        migrator.handler.sendEmptyMessage(5);
    }

    protected final void onProgressUpdate(Object[] values)
    {
        // Each step published by migrate is a single Integer of 1.
        Integer[] progress = (Integer[]) values;
        super.onProgressUpdate(progress);
        migrator.progressBar.incrementProgressBy(progress[0].intValue());
    }

    public V9MigrationTask(Migrator migrator)
    {
        noteProjection = (new String[] {
            "_id", "snaptic_id", "title", "note"
        });
        noteCursor = null;
        this.migrator = migrator;
        try
        {
            // Read in the constructor so getCount can size the bar before doInBackground publishes
            // any step.
            noteCursor = migrator.getContentResolver().query(Notes.BACKUP_URI, noteProjection, null, null, null);
        }
        catch(SQLiteException e)
        {
            // After SQLiteException the bar maximum stays 0 and migrate writes nothing.
            noteCursor = null;
        }
        int max = 0;
        if(noteCursor != null)
        {
            max = noteCursor.getCount();
            migrator.migratedNotesCount = migrator.migratedNotesCount + noteCursor.getCount();
        }
        migrator.progressBar.setMax(max);
    }

    private String migrate()
    {
        if(noteCursor != null)
        {
            if(noteCursor.moveToFirst())
            {
                int idColumn = noteCursor.getColumnIndex("_id");
                int snapticIdColumn = noteCursor.getColumnIndex("snaptic_id");
                int titleColumn = noteCursor.getColumnIndex("title");
                int noteColumn = noteCursor.getColumnIndex("note");
                ContentValues values = new ContentValues();
                do
                {
                    long id = noteCursor.getLong(idColumn);
                    long snapticId = noteCursor.getLong(snapticIdColumn);
                    String title = noteCursor.getString(titleColumn);
                    String note = noteCursor.getString(noteColumn);
                    values.clear();
                    // Example: snaptic_id 7 gives nodeid "7", while 0 gives "-1".
                    if(snapticId != 0L)
                        values.put("nodeid", Long.toString(snapticId));
                    else
                        values.put("nodeid", "-1");
                    // has_title and api_pending_op are written only when titleChanged(note, title)
                    // is true.
                    if(TextUtil.titleChanged(note, title))
                    {
                        values.put("has_title", Integer.valueOf(1));
                        values.put("api_pending_op", Integer.valueOf(1));
                    }
                    try
                    {
                        // Targets the same backup row the cursor read, by its _id.
                        migrator.getContentResolver().update(ContentUris.withAppendedId(Notes.BACKUP_SILENT_URI, id), values, null, null);
                    }
                    catch(Exception e)
                    {
                        // A failed update is only printed, and the next row still runs.
                        e.printStackTrace();
                    }
                    publishProgress(new Integer[] {
                        Integer.valueOf(1)
                    });
                    // Counted once per row read, whether or not its update succeeded.
                    migrator.migratedPrefsCount++;
                } while(noteCursor.moveToNext());
            }
            // Closed after the last row, or at once when the table was empty.
            noteCursor.close();
        }
        return null;
    }

    final Migrator migrator;
    private final String noteProjection[];
    private Cursor noteCursor;
}
