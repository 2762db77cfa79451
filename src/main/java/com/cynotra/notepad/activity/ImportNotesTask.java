package com.cynotra.notepad.activity;

/**
 * Runs the import of the chosen folder's text files on the worker thread that ExportImportNotes
 * starts.
 */
final class ImportNotesTask implements Runnable {
    private final ExportImportNotes notes;

    ImportNotesTask(final ExportImportNotes notes) {
        this.notes = notes;
    }

    @Override
    public void run() {
        ExportImportNotes.importNotes(notes);
    }
}
