package com.cynotra.notepad.activity;

/**
 * Shows, on the UI thread, the status message of a finished export or import and ends the
 * progress display.
 */
final class StatusUpdater implements Runnable {
    private final ExportImportNotes notes;

    StatusUpdater(final ExportImportNotes notes) {
        this.notes = notes;
    }

    @Override
    public void run() {
        notes.setProgressBarVisibility(false);
        notes.taskInfoView.setText(notes.statusMessage);
    }
}
