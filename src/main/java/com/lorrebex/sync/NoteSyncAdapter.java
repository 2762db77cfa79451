/*
 * Reconciles the local notes content provider with the server in one call to sync. It reads a
 * status row for every local note, fetches the server's status list, sorts both by node ID and
 * walks them together. The walk sorts each note into one of three buckets: local changes to upload
 * or remove, server notes to download, and conflicts. The buckets are handled in that order, so
 * downloads are written after local pushes and conflicts come last. Every note inserted or updated
 * from the server has its reminder alarm cancelled and, if still due, reissued through
 * InitializeRemindersService. The auth token and the debug-logging switch are read once, when the
 * adapter is constructed.
 */
package com.lorrebex.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cynotra.notepad.R;
import com.cynotra.notepad.Notes;
import com.cynotra.notepad.service.InitializeRemindersService;
import com.lorrebex.account.Account;
import com.lorrebex.auth.ApiClient;
import com.lorrebex.auth.Note;
import com.lorrebex.auth.NoteBuilder;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * NoteSyncAdapter manages sync between the server and the local database.
 * 
 * Data is retrieved from the server in bulk and inserted into or updated in
 * the local content provider for the displayable database.
 */
public final class NoteSyncAdapter extends AbstractThreadedSyncAdapter {
	/** Whether sync details are written to logcat */
	private boolean debugLogging = false;
	
    private ApiClient apiclient;
    /**
     * Fetched and started at the beginning of each sync, and stopped before sync returns on both
     * the early-abort path and the normal end.
     */
    private GoogleAnalyticsTracker analytics;
    private Context context;
    private SharedPreferences prefs;
    
    /**
     * Set to true whenever a local note with a pending operation is processed, whatever the server
     * answered; nothing in this class resets it.
     */
    public boolean localChanged = false;
    /**
     * Set when a create or edit upload returns code 10, which is logged as over quota; never
     * cleared here.
     */
    public boolean overQuota = false;
    public boolean pendingSync = false;
    /**
     * Column order matches the SyncStatus constructor arguments below: row _id, node ID,
     * server modified time, pending operation.
     */
    private final static String[] statusProjection = new String[] {
        "_id",
        "nodeid",
        "server_modified_at",
        "api_pending_op"
    };
    /**
     * loadLocalNote looks up each of these columns by name with getColumnIndex, so the order of
     * this array is not relied on.
     */
    private final static String[] noteProjection = new String[] {
        "nodeid",
        "created",
        "modified",
        "reminder_date",
        "note",
        "server_modified_at",
        "api_pending_op",
        "title",
        "has_title"
    };
    
    public NoteSyncAdapter(Context ctx, ApiClient client) {
        super(ctx, false);
        
        context = ctx;
        apiclient = client;
        
        Account acct = Account.create(context);
        // The token is handed to the client only here; sync never sets it again, so the token
        // stays as it was when the adapter was built.
        apiclient.setAuthToken(acct.authToken);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The logcat switch is read only in the constructor, so toggling the preference has no
        // effect on an adapter that already exists.
        debugLogging = prefs.getBoolean("preferences_debug_logcat_sync", false);
    }

    /**
     * The extras, authority and resolver are ignored; every run is a full sync that uses the
     * context's own content resolver.
     */
    @Override
    public void onPerformSync(Bundle extras, String authority, ContentResolver provider) {
        sync();
    }

