/*
 * Keeps note widgets filled. Update requests from the system go to UpdateService with the widget
 * IDs in the "widget_ids" extra, and deleted widgets have their stored note ID and color removed.
 * For each widget, UpdateService looks up the note through the notes content provider, chooses a
 * layout from the stored color, and pushes a RemoteViews whose text opens the note when tapped.
 * NoteWidgetConf and WidgetColorListener start the same service for a single widget after it is
 * configured.
 */
package com.cynotra.notepad.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.cynotra.notepad.Notes;
import com.cynotra.notepad.R;

public class NoteWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d("NoteWidgetProvider", "onUpdate");
		// The lookup and drawing run in UpdateService, which receives the same ID array.
		context.startService(new Intent(context, NoteWidgetProvider.UpdateService.class)
		.putExtra("widget_ids", appWidgetIds));
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.d("NoteWidgetProvider", "onDeleted");
		for (int appWidgetId : appWidgetIds) {
			NoteWidgetConf.clearWidgetPrefs(context, appWidgetId);
		}
	}

	public static class UpdateService extends Service {

		@Override
		public void onStart(Intent intent, int startId) {
			Log.d("NoteWidget.UpdateService", "onStart()");
			if (intent != null) {
				int[] appWidgetIds = intent.getIntArrayExtra("widget_ids");
				for (int appWidgetId : appWidgetIds) {
					noteId = NoteWidgetConf.getWidgetNoteId(this, appWidgetId);
					color = NoteWidgetConf.getWidgetColor(this, appWidgetId);

					String text;
					// text is "none" when no note has been picked or the cursor cannot move to its
					// first row. It is null when the query returns no cursor or no rows, which
					// later switches to the error layout.
					if (noteId != null) {
						Cursor noteCursor = 
								getContentResolver().query(
										Uri.withAppendedPath(Notes.CONTENT_URI, noteId), 
										projection, null, null, null);
						if (noteCursor!=null && noteCursor.getCount() != 0) {
							if (noteCursor.moveToFirst()) {
								// Column 1 of projection is "note".
								text = noteCursor.getString(1);
							} else {
								text = "none";
							}
						} else {
							text = null;
						}
						if (noteCursor != null) noteCursor.close();
					} else {
						text = "none";
					}

					int layout = R.layout.note_widget_layout;
					// Maps stored colors to layouts; null and any other value, including "yellow",
					// keep the default layout.
					if(color != null) {
						if (color.equals("pink")) {
							layout = R.layout.note_widget_pink_layout;
						} else if (color.equals("black")){ 
							layout = R.layout.note_widget_black_layout;
						} else if (color.equals("green")) {
							layout = R.layout.note_widget_green_layout;
						} else if (color.equals("white")) {
							layout = R.layout.note_widget_plain_layout;
						} 
					} 

					// build the widget update
					RemoteViews updateViews = new RemoteViews(getPackageName(), layout);

					if (text != null) {
						Uri noteUri = Uri.parse(Notes.CONTENT_URI + "/" + noteId);
						// The request code 0 is shared, but intents for different notes differ in
						// their data URI, so they get separate PendingIntents.
						PendingIntent clickPI = PendingIntent.getActivity(this, 0, 
								new Intent(Intent.ACTION_VIEW, noteUri), 0);

						updateViews.setTextViewText(R.id.appwidget_text, text);
						updateViews.setOnClickPendingIntent(R.id.appwidget_text, clickPI);
					} else {
						// In the error case the view is rebuilt on the default layout regardless
						// of color, with no click action.
						updateViews = new RemoteViews(getPackageName(), R.layout.note_widget_layout);
						updateViews.setTextViewText(R.id.appwidget_text, this.getString(R.string.error_message));
					}

					Log.d("NoteWidget.UpdateService", "update built");

					// push widget update
					AppWidgetManager appWidgetManager = AppWidgetManager
							.getInstance(this);
					// Replaces the widget's whole view with this update.
					appWidgetManager.updateAppWidget(appWidgetId, updateViews);
					Log.d("NoteWidget.UpdateService", "widget updated");
				}
			}
			stopSelf();
		}

		@Override
		public IBinder onBind(Intent intent) {
			// We don't need to bind to this service
			return null;
		}
		/**
		 * Reassigned for each widget in the loop before being read.
		 */
		private String noteId;
		private String color;
	}

	/**
	 * Column order matters, because onStart reads the note text by index 1.
	 */
	static final String[] projection = new String[] {
		"_id", 
		"note", 
		"title", 
		"reminder_date"
	};
}
