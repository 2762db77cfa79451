package com.cynotra.notepad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynotra.notepad.activity.NoteListActivity;
import com.lorrebex.server.NotesServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (not a test; surefire runs it only when named): mvn -q test -Dtest=Start.
 * With the stand-in notes server up, it starts the app from NoteList's MAIN/LAUNCHER intent,
 * follows the screens it opens and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Rule
	public NotesServerRule server = new NotesServerRule();

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity shown = null;
		while (intent != null) {
			String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
			shown = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
			// background work (the migration, the label rebuild) gets its time
			for (int i = 0; i < 600 && !shown.isFinishing() && (i < 10 || name.endsWith(".Migrator")); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			intent = shown.isFinishing() ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() : null;
		}
		System.out.println("Screen: " + shown.getClass().getSimpleName());
		if (shown instanceof NoteListActivity) {
			ListView list = ((NoteListActivity) shown).getListView();
			ListAdapter notes = list.getAdapter();
			System.out.println(notes.getCount() + " notes" + (notes.isEmpty() ? ": " + ((TextView) shown.findViewById(android.R.id.empty)).getText() : ""));
			for (int i = 0; i < notes.getCount(); i++)
				System.out.println("  " + ((TextView) notes.getView(i, null, list).findViewById(R.id.note_title)).getText());
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog instanceof AlertDialog)
				System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle());
	}
}
