/*
 * Reacts to changes in one widget's color preference while NoteWidgetConf is open: once that
 * widget has a note, it redraws the widget through UpdateService and marks the configuration
 * result OK.
 */
package com.cynotra.notepad.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;

final class WidgetColorListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	final NoteWidgetConf conf;
	final String prefKey;
	
	WidgetColorListener(NoteWidgetConf conf, String prefKey) {
		this.conf = conf;
		this.prefKey = prefKey;
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The listener sees every preference change, but only its own widget's color key counts.
		if (prefKey.equals(key)) {
			// Before a note is picked there is nothing to redraw, and the result stays canceled.
			if (NoteWidgetConf.getWidgetNoteId(conf, conf.appWidgetId) != null) {
				int[] appWidgetIds = new int[] { conf.appWidgetId };

				conf.startService(new Intent(conf, NoteWidgetProvider.UpdateService.class)
						.putExtra("widget_ids", appWidgetIds));

				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, conf.appWidgetId);
				conf.setResult(Activity.RESULT_OK, resultValue);
			}
		}
	}
}
