package com.cynotra.notepad.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.cynotra.notepad.R;
import com.cynotra.util.TextUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Handles exporting/importing notes to/from the SD card. In order to support
 * multiple export files, the files are stored in subdirectories of a main
 * export directory on the SD card named by the date and time (formatted as
 * yyyy-MM-dd-HHmmss) when the export of that batch of files was started. All
 * the note files in each subdirectory are therefore all exported at the same
 * time.
 *
 */
public class ExportImportNotes extends Activity {
    /**
     * Evaluated once when the class loads, so a storage path that changes while the process is
     * running is not picked up.
     */
    static final String EXPORT_DIRECTORY = Environment
            .getExternalStorageDirectory() + File.separator + "AK_Notepad_Exported_Notes";

    static final String[] NOTE_PROJECTION = new String[] {
        "_id", "note",
        "title", };

    private GoogleAnalyticsTracker tracker;

    Handler handler = new Handler();

    String statusMessage;

    TextView taskInfoView;

    Intent intent;

    String currentFileName;

    String folderPath;

    /**
     * Writes each note to its own text file in a new, time-stamped
     * subdirectory of the export directory.
     */
    static void exportNotes(ExportImportNotes notes) {
        boolean success = false;
        // Seconds are the finest unit in the folder name, so two exports started within the same
        // second resolve to the same directory.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
        File exportDir = new File(EXPORT_DIRECTORY + File.separator
                + format.format(Calendar.getInstance().getTime()));
        // mkdirs() returns false when the directory cannot be created and also when it already
        // exists. Either way nothing is written and the unsuccessful message is shown.
        if (exportDir.mkdirs()) {
            Cursor cursor = notes.managedQuery(notes.intent.getData(),
                    NOTE_PROJECTION, null, null, null);
            // A missing or empty result leaves success false, so exporting zero notes reports the
            // unsuccessful message.
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                int noteColumn = cursor.getColumnIndex("note");
                int titleColumn = cursor.getColumnIndex("title");
                boolean exported = false;
                try {
                    do {
                        String note = cursor.getString(noteColumn);
                        String title = cursor.getString(titleColumn);
                        // Make the title usable as a file name
                        notes.currentFileName = title
                                .substring(0, Math.min(255, title.length()))
                                .replaceAll("[\\\\/:*?\"<>|]", "_")
                                .replaceAll("[\t\n\f\r]", " ") + ".txt";
                        // This runs on a worker thread, so the progress text is posted to the UI
                        // thread through the handler.
                        notes.handler.post(new ExportProgressUpdater(notes));
                        File noteFile = new File(exportDir + File.separator
                                + notes.currentFileName);
                        // The return value is not needed, because exists() is true whether the
                        // file was just created or was already there. Notes whose cleaned titles
                        // match share one file, and the later note overwrites the earlier one.
                        noteFile.createNewFile();
                        if (noteFile.exists()) {
                            FileWriter writer = new FileWriter(noteFile);
                            try {
                                writer.write(note);
                            } finally {
                                writer.close();
                            }
                            exported = true;
                        }
                    } while (cursor.moveToNext());
                    // Reached only when every row was processed without an IOException. Success
                    // also needs at least one file to have been written.
                    success = exported;
                } catch (IOException e) {
                    // A failed write makes the whole export unsuccessful
                }
            }
        }
        if (success) {
            notes.statusMessage = notes.getString(R.string.message_export_succesful);
        } else {
            notes.statusMessage = notes.getString(R.string.message_export_unsuccesful);
        }
        notes.showStatus();
    }

    /**
     * Creates a new note from each text file in the chosen folder.
     */
    static void importNotes(ExportImportNotes notes) {
        // listFiles() returns null when the path is not a readable directory. In that case nothing
        // is imported and success stays true.
        File[] files = new File(notes.folderPath)
                .listFiles(new FileExtensionFilter(notes, ".txt"));
        boolean success = true;
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // Strip the ".txt" extension
                notes.currentFileName = name.substring(0, name.length() - 4);
                notes.handler.post(new ImportProgressUpdater(notes));
                try {
                    String note = TextUtil.readFile(file);
                    // A row is inserted first, then filled by the update below through the
                    // returned URI.
                    Uri uri = notes.getContentResolver().insert(
                            notes.getIntent().getData(), null);
                    ContentValues values = new ContentValues();
                    values.put("modified", System.currentTimeMillis());
                    values.put("title", TextUtil.summarize(note));
                    values.put("note", note);
                    values.put("has_title", 1);
                    notes.getContentResolver().update(uri, values, null, null);
                } catch (IOException e) {
                    // A toast can only be made on the UI thread, so it is posted like the progress.
                    final String message = String.format(
                            notes.getString(R.string.error_cannot_read_file), file.getName());
                    notes.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(notes, message, Toast.LENGTH_LONG).show();
                        }
                    });
                    // One unreadable file marks the whole import unsuccessful, but the loop still
                    // imports the remaining files.
                    success = false;
                }
            }
        }
        if (success) {
            notes.statusMessage = notes.getString(R.string.message_import_succesful);
        } else {
            notes.statusMessage = notes.getString(R.string.message_import_unsuccesful);
        }
        notes.showStatus();
    }

    /**
     * The work of this method is in a separate thread, but to update the GUI
     * from such a thread must be done in the main UI thread using a Handler.
     */
    final void showStatus() {
        handler.post(new StatusUpdater(this));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the singleton Tracker instance.
        tracker = GoogleAnalyticsTracker.getInstance();
        // Initialize tracker using the GA account's tracking ID.
        tracker.start(getString(R.string.google_analytics_code), 30, this);
        tracker.trackPageView("/ExportImportNotes");

        // Set up progress display
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.dialog_progress);
        setProgressBarVisibility(true);
        taskInfoView = (TextView) findViewById(R.id.task_info);

        intent = getIntent();
        final String action = intent.getAction();

        if ("com.android.intent.action.EXPORT".equals(action)) {
            // Export notes to a subdirectory of the main export directory on
            // the SD card, with the name of the subdirectory being the current
            // date and time.
            setTitle(getString(R.string.title_export_preference));

            // Export does file I/O for every note, so it runs off the UI thread. Results come back
            // through the handler.
            Thread exportNotesThread = new Thread(new ExportNotesTask(this));
            exportNotesThread.start();
        } else if ("com.android.intent.action.IMPORT".equals(action)) {
            // Let the user choose the folder from which the notes are to be
            // imported.
            final Intent getFolderPathIntent = new Intent(
                    "com.android.intent.action.GET_FOLDER_PATH");
            getFolderPathIntent.putExtra(
                    "activityTitle",
                    getString(R.string.title_pick_import_folder));
            // Request code 0 is the one onActivityResult() handles.
            startActivityForResult(getFolderPathIntent, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tracker != null) {
            tracker.stop();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        switch (requestCode) {
        case 0:
            if (resultCode == Activity.RESULT_OK) {
                folderPath = data
                        .getStringExtra("folderPath");
                // Without a folderPath extra no import starts, and the progress screen stays open.
                if (folderPath != null) {
                    setTitle(getString(R.string.title_import_preference));

                    Thread importNotesThread = new Thread(new ImportNotesTask(this));
                    importNotesThread.start();
                }
            } else {
                // Cancelling the folder picker also closes this screen, since there is nothing to
                // import.
                finish();
            }
            break;
        default:
            break;
        }
    }
}
