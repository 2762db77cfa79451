/*
 * Syncs the local notes database with the note server in one pass of onPerformSync. It reads a
 * status entry for every local row (its _id, nodeId, server timestamp and pending operation) and
 * fetches the server's status list. It sorts both lists by nodeId and merge-walks them into three
 * lists: local changes, server notes to download, and conflicts. Local changes go through
 * updateRemote, server notes come back in one bulk call and are updated or inserted locally, and
 * conflicts are forced in one direction. Local writes go through the notes content provider,
 * reminders are re-armed through service intents, and failures are logged and reported to an
 * analytics tracker instead of being thrown.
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

import com.cynotra.notepad.AKNotepad;
import com.cynotra.notepad.R;
import com.cynotra.notepad.service.InitializeRemindersService;
import com.lorrebex.account.CatchAccountPrefs;
import com.lorrebex.api.CatchAPI;
import com.lorrebex.api.CatchNote;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.http.ParseException;
import org.apache.http.auth.AuthenticationException;
import org.json.JSONException;

public class SyncAdapter extends AbstractThreadedSyncAdapter
{
	/**
	 * Columns read for each local row to build a SyncStatus. server_modified_at becomes its
	 * timestamp, so the merge compares the server time the row last saw against the server's
	 * current time.
	 */
	private static final String[] PROJECTION_SYNC = new String[] {
		"_id",
		"nodeid",
		"server_modified_at",
		"api_pending_op"
	};
	
	/**
	 * Columns needed by load to rebuild a full CatchNote from one row.
	 */
	private static final String[] PROJECTION_NOTE =
	    new String[] {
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

    /**
     * Read once in the constructor. It gates both sync_trace output and the real clock values from
     * sync_timestamp.
     */
    private boolean mLoggingEnabled = false;
    /**
     * Outcome flags that callers can read. mUploadedLocalChanges turns true after any updateRemote
     * call, whatever its result, and mReceivedOverQuota after a result of 10. Nothing in this
     * class clears them, so they carry over between syncs on the same instance.
     */
    public boolean mUploadedLocalChanges = false;
    public boolean mReceivedOverQuota = false;
    public boolean mReceivedUnsupportedMedia = false;
	
	private Context mContext;
	private CatchAPI mCatchAPI;
	private SharedPreferences mPrefs;
	
	/**
	 * Started at the top of each onPerformSync and stopped on both the early-return path and the
	 * normal exit path.
	 */
	private GoogleAnalyticsTracker tracker;
	
	/**
	 * The stored account token is copied into the API client once, here, so every call in later
	 * syncs uses the token that was present when the adapter was built.
	 */
	public SyncAdapter(Context context, CatchAPI catchAPI, boolean autoInitialize)
    {
        super(context, autoInitialize);
        mContext = context;
        mCatchAPI = catchAPI;
        mCatchAPI.setAccessToken(CatchAccountPrefs.getInstance(mContext).authToken);
        
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mLoggingEnabled = mPrefs.getBoolean("preferences_debug_logcat_sync", false);
    }
	
	
    @Override
    public void onPerformSync(Bundle extras, String authority,
    		ContentResolver provider)
    {
		// The tracker is assigned before the try block so that the catch block can report through
		// it.
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start(mContext.getString(R.string.google_analytics_code), mContext);
    	
        sync_trace("sync starting");
        
        // sync_start and each sync_lap are 0 when logging is off, so every elapsed time then comes
        // out as 0. Those traces are only printed when logging is on anyway.
        long sync_start = sync_timestamp();
        try {
	        long sync_lap;
	        
	    	// create the local SyncStatus object list
	        sync_trace("generating local note status list");
	        sync_lap = sync_timestamp();
	        List<SyncStatus> syncStatusLocalList = getSyncStatusLocal();
	        sync_trace("generated local note status list in " + 
	        		(sync_timestamp() - sync_lap) + "ms");
	
	        
	        // get the list of items from the server
	        sync_trace("fetching remote note status list");
	        sync_lap = sync_timestamp();
	        List<SyncStatus> syncStatusRemoteList = getSyncStatusRemote(mCatchAPI);
	        // null means the server status call failed, which is not the same as an empty list.
	        // Returning here skips the closing trace, which sits outside the try.
	        if (syncStatusRemoteList == null) {
	        	sync_trace("failed to retrieve note status list from the server");
	        	tracker.stop();
	        	return;
	        }
	        sync_trace("fetched remote note status list in " + 
	        		(sync_timestamp() - sync_lap) + "ms");
	
	        
	        // sort local and remote lists in ascending order (NodeId)
	        sync_lap = sync_timestamp();
	        // Both lists use the same String.compareTo order, which is lexicographic ("10" sorts
	        // before "9"). The merge below only needs the two orders to agree; they do not have to
	        // be numeric.
	        Collections.sort(syncStatusLocalList, new Comparator<SyncStatus>() {
	    		@Override
	    		public int compare(SyncStatus ss1, SyncStatus ss2) {
	    				return ss1.nodeId.compareTo(ss2.nodeId);
	    		}
	    	});
	        Collections.sort(syncStatusRemoteList, new Comparator<SyncStatus>() {
	    		@Override
	    		public int compare(SyncStatus ss1, SyncStatus ss2) {
	    				return ss1.nodeId.compareTo(ss2.nodeId);
	    		}
	    	});
	        sync_trace("sorted lists in " + 
	        		(sync_timestamp() - sync_lap) + "ms");
	        
	        sync_trace("local note status list has " + syncStatusLocalList.size() + " items");
	        sync_trace("server note status list has " + syncStatusRemoteList.size() + " items");
	        
	        // Reports the size of the server status list, not the number of notes actually fetched
	        // later.
	        tracker.trackEvent("Sync", "DownloadedNotes", "", syncStatusRemoteList.size());
	
	        // initialize three lists which we manage
	        List<SyncStatus> syncStatusLocalChange = new ArrayList<SyncStatus>();
	        List<SyncStatus> syncStatusRemoteChange = new ArrayList<SyncStatus>();
	        List<SyncStatus> syncStatusConflict = new ArrayList<SyncStatus>();
	
	        // reconcile local and remote lists
	        Iterator<SyncStatus> iterLocal = syncStatusLocalList.iterator();
	        Iterator<SyncStatus> iterRemote = syncStatusRemoteList.iterator();
	        SyncStatus ssLocal = null;
	        SyncStatus ssRemote = null;
	        boolean isSsLocalValid = true;
	        boolean isSsRemoteValid = true;
	        // Merge walk over two sorted lists. The valid flags say which side advances: the side
	        // with the smaller nodeId is consumed, and the other item is held for the next
	        // comparison. A held item left when the other side runs out, and the leftovers, are
	        // handled after it.
	        while ((!isSsLocalValid || iterLocal.hasNext()) && (!isSsRemoteValid || iterRemote.hasNext())) {
	        	
	        	// Only a side marked valid takes its next item, and a held item stays in ssLocal
	        	// or ssRemote. Example: local [a, c] and remote [b, c]. The pair a vs b queues a
	        	// as a local change and holds b. Then c vs b queues b as a remote change and holds
	        	// c. Then c vs c goes to the equal-id rules below.
	        	if (isSsLocalValid && iterLocal.hasNext()) {
	        		ssLocal = iterLocal.next();
	        	}
	        	if (isSsRemoteValid && iterRemote.hasNext()) {
	        		ssRemote = iterRemote.next();
	        	}
	        	
	            // conflict resolution:
	
	            // first alpha sort, second date sort if IDs are equal
	
	            if (ssRemote.nodeId.compareTo(ssLocal.nodeId) < 0) { // new server
	            	isSsLocalValid = false;
	            	isSsRemoteValid = true;
	            	syncStatusRemoteChange.add(ssRemote);
	            	continue;
	            }
	
	            // The local id sorts first, so it has no server counterpart. It is queued as a
	            // local change, which is later uploaded or, if nothing is pending, deleted
	            // locally.
	            if (ssRemote.nodeId.compareTo(ssLocal.nodeId) > 0) { // new local
	            	isSsLocalValid = true;
	            	isSsRemoteValid = false;
	            	syncStatusLocalChange.add(ssLocal);	            	
	            	continue;
	            }
	            
	            // Equal ids consume both sides.
	            isSsLocalValid = true;
	            isSsRemoteValid = true;
	
	            // With a pending edit or delete, an unchanged server timestamp means the server
	            // copy was not touched since, so the local change is uploaded. A differing
	            // timestamp on an uploaded note becomes a conflict, and the conflict pass forces
	            // the local operation onto the server.
	            if (ssLocal.isModified()) { // locally modified (replace server with local)
	                if (ssRemote.timestamp == ssLocal.timestamp) {
	                	syncStatusLocalChange.add(ssLocal);
	                	continue;
	                }
	                
	                // notes never uploaded (nodeId "-1") are sent as local changes

	                if ("-1".equals(ssLocal.nodeId)) {
	                	syncStatusLocalChange.add(ssLocal);
	                	continue;
	                }
	                
	                syncStatusConflict.add(ssLocal);
	                continue;
	            }
	            else {
		            // With no pending operation, a newer server timestamp downloads the note. An
		            // older one becomes a conflict, and equal timestamps need no work.
		            if (ssRemote.timestamp > ssLocal.timestamp) { // server newer (replace local with server)
		            	syncStatusRemoteChange.add(ssRemote);
		            	continue;
		            }
	
	                if (ssRemote.timestamp != ssLocal.timestamp) {
	                    if(ssRemote.timestamp < ssLocal.timestamp) { // client newer (replace server with local)
	                    	syncStatusConflict.add(ssLocal);
	                    }
	                }
	            	continue;
		        }
	        }
	 
	        // After the loop, one side may still hold an unmatched item, marked invalid because it
	        // was never consumed. It is queued here, and then the rest of each iterator is
	        // drained. Example: local [a] and remote [b] leave b held, so b becomes a remote
	        // change.
	        if (!isSsRemoteValid) {
	        	syncStatusRemoteChange.add(ssRemote);
	        }
	        if (!isSsLocalValid) {
	        	syncStatusLocalChange.add(ssLocal);
	        }
	        while (iterRemote.hasNext()) {
	        	syncStatusRemoteChange.add(iterRemote.next());
	        }
	 
	        while (iterLocal.hasNext()) {
	        	syncStatusLocalChange.add(iterLocal.next());
	        }
	        
	        // send local changes to the server
	        if (syncStatusLocalChange.size() > 0) {
	        	sync_trace("processing " + syncStatusLocalChange.size() + " local note changes");
	            
	        	sync_lap = sync_timestamp();
	        	// isLocalModified reloads the row so the decision uses its current pending op.
	        	// Rows without one are deleted locally.
	        	for(SyncStatus ss : syncStatusLocalChange) {
	        		if (isLocalModified(ss)) {
	            		updateRemote(mCatchAPI, ss);
		            }
		            else {
		            	sync_trace("removing note ID " + ss.nodeId + " which was deleted on server");
		            	deleteLocal(ss);
		            }
	            }
	        	sync_trace("finished processing local note changes in " +
	        			(sync_timestamp() - sync_lap) + "ms");
	        }
	        
	        // retrieve server changes from server and update locally
	        ArrayList<CatchNote> lorreBexRemote = new ArrayList<CatchNote>();
	        if (syncStatusRemoteChange.size() > 0) {
		        sync_lap = sync_timestamp();
		        // One bulk request covers all remote changes. On any result other than 1 the
		        // failure is reported, and the processing below runs on whatever lorreBexRemote
		        // holds.
		        int result = mCatchAPI.getNotesBulk(syncStatusRemoteChange, lorreBexRemote);
		        if (result != 1) {
		        	sync_trace("failed to fetch bulk notes");
		        	tracker.trackEvent("SyncErrors2", "GetNotesBulk", CatchAPI.resultToString(result), 0);
		        }
		        else {
		        	sync_trace("fetched " + lorreBexRemote.size() + " notes from server in " +
		        		(sync_timestamp() - sync_lap) + "ms");
		        }
	        }
	        
	        if (lorreBexRemote.size() > 0) {
	        	sync_trace("processing " + lorreBexRemote.size() + " server notes");
	
	        	sync_lap = sync_timestamp();
	        	for(CatchNote catchNoteRemote : lorreBexRemote) {
		            // A note found by nodeId is overwritten in place; otherwise a new row is
		            // inserted. Both paths also re-arm its reminder.
		            if (existsLocal(catchNoteRemote.id)) {
		            	updateLocalNodeId(catchNoteRemote);
		            	sync_trace("updated local note ID " + catchNoteRemote.id + " from server");
			        }
			        else {
			        	// note on server, not in local database
			        	insertLocal(catchNoteRemote);
			        	sync_trace("added local note ID " + catchNoteRemote.id + " from server");
			        }
		        }
	        	sync_trace("finished processing server notes in " +
	        			(sync_timestamp() - sync_lap) + "ms");
	        }
	        
	        if (syncStatusConflict.size() > 0) {
	        	sync_trace("processing " + syncStatusConflict.size() + " conflicted items");

	        	sync_lap = sync_timestamp();
	        	// Each conflict is resolved in one direction. If a row with its nodeId is found,
	        	// its pending op is forced onto the server: 1 edits, 2 deletes, and any other op,
	        	// including 0, does nothing. If no row is found, the server copy is fetched and
	        	// inserted locally.
	        	for(SyncStatus ss_local : syncStatusConflict) {
	        		if (existsLocal(ss_local.nodeId)) {
	        			CatchNote catchNote = load(ss_local);
	        			if (catchNote != null) {
	        				switch (ss_local.apiPendingOp) {
			        			case 1:
			        				int result = mCatchAPI.editNote(catchNote);
			        				if (result == 1) {
	        							sync_trace("forced local edit to server for note ID " + catchNote.id);
	        							updateLocalNodeId(catchNote);
			        				}
			        				else {
			        					sync_trace("failed to force local edit to server for note ID " + catchNote.id);
			        					tracker.trackEvent("SyncErrors2", "EditNote", CatchAPI.resultToString(result), 0);
			        				}
			        				break;
			        				
			        			case 2:
			        				result = mCatchAPI.deleteNote(catchNote.id, "-1");
			        				if (result == 1) {
			        					sync_trace("forced local deletion to server for note ID " + catchNote.id);
			        					deleteLocal(ss_local);
			        				}
			        				else {
			        					sync_trace("failed to force local deletion to server for note ID " + catchNote.id);
			        					tracker.trackEvent("SyncErrors2", "DeleteNote", CatchAPI.resultToString(result), 0);
			        				}
			        				break;
			        		}
	        			}
	        		}
	        		else {
	    	            // fetch the note from the server and overwrite the local database
	    	            ArrayList<CatchNote> lorreBexForce = new ArrayList<CatchNote>();
	    	            List<SyncStatus> syncStatusTemp = new ArrayList<SyncStatus>();
	    	            syncStatusTemp.add(ss_local);
	
	    				int result = mCatchAPI.getNotesBulk(syncStatusTemp, lorreBexForce);
	    				if (result == 1) {
	    					sync_trace("forced server change to local for note ID " + ss_local.nodeId);
	    					// Takes the first fetched note. A result of 1 is taken to mean the
	    					// list holds the one requested note.
	    					insertLocal(lorreBexForce.get(0));
	    				}
	    				else {
	    					sync_trace("failed to retrieve server change and force to local for note ID " + ss_local.nodeId);
	    					tracker.trackEvent("SyncErrors2", "GetNotesBulk", CatchAPI.resultToString(result), 0);
	    				}
	        		}
	        	}
	        	sync_trace("finished processing conflicted items in " +
	        			(sync_timestamp() - sync_lap) + "ms");
	        }
	
	    } catch (Exception e) {
	    	Log.e("AKCatchSync", "SyncAdapter caught an exception", e);
	 		tracker.trackEvent("SyncErrors2", "Exception", "SyncAdapter", 0);
	    }
        
        if (tracker != null) {
        	tracker.stop();
        }
        
    	sync_trace("sync finished after " + (sync_timestamp() - sync_start) + "ms");
    }
    
    /**
     * Pushes one local row to the server according to its state and mirrors the outcome locally. A
     * note id of "-1" means add; otherwise pending op 1 edits, op 2 deletes, and any other op
     * removes the row. Returns null when the row is missing or the change could not be applied. A
     * result of 9 on add still returns the note after its row is deleted.
     */
    private CatchNote updateRemote(CatchAPI catchAPI, SyncStatus syncStatus) {
        // fetch the note from the local database and overwrite the server copy
    	CatchNote catchNote = null;
    	
    	catchNote = load(syncStatus);
        if (catchNote != null) {
			if ("-1".equals(catchNote.id)) {
				int result = catchAPI.addNote(catchNote);
    			if (result == 1) {
			    	sync_trace("uploaded new local note to server, now with ID " + catchNote.id);
			    	// The row still stores nodeId "-1", so it is found by _id and overwritten with
			    	// catchNote's values.
			    	updateLocalId(syncStatus, catchNote);
    			}
    			else {
    				// Result 9 on add removes the local row by _id, as every unuploaded row has
    				// nodeId -1. Result 10 sets the over-quota flag, and other codes are reported
    				// to the tracker.
    				if (result == 9) {
    					deleteLocal(syncStatus);
    				}
    				else {
    	    			if (result == 10) {
    	    				sync_trace("unable to upload new local note to server: over quota");
    	    				mReceivedOverQuota = true;
    	    			}
    	    			else {	    				
    	    				sync_trace("unable to upload new note (" + CatchAPI.resultToString(result) + ")");
    	    				tracker.trackEvent("SyncErrors2", "AddNote", CatchAPI.resultToString(result), 0);
    	    			}
    	    			catchNote = null;
    				}
    			}
    		}
    		else {
    			if (catchNote.apiPendingOp == 1) { // edit locally
					int result = catchAPI.editNote(catchNote);
	    			if (result == 1) {
	    				sync_trace("uploaded local edit for note ID " + catchNote.id + " to server");
	    				updateLocalNodeId(catchNote);
	    			}
	    			else {
	    				// A result of 9 on edit is retried as an add. On success the old row is
	    				// removed by _id and a new row is inserted from the note.
	    				if (result == 9) {
	    					result = catchAPI.addNote(catchNote);
	    	    			if (result == 1) {
	    						sync_trace("uploaded orphaned note edit as new note ID " + catchNote.id + " to server");
	    						deleteLocal(syncStatus);
	    						insertLocal(catchNote);
	    	    			}
	    	    			else {
	    	    				sync_trace("unable to upload orphaned note edit as new note to server (" +
	    	    						CatchAPI.resultToString(result) + ")");
	    	    				tracker.trackEvent("SyncErrors2", "EditNote", CatchAPI.resultToString(result), 0);
	    	    				catchNote = null;
	    	    			}
	    				}
	    				else {
		        			if (result == 10) {
		        				sync_trace( "unable to upload local edit for note ID " + catchNote.id + ": over quota");
		        				mReceivedOverQuota = true;
		        			}
		        			catchNote = null;
	    				}
	    			}
				}
				else if (catchNote.apiPendingOp == 2) { // delete locally
					int result = catchAPI.deleteNote(catchNote.id, "-1");
	    			// A result of 9 counts as done here, the same as 1, so the local row is
	    			// removed in either case.
	    			if (result == 1 || result == 9) {
	    				sync_trace("uploaded note deletion for note ID " + catchNote.id + " to server");
	    				deleteLocal(catchNote);
	    			}
	    			else {
	    				sync_trace("unable to upload note deletion to server (" +
	    						CatchAPI.resultToString(result) + ")");
	    				tracker.trackEvent("SyncErrors2", "DeleteNote", CatchAPI.resultToString(result), 0);
	    				catchNote = null;
	    			}
				}
				else {
					// Any other op removes the row by _id. The caller only passes rows whose op is
					// not 0.
					sync_trace("removing bogus local note entry");
					deleteLocal(syncStatus);
				}
    		}
        }
    	// Set even when the row was missing or the upload failed.
    	mUploadedLocalChanges = true;
    	return catchNote;
    }

    /**
     * Deletes by server nodeId, so every row carrying that nodeId is targeted.
     */
    private void deleteLocal(CatchNote catchNote)
    {
    	mContext.getContentResolver().delete(
    			Uri.withAppendedPath(AKNotepad.Notes.CONTENT_NODEID_SILENT_DELETE_URI, catchNote.id), null, null);    	
    }

    /**
     * Deletes by local _id, which is the only way to address a row whose nodeId is still "-1".
     */
    private void deleteLocal(SyncStatus syncStatus)
    {
    	ContentResolver cr = mContext.getContentResolver();
    
    	cr.delete(
    			ContentUris.withAppendedId(AKNotepad.Notes.CONTENT_SILENT_DELETE_URI, syncStatus._id), null, null);
    }

    private void updateLocalId(SyncStatus syncStatus, CatchNote catchNote)
    {
    	ContentValues cv = catchNote.getContentValues();

    	mContext.getContentResolver().update(
    			ContentUris.withAppendedId(AKNotepad.Notes.CONTENT_SILENT_URI, syncStatus._id), cv, null, null);
    }
    
    /**
     * Re-arms the reminder first, looking up the _id by nodeId; if no row is found, the reminder
     * intents are built with _id -1. Then the row with that nodeId is updated with the note's
     * values.
     */
    private void updateLocalNodeId(CatchNote catchNote)
    {
    	ContentValues cv = catchNote.getContentValues();
    	
    	setLocalReminder(catchNote, getIdForNodeId(catchNote.id));
    	
    	mContext.getContentResolver().update(
    			Uri.withAppendedPath(AKNotepad.Notes.CONTENT_NODEID_SILENT_URI, catchNote.id), cv, null, null);
    }
    
    /**
     * Inserts a new row and parses its _id from the URI the provider returns. The reminder is then
     * set against that _id.
     */
    private long insertLocal(CatchNote catchNote)
    {
    	ContentValues cv = catchNote.getContentValues();

   		Uri uri = mContext.getContentResolver().insert(AKNotepad.Notes.CONTENT_SILENT_URI, cv);
   		long id = ContentUris.parseId(uri);
   		
   		setLocalReminder(catchNote, id);

    	return id;
    }
    
    /**
     * Does nothing for a null note. Otherwise it always cancels any alarm on the note's URI, then
     * schedules a new one only for a reminder time later than now. A past or zero reminder time,
     * such as 0, leaves the note with no alarm. Both intents pass update_db as false.
     */
    private void setLocalReminder(CatchNote catchNote, long id)
    {
    	if (catchNote != null) {
    		Uri uri = ContentUris.withAppendedId(AKNotepad.Notes.CONTENT_URI, id);
    		Intent i;

    		// disable existing alarm
	        i = new Intent("com.android.intent.action.CANCEL_ALARM", uri);
	        i.putExtra("update_db", false);
	        mContext.startService(i);
	        
	        if (catchNote.reminderTime > System.currentTimeMillis()) {
		        // schedule the reminder
		        i = new Intent("com.android.intent.action.SET_ALARM", uri, mContext, InitializeRemindersService.class);
				i.putExtra("reminder_date", catchNote.reminderTime);
				i.putExtra("title", catchNote.getTitle());
				i.putExtra("note", catchNote.getText());
				i.putExtra("toast", false);
				i.putExtra("update_db", false);
				mContext.startService(i);
	        }
    	}
    }
    
    /**
     * True if the nodeId lookup returns at least one row. A null cursor counts as not found.
     */
    private boolean existsLocal(String nodeId)
    {
    	boolean result = false;
    	Cursor query =
   			mContext.getContentResolver().query(Uri.withAppendedPath(AKNotepad.Notes.CONTENT_NODEID_URI, nodeId),
   				new String [] {"_id"}, null, null, null);
   		if (query != null) {
   			if (query.moveToFirst()) {
   				result = true;
   			}
   			query.close();
   		}
   		
   		return result;
    }
    
    /**
     * Queries the same URI as getSyncStatusLocal, so any row that entered the merge can be
     * reloaded by its _id. Returns null when no row matches or the cursor is null.
     */
    private CatchNote load(SyncStatus syncStatus)
    {
        CatchNote catchNote = null;
        Cursor cursor =
        	mContext.getContentResolver().query(
       			AKNotepad.Notes.CONTENT_SHOW_DELETED_URI, PROJECTION_NOTE,
       			"_id = ?", new String[] { Long.toString(syncStatus._id) }, null);
        if (cursor != null) {
	        if(cursor.moveToFirst()) {
	            int idxNodeid = cursor.getColumnIndex("nodeid");
	            int idxCreated = cursor.getColumnIndex("created");
	            int idxLastModified = cursor.getColumnIndex("modified");
	            int idxReminderTime = cursor.getColumnIndex("reminder_date");
	            int idxNote = cursor.getColumnIndex("note");
	            int idxServerModifiedAt = cursor.getColumnIndex("server_modified_at");
	            int idxApiPendingOp = cursor.getColumnIndex("api_pending_op");
		        int idxTitle = cursor.getColumnIndex("title");
                int idxHasTitle = cursor.getColumnIndex("has_title");
	
	           	String nodeId = cursor.getString(idxNodeid);
	           	long created = cursor.getLong(idxCreated);
	           	long modified = cursor.getLong(idxLastModified);
	            long reminderTime = cursor.getLong(idxReminderTime);
	            String text = cursor.getString(idxNote);
	            long serverModifiedAt = cursor.getInt(idxServerModifiedAt);
	            int apiPendingOp = cursor.getInt(idxApiPendingOp);
	            String title = cursor.getString(idxTitle);
                int hasTitle = cursor.getInt(idxHasTitle);
	
	            catchNote = new CatchNote.Builder()
		   			.id(nodeId)
		   			.creationTime(created)
		   			.modificationTime(modified)
		   			.reminderTime(reminderTime)
		   			.text(text)
		   			.serverModifiedAt(serverModifiedAt)
		   			.apiPendingOp(apiPendingOp)
		   			.title(title)
                    .hasTitle(hasTitle)
		   			.build();
	        }
	        cursor.close();
        }
        return catchNote;
    }
    
    /**
     * True when the reloaded row has any non-zero pending op. A missing row counts as unmodified,
     * so the caller deletes it locally by _id.
     */
    private boolean isLocalModified(SyncStatus syncStatus)
    {
    	boolean result = false;
        CatchNote catchNote = load(syncStatus);
        if ((catchNote != null) && (catchNote.apiPendingOp != 0)) {
        	result = true;
        }
        return(result);
    }
    
    /**
     * Returns the _id of the first row with this nodeId, or -1 when none is found or the query
     * returns null.
     */
    private long getIdForNodeId(String nodeId)
    {
    	long _id = -1;

    	Cursor query =
   			mContext.getContentResolver().query(Uri.withAppendedPath(AKNotepad.Notes.CONTENT_NODEID_URI, nodeId),
   				new String [] {"_id"}, null, null, null);
   		if (query != null) {
   			if (query.moveToFirst()) {
   				int idxId = query.getColumnIndex("_id");
   				_id = query.getLong(idxId);
   			}
   			query.close();
   		}
    	
    	return(_id);
    }
    
    /**
     * Returns null when getSyncV2 reports anything but 1, so the caller can tell a failed call
     * from an empty server list.
     */
    private List<SyncStatus> getSyncStatusRemote(CatchAPI catchAPI)
    	throws JSONException, Exception, ParseException, IOException,
    		AuthenticationException
    {
        List<SyncStatus> syncStatusList = new ArrayList<SyncStatus>();
        if (catchAPI.getSyncV2(syncStatusList) != 1) {
        	return (null);
        }
        
        return(syncStatusList);
    }
	
	/**
	 * Builds one SyncStatus per local row, in provider order, before sorting. An empty or null
	 * cursor yields an empty list, which makes every server note a download.
	 */
	private List<SyncStatus> getSyncStatusLocal()
	{
	    List<SyncStatus> syncStatusList = new ArrayList<SyncStatus>();
	    Cursor cursor =
	    	mContext.getContentResolver().query(
	    		AKNotepad.Notes.CONTENT_SHOW_DELETED_URI, PROJECTION_SYNC, null, null, null);
	    if(cursor != null) {
		    if(cursor.moveToFirst()) {
	            int idxId = cursor.getColumnIndex("_id");
	            int idxNodeId = cursor.getColumnIndex("nodeid");
	            int idxServerModifiedAt = cursor.getColumnIndex("server_modified_at");
	            int idxApiPendingOp = cursor.getColumnIndex("api_pending_op");
	
	            do{	            	
		            SyncStatus syncStatus = new SyncStatus(
		            		cursor.getLong(idxId),
		            		cursor.getString(idxNodeId),
		            		cursor.getLong(idxServerModifiedAt),
		            		cursor.getInt(idxApiPendingOp));
		            syncStatusList.add(syncStatus);
	            }while(cursor.moveToNext());
		        
	        }
	    	cursor.close();
	    }
		return(syncStatusList);
	}
	
    private void sync_trace(String msg)
    {
    	if (mLoggingEnabled)
    		Log.d("AKCatchSync", msg);
    }
    
    /**
     * Returns 0 when logging is off, so the timing calls skip the clock and every difference is 0.
     */
    private long sync_timestamp()
    {
        return (mLoggingEnabled ? System.currentTimeMillis() : 0);
    }
}
