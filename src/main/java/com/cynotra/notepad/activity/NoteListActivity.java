/*
 * Lists notes from the provider, filtered by a label and sorted by title or modified date, and
 * opens the tapped note or, for a pick, returns it. onCreate sets up the cursors, adapter and
 * top-bar buttons and starts a label rebuild if one is still pending. Except when picking, it then
 * checks in turn for a changelog, a sync conversion, the shutdown notice, an account reminder and
 * a server notice. listUri and sortOrder are the shared state that refreshList reads each time it
 * requeries. updateSyncAnimation, run on resume, turns the sync button while sync_service_syncing
 * holds, and a SYNC_STATE receiver is registered only while resumed.
 */
package com.cynotra.notepad.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cynotra.notepad.Labels;
import com.cynotra.notepad.Notes;
import com.cynotra.notepad.R;
import com.cynotra.notepad.widget.NoteWidgetProvider;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.lorrebex.account.Account;
import com.lorrebex.api.CatchNotification;
import com.lorrebex.api.NotificationReceiver;
import com.lorrebex.sync.SyncService;

/**
 * The note list behind com.cynotra.intent.action.NOTE_LIST, and the note picker for ACTION_PICK.
 * Dialogs: 0 label rebuild, 1 delete, 2 changelog, 3 sync conversion, 4 shutdown notice, 5 feedback,
 * 6 server notice.
 */
public class NoteListActivity extends ListActivity {
    /**
     * _id is required by the CursorAdapter and supplies the id in clicks; the other four feed the
     * adapter's bindings.
     */
    static final String[] noteColumns = { "_id", "title", "created", "modified", "reminder_date" };

    GoogleAnalyticsTracker tracker;
    /**
     * Passed to the label rebuild thread and sent message 5 by onCreate for the shutdown notice;
     * the messages land in NoteListActivityHandler.
     */
    final Handler handler = new NoteListActivityHandler(this);
    /**
     * Replaced by refreshList on each label or order change.
     */
    Cursor notesCursor;
    /**
     * Created in onCreateDialog(0); null until that dialog is first shown.
     */
    ProgressDialog rebuildDialog;
    /**
     * Toggled between notes.modified DESC and notes.title DESC, and persisted under
     * preferences_sort_order.
     */
    String sortOrder;

    /**
     * All notes, or one label's notes URI chosen in the labels submenu; refreshList queries it.
     */
    private Uri listUri = Notes.CONTENT_URI;
    private Cursor labelsCursor;
    private SubMenu labelsMenu;
    /**
     * Set by a long press before dialog 1 is built with it.
     */
    private Uri deleteUri;
    private NoteCursorAdapter adapter;
    private CatchNotification notice;
    /**
     * Registered only while resumed; see onResume and onPause.
     */
    private final SyncStateReceiver syncStateReceiver = new SyncStateReceiver(this, (byte) 0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notes_list);