    /**
     * Runs the whole reconciliation synchronously on the calling thread. Any exception inside the
     * try abandons the rest of the pass. Writes already made locally or on the server are kept.
     */
    public final void sync() {
        analytics = GoogleAnalyticsTracker.getInstance();
        analytics.start(context.getString(R.string.google_analytics_code), context);
        logDebug("sync starting");
        // currentTime returns 0 when debug logging is off, so every duration in this method is
        // then 0; durations are only printed through logDebug, so the zeros are never seen.
        long totalStart = currentTime();
        
        try {
            logDebug("generating local note status list");
            long listStart = currentTime();
            List<SyncStatus> localStatus = new ArrayList<SyncStatus>();
            // No selection is passed, so every row this URI returns gets a status entry, including
            // notes whose nodeid is still "-1" because they have never been uploaded.
            Cursor cursor = context.getContentResolver().query(Notes.SHOW_DELETED_URI, statusProjection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Column indexes are resolved once, before the row loop, and reused for every
                    // row.
                    int idColumn = cursor.getColumnIndex("_id");
                    int nodeidColumn = cursor.getColumnIndex("nodeid");
                    int modifiedColumn = cursor.getColumnIndex("server_modified_at");
                    int pendingColumn = cursor.getColumnIndex("api_pending_op");
                    do {
                        SyncStatus ns = new SyncStatus(
                                cursor.getLong(idColumn),
                                cursor.getString(nodeidColumn),
                                cursor.getLong(modifiedColumn),
                                cursor.getInt(pendingColumn)
                        );
                        localStatus.add(ns);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            logDebug("generated local note status list in " + (currentTime() - listStart) + "ms");
            
            logDebug("fetching remote note status list");
            long fetchStart = currentTime();
            List<SyncStatus> serverStatus = new ArrayList<SyncStatus>();
            // fetchServerStatus fills serverStatus in place and returns 1 on success; any other
            // code discards the list.
            if (apiclient.fetchServerStatus(serverStatus) != 1) {
                serverStatus = null;
            }
            // A failed fetch ends the sync before any local change. Analytics must be stopped here
            // because this return skips the stop at the end of the method.
            if (serverStatus == null) {
                logDebug("failed to retrieve note status list from the server");
                analytics.stop();
                return;
            }
            logDebug("fetched remote note status list in " + (currentTime() - fetchStart) + "ms");
            
            long sortStart = currentTime();
            // The merge loop below needs both lists in the same String order on nodeId, which is
            // why both comparators use String.compareTo.
            Collections.sort(localStatus, new LocalStatusByNodeId(this));
            Collections.sort(serverStatus, new ServerStatusByNodeId(this));
            logDebug("sorted lists in " + (currentTime() - sortStart) + "ms");

            logDebug("local note status list has " + localStatus.size() + " items");
            logDebug("server note status list has " + serverStatus.size() + " items");
            // The event value is the size of the server status list, not the number of notes that
            // are later downloaded.
            analytics.trackEvent("Sync", "DownloadedNotes", "", serverStatus.size());
            
            // Iterate through each list of the contents at the same time, comparing them item for item against
            // eachother. In an ideal world the list contents and order should be the same, but in the real world,
            // they are not. 
            List<SyncStatus> selectLocalNodes = new ArrayList<SyncStatus>();
            // selectLocalNodes collects local entries to push or remove, selectServerNodes
            // collects entries whose full note must be downloaded, and conflictedItems is handled
            // after both.
            List<SyncStatus> selectServerNodes = new ArrayList<SyncStatus>();
            List<SyncStatus> conflictedItems = new ArrayList<SyncStatus>();
            
            Iterator<SyncStatus> li = localStatus.iterator();
            Iterator<SyncStatus> si = serverStatus.iterator();
            
            // lc and sc hold the current item from each list across iterations. A branch that
            // consumes only one side nulls only that one, so the other item is compared again
            // against the next item from the consumed list.
            SyncStatus lc = null;
            SyncStatus sc = null;
            
            // The loop runs while each side has a held or unread item. Example: local [a, c] and
            // server [b, c]. First a < b, so a goes to the local bucket. Then c > b, so b goes to
            // the server bucket. Finally c equals c and falls through to the timestamp rules
            // below.
            while ((lc != null || li.hasNext()) && (sc != null || si.hasNext())) {
                if (lc == null) lc = li.next();
                if (sc == null) sc = si.next();
                
                // When the local item doesn't exist on the server
                if (lc.nodeId.compareTo(sc.nodeId) < 0) {
                    // A local ID smaller than the current server ID cannot appear later in the
                    // sorted server list, so the item is absent on the server.
                    selectLocalNodes.add(lc);
                    lc = null;
                    continue;
                }
                // When the server has an item the local does not
                if (lc.nodeId.compareTo(sc.nodeId) > 0) {
                    // Likewise, a smaller server ID is absent locally and is queued for download,
                    // while lc is kept for the next comparison.
                    selectServerNodes.add(sc);
                    sc = null;
                    continue;
                }
                // Otherwise, it's a potential conflict but may just be that it's out of sync
                boolean hasPendingOperation = (lc.apiPendingOp == 1
                        || lc.apiPendingOp == 2);
                // Pending ops 1 and 2 are the values later handled as an edit and a deletion; any
                // other value is treated as nothing pending and takes the timestamp rules instead.
                if (hasPendingOperation) {
                    // If modified dates are equal on both sides this is typically just a simple update
                    if (sc.timestamp == lc.timestamp) {
                        // Example: pending op 1 with both timestamps at 500 means the server copy
                        // has not moved since the local one was last synced, so the local change
                        // is pushed without conflict.
                        selectLocalNodes.add(lc); // local edit
                    } else {
                        // When the timestamps differ, an entry whose node ID is "-1" is still
                        // queued as a new note rather than as a conflict.
                        if ("-1".equals(lc.nodeId)) {
                            selectLocalNodes.add(lc); // create new note
                        } else {
                            // Example: pending op 1, local timestamp 500 and server timestamp 700
                            // means both sides changed; the item waits for the conflict pass,
                            // where the local edit is forced to the server.
                            conflictedItems.add(lc); // conflict
                        }
                    }
                } else {
                    // There is no pending local change for this item, either sync from server or has been deleted
                    if (sc.timestamp > lc.timestamp) {
                        // Example: nothing pending, local 500 and server 700 means only the server
                        // moved, so the full note is downloaded.
                        selectServerNodes.add(sc); // server changes
                    } else {
                        if (sc.timestamp == lc.timestamp) {
                            // It's the same, do nothing
                        } else {
                            // A local timestamp newer than the server's with nothing pending lands
                            // in conflicts. The conflict pass takes no action for pending op 0
                            // while the local row exists, so such notes stay as they are.
                            if (sc.timestamp < lc.timestamp) {
                                // The local copy is newer than the server copy without a pending change
                                conflictedItems.add(lc);
                            }
                        }
                    }
                }
                // A matched pair is consumed together, advancing both lists.
                lc = null;
                sc = null;
            }
            
            // Mop up the items left over at the end of either list
            if (sc != null) selectServerNodes.add(sc);
            while (si.hasNext()) selectServerNodes.add(si.next());
            // The loop stops as soon as either side is empty, so only one side can have leftovers
            // here. A held item is added before the unread ones, which keeps the bucket in sorted
            // order.
            if (lc != null) selectLocalNodes.add(lc);
            while (li.hasNext()) selectLocalNodes.add(li.next());
            
            if (selectLocalNodes.size() > 0) {
                logDebug("processing " + selectLocalNodes.size() + " local note changes");
                Iterator<SyncStatus> i = selectLocalNodes.iterator();
                while (i.hasNext()) {
                    SyncStatus status = i.next();
                    // Loads the full row by _id. A null result or pending op 0 sends the entry to
                    // the removal branch below.
                    Note note = loadLocalNote(status);
                    if (note != null && note.pendingOp != 0) {
                        // Pass the local note to the API: create, edit or delete.
                        // Local notes are deleted if they are deleted on the server.
                        Note localNote = loadLocalNote(status);
                        if (localNote != null) {
                            int result;
                            // Node ID "-1" marks a note the server has never seen, so it is
                            // created rather than updated, whatever its pending op.
                            if ("-1".equals(localNote.nodeId)) {
                                // Upload new local item as new to the server
                                result = apiclient.createNote(localNote);
                                if (result == 1) {
                                    logDebug("uploaded new local note to server, now with ID " + localNote.nodeId);
                                    
                                    // The note is written back to its own row by _id, so the row
                                    // keeps its local identity and takes whatever values localNote
                                    // holds after createNote.
                                    ContentValues cv = localNote.toContentValues();
                                    ContentResolver cr = context.getContentResolver();
                                    Uri noteUri = ContentUris.withAppendedId(Notes.SILENT_URI, status._id);
                                    cr.update(noteUri, cv, null, null);
                                } else if (result == 9) {
                                    // Code 9 on create deletes the local row outright.
                                    deleteLocalNote(status);
                                } else if (result == 10) {
                                    logDebug("unable to upload new local note to server: over quota");
                                    // The row is left untouched with its pending op, so the next
                                    // sync selects it again.
                                    overQuota = true;
                                } else {
                                    logDebug("unable to upload new note (" + ApiClient.describeError(result) + ")");
                                    analytics.trackEvent("SyncErrors2", "AddNote", ApiClient.describeError(result), 0);
                                }
                            } else {
                                // Existing notes are dispatched on their pending op: 1 uploads an
                                // edit, 2 a deletion, and any other nonzero value is treated as a
                                // bogus row and deleted.
                                switch (localNote.pendingOp) {
                                    case 1:
                                        // Upload existing item as an edit
                                        result = apiclient.updateNote(localNote);
                                        if (result == 1) {
                                            logDebug("uploaded local edit for note ID " + localNote.nodeId + " to server");
                                            // updateLocalNote writes the note back by node ID and
                                            // reissues its reminder.
                                            updateLocalNote(localNote);
                                        } else if (result == 9) {
                                            // Item no longer exists on the server
                                            result = apiclient.createNote(localNote);
                                            if (result == 1) {
                                                logDebug("uploaded orphaned note edit as new note ID " + localNote.nodeId + " to server");
                                                
                                                // Delete the local version and re-add the note with a new ID
                                                deleteLocalNote(status);
                                                // The row is deleted by its old _id and a new row is
                                                // inserted from the same note, so the note ends up
                                                // with a fresh local _id.
                                                insertLocalNote(localNote);
                                            } else {
                                                logDebug("unable to upload orphaned note edit as new note to server (" + ApiClient.describeError(result) + ")");
                                                analytics.trackEvent("SyncErrors2", "EditNote", ApiClient.describeError(result), 0);
                                            }
                                        } else if (result == 10) {
                                            logDebug("unable to upload local edit for note ID " + localNote.nodeId + ": over quota");
                                            overQuota = true;
                                        }
                                        break;
                                    case 2:
                                        result = apiclient.deleteNote(localNote.nodeId, "-1");
                                        // 1 is success, 9 means the note no longer exists on the server
                                        if (result != 1 && result != 9) {
                                            logDebug("unable to upload note deletion to server (" + ApiClient.describeError(result) + ")");
                                            analytics.trackEvent("SyncErrors2", "DeleteNote", ApiClient.describeError(result), 0);
                                        } else {
                                            logDebug("uploaded note deletion for note ID " + localNote.nodeId + " to server");
                                            // On either 1 or 9 the local row is removed by node ID
                                            // rather than by _id.
                                            deleteNoteByNodeId(localNote);
                                        }
                                        break;
                                    default:
                                        logDebug("removing bogus local note entry");
                                        deleteLocalNote(status);
                                        break;
                                }
                            }
                        }
                        // Set after any attempt on a note with pending work, successful or not.
                        localChanged = true;
                    } else {
                        // Remove the note if it isn't local only (-1)
                        if (!"-1".equals(status.nodeId)) {
                            // Without pending work, the local row is deleted by _id unless its
                            // node ID is "-1", which marks a note that was never uploaded and so
                            // is never expected on the server.
                            logDebug("removing note ID " + status.nodeId + " which was deleted on server");
                            deleteLocalNote(status);
                        }
                    }
                }
                logDebug("finished processing local note changes in " + (currentTime() - sortStart) + "ms");
            }

            // Fetch all active server changes and start processing them
            List<Note> fetchedServerChanges = new ArrayList<Note>();
            if (selectServerNodes.size() > 0) {
                long start = currentTime();
                // A single bulk call fills fetchedServerChanges with full notes for the queued
                // statuses. A code other than 1 is logged and counted, and the processing below
                // still runs on whatever the list holds.
                int fetchReturn = apiclient.fetchNotes(selectServerNodes, fetchedServerChanges);
                if (fetchReturn == 1) {
                    long finish = currentTime();
                    long timing = finish - start;
                    logDebug("fetched " + fetchedServerChanges.size() + " notes from server in " + timing + "ms");
                } else {
                    logDebug("failed to fetch bulk notes");
                    analytics.trackEvent("SyncErrors2", "GetNotesBulk", ApiClient.describeError(fetchReturn), 0);
                }
            }
            
            if (fetchedServerChanges.size() > 0) {
                logDebug("processing " + fetchedServerChanges.size() + " server notes");
                long start = currentTime();
                Iterator<Note> i = fetchedServerChanges.iterator();
                while (i.hasNext()) {
                    Note note = i.next();
                    // Upsert by node ID: an existing row is updated in place, otherwise a new row
                    // is inserted; both paths refresh the reminder.
                    if (hasLocalNote(note.nodeId)) {
                        updateLocalNote(note);
                        logDebug("updated local note ID " + note.nodeId + " from server");
                    } else {
                        insertLocalNote(note);
                        logDebug("added local note ID " + note.nodeId + " from server");
                    }
                }
                long finish = currentTime();
                long timing = finish - start;
                logDebug("finished processing server notes in " + timing + "ms");
            }
            
            // At this point all sane version and status changes are reconciled, only conflicted notes remain
            if (conflictedItems.size() > 0) {
                logDebug("processing " + conflictedItems.size() + " conflicted items");
                long start = currentTime();
                Iterator<SyncStatus> i = conflictedItems.iterator();
                while (i.hasNext()) {
                    SyncStatus status = i.next();
                    // Conflicted entries come from the local list, so the local row is looked up
                    // by node ID first; when it exists, the local side wins.
                    if (hasLocalNote(status.nodeId)) {
                        // Force the local change to the server, it takes precedence
                        Note note = loadLocalNote(status);
                        if (note != null) {
                            // Switches on the pending op captured in the status list, not the one
                            // in the freshly loaded note. Op 0, the local-newer case from the
                            // merge, falls to default and changes nothing.
                            switch (status.apiPendingOp) {
                                case 1:
                                    int updateReturn = apiclient.updateNote(note);
                                    if (updateReturn == 1) {
                                        logDebug("forced local edit to server for note ID " + note.nodeId);
                                        updateLocalNote(note);
                                    } else {
                                        logDebug("failed to force local edit to server for note ID " + note.nodeId);
                                        analytics.trackEvent("SyncErrors2", "EditNote", ApiClient.describeError(updateReturn), 0);
                                    }
                                    break;
                                case 2:
                                    int deleteReturn = apiclient.deleteNote(note.nodeId, "-1");
                                    if (deleteReturn == 1) {
                                        logDebug("forced local deletion to server for note ID " + note.nodeId);
                                        // A forced deletion removes the row by _id only when the
                                        // server returns 1; unlike the earlier delete path, code 9
                                        // here leaves the row in place.
                                        deleteLocalNote(status);
                                    } else {
                                        logDebug("failed to force local deletion to server for note ID " + note.nodeId);
                                        analytics.trackEvent("SyncErrors2", "DeleteNote", ApiClient.describeError(deleteReturn), 0);
                                    }
                                    break;
                                default:
                                    // Do not warn or log error, just keep going.
                                    break;
                            }
                        }
                    } else {
                        // Local item does not exist (by node ID) so push server change down locally
                        List<Note> serverItems = new ArrayList<Note>();
                        List<SyncStatus> singleItemArray = new ArrayList<SyncStatus>();
                        singleItemArray.add(status);
                        // The single status is wrapped in a list so the same bulk fetch serves one
                        // note; on success, the first fetched note is inserted as a new row.
                        int toLocalReturn = apiclient.fetchNotes(singleItemArray, serverItems);
                        if (toLocalReturn == 1) {
                            logDebug("forced server change to local for note ID " + status.nodeId);
                            insertLocalNote(serverItems.get(0));
                        } else {
                            logDebug("failed to retrieve server change and force to local for note ID " + status.nodeId);
                            analytics.trackEvent("SyncErrors2", "GetNotesBulk", ApiClient.describeError(toLocalReturn), 0);
                        }
                    }
                }
                long finish = currentTime();
                long timing = finish - start;
                logDebug("finished processing conflicted items in " + timing + "ms");
            }

        } catch (Exception e) {
            // Any exception stops the rest of the pass, and changes already made on either side
            // are not rolled back.
            Log.e("AKCatchSync", "SyncAdapter caught an exception", e);
            analytics.trackEvent("SyncErrors2", "Exception", "SyncAdapter", 0);
        }

        // Reached after normal completion and after a caught exception alike.
        if (analytics != null) {
            analytics.stop();
        }
        long elapsed = currentTime() - totalStart;
        logDebug("sync finished after " + elapsed + "ms");
    }

    /**
     * Deletes a note that has been notified as deleted by the server
     */
    private void deleteNoteByNodeId(Note note) {
        ContentResolver cr = context.getContentResolver();
        // Deletes by node ID through the silent delete URI. sync calls it once a local deletion
        // has been accepted by the server or reported as already gone.
        Uri localUri = Uri.withAppendedPath(Notes.NODE_ID_SILENT_DELETE_URI, note.nodeId);
        cr.delete(localUri, null, null);
    }
    
    /**
     * Removes a note
     */
    private void deleteLocalNote(SyncStatus status) {
        ContentResolver cr = context.getContentResolver();
        // Deletes by local row _id, which also works for "-1" notes that cannot be told apart by
        // node ID.
        Uri noteUri = ContentUris.withAppendedId(Notes.SILENT_DELETE_URI, status._id);
        cr.delete(noteUri, null, null);
    }
    
    /**
     * Updates a note in the content provider, found by its node ID, and
     * refreshes its reminder.
     */
    private void updateLocalNote(Note note) {
        ContentValues values = note.toContentValues();
        
        Uri byNodeIdUri = Uri.withAppendedPath(Notes.NODE_ID_URI, note.nodeId);
        // The row _id is needed because reminders are keyed by the Notes.CONTENT_URI row URI; if
        // no row matches the node ID, id stays -1.
        Cursor cursor = context.getContentResolver().query(byNodeIdUri, new String[] { "_id" }, null, null, null);
        long id = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex("_id");
                id = cursor.getLong(idColumn);
            }
            cursor.close();
        }
        
        // The reminder is refreshed before the row is written, using the incoming note's values
        // rather than the stored ones.
        refreshReminder(note, id);
        
        Uri localUri = Uri.withAppendedPath(Notes.NODE_ID_SILENT_URI, note.nodeId);
        context.getContentResolver().update(localUri, values, null, null);
    }
    
