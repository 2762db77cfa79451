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
import java.util.Iterator;
import java.util.Set;

/**
 * Moves the old sync table's pending operations onto note rows, then copies each note's snaptic_id
 * into nodeid. Every row read from either cursor advances the progress bar by one.
 */
final class V7MigrationTask extends AsyncTask
{

    protected final Object doInBackground(Object aobj[])
    {
        return migrate();
    }

    protected final void onPostExecute(Object obj)
    {
        super.onPostExecute((String) obj);
        // The flag is cleared only after migrate() returns. Per-row failures are only printed, so
        // they never keep it set, but a run killed part-way repeats on the next start.
        migrator.preferences.edit().putBoolean("key_v7_migration_needed", false).commit();
        migrator.handler.sendEmptyMessage(1);
    }

    protected final void onProgressUpdate(Object aobj[])
    {
        // Only the first element is used; migrate() always publishes a single 1.
        Integer ainteger[] = (Integer[]) aobj;
        super.onProgressUpdate(ainteger);
        migrator.progressBar.incrementProgressBy(ainteger[0].intValue());
    }

    public V7MigrationTask(Migrator imigrator)
    {
        syncProjection = new String[] {
            "_id", "sync_operation"
        };
        noteProjection = (new String[] {
            "_id", "snaptic_id", "title", "note"
        });
        syncCursor = null;
        noteCursor = null;
        migrator = imigrator;
        // A failing query leaves the cursor null. migrate() then skips that source, and the
        // progress maximum leaves it out.
        try
        {
            syncCursor = migrator.getContentResolver().query(Sync.CONTENT_URI, syncProjection, null, null, null);
        }
        catch(SQLiteException sqliteexception)
        {
            syncCursor = null;
        }
        try
        {
            noteCursor = migrator.getContentResolver().query(Notes.CONTENT_URI, noteProjection, null, null, null);
        }
        catch(SQLiteException sqliteexception1)
        {
            noteCursor = null;
        }
        // For example, 3 sync rows and 10 notes give a maximum of 13, and the 13 single-step
        // updates fill the bar exactly.
        int i = 0;
        if(syncCursor != null)
        {
            i = 0 + syncCursor.getCount();
            // Rows are counted per cursor, so a note that also has sync rows is counted once in
            // each.
            migrator.migratedNotesCount = migrator.migratedNotesCount + syncCursor.getCount();
        }
        if(noteCursor != null)
        {
            i += noteCursor.getCount();
            migrator.migratedNotesCount = migrator.migratedNotesCount + noteCursor.getCount();
        }
        migrator.progressBar.setMax(i);
    }

