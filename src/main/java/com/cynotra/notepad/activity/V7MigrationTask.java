/*
 * Rewrites the notes table from the old sync table in the background: sync rows become
 * api_pending_op and nodeid values on notes, the sync table is emptied, and each notes row then
 * gets its nodeid and, where TextUtil.titleChanged holds, a title flag and a pending op. The
 * constructor queries both tables on the calling thread, sizes the Migrator's progress bar to
 * their combined row count and adds that count to migratedNotesCount. doInBackground runs the sync
 * pass before the note pass and publishes one step per row. onPostExecute then clears
 * key_v7_migration_needed and sends message 1 to the Migrator's handler.
 */
package com.cynotra.notepad.activity;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.cynotra.notepad.Notes;
import com.cynotra.notepad.Sync;
import com.cynotra.util.TextUtil;

import java.util.HashSet;
import java.util.Set;

final class V7MigrationTask extends AsyncTask
{

    protected final Object doInBackground(Object[] params)
    {
        return migrate();
    }

    /**
     * Runs on the main thread after migrate returns. The flag is cleared even if a query failed or
     * some updates threw, since migrate catches those itself.
     */
    protected final void onPostExecute(Object result)
    {
        super.onPostExecute(result);
        migrator.preferences.edit().putBoolean("key_v7_migration_needed", false).commit();
        // 1 is this task's completion message; V8MigrationTask sends 3 and V9MigrationTask sends
        // 5.
        migrator.handler.sendEmptyMessage(1);
    }

    protected final void onProgressUpdate(Object[] values)
    {
        // migrate always publishes a single Integer of 1, so each call moves the bar by one row.
        Integer[] progress = (Integer[]) values;
        super.onProgressUpdate(progress);
        migrator.progressBar.incrementProgressBy(progress[0].intValue());
    }

    public V7MigrationTask(Migrator migrator)
    {
        syncProjection = new String[] {
            "_id", "sync_operation"
        };
        noteProjection = (new String[] {
            "_id", "snaptic_id", "title", "note"
        });
        syncCursor = null;
        noteCursor = null;
        this.migrator = migrator;
        try
        {
            // Queried in the constructor, before the task runs, so getCount can size the bar ahead
            // of any progress step.
            syncCursor = migrator.getContentResolver().query(Sync.CONTENT_URI, syncProjection, null, null, null);
        }
        catch(SQLiteException e)
        {
            // On SQLiteException the whole sync pass is skipped, including the final delete of the
            // sync table.
            syncCursor = null;
        }
        try
        {
            noteCursor = migrator.getContentResolver().query(Notes.CONTENT_URI, noteProjection, null, null, null);
        }
        catch(SQLiteException e)
        {
            noteCursor = null;
        }
        int max = 0;
        // Example: 4 sync rows and 10 notes set the maximum to 14, which matches the 14 single
        // steps migrate publishes when both tables are read.
        if(syncCursor != null)
        {
            max = syncCursor.getCount();
            migrator.migratedNotesCount = migrator.migratedNotesCount + syncCursor.getCount();
        }
        if(noteCursor != null)
        {
            max += noteCursor.getCount();
            migrator.migratedNotesCount = migrator.migratedNotesCount + noteCursor.getCount();
        }
        migrator.progressBar.setMax(max);
    }