    /**
     * Adds a note record to the content provider.
     * 
     * @param note
     * @return id of new record
     */
    private long insertLocalNote(Note note) {
        ContentValues values = note.toContentValues();

        ContentResolver cr = context.getContentResolver();
        
        Uri localUri = cr.insert(Notes.SILENT_URI, values);
        // parseId reads the trailing numeric segment of the URI that insert returned; that value
        // becomes both the reminder key and the return value.
        long rowId = ContentUris.parseId(localUri);
        
        refreshReminder(note, rowId);
        
        return rowId;
    }
    
    /**
     * Refreshes the Alarm associated with the provided note.
     * 
     * @param note
     * @param id
     */
    private void refreshReminder(Note note, long id) {
        // Cancel and resubmit the reminder if any
        if (note != null) {
            Uri  noteUri = ContentUris.withAppendedId(Notes.CONTENT_URI, id);
            // The existing alarm is always cancelled first, so a note whose reminder was removed
            // or moved into the past ends up with no alarm.
            Intent intent = new Intent("com.android.intent.action.CANCEL_ALARM", noteUri, context, InitializeRemindersService.class);
            intent.putExtra("update_db", false);
            context.startService(intent);
            
            // Example: a reminderDate of 0, or any time in the past, only cancels; a future time
            // cancels and then sets a new alarm carrying the title and text.
            if (note.reminderDate > System.currentTimeMillis()) {            
                intent = new Intent("com.android.intent.action.SET_ALARM", noteUri, context, InitializeRemindersService.class);
                intent.putExtra("reminder_date", note.reminderDate);
                intent.putExtra("title", note.getTitle());
                intent.putExtra("note", note.getNote());
                intent.putExtra("toast", false);
                intent.putExtra("update_db", false);
                context.startService(intent);
            }
        }
    }
    
