/*
 * Dialog click listener that sets NoteEdit's reminder to now plus alarmInterval minutes, or starts
 * a date-time picker activity instead when alarmPending is set.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.Calendar;

final class ReminderDialogClickListener implements android.content.DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialog, int which)
    {
        // alarmPending is set by choosing index 5 in the interval list, where no fixed offset
        // applies.
        if(!noteEdit.alarmPending)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // alarmInterval 15 pressed at 10:00 schedules 10:15.
            calendar.add(Calendar.MINUTE, noteEdit.alarmInterval);
            noteEdit.setReminder(calendar);
            noteEdit.updateReminderDisplay();
        } else
        {
            noteEdit.startActivityForResult(new Intent("com.android.intent.action.PICK_DATE_TIME"), 0);
        }
    }

    ReminderDialogClickListener(NoteEdit noteEdit)
    {
        this.noteEdit = noteEdit;
    }

    final NoteEdit noteEdit;
}
