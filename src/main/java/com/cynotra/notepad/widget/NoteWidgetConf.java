/*
 * Configuration screen for a newly placed note widget. It lets the user pick the note the widget
 * shows and a color, storing both in the default shared preferences under keys ending in the
 * widget ID. The result is set to canceled first and becomes OK only after a note is picked,
 * either in onActivityResult or on a later color change, so leaving before picking keeps it
 * canceled. Picking goes through PickClickListener and onActivityResult, while color changes reach
 * WidgetColorListener. The static helpers let NoteWidgetProvider read and delete the same keys.
 */
package com.cynotra.notepad.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.cynotra.notepad.R;

public class NoteWidgetConf extends PreferenceActivity {

	/**
	 * Stays INVALID_APPWIDGET_ID when the launching intent carries no ID; WidgetColorListener also
	 * reads it.
	 */
	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private WidgetColorListener colorListener;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set first so that backing out, or the finish below, reports canceled to the widget host.
		setResult(RESULT_CANCELED); 

		// get widget ID + verify
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// finish only schedules the close; the rest of onCreate still runs.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { 
			finish();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		PreferenceScreen rootPrefScreen = getPreferenceManager().createPreferenceScreen(this);

		PreferenceScreen noteSelect = getPreferenceManager().createPreferenceScreen(this);
		noteSelect.setOnPreferenceClickListener(new PickClickListener(this));
		noteSelect.setTitle(getString(R.string.widget_title_note));
		noteSelect.setSummary(getString(R.string.widget_summary_note));
		rootPrefScreen.addPreference(noteSelect);

		// color preference keyed by the widget ID
		ListPreference colorSelect = new ListPreference(this);
		colorSelect.setEntries(R.array.entries_themes_preference);
		colorSelect.setEntryValues(R.array.entryvalues_themes_preference);
		colorSelect.setDialogTitle(R.string.title_themes_preference);
		// The key is, for example, note_widget_color_42 for widget 42, so each widget keeps its
		// own color, and the ListPreference saves the chosen value under it.
		colorSelect.setKey("note_widget_color_"+ appWidgetId);
		// "yellow" matches no branch in the update service's layout choice, so it shows the
		// default layout.
		colorSelect.setDefaultValue("yellow");
		colorSelect.setTitle(getString(R.string.widget_title_color));
		colorSelect.setSummary(getString(R.string.widget_summary_color));
		rootPrefScreen.addPreference(colorSelect);
		String prefKey = "note_widget_color_"+ appWidgetId;

		// Pushes color changes to the widget once a note has been picked. Held in a field, as the
		// preferences keep their listeners only weakly.
		colorListener = new WidgetColorListener(this, prefKey);
		prefs.registerOnSharedPreferenceChangeListener(colorListener);

		// now set the preference screen (the view I mean)
		setPreferenceScreen(rootPrefScreen);

		// With a passcode on, dialog 0 tells the user the widget is disabled, and its OK button
		// finishes the activity.
		boolean passcodeActive = prefs.getBoolean("passcode_preference", false);

		if (passcodeActive) showDialog(0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 0:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.dialog_widget_disabled_title)
			.setMessage(R.string.dialog_widget_disabled_message)
			.setPositiveButton(android.R.string.ok, new ConfDismissListener(this))
			.create();
			break;
		// Unknown dialog IDs create nothing.
		default: 
			dialog = null;
		}
		return dialog;
	}

	/**
	 * NoteWidgetProvider.onDeleted calls this so a removed widget leaves no keys behind.
	 */
	static void clearWidgetPrefs(Context context, int appWidgetId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.remove("note_widget_id_" + 		appWidgetId);
		editor.remove("note_widget_color_" + 	appWidgetId);

		editor.commit();
	}

	/**
	 * Null means no note has been picked for this widget yet; both the update service and
	 * WidgetColorListener branch on that.
	 */
	static String getWidgetNoteId(Context context, int appWidgetId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("note_widget_id_"+ appWidgetId , null);
	}

	/**
	 * Null when no color was ever saved for this widget.
	 */
	static String getWidgetColor(Context context, int appWidgetId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("note_widget_color_"+ appWidgetId , null);
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// The last segment of the picked URI is taken as the note ID: a URI ending in /7 gives
			// "7", which the update service later appends to Notes.CONTENT_URI.
			case REQUESTCODE_PICK_NOTE:
				Uri noteUri = data.getData();
				String noteId = noteUri.getLastPathSegment();

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NoteWidgetConf.this);

				SharedPreferences.Editor editor = prefs.edit();

				editor.putString("note_widget_id_"+ appWidgetId, noteId);
				// Committed before the service starts, because the service reads the ID back from
				// preferences.
				editor.commit();

				int[] appWidgetIds = new int[] { appWidgetId };

				startService(new Intent(NoteWidgetConf.this, NoteWidgetProvider.UpdateService.class)
				.putExtra("widget_ids", appWidgetIds));

				// make sure we pass back the original appWidgetId
				Intent resultValue = new Intent();
				// The host expects the widget ID in the OK result.
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(RESULT_OK, resultValue);
				break;
			}
		} else {
			// A cancelled pick leaves the stored note and the result unchanged.
			Log.w("NoteWidgetConf", "Warning: activity result not ok");
		}
	}

	static final int REQUESTCODE_PICK_NOTE = 1;

}
