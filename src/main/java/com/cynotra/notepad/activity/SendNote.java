/*
 * Activity that shares one note as plain text. It accepts only ACTION_SEND whose data URI starts
 * with the notes content URI, and finishes at once otherwise. It then reads the note's title and
 * text. For SEND_METHOD 0, the default, it builds a send intent and starts the chooser made by
 * createShareChooser, then finishes. createShareChooser turns each activity that can take the send
 * intent into its own package-targeted copy, carrying the same subject and text.
 */
package com.cynotra.notepad.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.cynotra.notepad.Notes;
import com.cynotra.notepad.R;

import java.util.ArrayList;
import java.util.List;

public final class SendNote extends Activity {

    private String noteText;
    private String noteTitle;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent activityIntent = getIntent();
        final String intentAction = activityIntent.getAction();
        final Uri intentData = activityIntent.getData();
        // The check is a string prefix test. A note URI under the notes content URI passes, while
        // a missing URI or any action other than ACTION_SEND ends the activity before the query.
        if (!Intent.ACTION_SEND.equals(intentAction)
                || intentData == null
                || !intentData.toString().startsWith(Notes.CONTENT_URI.toString())) {
            finish();
            return;
        }
        
        final Cursor cursor = managedQuery(intentData,
                new String[] {"title", "note"},
                null, null, null);
        // When no row matches, noteTitle and noteText stay null, and the intent below is built
        // with those nulls.
        if (cursor.moveToFirst()) {
            noteTitle = cursor.getString(0);
            noteText = cursor.getString(1);
        }
        
        // Only method 0 is handled, and other values fall through the switch with no action.
        final int method = activityIntent.getIntExtra("SEND_METHOD", 0);
        switch (method) {
        case 0: {
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, noteText);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.title_email_subject), noteTitle));
            sendIntent.setType("text/plain");
            final Intent targetedShareIntent = createShareChooser(sendIntent, getString(R.string.menu_share));
            // createShareChooser returns null when no app can take the send. Nothing is started
            // then, but the activity still finishes.
            if (targetedShareIntent != null) {
                startActivity(targetedShareIntent);
            }
            finish();
            }
            break;
        
        }
    }

    private Intent createShareChooser(final Intent originalIntent, final String shareText) {
        final List<Intent> targetedShareIntents = new ArrayList<Intent>();

        // Flag 0 asks for every matching activity. Each ResolveInfo is one activity, so a package
        // offering two share activities yields two intents with the same package.
        final List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(originalIntent, 0);
        try {
            getPackageName();

            for (ResolveInfo resolveInfo : resInfo) {
                final String packageName = resolveInfo.activityInfo.packageName;
                final Intent intent = new Intent(originalIntent.getAction());
                intent.setType(originalIntent.getType());
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        originalIntent.getCharSequenceExtra(Intent.EXTRA_SUBJECT));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // Pinning each copy to its package makes the chooser show every app as a separate
                // entry.
                intent.setPackage(packageName);
                intent.putExtra(Intent.EXTRA_TEXT,
                        originalIntent.getCharSequenceExtra(Intent.EXTRA_TEXT));
                targetedShareIntents.add(intent);
            }

        } catch (Exception e) {
            Log.e(getString(R.string.app_name), "caught an exception processing activity info", e);
        }

        Intent chooserIntent = null;
        if (targetedShareIntents.size() > 0) {
            // The first intent becomes the chooser's main target, and the rest go in
            // EXTRA_INITIAL_INTENTS. For example, three matches give one main target and two
            // extras, and an empty list returns null.
            chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), shareText);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            targetedShareIntents.toArray(new Parcelable[] { }));
        }

        return chooserIntent;
    }
}