    private String migrate()
    {
        if(syncCursor != null)
        {
            if(syncCursor.moveToFirst())
            {
                Set set = new HashSet();
                Set set1 = new HashSet();
                Set set2 = new HashSet();
                int i = syncCursor.getColumnIndex("_id");
                int j = syncCursor.getColumnIndex("sync_operation");
                do
                {
                    long l2 = syncCursor.getLong(i);
                    // Operation 1 falls through and lands in both set and set1. Operation 2 goes
                    // only to set1, and 3 only to set2. Other values are skipped but still count
                    // for progress.
                    switch(syncCursor.getInt(j))
                    {
                    case 1: // '\001'
                        set.add(Long.valueOf(l2));
                        // falls through

                    case 2: // '\002'
                        set1.add(Long.valueOf(l2));
                        break;

                    case 3: // '\003'
                        set2.add(Long.valueOf(l2));
                        break;
                    }
                    publishProgress(new Integer[] {
                        Integer.valueOf(1)
                    });
                    Migrator imigrator1 = migrator;
                    imigrator1.migratedPrefsCount = ((Migrator) (imigrator1)).migratedPrefsCount + 1;
                } while(syncCursor.moveToNext());
                Long long1;
                Iterator iterator1;
                long l;
                // Operation 3 overrides 1 and 2 for the same id whatever the row order. For
                // example, rows (5,1) and (5,3) leave 5 only in set2.
                for(Iterator iterator = set2.iterator(); iterator.hasNext();)
                {
                    long1 = (Long)iterator.next();
                    if(set1.contains(long1))
                        set1.remove(long1);
                    if(set.contains(long1))
                        set.remove(long1);
                }

                ContentValues contentvalues = new ContentValues();
                // One ContentValues is reused and cleared per row, so no key from an earlier row
                // carries over.
                for(iterator1 = set1.iterator(); iterator1.hasNext();)
                {
                    l = ((Long)iterator1.next()).longValue();
                    contentvalues.clear();
                    contentvalues.put("api_pending_op", Integer.valueOf(1));
                    // Each update fails on its own: the stack trace is printed and the loop goes
                    // on to the next id.
                    try
                    {
                        int k1 = migrator.getContentResolver().update(ContentUris.withAppendedId(Notes.CONTENT_URI, l), contentvalues, null, null);
                        migrator.logMessage((new StringBuilder()).append("note with ID ").append(l).append(" set to needs-sync (").append(k1).append(")").toString());
                    }
                    catch(Exception exception2)
                    {
                        exception2.printStackTrace();
                    }
                }

                long l1;
                for(Iterator iterator2 = set2.iterator(); iterator2.hasNext();)
                {
                    l1 = ((Long)iterator2.next()).longValue();
                    contentvalues.clear();
                    contentvalues.put("api_pending_op", Integer.valueOf(2));
                    try
                    {
                        // Silent: an update through CONTENT_URI sets api_pending_op back to 1.
                        migrator.getContentResolver().update(ContentUris.withAppendedId(Notes.SILENT_URI, l1), contentvalues, null, null);
                    }
                    catch(Exception exception1)
                    {
                        exception1.printStackTrace();
                    }
                }

                // Only ids that had operation 1 and no operation 3 reach this loop. They already
                // got api_pending_op 1 above, and now nodeid "-1" as well.
                for(Iterator iterator3 = set.iterator(); iterator3.hasNext();)
                {
                    long l2 = ((Long)iterator3.next()).longValue();
                    contentvalues.clear();
                    contentvalues.put("nodeid", "-1");
                    try
                    {
                        int k = migrator.getContentResolver().update(ContentUris.withAppendedId(Notes.CONTENT_URI, l2), contentvalues, null, null);
                        migrator.logMessage((new StringBuilder()).append("note with ID ").append(l2).append(" set to never-synced (").append(k).append(")").toString());
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }

            }
            // The cursor is closed before the delete, and the whole sync table is deleted even
            // when some updates failed.
            syncCursor.close();
            syncCursor = null;
            try
            {
                migrator.getContentResolver().delete(Sync.CONTENT_URI, null, null);
            }
            catch(Exception exception3)
            {
                exception3.printStackTrace();
            }
        }
        if(noteCursor != null)
        {
            if(noteCursor.moveToFirst())
            {
                int l3 = noteCursor.getColumnIndex("_id");
                int i1 = noteCursor.getColumnIndex("snaptic_id");
                int j1 = noteCursor.getColumnIndex("title");
                int k2 = noteCursor.getColumnIndex("note");
                ContentValues contentvalues1 = new ContentValues();
                do
                {
                    long l4 = noteCursor.getLong(l3);
                    long l5 = noteCursor.getLong(i1);
                    String s = noteCursor.getString(j1);
                    String s1 = noteCursor.getString(k2);
                    contentvalues1.clear();
                    // A snaptic_id of 0 becomes nodeid "-1"; any other id is stored as its decimal
                    // string, for example 42 gives "42".
                    if(l5 != 0L)
                        contentvalues1.put("nodeid", Long.toString(l5));
                    else
                        contentvalues1.put("nodeid", "-1");
                    // The body is passed first and the title second. Only a changed title sets
                    // has_title and marks the note pending with op 1.
                    if(TextUtil.titleChanged(s1, s))
                    {
                        contentvalues1.put("has_title", Integer.valueOf(1));
                        contentvalues1.put("api_pending_op", Integer.valueOf(1));
                    }
                    try
                    {
                        // Writes the notes row it read. The silent URI adds no pending op of its own, as
                        // BACKUP_SILENT_URI does for V9MigrationTask.
                        migrator.getContentResolver().update(ContentUris.withAppendedId(Notes.SILENT_URI, l4), contentvalues1, null, null);
                    }
                    catch(Exception exception4)
                    {
                        exception4.printStackTrace();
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
    private final String syncProjection[];
    private final String noteProjection[];
    private Cursor syncCursor;
    private Cursor noteCursor;
}
