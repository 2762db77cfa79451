/*
 * Dialog button handler: whichever button was pressed, it closes the dialog and starts the
 * activity for the intent that Feedback builds from the application context.
 */
package com.cynotra.notepad.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import com.cynotra.util.Feedback;

final class SendFeedbackClickListener implements DialogInterface.OnClickListener {
    final NoteListActivity noteListActivity;

    SendFeedbackClickListener(NoteListActivity noteListActivity) {
        this.noteListActivity = noteListActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed before launching, so it closes even when no app takes the
        // intent.
        dialog.dismiss();
        Intent intent = (new Feedback(noteListActivity.getApplicationContext())).getIntent(null);
        // If no app handles the feedback intent, the exception is swallowed and nothing visible
        // happens.
        try {
            noteListActivity.startActivity(intent);
        }
        catch(ActivityNotFoundException _ex) { }
    }
}
