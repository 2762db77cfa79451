package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class DismissClickListener2 implements android.content.DialogInterface.OnClickListener
{

    /**
     * Empty: the dialog button closes the dialog with no further action.
     */
    public final void onClick(DialogInterface dialog, int which)
    {
    }

    DismissClickListener2(NoteEdit noteEdit)
    {
        this.noteEdit = noteEdit;
    }

    final NoteEdit noteEdit;
}