    /**
     * Runs on the worker thread and needs the cursors the constructor opened. It finishes the sync
     * pass, including its delete, before starting the note pass.
     */
    private String migrate()
    {
        if(syncCursor != null)
        {
            if(syncCursor.moveToFirst())
            {
                // The sets keep each id only once, even if the sync table lists it several times.
                Set<Long> neverSyncedIds = new HashSet<Long>();
                Set<Long> needsSyncIds = new HashSet<Long>();
                Set<Long> deletedIds = new HashSet<Long>();
                int idColumn = syncCursor.getColumnIndex("_id");
                int operationColumn = syncCursor.getColumnIndex("sync_operation");
                do
                {
                    long id = syncCursor.getLong(idColumn);
                    // Operation 1 falls through and lands in both neverSyncedIds and needsSyncIds.
                    // Operation 2 goes only to needsSyncIds, and 3 only to deletedIds. Other values
                    // are skipped but still count for progress.
                    switch(syncCursor.getInt(operationColumn))
                    {
                    case 1:
                        neverSyncedIds.add(id);
                        // falls through

                    case 2:
                        needsSyncIds.add(id);
                        break;

                    case 3:
                        deletedIds.add(id);
                        break;
                    }
                    publishProgress(new Integer[] {
                        Integer.valueOf(1)
                    });
                    // migratedPrefsCount rises once per row read, in step with the progress bar.
                    migrator.migratedPrefsCount++;
                } while(syncCursor.moveToNext());
                // Operation 3 overrides 1 and 2 for the same id whatever the row order. For
                // example, rows (5,1) and (5,3) leave 5 only in deletedIds.
                for(Long id : deletedIds)
                {
                    if(needsSyncIds.contains(id))
                        needsSyncIds.remove(id);
                    if(neverSyncedIds.contains(id))
                        neverSyncedIds.remove(id);
                }

                // One ContentValues is reused; clear() before each put keeps keys for the previous
                // id out of the next update.
                ContentValues values = new ContentValues();
                for(long id : needsSyncIds)
                {
                    values.clear();
                    values.put("api_pending_op", Integer.valueOf(1));
                    try
                    {
                        // rows is 0 when no note has this id, and the message is still logged.
                        int rows = migrator.getContentResolver().update(ContentUris.withAppendedId(Notes.CONTENT_URI, id), values, null, null);
                        migrator.logMessage("note with ID " + id + " set to needs-sync (" + rows + ")");
                    }
                    catch(Exception e)
                    {
                        // A failed update is only printed, and the loop goes on with the next id.
                        e.printStackTrace();
                    }
                }

                for(long id : deletedIds)
                {
                    values.clear();
                    values.put("api_pending_op", Integer.valueOf(2));
                    try
                    {
                        // Silent: an update through CONTENT_URI sets api_pending_op back to 1.
                        migrator.getContentResolver().update(ContentUris.withAppendedId(Notes.SILENT_URI, id), values, null, null);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                for(long id : neverSyncedIds)
                {
                    values.clear();
                    // nodeid -1 is the never-synced marker named in the log line. The note pass
                    // below writes nodeid again for every note it reads.
                    values.put("nodeid", "-1");
                    try
                    {
                        int rows = migrator.getContentResolver().update(ContentUris.withAppendedId(Notes.CONTENT_URI, id), values, null, null);
                        migrator.logMessage("note with ID " + id + " set to never-synced (" + rows + ")");
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }

            }
            // Closed whether or not it had rows. The delete then empties the whole sync table,
            // rows with unknown operations included.
            syncCursor.close();
            syncCursor = null;
            try
            {
                migrator.getContentResolver().delete(Sync.CONTENT_URI, null, null);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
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
                    // Example: snaptic_id 42 gives nodeid "42", while 0 gives "-1", the same
                    // marker the sync pass uses.
                    if(snapticId != 0L)
                        values.put("nodeid", Long.toString(snapticId));
                    else
                        values.put("nodeid", "-1");
                    // has_title is set and op 1 is queued only when titleChanged(note, title) is
                    // true; otherwise those columns keep their values.
                    if(TextUtil.titleChanged(note, title))
                    {
                        values.put("has_title", Integer.valueOf(1));
                        values.put("api_pending_op", Integer.valueOf(1));
                    }
                    try
                    {
                        // Writes the notes row it read. The silent URI adds no pending op of its own, as
                        // BACKUP_SILENT_URI does for V9MigrationTask.
                        migrator.getContentResolver().update(ContentUris.withAppendedId(Notes.SILENT_URI, id), values, null, null);
                    }
                    catch(Exception e)
                    {
                        // Failures are printed per note, so one bad row does not stop the pass.
                        e.printStackTrace();
                    }
                    publishProgress(new Integer[] {
                        Integer.valueOf(1)
                    });
                    migrator.migratedPrefsCount++;
                } while(noteCursor.moveToNext());
            }
            noteCursor.close();
        }
        // Always null; onPostExecute only passes it on to super.
        return null;
    }

    final Migrator migrator;
    private final String syncProjection[];
    private final String noteProjection[];
    /**
     * Opened by the constructor and closed by migrate; a null cursor means that table is skipped.
     */
    private Cursor syncCursor;
    private Cursor noteCursor;
}
