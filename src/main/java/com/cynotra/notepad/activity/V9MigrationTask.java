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

    protected final Object doInBackground(Object aobj[])
    {
        return migrate();
    }

    protected final void onPostExecute(Object obj)
    {
        super.onPostExecute((String) obj);
        // Cleared once migrate() returns, even if every row update failed.
        migrator.preferences.edit().putBoolean("key_v9_migration_needed", false).commit();
        migrator.handler.sendEmptyMessage(5);
    }

    protected final void onProgressUpdate(Object aobj[])
    {
        Integer ainteger[] = (Integer[]) aobj;
        super.onProgressUpdate(ainteger);
        migrator.progressBar.incrementProgressBy(ainteger[0].intValue());
    }

    public V9MigrationTask(Migrator imigrator)
    {
        noteProjection = (new String[] {
            "_id", "snaptic_id", "title", "note"
        });
        noteCursor = null;
        migrator = imigrator;
        try
        {
            // A failing query leaves the cursor null. The progress maximum is then 0, migrate()
            // does nothing, and the flag is still cleared.
            noteCursor = migrator.getContentResolver().query(Notes.BACKUP_URI, noteProjection, null, null, null);
        }
        catch(SQLiteException sqliteexception)
        {
            noteCursor = null;
        }
        int i = 0;
        if(noteCursor != null)
        {
            i = 0 + noteCursor.getCount();
            migrator.migratedNotesCount = migrator.migratedNotesCount + noteCursor.getCount();
        }
        migrator.progressBar.setMax(i);
    }

    private String migrate()
    {
        if(noteCursor != null)
        {
            if(noteCursor.moveToFirst())
            {
                int i = noteCursor.getColumnIndex("_id");
                int j = noteCursor.getColumnIndex("snaptic_id");
                int k = noteCursor.getColumnIndex("title");
                int l = noteCursor.getColumnIndex("note");
                ContentValues contentvalues = new ContentValues();
                do
                {
                    long l1 = noteCursor.getLong(i);
                    long l2 = noteCursor.getLong(j);
                    String s = noteCursor.getString(k);
                    String s1 = noteCursor.getString(l);
                    contentvalues.clear();
                    // A snaptic_id of 0 becomes nodeid "-1"; any other id is stored as its decimal
                    // string, for example 7 gives "7".
                    if(l2 != 0L)
                        contentvalues.put("nodeid", Long.toString(l2));
                    else
                        contentvalues.put("nodeid", "-1");
                    // The body is passed first and the title second. A changed title sets
                    // has_title and api_pending_op 1.
                    if(TextUtil.titleChanged(s1, s))
                    {
                        contentvalues.put("has_title", Integer.valueOf(1));
                        contentvalues.put("api_pending_op", Integer.valueOf(1));
                    }
                    // A failed row update is only printed; progress still advances for that row.
                    try
                    {
                        migrator.getContentResolver().update(ContentUris.withAppendedId(Notes.BACKUP_SILENT_URI, l1), contentvalues, null, null);
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                    publishProgress(new Integer[] {
                        Integer.valueOf(1)
                    });
                    Migrator imigrator = migrator;
                    imigrator.migratedPrefsCount = ((Migrator) (imigrator)).migratedPrefsCount + 1;
                } while(noteCursor.moveToNext());
            }
            noteCursor.close();
        }
        return null;
    }

    final Migrator migrator;
    private final String noteProjection[];
    private Cursor noteCursor;
}
