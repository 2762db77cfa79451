package com.cynotra.notepad.service;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cynotra.notepad.Notes;

/**
 * Runs on the service's background looper and rescans all reminders.
 */
final class ReminderHandler extends Handler {
	final InitializeRemindersService service;
	
	public ReminderHandler(InitializeRemindersService service, Looper looper) {
		super(looper);
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg) {
		Cursor cursor;
		
		// select all pending reminders from the database
    	String where = "reminder_date > " + System.currentTimeMillis();
		// Only reminders later than now are rescheduled. Cursor columns follow PROJECTION: 0 _id,
		// 1 title, 2 note, 3 reminder_date.
		cursor = service.getContentResolver().query(Notes.CONTENT_URI, InitializeRemindersService.PROJECTION, where, null, null);
		
		// if there are entries
		if (cursor.moveToFirst()) {
			do {
				synchronized (service) {
					// A per-note URI gives each alarm its own pending intent.
					service.uri = Uri.parse(Notes.CONTENT_URI + "/" + cursor.getString(0));
					service.title = cursor.getString(1);
					service.note = cursor.getString(2);
					// No toast during a rescan. The same date is written back to the database.
					service.scheduleAlarm(cursor.getLong(3), false, true);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		
        // Stops the service unless a newer start request is pending.
        service.stopSelf(msg.arg1);
	}
}
