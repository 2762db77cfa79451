package com.lorrebex.auth;

import android.content.ContentValues;

/**
 * A note as sync moves it between the notes provider and the server. nodeId is the server's id,
 * "-1" until the note is uploaded; pendingOp is the local change still to send (0 none, 1 edit,
 * 2 delete).
 */
public final class Note {
	public String nodeId;
	public long reminderDate;
	public int pendingOp;
	long created;
	long modified;
	long serverModifiedAt;
	String title;
	String note;
	int hasTitle;

	public Note(NoteBuilder pBuilder) {
		nodeId = pBuilder.nodeId;
		created = pBuilder.createdAt;
		modified = pBuilder.modifiedAt;
		reminderDate = pBuilder.reminderDate;
		note = pBuilder.content == null ? "" : pBuilder.content.toString();
		serverModifiedAt = pBuilder.serverModifiedAt;
		pendingOp = pBuilder.pendingOp;
		title = pBuilder.title == null ? "" : pBuilder.title;
		hasTitle = pBuilder.hasTitle;
	}

	public final String getTitle() {
		return title;
	}

	public final String getNote() {
		return note;
	}

	/** The columns of the notes provider's notes table. */
	public final ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("nodeid", nodeId);
		values.put("title", title);
		values.put("note", note);
		values.put("created", created);
		values.put("modified", modified);
		values.put("reminder_date", reminderDate);
		values.put("server_modified_at", serverModifiedAt);
		values.put("api_pending_op", pendingOp);
		values.put("has_title", hasTitle);
		return values;
	}
}
