/*
 * Dialog click listener whose onClick is empty, so choosing it runs no code; it only stores the
 * NoteEdit it is given.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class CancelClickListener implements android.content.DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialog, int which)
    {
    }

    CancelClickListener(NoteEdit noteEdit)
    {
        this.noteEdit = noteEdit;
    }

    final NoteEdit noteEdit;
}
