package com.cynotra.notepad.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynotra.notepad.R;

/**
 * Handles the upgrade data migrations for versions 7, 8 and/or 9 of AK
 * Notepad.
 *
 */
public class Migrator extends Activity {
    ProgressBar progressBar;

    TextView subtextView;

    SharedPreferences preferences;

    // Counters used to calculate the rough percentage of the migration
    // completed
    int migratedNotesCount;

    int migratedPrefsCount;

    /*
     * The total number of distinct migrations to be performed. e.g. if only the
     * v7 migration is needed migrationCount=1, but if the v7, v8 and v9
     * migrations are all needed migrationCount=3
     */
    int migrationCount;

    int step = 0;

    String lastMessage;

    /**
     * Handles the main work of running each step of the migration.
     */
    Handler handler = new MigrationHandler(this);

    /**
     * Returns the value just set, always 0.
     */
    static int resetMigratedNotesCount(Migrator migrator) {
        migrator.migratedNotesCount = 0;
        return 0;
    }

    static int resetMigratedPrefsCount(Migrator migrator) {
        migrator.migratedPrefsCount = 0;
        return 0;
    }

    /**
     * Logs the migration time and continues to the passcode screen or the
     * note list.
     */
    static void finishMigration(Migrator migrator) {
        migrator.logMessage("migration complete after "
                + (System.currentTimeMillis() - migrator.startTime) + "ms");
        Intent intent = new Intent();
        // Users with a passcode go to the passcode screen before any note is shown.
        if (migrator.preferences.getBoolean("passcode_preference", false)) {
            intent.setAction("com.cynotra.intent.action.ENTER_PASSCODE");
        } else {
            intent.setClass(migrator, NoteList.class);
            // CLEAR_TOP removes activities above an existing NoteList instead of stacking another
            // copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        migrator.startActivity(intent);
        migrator.finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.migration);
        progressBar = (ProgressBar) findViewById(R.id.migration_progress);
        subtextView = (TextView) findViewById(R.id.migration_subtext);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        migrationCount = 0;
        // The flags are checked from newest to oldest, so the earliest needed migration sets the
        // first step: 0 for v7, 2 for v8, 4 for v9, and 5 when no flag is set. For example,
        // needing v8 and v9 gives migrationCount 2 and first step 2.
        int firstStepKey = 5;
        if (preferences.getBoolean("key_v9_migration_needed", false)) {
            migrationCount++;
            firstStepKey = 4;
        }
        if (preferences.getBoolean("key_v8_migration_needed", false)) {
            migrationCount++;
            firstStepKey = 2;
        }
        if (preferences.getBoolean("key_v7_migration_needed", false)) {
            migrationCount++;
            firstStepKey = 0;
        }

        // The handler now starts the work of running the appropriate migration
        // steps
        logMessage("beginning migration");
        // Set just before the first message is sent, so the time logged in finishMigration()
        // covers only the handler's steps.
        startTime = System.currentTimeMillis();
        handler.sendEmptyMessage(firstStepKey);
    }

    long startTime;

    /**
     * Prevents the user from triggering actions, such as running search or
     * leaving with the back key, while the migration is taking place.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Consuming both the down and up events stops back and search from acting until
        // finishMigration() moves on.
        if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                || (keyCode == KeyEvent.KEYCODE_BACK)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Prevents the user from triggering actions, such as running search or
     * leaving with the back key, while the migration is taking place.
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                || (keyCode == KeyEvent.KEYCODE_BACK)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    final void logMessage(final String message) {
        Log.i(getString(R.string.app_name), message);
    }
}
