/*
 * Drives the note widget through Robolectric's widget manager. Creating a widget or starting an
 * update queues UpdateService starts, which runUpdates runs by hand. NoteWidgetConf stores the
 * picked note and colour under the keys note_widget_id_<id> and note_widget_color_<id>. Once a
 * note is picked, the widget shows its text in that colour and opens the note when tapped. It
 * follows edits, and shows the error text on yellow once the note is deleted. Deleting the widget
 * removes both keys, and with a passcode on, configuration is refused.
 */
package com.cynotra.notepad.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.cynotra.notepad.Notes;
import com.cynotra.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class NoteWidgetTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
	private final ShadowAppWidgetManager widgets = shadowOf(manager);
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private Uri addNote(String text) {
		ContentValues values = new ContentValues();
		values.put("title", "t");
		values.put("note", text);
		return app.getContentResolver().insert(Notes.CONTENT_URI, values);
	}

	/** Runs the UpdateService starts the code queued, as the system would; returns how many. */
	private int runUpdates() {
		// Every queued service start is taken off the queue, including starts for other services,
		// which are skipped without running. Each UpdateService start gets its own new service
		// instance.
		int n = 0;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (!NoteWidgetProvider.UpdateService.class.getName().equals(i.getComponent().getClassName())) continue;
			Robolectric.buildService(NoteWidgetProvider.UpdateService.class, i).create().startCommand(0, 1);
			n++;
		}
		return n;
	}

	/**
	 * First checks that the configure action resolves to NoteWidgetConf, then launches that
	 * activity with the widget id extra.
	 */
	private NoteWidgetConf startConf(int widgetId) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		assertEquals(NoteWidgetConf.class.getName(),
				app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return Robolectric.buildActivity(NoteWidgetConf.class, intent).setup().get();
	}

	/** Taps the note row and hands back the note list's answer, as the user picking it. */
	private void pickNote(NoteWidgetConf conf, Uri note) {
		// Row 0 of the configuration list is the note row. It asks for a note with ACTION_PICK on
		// the notes URI, and the result hands back the note URI as data.
		conf.getListView().performItemClick(null, 0, 0);
		Intent pick = shadowOf(conf).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(Notes.CONTENT_URI, pick.getData());
		shadowOf(conf).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(note));
	}

	/** Taps the colour row and the colour's item in its dialog. */
	private void pickColour(NoteWidgetConf conf, int item) {
		// Row 1 is the colour row. Its dialog lists the colours, with item 1 giving "pink" and
		// item 2 green in the tests below.
		conf.getListView().performItemClick(null, 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getListView().performItemClick(null, item, item);
		// The preference posts its dismiss to the dialog's window, which never runs here.
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The widget layout's root is expected to be a TextView holding the note text.
	 */
	private TextView widgetView(int id) {
		return (TextView) widgets.getViewFor(id);
	}

	/**
	 * Assumes the background is a plain ColorDrawable; any other drawable makes the cast throw.
	 */
	private int background(int id) {
		return ((ColorDrawable) widgetView(id).getBackground()).getColor();
	}

	@Test
	public void configureShowsPickedNoteInItsColourAndOpensIt() {
		Uri note = addNote("buy milk");
		// Creating the widget queues one update, which shows "none" before any note is set.
		int id = widgets.createWidget(NoteWidgetProvider.class, R.layout.note_widget_layout);
		assertEquals(1, runUpdates());
		assertEquals("none", widgetView(id).getText().toString());

		NoteWidgetConf conf = startConf(id);
		// A colour before any note pushes nothing and confirms nothing.
		pickColour(conf, 1);
		// The colour is saved for the widget at once, but without a note no update is queued and
		// the result stays cancelled.
		assertEquals("pink", prefs.getString("note_widget_color_" + id, null));
		assertEquals(0, runUpdates());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(conf).getResultCode());

		pickNote(conf, note);
		// Picking the note pushes one update and returns RESULT_OK with the widget id. The widget
		// host requires that result to keep the new widget.
		assertEquals(1, runUpdates());
		assertEquals("buy milk", widgetView(id).getText().toString());
		assertEquals(app.getResources().getColor(R.color.pink), background(id));
		assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
		assertEquals(id, shadowOf(conf).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		// Tapping the widget starts ACTION_VIEW on the picked note.
		widgetView(id).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(note, open.getData());
	}

	@Test
	public void widgetFollowsEditsShowsErrorForGoneNoteAndDeletionClearsSettings() {
		Uri note = addNote("first");
		int id = widgets.createWidget(NoteWidgetProvider.class, R.layout.note_widget_layout);
		NoteWidgetConf conf = startConf(id);
		pickNote(conf, note);
		pickColour(conf, 2);
		runUpdates();
		assertEquals(app.getResources().getColor(R.color.green), background(id));

		// What NoteEdit does after a save and after a delete.
		Intent update = new Intent(app, NoteWidgetProvider.UpdateService.class).putExtra("widget_ids",
				manager.getAppWidgetIds(new ComponentName(app, NoteWidgetProvider.class)));
		ContentValues values = new ContentValues();
		values.put("note", "edited");
		// The edit alone changes nothing on the widget. The update only shows once the service is
		// started with the widget ids and runUpdates runs it.
		app.getContentResolver().update(note, values, null, null);
		app.startService(update);
		runUpdates();
		assertEquals("edited", widgetView(id).getText().toString());

		app.getContentResolver().delete(note, null, null);
		app.startService(update);
		runUpdates();
		// With the note gone, the widget shows the error message on yellow instead of the chosen
		// green.
		assertEquals(app.getString(R.string.error_message), widgetView(id).getText().toString());
		assertEquals(app.getResources().getColor(R.color.yellow), background(id));

		// The deletion broadcast is addressed to the provider class, and idling the looper
		// delivers it.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setClass(app, NoteWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.contains("note_widget_id_" + id));
		assertFalse(prefs.contains("note_widget_color_" + id));
	}

	@Test
	public void passcodeRefusesConfiguration() {
		// With the passcode preference on, configuration opens the disabled-widget dialog instead
		// of the list.
		prefs.edit().putBoolean("passcode_preference", true).commit();
		int id = widgets.createWidget(NoteWidgetProvider.class, R.layout.note_widget_layout);
		NoteWidgetConf conf = startConf(id);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_widget_disabled_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Its positive button finishes the activity with RESULT_CANCELED and stores no note for
		// the widget.
		assertTrue(conf.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(conf).getResultCode());
		assertNull(prefs.getString("note_widget_id_" + id, null));
	}
}
