package com.cynotra.notepad.activity;

/**
 * Runs the export of all notes on the worker thread that ExportImportNotes starts.
 */
final class ExportNotesTask implements Runnable {
    private final ExportImportNotes notes;

    ExportNotesTask(final ExportImportNotes notes) {
        this.notes = notes;
    }

    @Override
    public void run() {
        ExportImportNotes.exportNotes(notes);
    }
}
