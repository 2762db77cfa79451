/*
 * Drives the migration as a chain of messages on this handler. Messages 0, 2 and 4 each label a
 * step, reset the bar and counters, and start that step's task. Messages 1 and 3 fill the bar, log
 * the counts and pick the next step from the v8 and v9 flags in the preferences. Message 5 hands
 * over to Migrator.finishMigration. A next step is sent only from 1 or 3, so steps run one after
 * another.
 */
package com.cynotra.notepad.activity;

import android.os.Handler;
import android.os.Message;

import com.cynotra.notepad.R;

/**
 * Runs Migrator's steps: 0 starts the v7 task, 2 the v8 task, 4 the v9 task; 1 and 3 (a task
 * done) go on to the next needed step; 5 finishes the migration.
 */
final class MigrationHandler extends Handler {
    final Migrator migrator;

    MigrationHandler(Migrator migrator) {
        this.migrator = migrator;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
            startStep(R.string.migration_step_v7);
            new V7MigrationTask(migrator).execute();
            break;
        case 2:
            startStep(R.string.migration_step_v8);
            // A single unit, which endStep fills with getMax.
            migrator.progressBar.setMax(1);
            new V8MigrationTask(migrator, (byte) 0).execute();
            break;
        case 4:
            startStep(R.string.migration_step_v9);
            new V9MigrationTask(migrator).execute();
            break;
        case 1:
        case 3:
            endStep();
            // v8 is considered only after v7 (1); after v8 (3) the v9 flag decides. Example: 1
            // with v8 false and v9 true sends 4.
            if (msg.what == 1 && migrator.preferences.getBoolean("key_v8_migration_needed", false)) {
                sendEmptyMessage(2);
            } else if (migrator.preferences.getBoolean("key_v9_migration_needed", false)) {
                sendEmptyMessage(4);
            } else {
                sendEmptyMessage(5);
            }
            break;
        case 5:
            Migrator.finishMigration(migrator);
            break;
        default:
            super.handleMessage(msg);
        }
    }

    private void startStep(int what) {
        migrator.step++;
        migrator.lastMessage = migrator.getString(R.string.migration_step, migrator.step, migrator.migrationCount, migrator.getString(what));
        migrator.subtextView.setText(migrator.lastMessage);
        migrator.progressBar.setProgress(0);
        Migrator.resetMigratedNotesCount(migrator);
        Migrator.resetMigratedPrefsCount(migrator);
    }

    private void endStep() {
        migrator.progressBar.setProgress(migrator.progressBar.getMax());
        migrator.logMessage(migrator.lastMessage + ": " + migrator.migratedPrefsCount + " of " + migrator.migratedNotesCount + " rows");
    }
}
