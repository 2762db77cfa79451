/*
 * Click listener that opens the new-note screen through ACTION_INSERT on the notes collection URI,
 * then records an analytics event for the click.
 */
package com.cynotra.notepad.activity;

import android.content.Intent;
import android.view.View;

import com.cynotra.notepad.Notes;

final class AddNoteClickListener implements View.OnClickListener {
    final NoteListActivity noteListActivity;

    AddNoteClickListener(NoteListActivity noteListActivity) {
        this.noteListActivity = noteListActivity;
    }

    @Override
    public final void onClick(View v) {
        // Any activity registered for ACTION_INSERT on this URI can take the request, and no
        // result is expected back.
        noteListActivity.startActivity(new Intent(Intent.ACTION_INSERT, Notes.CONTENT_URI));
        noteListActivity.tracker.trackEvent("NoteListActivity", "ClickedAddNote", "", 0);
    }
}
