/*
 * Turns the index picked in a reminder interval list into NoteEdit state: indexes 0 to 4 set a
 * fixed alarmInterval in minutes and clear alarmPending, and index 5 sets alarmPending.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class ReminderIntervalClickListener implements android.content.DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialog, int which)
    {
        // Any other index leaves both fields as they were.
        switch(which)
        {
        default:
            break;

        case 0:
            noteEdit.alarmInterval = 5;
            noteEdit.alarmPending = false;
            break;

        case 1:
            noteEdit.alarmInterval = 15;
            noteEdit.alarmPending = false;
            break;

        case 2:
            noteEdit.alarmInterval = 30;
            noteEdit.alarmPending = false;
            break;

        case 3:
            noteEdit.alarmInterval = 60;
            noteEdit.alarmPending = false;
            break;

        case 4:
            // 1440 minutes is one day.
            noteEdit.alarmInterval = 1440;
            noteEdit.alarmPending = false;
            break;

        case 5:
            // alarmInterval keeps its earlier value; ReminderDialogClickListener then opens the
            // picker instead of using it.
            noteEdit.alarmPending = true;
            break;
        }
    }

    ReminderIntervalClickListener(NoteEdit noteEdit)
    {
        this.noteEdit = noteEdit;
    }

    final NoteEdit noteEdit;
}
