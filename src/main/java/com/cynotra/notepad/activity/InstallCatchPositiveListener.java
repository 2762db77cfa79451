/*
 * Positive-button listener for the InstallCatch dialog. It closes the dialog, opens the store
 * details page of another app's package with ACTION_VIEW, and logs the choice through the
 * activity's tracker.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class InstallCatchPositiveListener implements DialogInterface.OnClickListener {
    final NoteListActivity noteListActivity;

    InstallCatchPositiveListener(NoteListActivity noteListActivity) {
        this.noteListActivity = noteListActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        
        // installSource picks the link. Set to "android", it fails the equality test, so the
        // market details URI is the one opened.
        final String installSource = "android";
        Uri uri = "amazon".equals(installSource) ?
        Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.threebanana.notes")
        : 
        Uri.parse("market://details?id=com.threebanana.notes");
        
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The flag marks the opened store screen for removal when this task is reset, so
        // relaunching the app from the launcher shows the app rather than the store page.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        noteListActivity.startActivity(intent);
        noteListActivity.tracker.trackEvent("NoteListActivity", "InstallCatchDialogPositive", "", 0);
    }
}