        tracker = GoogleAnalyticsTracker.getInstance();
        // 30 is the dispatch period passed to the tracker.
        tracker.start(getString(R.string.google_analytics_code), 30, this);
        tracker.trackPageView("/NoteListActivity");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The default shows the most recently modified note first.
        sortOrder = prefs.getString("preferences_sort_order", "notes.modified DESC");
        // the daily check for server notices is set up on the first start
        if (!prefs.getBoolean(NotificationReceiver.KEY_NOTIFICATION_SCHEDULE_SET, false)) {
            sendBroadcast(new Intent(NotificationReceiver.ACTION_SET_NOTIFICATION_SCHEDULE, null, this, NotificationReceiver.class));
        }
        notesCursor = managedQuery(listUri, noteColumns, null, null, sortOrder);
        // created and modified both bind to R.id.note_date; NoteCursorViewBinder decides what that
        // view shows.
        adapter = new NoteCursorAdapter(this, this, notesCursor,
                new String[] { "title", "created", "modified", "reminder_date" },
                new int[] { R.id.note_title, R.id.note_date, R.id.note_date, R.id.note_reminder });
        adapter.setViewBinder(new NoteCursorViewBinder(this));
        setListAdapter(adapter);
        getListView().setTextFilterEnabled(true);
        // When the screen is started from a search, the query becomes the list's filter text.
        getListView().setFilterText(getIntent().getStringExtra(SearchManager.QUERY));
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                deleteUri = ContentUris.withAppendedId(Notes.CONTENT_URI, id);
                // The dialog's delete listener captures deleteUri when it is built, so the cached
                // dialog is removed to be rebuilt with this note's URI; otherwise it would delete
                // the note chosen first.
                removeDeleteDialog();
                showDialog(1);
                // Returning true consumes the press, so no item click follows.
                return true;
            }
        });
        // Column 0 gives the menu item id and column 1 its title in onPrepareOptionsMenu.
        labelsCursor = managedQuery(Labels.CONTENT_URI, new String[] { "_id", "title" }, null, null, null);

        findViewById(R.id.topbar_add).setOnClickListener(new AddNoteClickListener(this));
        ImageButton sync = (ImageButton) findViewById(R.id.topbar_sync);
        sync.setOnClickListener(new SyncClickListener(this));
        sync.getViewTreeObserver().addOnGlobalLayoutListener(new SyncButtonLayoutListener(this));

        // The label rebuild runs on each start until preferences_labels_rebuilt becomes true.
        if (!prefs.getBoolean("preferences_labels_rebuilt", false)) {
            NoteUpdateThread rebuild = new NoteUpdateThread(this, handler);
            showDialog(0);
            // showDialog(0) has just built rebuildDialog through onCreateDialog, so it can be
            // sized; the max is the row count of the thread's cursor.
            rebuildDialog.setMax(rebuild.cursor.getCount());
            // Started after the dialog is ready, so its progress has somewhere to go.
            rebuild.start();
        }

        // the note picker shows the list only
        if (Intent.ACTION_PICK.equals(getIntent().getAction()))
            return;

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Shown only after an update, not a fresh install, and once per versionCode. Example:
            // with 11 stored and versionCode 12, it is shown and 12 is stored; the next start
            // skips it.
            if (info.lastUpdateTime > info.firstInstallTime
                    && prefs.getInt("preferences_changelog_version_shown", 0) < info.versionCode) {
                // Stored before showing, so closing the dialog any way still counts as seen.
                prefs.edit().putInt("preferences_changelog_version_shown", info.versionCode).commit();
                showDialog(2);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // won't happen
        }

        boolean signedIn = Account.create(this).isLoggedIn();
        if (!signedIn && prefs.getBoolean("key_v8_migration_sync", false)) {
            // The flag is cleared first, so dialog 3 appears at most once.
            prefs.edit().putBoolean("key_v8_migration_sync", false).commit();
            showDialog(3);
        }
        if (prefs.getBoolean("preferences_show_shutdown_notice", true)) {
            // The notice stays on until preferences_show_shutdown_notice is false.
            handler.sendEmptyMessage(5);
        }

        long reminder = prefs.getLong("preferences_account_reminder_timestamp", 0);
        // 0 means no reminder; a due one opens the sign-in disambiguation screen, and only for a
        // signed-out user. Example: a timestamp an hour ago with no account opens it.
        if (!signedIn && reminder > 0 && reminder <= System.currentTimeMillis()) {
            Intent signIn = new Intent("com.cynotra.intent.SignIn.action.DISAMBIGUATION");
            signIn.putExtra("com.cynotra.intent.SignIn.extra.ACCOUNT_REMINDER", true);
            startActivity(signIn);
        }

        // a server notice that the user has not answered yet
        notice = CatchNotification.getActiveNotification(this);
        if (notice != null) {
            showDialog(6);
            CatchNotification.setNotificationState(this, notice, 1, null, tracker);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the pair balanced;
        // updateSyncAnimation then catches any change missed while paused.
        registerReceiver(syncStateReceiver, new IntentFilter("com.cynotra.intent.action.SYNC_STATE"));
        updateSyncAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(syncStateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tracker != null)
            tracker.stop();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Uri uri = ContentUris.withAppendedId(Notes.CONTENT_URI, id);
        // For a pick, the note's URI goes back as the result data and the list closes; otherwise
        // the note opens.
        if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
            setResult(RESULT_OK, new Intent().setData(uri));
            finish();
        } else {
            startActivity(new Intent("com.cynotra.intent.action.VIEW_NOTE", uri));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1 comes back from settings after a backup was restored
        if (resultCode == 1)
            refreshList(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids 1 to 6 are matched in onOptionsItemSelected; 4 is the labels submenu, whose
        // entries use group 1.
        menu.add(0, 1, 0, R.string.list_menu_add).setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, 2, 0, R.string.list_menu_sync).setIcon(android.R.drawable.ic_menu_rotate);
        menu.add(0, 3, 0, R.string.list_menu_sort_title).setIcon(android.R.drawable.ic_menu_sort_alphabetically);
        labelsMenu = menu.addSubMenu(0, 4, 0, R.string.list_menu_labels).setIcon(android.R.drawable.ic_menu_agenda);
        menu.add(0, 5, 0, R.string.list_menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, 6, 0, R.string.list_menu_feedback).setIcon(android.R.drawable.ic_menu_send);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The entry offers the other order: when sorted by title, it reads sort by date.
        menu.findItem(3).setTitle("notes.title DESC".equals(sortOrder) ? R.string.list_menu_sort_date : R.string.list_menu_sort_title);
        // Rebuilt each time the menu opens so added or removed labels show; id 0 means all notes,
        // and any other id is a label _id.
        labelsMenu.clear();
        labelsMenu.add(1, 0, 0, R.string.list_all_notes);
        // An empty labels cursor leaves only the all-notes entry.
        if (labelsCursor.moveToFirst()) {
            do {
                labelsMenu.add(1, labelsCursor.getInt(0), 0, labelsCursor.getString(1));
            } while (labelsCursor.moveToNext());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == 1) {
            // Example: label 7 gives Labels.CONTENT_URI plus 7/notes; entry 0 returns to all
            // notes.
            listUri = (item.getItemId() == 0) ? Notes.CONTENT_URI
                    : Uri.withAppendedPath(Labels.CONTENT_URI, item.getItemId() + "/notes");
            refreshList(this);
            return true;
        }
        switch (item.getItemId()) {
            case 1 :
                // Menu entries reuse the top-bar listeners, passing no view.
                new AddNoteClickListener(this).onClick(null);
                return true;
            case 2 :
                new SyncClickListener(this).onClick(null);
                return true;
            case 3 :
                // Flips between title and modified order and saves it for the next start.
                sortOrder = "notes.title DESC".equals(sortOrder) ? "notes.modified DESC" : "notes.title DESC";
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("preferences_sort_order", sortOrder).commit();
                refreshList(this);
                return true;
            case 5 :
                // Request code 0; onActivityResult looks only at the result code.
                startActivityForResult(new Intent(this, NotePreference.class), 0);
                return true;
            case 6 :
                showDialog(5);
                return true;
            default :
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0 :
                rebuildDialog = new ProgressDialog(this);
                rebuildDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                rebuildDialog.setMessage(getString(R.string.list_rebuild_labels));
                // Not cancelable, so the rebuild dialog cannot be backed out of.
                rebuildDialog.setCancelable(false);
                return rebuildDialog;
            case 1 :
                // deleteUri is bound now, which is why removeDeleteDialog runs before each show.
                return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.list_delete_title)
                .setMessage(R.string.list_delete_message)
                .setPositiveButton(android.R.string.ok, new DeleteNoteListener(this, deleteUri))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
            case 2 :
                return new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.changelog_dialog_title)
                .setView(LayoutInflater.from(this).inflate(R.layout.changelog, null))
                .setPositiveButton(android.R.string.ok, new ChangelogOkListener(this))
                .setOnCancelListener(new ChangelogCancelListener(this))
                .create();
            case 3 :
                return new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.list_conversion_title)
                .setMessage(R.string.list_conversion_message)
                .setPositiveButton(R.string.list_conversion_sign_in, new SyncConversionPositiveListener(this))
                .setNegativeButton(R.string.list_not_now, new SyncConversionNegativeListener(this))
                .setOnCancelListener(new SyncConversionCancelListener(this))
                .create();
            case 4 :
                return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.list_notice_title)
                .setMessage(R.string.list_notice_message)
                .setPositiveButton(R.string.list_notice_install, new InstallCatchPositiveListener(this))
                .setNegativeButton(R.string.list_not_now, new InstallCatchNegativeListener(this))
                .setOnCancelListener(new InstallCatchCancelListener(this))
                .create();
            case 5 :
                return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_email)
                .setTitle(R.string.list_feedback_title)
                .setMessage(R.string.list_feedback_message)
                .setPositiveButton(R.string.list_feedback_send, new SendFeedbackClickListener(this))
                .setNegativeButton(R.string.list_not_now, new DismissClickListener(this))
                .create();
            case 6 :
                // Built from the notice field set in onCreate; the dismiss button and cancelling
                // both go through ServerNoticeDismissListener.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.list_server_notice_title)
                .setMessage(notice.message)
                .setNegativeButton(R.string.list_server_notice_dismiss, new ServerNoticeDismissListener(this, notice))
                .setOnCancelListener(new ServerNoticeDismissListener(this, notice));
                // a notice with a link offers to open it
                if (notice.uri != null && notice.uri.getScheme() != null)
                    builder.setPositiveButton(R.string.list_server_notice_open, new ServerNoticeOpenListener(this, notice));
                return builder.create();
            default :
                return super.onCreateDialog(id);
        }
    }

    /**
     * Requeries labels and notes, then matches the button's turning to the syncing preference.
     */
    static void updateAllDisplays(NoteListActivity activity) {
        reloadLabels(activity);
        refreshList(activity);
        activity.updateSyncAnimation();
    }

    static void reloadLabels(NoteListActivity activity) {
        // Refreshes the labels that onPrepareOptionsMenu lists.
        activity.labelsCursor.requery();
    }

    /**
     * Queries the list again, for the chosen label and order.
     */
    static void refreshList(NoteListActivity activity) {
        Cursor old = activity.notesCursor;
        // A fresh managed query with the current label URI and order.
        activity.notesCursor = activity.managedQuery(activity.listUri, noteColumns, null, null, activity.sortOrder);
        // changeCursor closes the old cursor, so the activity must stop managing it, or it would
        // later requery or deactivate a closed cursor.
        activity.adapter.changeCursor(activity.notesCursor);
        activity.stopManagingCursor(old);
    }

    /**
     * Turns the sync button while sync_service_syncing holds; when it stops, the turn under way
     * ends and SyncButtonAnimationListener frees the button.
     */
    void updateSyncAnimation() {
        ImageButton sync = (ImageButton) findViewById(R.id.topbar_sync);
        Animation turning = sync.getAnimation();
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sync_service_syncing", false)) {
            // A null animation means no turn is running, so repeated calls do not restart it.
            if (turning == null) {
                // One full turn per 1000 ms about the button's centre, repeated until sync stops.
                RotateAnimation turn = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                turn.setDuration(1000);
                turn.setRepeatCount(Animation.INFINITE);
                turn.setInterpolator(new LinearInterpolator());
                turn.setAnimationListener(new SyncButtonAnimationListener(this));
                // Clicks are blocked while turning, so a second sync cannot be started from the
                // button.
                sync.setClickable(false);
                sync.setFocusable(false);
                sync.startAnimation(turn);
            }
        } else if (turning != null) {
            // The current turn finishes instead of stopping midway.
            turning.setRepeatCount(0);
        }
    }

    /**
     * After a delete: the home-screen widgets show their notes again.
     */
    void onNotesChanged() {
        // Ids of every placed NoteWidgetProvider widget, so the service can redraw each.
        int[] widgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, NoteWidgetProvider.class));
        startService(new Intent(this, NoteWidgetProvider.UpdateService.class).putExtra("widget_ids", widgetIds));
    }

    void removeDeleteDialog() {
        // Drops the cached dialog 1 so the next showDialog(1) rebuilds it.
        removeDialog(1);
    }

    void startSync() {
        // SyncService does the work; this only sends the SYNC action.
        startService(new Intent(this, SyncService.class).setAction("com.cynotra.intent.action.SYNC"));
    }
}
