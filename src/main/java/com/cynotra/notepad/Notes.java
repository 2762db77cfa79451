/*
 * Gathers the content URIs for reaching notes through a content provider; every constant shares
 * the AKNotepad authority and differs only in its last path segment, and the class adds nothing
 * beyond the _ID and _COUNT column names from BaseColumns.
 */
package com.cynotra.notepad;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Provides android features for storing and retrieving notes using static
 * constants.
 */
public final class Notes implements BaseColumns {

    /**
     * Labels and Sync use the same authority string, so changing it here means changing it in
     * those classes too, or their URIs stop reaching the same provider.
     */
    public static final Uri CONTENT_URI = 
    	Uri.parse("content://com.cynotra.provider.AKNotepad/notes");

    public static final Uri SHOW_DELETED_URI =
    		 Uri.parse("content://com.cynotra.provider.AKNotepad/notes_show_deleted");

    public static final Uri SILENT_URI = 
    		Uri.parse("content://com.cynotra.provider.AKNotepad/notes_silent");

    public static final Uri SILENT_DELETE_URI =
    		Uri.parse("content://com.cynotra.provider.AKNotepad/notes_silent_delete");
    
    public static final Uri BACKUP_URI =
    		Uri.parse("content://com.cynotra.provider.AKNotepad/backup_notes");

    public static final Uri BACKUP_SILENT_URI =
    		Uri.parse("content://com.cynotra.provider.AKNotepad/backup_notes_silent");
    
    public static final Uri NODE_ID_URI = 
    		Uri.parse("content://com.cynotra.provider.AKNotepad/notes_nodeid");

    public static final Uri NODE_ID_SILENT_URI = 
    		Uri.parse("content://com.cynotra.provider.AKNotepad/notes_nodeid_silent");
    
    public static final Uri NODE_ID_SILENT_DELETE_URI = 
    		Uri.parse("content://com.cynotra.provider.AKNotepad/notes_nodeid_silent_delete");
    
    public static final Uri LABELS_URI =
    		Uri.parse("content://com.cynotra.provider.AKNotepad/notes_labels");
    
    public static final Uri RESET_SERVER_MODIFIED_AT_URI =
    		Uri.parse("content://com.cynotra.provider.AKNotepad/reset_server_modified_at");
}
