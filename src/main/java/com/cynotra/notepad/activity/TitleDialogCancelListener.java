/*
 * Dialog click listener whose onClick does nothing; the NoteEdit it receives is kept in a field.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class TitleDialogCancelListener implements android.content.DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialog, int which)
    {
    }

    TitleDialogCancelListener(NoteEdit noteEdit)
    {
        this.noteEdit = noteEdit;
    }

    final NoteEdit noteEdit;
}