    /**
     * Finds out if the local content provider has a note with the given
     * node ID.
     * 
     * @param nodeId
     * @return boolean
     */
    private boolean hasLocalNote(String nodeId) {
        Uri byNodeIdUri = Uri.withAppendedPath(Notes.NODE_ID_URI, nodeId);
        Cursor cursor = context.getContentResolver().query(byNodeIdUri, new String[] { "_id" }, null, null, null);
        boolean existing = false;
        if (cursor != null) {
            // The first row is enough; any match counts as existing.
            if (cursor.moveToFirst()) {
                existing = true;
            }
            cursor.close();
        }
        return existing;
    }
    
    /**
     * Returns full information about a local note corresponding to the
     * SyncStatus object.
     * 
     * @param status
     * @return Note or null if nothing was found 
     */
    private Note loadLocalNote(SyncStatus status) {
        Note note = null;
        Uri uri = Notes.SHOW_DELETED_URI;
        // Selects by _id rather than by node ID, since several unsynced notes can share the node
        // ID "-1".
        Cursor cursor = context.getContentResolver().query(uri, noteProjection, "_id = ?", new String[] { Long.toString(status._id) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int nodeidColumn = cursor.getColumnIndex("nodeid");
                int dateColumn = cursor.getColumnIndex("created");
                int modColumn = cursor.getColumnIndex("modified");
                int reminderColumn = cursor.getColumnIndex("reminder_date");
                int noteColumn = cursor.getColumnIndex("note");
                int serverModifiedColumn = cursor.getColumnIndex("server_modified_at");
                int pendingColumn = cursor.getColumnIndex("api_pending_op");
                int titleColumn = cursor.getColumnIndex("title");
                int hasTitleColumn = cursor.getColumnIndex("has_title");
                String nodeId = cursor.getString(nodeidColumn);
                long date = cursor.getLong(dateColumn);
                long mod = cursor.getLong(modColumn);
                long reminder = cursor.getLong(reminderColumn);
                String noteText = cursor.getString(noteColumn);
                long serverModifiedAt = cursor.getLong(serverModifiedColumn);
                int statePending = cursor.getInt(pendingColumn);
                String title = cursor.getString(titleColumn);
                int hasTitle = cursor.getInt(hasTitleColumn);
                NoteBuilder builder = new NoteBuilder()
                        .setNodeId(nodeId)
                        .setCreated(date)
                        .setModifiedAt(mod)
                        .setReminderDate(reminder)
                        .setContent(noteText)
                        .setServerModifiedAt(serverModifiedAt)
                        .setPendingOp(statePending)
                        .setTitle(title)
                        .setHasTitle(hasTitle);
                note = new Note(builder);
            }
            cursor.close();
        }
        return note;
    }
    
    private void logDebug(String msg) {
        if (debugLogging) {
            Log.d("AKCatchSync", msg);
        }
    }
    
    /**
     * Returns the current time if debug logging is on, otherwise 0.
     */
    private long currentTime() {
        // Returning 0 when logging is off skips the clock call; the durations computed from it are
        // then 0, but they are never printed.
        return debugLogging ? System.currentTimeMillis() : 0;
    }
}
