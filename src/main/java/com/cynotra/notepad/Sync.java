package com.cynotra.notepad;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Provides the content URI for sync data.
 */
public final class Sync implements BaseColumns {

    /**
     * Same authority as Notes and Labels, with the path segment "sync".
     */
    public static final Uri CONTENT_URI = 
    	Uri.parse("content://com.cynotra.provider.AKNotepad/sync");
}
