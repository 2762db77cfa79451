/*
 * Reads the text from the dialog's title_edit field and, if NoteEdit has a cursor, saves it with
 * has_title 1 through the note URI. It then shows the text in titleView, keeps it in
 * NoteEdit.title, refreshes the title and logs a TitleEdited event.
 */
package com.cynotra.notepad.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.cynotra.notepad.R;

final class TitleDialogClickListener implements android.content.DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialog, int which)
    {
        String title = ((EditText)dialogView.findViewById(R.id.title_edit)).getText().toString();
        // Without a cursor the typed text is dropped and nothing is written or shown.
        if(noteEdit.cursor != null)
        {
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("has_title", Integer.valueOf(1));
            noteEdit.getContentResolver().update(noteEdit.noteUri, values, null, null);
            noteEdit.titleView.setText(title);
            noteEdit.title = title;
            NoteEdit.refreshTitle(noteEdit);
            noteEdit.analytics.trackEvent("NoteEdit", "TitleEdited", "", 0);
        }
    }

    TitleDialogClickListener(NoteEdit noteEdit, View view)
    {
        this.noteEdit = noteEdit;
        dialogView = view;
    }

    final NoteEdit noteEdit;
    final View dialogView;
}
