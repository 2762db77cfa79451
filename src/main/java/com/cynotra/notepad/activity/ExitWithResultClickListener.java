/*
 * Dialog click listener that ends the NoteEdit activity, returning RESULT_CANCELED with the note
 * URI as the result intent's action.
 */
package com.cynotra.notepad.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class ExitWithResultClickListener implements android.content.DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialog, int which)
    {
        // The note URI travels as the intent's action string.
        noteEdit.setResult(Activity.RESULT_CANCELED, (new Intent()).setAction(noteEdit.noteUri.toString()));
        // setResult comes first so the result is already in place when finish hands it back.
        noteEdit.finish();
    }

    ExitWithResultClickListener(NoteEdit noteEdit)
    {
        this.noteEdit = noteEdit;
    }

    final NoteEdit noteEdit;
}
