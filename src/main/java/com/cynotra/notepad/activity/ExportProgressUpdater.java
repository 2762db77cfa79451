package com.cynotra.notepad.activity;

import com.cynotra.notepad.R;

/**
 * Shows, on the UI thread, the name of the file the export is writing.
 */
final class ExportProgressUpdater implements Runnable {
    private final ExportImportNotes notes;

    ExportProgressUpdater(final ExportImportNotes notes) {
        this.notes = notes;
    }

    @Override
    public void run() {
        notes.taskInfoView.setText(String.format(
                notes.getString(R.string.message_export_progress), notes.currentFileName));
    }
}
