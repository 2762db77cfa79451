package com.cynotra.notepad;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Provides the content URI for note labels
 * 
 */
public final class Labels implements BaseColumns {

	/**
	 * Uses the same provider authority as Notes and Sync.
	 */
	public static final Uri CONTENT_URI =
	 Uri.parse("content://com.cynotra.provider.AKNotepad/labels");
}
