package com.cynotra.notepad.activity;

import com.cynotra.notepad.R;

/**
 * Shows, on the UI thread, the name of the file the import is reading.
 */
final class ImportProgressUpdater implements Runnable {
    private final ExportImportNotes notes;

    ImportProgressUpdater(final ExportImportNotes notes) {
        this.notes = notes;
    }

    @Override
    public void run() {
        notes.taskInfoView.setText(String.format(
                notes.getString(R.string.message_import_progress), notes.currentFileName));
    }
}
