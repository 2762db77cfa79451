package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class CancelClickListener implements android.content.DialogInterface.OnClickListener
{

    /**
     * Empty: the button only closes the dialog.
     */
    public final void onClick(DialogInterface dialoginterface, int i)
    {
    }

    CancelClickListener(NoteEdit noteedit)
    {
        noteEdit = noteedit;
    }

    final NoteEdit noteEdit;
}
