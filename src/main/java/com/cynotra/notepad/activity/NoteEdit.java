/*
 * Views, edits or creates a single note held by a content provider, with the launching intent's
 * action mapped to an int state (0 edit, 1 insert, 2 view). onCreate resolves the note Uri, theme
 * and editor styling. onResume loads the row through a managed cursor into the editor and title
 * bar. onPause writes changes back through saveNote, or removes an empty new note through
 * deleteNote. The original text, title and reminder are captured at first load and carried across
 * restarts in the saved bundle, so saveNote can tell whether anything changed and discardNote can
 * restore the text. Menu items and dialogs keyed by small integer ids drive title edits,
 * reminders, sharing and deletion, and the nested LinedEditText reads the static lineColor and
 * showLines fields to rule lines beneath the text.
 */
package com.cynotra.notepad.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cynotra.notepad.Notes;
import com.cynotra.notepad.R;
import com.cynotra.notepad.service.InitializeRemindersService;
import com.cynotra.notepad.widget.NoteWidgetProvider;
import com.cynotra.util.TextUtil;
import com.lorrebex.account.Account;
import com.lorrebex.sync.SyncService;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * Activity for working with a single note. It can view a note
 * ("com.cynotra.intent.action.VIEW_NOTE"), view and edit a note
 * {@link Intent#ACTION_EDIT}, create a new note {@link Intent#ACTION_INSERT},
 * or create a note from shared text or a shared file {@link Intent#ACTION_SEND}.
 */
public class NoteEdit extends Activity {
    /**
     * Column order matters: loadNote reads by index (1 note, 2 title, 3 reminder_date, 4
     * owner_id), so reordering these entries changes what those reads return; deleteNote looks up
     * the title by column name instead.
     */
    private static final String[] PROJECTION = new String[] {
        "_id", // 0
        "note", // 1
        "title", // 2
        "reminder_date", // 3
        "owner_id", // 4
    };
    private EditText editor;
    TextView titleView;
    private TextView reminderView;
    /**
     * Text as first loaded or restored from the bundle; saveNote compares against it to skip
     * unchanged writes, and discardNote writes it back in edit state.
     */
    private String origContent;
    private String origTitle;
    /**
     * Reminder in epoch millis as first captured; 0 means both "no reminder" and "not yet
     * captured", so loadNote fills it only while it is still 0.
     */
    private long origReminder;
    /**
     * In insert state this points at the row created in onCreate or onResume; in edit and view
     * states it is the intent's data Uri.
     */
    Uri noteUri;
    /**
     * Managed cursor from the last loadNote; discardNote and deleteNote set it to null, which also
     * makes onPause skip its save-or-delete step.
     */
    Cursor cursor;
    // 0 = edit, 1 = insert, 2 = view
    int state;
    /**
     * An empty string means untitled: refreshTitle then shows the insert caption in insert state,
     * and saveNote summarizes the note text into a title for a new note.
     */
    String title;
    /**
     * Current reminder in epoch millis, 0 for none; updateReminderDisplay and onPrepareOptionsMenu
     * treat a time already past the same as none.
     */
    private long reminder;
    /**
     * Set by loadNote from the row's owner_id; in view state it decides whether the Edit, Reminder
     * and Delete items are visible.
     */
    private boolean isOwner;
    /**
     * Both fields are reset to 5 and false each time the reminder dialog (id 2) is built.
     */
    int alarmInterval;
    boolean alarmPending;

    /**
     * Static so LinedEditText can read it; its constructor copies lineColor, so this must be
     * assigned before any LinedEditText is constructed.
     */
    static int lineColor;
    static boolean showLines;
    private static String theme;

    GoogleAnalyticsTracker analytics;

    /**
     * A sync starts only when all of these hold: the account loginType is not "none", a
     * ConnectivityManager is available, there is an active network, and the sync preference
     * (default true) is on. For example, with no active network nothing is started and the change
     * waits for a later sync.
     */
    private void requestSync() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        boolean online = false;
        Account account = Account.create(this);
        if (!"none".equals(account.loginType) && cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(this);
                if (prefs.getBoolean("sync_enable_preference", true)) {
                    online = true;
                }
            }
        }
        if (online) {
            Intent intent = new Intent(this, SyncService.class);
            intent.setAction("com.cynotra.intent.action.SYNC");
            startService(intent);
        }
    }

    // Files under the application's own data directory are not read into notes
    private boolean isInAppDataDir(File file) throws IOException {
        // Canonical paths resolve ".." segments and symbolic links before the comparison, and the
        // appended separator keeps a sibling directory such as base + "2" from matching the prefix
        // test.
        String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Initialize analytics
        analytics = GoogleAnalyticsTracker.getInstance();
        // Starts the tracker with the code from resources and a dispatch argument of 30, then
        // records this screen as a page view.
        analytics.start(getString(R.string.google_analytics_code), 30, this);
        analytics.trackPageView("/NoteEdit");

        // Get default theme
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read into a static field; any value other than pink, black, white or green falls through
        // to the yellow colors below.
        theme = prefs.getString("themes_preference", "yellow");
        showLines = prefs.getBoolean("line_preference", true);

        title = "";

        Intent intent = getIntent();
        String action = intent.getAction();

        // Setup up global vars
        if (icicle != null) {
            // restoring after orientation change
            origContent = icicle.getString("origContent");
            origTitle = icicle.getString("origTitle");
            origReminder = icicle.getLong("origReminder");
            title = icicle.getString("savedTitle");
            reminder = icicle.getLong("savedReminder");
            try {
                // When savedUri was not stored (an insert whose text was empty), getString returns
                // null and Uri.parse throws, so a fresh row is inserted under the launching
                // intent's data Uri instead.
                noteUri = Uri.parse(icicle.getString("savedUri"));
            } catch (Exception e) {
                noteUri = getContentResolver().insert(intent.getData(), null);
            }
            // The restored state overrides whatever the intent action would pick, so a view opened
            // as read-only stays read-only after rotation.
            state = icicle.getInt("savedState");
        } else if (Intent.ACTION_EDIT.equals(action)
                || "com.cynotra.intent.action.VIEW_NOTE".equals(action)) {
            // state and noteUri
            if (Intent.ACTION_EDIT.equals(action)) {
                // Requested to edit: set that state, and the data being edited.
                state = 0;
            } else {
                // Requested to view: set that state, and the data being viewed.
                state = 2;
            }
            // Edit and view work on the existing row named by the intent; no row is created here.
            noteUri = intent.getData();
        } else if (Intent.ACTION_INSERT.equals(action)) {
            // Requested to insert: set that state, and create a new entry
            // in the container.
            state = 1;
            // An empty row is created at once so there is a Uri to save into; onPause deletes it
            // again if the user leaves it empty.
            noteUri = getContentResolver().insert(intent.getData(), null);

            // If we were unable to create a new note, then just finish
            // this activity. A RESULT_CANCELED will be sent back to the
            // original activity if they requested a result.
            if (noteUri == null) {
                finish();
                return;
            }

            // The new entry was created, so assume all will end well and
            // set the result to be returned.
            setResult(RESULT_OK, (new Intent()).setAction(noteUri.toString()));
        } else if (Intent.ACTION_SEND.equals(action)) {
            // Shared content is written into a new row immediately, so the later insert-state
            // logic works on a row that already holds text.
            state = 1;
            String allText = null;
            ContentValues values = new ContentValues();
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                if (extras.containsKey(Intent.EXTRA_TEXT)) {
                    // Plain text
                    CharSequence cs = extras.getCharSequence(Intent.EXTRA_TEXT);
                    // EXTRA_TEXT takes priority: when both extras are present the stream is
                    // ignored, and a null text value becomes an empty note rather than a failure.
                    allText = (cs == null) ? "" : cs.toString();
                } else if (extras.containsKey(Intent.EXTRA_STREAM)) {
                    // Local source
                    Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                    if (uri != null) {
                        // allText starts as the Uri string, so if the file can't be read the note
                        // still holds the Uri text after the toast.
                        allText = uri.toString();
                        String resource = uri.getPath();
                        File textFile = new File(resource);
                        try {
                            // A file inside the app's own data directory is handled as a read
                            // failure; throwing IOException reuses the toast path below and leaves
                            // allText as the Uri string.
                            if (isInAppDataDir(textFile)) {
                                throw new IOException(resource);
                            }
                            allText = TextUtil.readFile(textFile);
                        } catch (IOException e) {
                            Toast.makeText(NoteEdit.this,
                                    String.format(getString(R.string.error_cannot_read_file), resource), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            if (allText != null) {
                // The title comes from TextUtil.summarize, and has_title is stored as 1; the row
                // goes under Notes.CONTENT_URI, not the intent's data Uri.
                String noteTitle = TextUtil.summarize(allText);
                // Commit right away rather than waiting for onPause.
                values.put("note", allText);
                values.put("title", noteTitle);
                values.put("has_title", 1);
                noteUri = getContentResolver().insert(Notes.CONTENT_URI, values);
            }
            // If we were unable to create a new note, then just finish
            // this activity. A RESULT_CANCELED will be sent back to the
            // original activity if they requested a result.
            if (noteUri == null) {
                finish();
                return;
            }
            // The new entry was created, so assume all will end well and
            // set the result to be returned.
            setResult(RESULT_OK, (new Intent()).setAction(noteUri.toString()));
        } else {
            // Whoops, unknown action! Bail.
            finish();
        }

        // Setup colors
        int background;
        int text;
        // Each theme sets the background, text and line colors together; lineColor must be set
        // before setContentView so that LinedEditText views built from the layout pick it up.
        if (theme.equals("pink")) {
            background = getResources().getColor(R.color.pink);
            text = getResources().getColor(R.color.red);
            lineColor = getResources().getColor(R.color.red);
        } else if (theme.equals("black")) {
            background = getResources().getColor(R.color.black);
            text = getResources().getColor(R.color.white);
            lineColor = getResources().getColor(R.color.white);
        } else if (theme.equals("white")) {
            background = getResources().getColor(R.color.white);
            text = getResources().getColor(R.color.black);
            lineColor = getResources().getColor(R.color.light_blue);
        } else if (theme.equals("green")) {
            background = getResources().getColor(R.color.green);
            text = getResources().getColor(R.color.dark_green);
            lineColor = getResources().getColor(R.color.dark_green);
        } else {
            background = getResources().getColor(R.color.yellow);
            text = getResources().getColor(R.color.black);
            lineColor = getResources().getColor(R.color.maroon);
        }

        // requestWindowFeature has to come before setContentView and setFeatureInt after it, or
        // the custom title bar layout is not applied.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.note_edit);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.note_titlebar);

        // Setup the editor
        editor = (EditText)findViewById(R.id.note);
        titleView = (TextView)findViewById(R.id.note_titlebar_title);
        reminderView = (TextView)findViewById(R.id.note_titlebar_reminder);
        editor.setBackgroundColor(background);
        editor.setTextColor(text);
        String fontSize = prefs.getString("font_size_preference", "small");
        // "small" maps to 18sp, "medium" to 23sp, and any other stored value to 35sp.
        if (fontSize.equals("small")) {
            editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else if (fontSize.equals("medium")) {
            editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        } else {
            editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
        }

        String fontType = prefs.getString("font_family_preference", "sans");
        if (fontType.equals("serif")) {
            editor.setTypeface(Typeface.SERIF);
        } else if (fontType.equals("mono")) {
            editor.setTypeface(Typeface.MONOSPACE);
        } else {
            editor.setTypeface(Typeface.DEFAULT);
        }

        boolean autoLink = prefs.getBoolean("auto_link_preference", false);
        // Linkify runs only when the preference is on; by default links stay plain text.
        if (autoLink) {
            editor.setAutoLinkMask((Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES
                    | Linkify.MAP_ADDRESSES | Linkify.PHONE_NUMBERS));
        }

        // hooks up action for view mode
        if (state == 2) {
            editor.setEnabled(false);
            editor.setKeyListener(null);
            editor.setCursorVisible(false);
        } else {
            editor.setLinksClickable(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The note is reloaded on every resume, so text saved in onPause reappears. If the row is
        // missing in insert state, one empty row is inserted and loaded once more; in other states
        // a missing row just leaves the views as set up in onCreate.
        try {
            if (!loadNote()) {
                if (state == 1) {
                    // State is an insert but unable to find a note
                    // create a note and move on
                    noteUri = getContentResolver().insert(Notes.CONTENT_URI, null);
                    loadNote();
                }
            }

        } catch (Exception e) {
            // on failure cancel an insert, otherwise show an error
            if (state == 1) {
                setResult(RESULT_CANCELED, (new Intent()).setAction(noteUri.toString()));
                finish();
            } else {
                showDialog(4);
            }
        }
    }

    // Loads the note into the views; returns false if it cannot be found
    private boolean loadNote() {
        // managedQuery ties the cursor to the activity lifecycle, and the result is kept in the
        // field whose nullness onPause and deleteNote test.
        cursor = managedQuery(noteUri, PROJECTION, null, null, null);
        if (cursor.moveToFirst()) {
            // resets title if a note is being edited
            // or apply title set by external app
            if (state == 2 || state == 0) {
                title = cursor.getString(2);
            }
            refreshTitle(this);
            // Setup cursor, and refresh viewer
            String note = cursor.getString(1);
            editor.setTextKeepState(note);
            // A reminder restored from the bundle or set in this session is nonzero and wins over
            // the stored column; only 0 is replaced from the row.
            if (reminder == 0) {
                reminder = cursor.getLong(3);
            }
            updateReminderDisplay();
            // Sets up vars used for check and restore
            if (origContent == null) {
                origContent = note;
            }
            if (origTitle == null) {
                origTitle = title;
            }
            if (origReminder == 0) {
                origReminder = reminder;
            }
            long ownerId = cursor.getLong(4);
            Account account = Account.create(this);
            isOwner = account.isCurrentUser(ownerId);
            return true;
        }
        return false;
    }

    // Shows the title in the title bar; a new note without a title shows the insert caption
    static void refreshTitle(NoteEdit noteEdit) {
        // For example, an empty title in edit or view state sets empty text here, while in insert
        // state it shows the title_insert string.
        if (noteEdit.state == 1 && "".equals(noteEdit.title)) {
            noteEdit.titleView.setText(noteEdit.getText(R.string.title_insert));
        } else {
            noteEdit.titleView.setText(noteEdit.title);
        }
    }

    // Shows a coming reminder in the title bar and hides a past or missing one
    final void updateReminderDisplay() {
        // A reminder even one millisecond in the past is hidden and its text cleared, the same as
        // when no reminder is set.
        if (reminder != 0 && reminder >= System.currentTimeMillis()) {
            reminderView.setText(formatReminder(reminder));
            reminderView.setVisibility(View.VISIBLE);
        } else {
            reminderView.setVisibility(View.GONE);
            reminderView.setText(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // newly inserted items only get persisted after they have been
        // edited and has some content, therefor do not pass the Uri for
        // persistance. Title does get passed in and is used to create the
        // note when one doesn't exist
        if ((editor.getText().toString().length() != 0 && state == 1)
                || state == 0
                || state == 2) {
            outState.putString("savedUri", noteUri.toString());
        }

        // The remaining fields are always stored, so the icicle branch of onCreate can read every
        // key even when savedUri was skipped.
        outState.putString("savedTitle", title);
        outState.putLong("savedReminder", reminder);
        outState.putInt("savedState", state);
        outState.putString("origContent", origContent);
        outState.putString("origTitle", origTitle);
        outState.putLong("origReminder", origReminder);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // View state never writes, and a null cursor (after discard or delete) means the row was
        // already handled.
        if (cursor != null && state != 2) {
            // Edit state always calls saveNote, which still skips the write when nothing changed;
            // insert state saves only non-empty text.
            if ((editor.getText().toString().length() != 0 && state == 1)
                    || state == 0) {
                saveNote();
            } else {
                // An empty new note is cancelled and its placeholder row deleted without a sync
                // request, so empty new notes are not kept.
                setResult(RESULT_CANCELED);
                deleteNote(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the cursor stops any later callback from treating the note as loaded.
        cursor = null;
        if (analytics != null) {
            analytics.stop();
        }
    }

    /* Saves the note */
    final void saveNote() {
        String note = editor.getText().toString();

        // A write happens only when the text, title or reminder differs from the captured
        // originals. For example, opening "a", typing to "ab" and pausing updates the row; pausing
        // again on the same text writes nothing.
        if ((origContent != null && !origContent.equals(note))
                || (origTitle != null && !origTitle.equals(title))
                || origReminder != reminder) {
            ContentValues values = new ContentValues();
            values.put("modified", System.currentTimeMillis());
            // Only insert state puts the title column; in edit state the title is compared above
            // but is not part of these values.
            if (state == 1) {
                // An untitled new note gets a summary of its text as its title, and the field
                // keeps it, so later saves reuse the same title.
                if (title.length() == 0) {
                    title = TextUtil.summarize(note);
                }
                values.put("title", title);
            }
            values.put("note", note);
            values.put("reminder_date", reminder);
            getContentResolver().update(noteUri, values, null, null);
            // Sync and the widget refresh run only after a real update, never on an unchanged
            // save.
            requestSync();
            updateWidgets();
        }
    }

    private void updateWidgets() {
        final AppWidgetManager gm = AppWidgetManager.getInstance(this);
        final ComponentName provider = new ComponentName(this, NoteWidgetProvider.class);
        // Every widget id of this provider is collected and passed to the update service in the
        // "widget_ids" extra, so each placed widget can redraw the changed note.
        final int[] appWidgetIds = gm.getAppWidgetIds(provider);
        Intent intent =
                new Intent(this, NoteWidgetProvider.UpdateService.class);
        startService(intent.putExtra("widget_ids", appWidgetIds));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The item ids used here (6 edit, 3 title, 4 reminder, 7 share, 1 undo, 2 delete, 5
        // discard) are the keys that onPrepareOptionsMenu and onOptionsItemSelected switch on.
        // Delete and discard share the 'd' shortcut, but in every state at most one of them is
        // visible.
        menu.add(0, 6, 0, R.string.edit_note).setIcon(
                android.R.drawable.ic_menu_edit);
        menu.add(0, 3, 0, R.string.menu_edit_title).setIcon(
                android.R.drawable.ic_menu_edit);
        menu.add(0, 4, 0, R.string.menu_set_alarm).setIcon(
                R.drawable.ic_menu_alarm);
        menu.add(0, 7, 0, R.string.menu_share).setIcon(
                android.R.drawable.ic_menu_share);
        menu.add(0, 1, 0, R.string.menu_undo).setShortcut('0', 'r')
                .setIcon(android.R.drawable.ic_menu_revert);
        menu.add(0, 2, 0, R.string.menu_delete).setShortcut('1', 'd')
                .setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, 5, 0, R.string.menu_discard).setShortcut('2',
                'd').setIcon(android.R.drawable.ic_menu_delete);

        // Generate any additional actions that can be performed on the
        // overall list. In a normal install, there are no additional
        // actions found here, but this allows other applications to extend
        // our menu with their own actions.
        Intent intent = new Intent(null, getIntent().getData());
        // The data Uri comes from the launching intent rather than noteUri, so alternative actions
        // match what the caller asked for.
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
                new ComponentName(this, NoteEdit.class), null, intent, 0, null);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu == null) {
            return false;
        }
        final MenuItem itemEdit = menu.findItem(6);
        final MenuItem itemTitle = menu.findItem(3);
        final MenuItem itemReminder = menu.findItem(4);
        final MenuItem itemShare = menu.findItem(7);
        final MenuItem itemDelete = menu.findItem(2);
        final MenuItem itemRevert = menu.findItem(1);
        final MenuItem itemDiscard = menu.findItem(5);
        // Edit shows title, reminder, share, delete and revert; insert shows title and discard;
        // view shows share plus, for the owner only, edit, reminder and delete.
        switch (state) {
            case 0:
                if (itemEdit != null) {
                    itemEdit.setVisible(false);
                    itemEdit.setEnabled(false);
                }
                if (itemTitle != null) {
                    itemTitle.setVisible(true);
                    itemTitle.setEnabled(true);
                }
                if (itemReminder != null) {
                    itemReminder.setVisible(true);
                    itemReminder.setEnabled(true);
                }
                if (itemShare != null) {
                    itemShare.setVisible(true);
                    itemShare.setEnabled(true);
                }
                if (itemDelete != null) {
                    itemDelete.setVisible(true);
                    itemDelete.setEnabled(true);
                }
                if (itemRevert != null) {
                    itemRevert.setVisible(true);
                    itemRevert.setEnabled(true);
                }
                if (itemDiscard != null) {
                    itemDiscard.setVisible(false);
                    itemDiscard.setEnabled(false);
                }
                break;
            case 1:
                if (itemEdit != null) {
                    itemEdit.setVisible(false);
                    itemEdit.setEnabled(false);
                }
                if (itemTitle != null) {
                    itemTitle.setVisible(true);
                    itemTitle.setEnabled(true);
                }
                // In insert state the reminder and share items appear only once some text has been
                // typed, matching onPause, which keeps only non-empty new notes.
                if (editor.getText().toString().length() > 0) {
                    if (itemReminder != null) {
                        itemReminder.setVisible(true);
                        itemReminder.setEnabled(true);
                    }
                    if (itemShare != null) {
                        itemShare.setVisible(true);
                        itemShare.setEnabled(true);
                    }
                } else {
                    if (itemReminder != null) {
                        itemReminder.setVisible(false);
                        itemReminder.setEnabled(false);
                    }
                    if (itemShare != null) {
                        itemShare.setVisible(false);
                        itemShare.setEnabled(false);
                    }
                }
                if (itemRevert != null) {
                    itemRevert.setVisible(false);
                    itemRevert.setEnabled(false);
                }
                if (itemDelete != null) {
                    itemDelete.setVisible(false);
                    itemDelete.setEnabled(false);
                }
                if (itemDiscard != null) {
                    itemDiscard.setVisible(true);
                    itemDiscard.setEnabled(true);
                }
                break;
            case 2:
                if (itemEdit != null) {
                    // In view state the edit, reminder and delete items are always enabled;
                    // ownership decides only whether they are visible.
                    itemEdit.setVisible(isOwner);
                    itemEdit.setEnabled(true);
                }
                if (itemTitle != null) {
                    itemTitle.setVisible(false);
                    itemTitle.setEnabled(false);
                }
                if (itemReminder != null) {
                    itemReminder.setVisible(isOwner);
                    itemReminder.setEnabled(true);
                }
                if (itemShare != null) {
                    itemShare.setVisible(true);
                    itemShare.setEnabled(true);
                }
                if (itemRevert != null) {
                    itemRevert.setVisible(false);
                    itemRevert.setEnabled(false);
                }
                if (itemDelete != null) {
                    itemDelete.setVisible(isOwner);
                    itemDelete.setEnabled(true);
                }
                if (itemDiscard != null) {
                    itemDiscard.setVisible(false);
                    itemDiscard.setEnabled(false);
                }
                break;
        }
        // The reminder item's title switches to cancel while a future reminder exists;
        // onOptionsItemSelected compares this title to choose between setting and cancelling.
        if (itemReminder != null && itemReminder.isVisible()) {
            if (reminder != 0 && reminder >= System.currentTimeMillis()) {
                itemReminder.setTitle(R.string.menu_cancel_alarm);
            } else {
                itemReminder.setTitle(R.string.menu_set_alarm);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case 6:
                // Switching from view to edit relaunches this activity with ACTION_EDIT on the
                // same Uri and finishes the read-only instance.
                startActivity(new Intent(Intent.ACTION_EDIT, noteUri));
                finish();
                break;
            case 3:
                showDialog(1);
                break;
            case 4:
                // Comparing against the set-alarm string relies on onPrepareOptionsMenu having set
                // the title for the current reminder.
                if (item.getTitle().equals(getString(R.string.menu_set_alarm))) {
                    showDialog(2);
                } else {
                    clearReminder();
                    Toast.makeText(this, getString(R.string.message_reminder_canceled),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 7:
                // Saving first makes the share screen read the current text from the provider
                // rather than the last stored version.
                saveNote();
                analytics.trackEvent("NoteEdit", "Shared", "", 0);
                startActivity(new Intent(Intent.ACTION_SEND, noteUri, this, SendNote.class)
                        .putExtra("SEND_METHOD", 0));
                break;
            // Undo and discard both call discardNote, which restores the text in edit state and
            // deletes the row in insert state.
            case 1:
                discardNote();
                break;
            case 2:
                showDialog(5);
                break;
            case 5:
                discardNote();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private final void discardNote() {
        if (cursor != null) {
            // Put the original note text back into the database
            if (state == 0) {
                cursor = null;
                ContentValues values = new ContentValues();
                values.put("note", origContent);
                getContentResolver().update(noteUri, values, null, null);
            } else if (state == 1) {
                // A new note is removed without a sync request, as when onPause drops an empty
                // insert.
                deleteNote(false);
            }
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    private final void deleteNote(boolean syncAfter) {

        // Remove any shortcuts to this note from launcher
        Cursor launcherCursor = managedQuery(noteUri, PROJECTION, null, null, null);

        if (launcherCursor.moveToFirst()) {
            Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, noteUri);
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent
                    .putExtra(Intent.EXTRA_SHORTCUT_NAME, launcherCursor
                            .getString(launcherCursor.getColumnIndex("title")));
            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(
                    getApplicationContext(), R.drawable.icon_sticky);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            sendBroadcast(intent);
        }

        // Delete note and reset the edittext
        if (cursor != null) {
            cursor = null;
            getContentResolver().delete(noteUri, null, null);
            editor.setText("");
            // Only user-confirmed deletions (from closeNote) request a sync; discarding a
            // placeholder does not.
            if (syncAfter) {
                requestSync();
            }
            updateWidgets();
            analytics.trackEvent("NoteEdit", "Deleted", "", 0);
        }
    }

    // Deletes the note and its reminder once the user has confirmed it, and syncs the deletion
    static void closeNote(NoteEdit noteEdit) {
        // The cancel intent for noteUri is sent before the row is removed, and deleteNote(true)
        // then syncs the deletion.
        noteEdit.clearReminder();
        noteEdit.deleteNote(true);
    }

    final void setReminder(Calendar cal) {
        // Only the field and title bar change here; reminder_date reaches the provider when
        // saveNote runs, as in onActivityResult.
        reminder = cal.getTimeInMillis();
        reminderView.setText(formatReminder(reminder));
        reminderView.setVisibility(View.VISIBLE);
        analytics.trackEvent("NoteEdit", "ReminderSet", "", 0);
        // The explicit component sends the request straight to InitializeRemindersService,
        // carrying the time, title and current text for the reminder.
        Intent intent = new Intent("com.android.intent.action.SET_ALARM", noteUri, this,
                InitializeRemindersService.class);
        intent.putExtra("reminder_date", cal.getTimeInMillis());
        intent.putExtra("title", title);
        intent.putExtra("note", editor.getText().toString());
        startService(intent);
    }

    private final void clearReminder() {
        // Resetting to 0 makes updateReminderDisplay and the menu treat the note as having no
        // reminder; the next saveNote writes 0 if the original differed.
        reminder = 0;
        reminderView.setText(null);
        reminderView.setVisibility(View.GONE);
        analytics.trackEvent("NoteEdit", "ReminderCanceled", "", 0);
        startService(new Intent("com.android.intent.action.CANCEL_ALARM", noteUri, this,
                InitializeRemindersService.class));
    }

    private String formatReminder(long timeInMillis) {
        // The formatted string includes both the date and the time of day, in the device's locale.
        return DateUtils.formatDateTime(getApplicationContext(), timeInMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity caches each dialog after showDialog first builds it, so setup such as
        // filling titleEdit with the title runs only on that first creation.
        Dialog retval = null;
        switch (id) {
            case 1:
                final View view = LayoutInflater.from(this).inflate(R.layout.dialog_title_edit,
                        null);
                final EditText titleEdit = (EditText)view.findViewById(R.id.title_edit);
                titleEdit.setText(title);
                retval = new AlertDialog.Builder(this).setTitle(R.string.dialog_edit_title)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new TitleDialogClickListener(this,
                                view))
                        .setNegativeButton(android.R.string.cancel, new TitleDialogCancelListener(this))
                        .create();
                break;
            case 2:
                // These values are reset each time this dialog is built, before any interval is
                // chosen.
                alarmInterval = 5;
                alarmPending = false;
                retval = new AlertDialog.Builder(this).setIcon(
                        android.R.drawable.ic_popup_reminder).setTitle(R.string.menu_set_alarm)
                        .setSingleChoiceItems(R.array.alarm_option, 0,
                                new ReminderIntervalClickListener(this))
                        .setPositiveButton(android.R.string.ok, new ReminderDialogClickListener(this))
                        .setNegativeButton(android.R.string.cancel, new CancelClickListener(this))
                        .create();
                break;
            case 4:
                // Dialog 4 reports a load failure from onResume in edit or view state.
                retval = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.error_title).setMessage(R.string.error_message)
                        .setPositiveButton(android.R.string.ok, new ExitWithResultClickListener(this))
                        .create();
                break;
            case 5:
                // Dialog 5 is the delete confirmation opened by the delete menu item.
                retval = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.alert_delete_title).setMessage(R.string.alert_delete_message)
                        .setPositiveButton(android.R.string.ok, new NoteEditFinishClickListener(this))
                        .setNegativeButton(android.R.string.cancel, new NoteEditNoopClickListener(this))
                        .create();
                break;
        }
        return retval;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 with RESULT_OK carries the chosen time in the "alarm" extra as epoch
        // millis; a missing extra gives 0, a time already past.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(data.getLongExtra("alarm", 0L));
            setReminder(cal);
            // Setting the reminder makes it differ from origReminder, so this save writes
            // reminder_date to the row.
            saveNote(); // needed to save
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Nothing extra is done on configuration changes beyond the superclass handling.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Draws ruled lines under the text when showLines is set, using the static lineColor captured
     * at construction.
     */
    public static class LinedEditText extends EditText {
        private Rect bounds = new Rect();
        private Paint paint = new Paint();

        public LinedEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setStyle(Paint.Style.STROKE);
            // The color is copied once here, so a later theme change reaches only views
            // constructed after it.
            paint.setColor(lineColor);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (showLines) {
                int lineHeight = getLineHeight();
                // lineCount is how many rows fit in the view height and lineCount2 how many lines
                // the text has. For example, a height of 600 with a lineHeight of 30 gives 20
                // rows: 12 text lines draw 20 evenly spaced rules, while 25 text lines draw one
                // under each actual line.
                int lineCount = getHeight() / lineHeight;
                int lineCount2 = getLineCount();
                Rect temp = bounds;
                Paint tempPaint = paint;

                if (lineCount >= lineCount2) {
                    for (int i = 0; i < lineCount; i++) {
                        // The offset from the first line's baseline continues the rules below the
                        // text at lineHeight intervals.
                        int baseline = lineHeight * i + getLineBounds(0, temp);
                        canvas.drawLine(temp.left, baseline + 1, temp.right, baseline + 2, tempPaint);
                    }
                } else {
                    for (int i = 0; i < lineCount2; i++) {
                        // getLineBounds fills temp with the bounds of line i and returns its
                        // baseline, so each rule sits just below that line's text.
                        int baseline = getLineBounds(i, temp);
                        canvas.drawLine(temp.left, baseline + 1, temp.right, baseline + 2, tempPaint);
                    }
                }
            }
            super.onDraw(canvas); // Lets the content draw on top of these
                                  // lines
        }
    }
}
