package com.cynotra.notepad.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.cynotra.notepad.R;

/**
 * AlarmHandler class: Receiving alarm broadcasts and shows notifications. A pending intent is 
 * fired which will take the user to view the note.
 */
public class AlarmHandler extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CharSequence title = intent.getCharSequenceExtra("title");
		CharSequence note = intent.getCharSequenceExtra("note");
		
		// A missing note becomes empty so the substring below cannot fail. The text is cut to at
		// most 50 characters: a 120-character note shows its first 50, a 30-character note shows
		// all 30. A missing title still appears as "null" in the ticker.
		if (note == null) {
			note = "";
		}

		// get ready for notification
		String noteText = note.toString().substring(0, Math.min(50, note.length()));
		
		// get the notification manager for scheduling notification
		NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// pending intent when clicking on the notification - takes the user to view note
		Intent i = new Intent(Intent.ACTION_VIEW, intent.getData());
		// Pending intents are matched by action and data, so each note URI gets its own. Flags 0
		// reuse an existing matching one.
		PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);
		
		// notification ticker about the notification
		String ticker = context.getString(R.string.note_reminder_notification) + " " + title;
		
		// create the notification
		Notification n = new Notification(R.drawable.ic_notification, ticker, System.currentTimeMillis());
		
		// Get preferences for alarm ringtone, vibration and LED colour.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		// When no ringtone has been chosen, the system notification sound is used.
		String ringtone = settings.getString("ringtone_preference", "content://settings/system/notification_sound");
		n.sound = Uri.parse(ringtone);

		String ledColour = settings.getString("led_color_preference", "green");
		boolean vibrate = settings.getBoolean("vibrate_preference", true);
		
		// Any value other than blue, yellow or magenta, including "green", gives green.
		if (ledColour.equals("blue")) {
			n.ledARGB = Color.BLUE;
		} else if (ledColour.equals("yellow")) {
			n.ledARGB = Color.YELLOW;
		} else if (ledColour.equals("magenta")) {
			n.ledARGB = Color.MAGENTA;
		} else {
			n.ledARGB = Color.GREEN;
		}

		// The LED blinks 1 second on, 2 seconds off.
		n.ledOnMS = 1000;
		n.ledOffMS = 2000;
		if (vibrate) {
			// Pattern: wait 100 ms, vibrate 250 ms, pause 100 ms, vibrate 500 ms.
			n.vibrate = new long[] {100, 250, 100, 500};
		}

		n.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
				
		// set the content
		n.setLatestEventInfo(context, title, noteText, pi);		
		// The ID comes from the current time truncated to int, plus a constant; overflow wraps.
		// Notifications posted in different milliseconds get different IDs, so a new reminder does
		// not replace an earlier one.
		mgr.notify((int) System.currentTimeMillis() + 2131558445, n);
	}
}
