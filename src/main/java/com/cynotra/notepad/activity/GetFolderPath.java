/*
 * Lets the user browse folders on external storage and returns the chosen folder's absolute path
 * to the calling screen, which reads it to start an import. showDirectory fills the shared entries
 * list and its adapter from currentDir. The click and menu handlers turn an entry back into a File
 * by appending it to currentDir's path. A folder is picked either from the options menu, which
 * returns currentDir, or from the long-press menu, which returns the pressed entry. currentDir is
 * saved on recreation so browsing resumes in the same folder.
 */
package com.cynotra.notepad.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynotra.notepad.R;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class lets the user select a folder from the folders available on the
 * external storage device. The full path of the folder selected is returned as
 * String with the name folderPath.
 */
public class GetFolderPath extends ListActivity {
    /**
     * Root for browsing; showDirectory compares absolute paths with it to decide whether to add
     * the current-folder and parent entries.
     */
    private static final String ROOT_PATH = Environment
            .getExternalStorageDirectory().getPath();

    private GoogleAnalyticsTracker tracker;

    private String activityTitle;

    /**
     * Labels shown in the list, in adapter order; the id passed to the click and context handlers
     * is an index into this list, so it must stay in step with the adapter built in showDirectory.
     */
    private List<String> entries = new ArrayList<String>();

    /**
     * Folder whose contents are listed; showDirectory changes it only when given a File that is a
     * directory.
     */
    private File currentDir = new File(ROOT_PATH);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the singleton Tracker instance.
        tracker = GoogleAnalyticsTracker.getInstance();
        // Initialize tracker using the GA account's tracking ID.
        tracker.start(getString(R.string.google_analytics_code), 30, this);
        tracker.trackPageView("/GetFolderPath");

        setContentView(R.layout.directories_list);

        final ListView listView = getListView();

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header is added as not selectable, so taps on it never reach onListItemClick, but it
        // still shifts list positions by one, which onCreateContextMenu corrects for.
        listView.addHeaderView(inflater.inflate(R.layout.directory_header,
                listView, false), null, false);

        final Intent intent = getIntent();
        // Optional title from the caller, applied in onResume so it is set again each time the
        // screen returns to the foreground.
        activityTitle = intent
                .getStringExtra("activityTitle");

        listView.setOnCreateContextMenuListener(this);
        // After recreation, resume in the folder saved by onSaveInstanceState instead of the root.
        if (savedInstanceState != null) {
            currentDir = new File(savedInstanceState
                    .getString("currentDirectory"));
            showDirectory(currentDir);
        } else {
            final File rootFolder = new File(ROOT_PATH);
            // Without external storage there is nothing to browse, so the screen closes without
            // setting a result and the caller receives a cancelled result.
            if (rootFolder.exists()) {
                showDirectory(rootFolder);
            } else {
                Toast.makeText(this, getString(R.string.error_no_sdcard),
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (activityTitle != null) {
            setTitle(activityTitle);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tracker != null) {
            tracker.stop();
        }
    }

    /**
     * Refreshes the list of files and sub-directories in the GUI, and saves the
     * directory as the current directory.
     * 
     * @param directory the directory to show
     */
    private void showDirectory(final File directory) {
        // A non-directory leaves currentDir and the list unchanged, but the info line below is
        // still rewritten with currentDir.
        if (directory.isDirectory()) {
            currentDir = directory;
            final File[] files = directory.listFiles();

            entries.clear();

            try {
                Thread.sleep(10);
            } catch (final InterruptedException ie) {
                // Ignored
            }

            // Only folders below the root get these navigation entries, so the root listing starts
            // directly with its children.
            if (!currentDir.getAbsolutePath().equals(ROOT_PATH)) {
                // Show the current directory and a back button if not already
                // in the root folder.
                entries.add(getString(R.string.current_dir));

                if (currentDir.getParent() != null) {
                    entries.add(getString(R.string.up_one_level));
                }
            }

            // Each child is shown as its path minus currentDir's path, keeping the leading
            // separator: in /mnt/sdcard the child /mnt/sdcard/Notes appears as "/Notes", and the
            // handlers append that to currentDir to rebuild the full path.
            final int currentDirLength = currentDir.getAbsolutePath().length();

            // listFiles returns null when the folder cannot be read, which leaves only the
            // navigation entries in the list.
            if (files != null) {
                for (final File file : files) {
                    entries.add(file.getAbsolutePath().substring(
                            currentDirLength));
                }
            }

            final ArrayAdapter<String> directoryList = new ArrayAdapter<String>(
                    this, R.layout.directory_row, entries);

            setListAdapter(directoryList);
        }

        ((TextView) findViewById(R.id.current_directory_info)).setText(String
                .format(getString(R.string.current_directory_info_prefix),
                        currentDir.getAbsolutePath()));
    }

    @Override
    protected void onListItemClick(final ListView l, final View v,
            final int position, final long id) {
        // The adapter id, not the position, indexes entries: the ListView wraps the ArrayAdapter
        // to add the header, and ArrayAdapter ids equal its own positions, so the id already
        // leaves out the header.
        final int itemIndex = (int) id;
        final String filename = entries.get(itemIndex);

        if (filename.equals(".")) {
            // Refresh the GUI with the contents of the current directory.
            showDirectory(currentDir);
        } else if (filename.equals("..")) {
            if (currentDir.getParent() != null) {
                showDirectory(currentDir.getParentFile());
            }
        } else {
            // The entry starts with a separator, so plain concatenation gives the child's full
            // path.
            final File file = new File(currentDir.getAbsolutePath()
                    + entries.get(itemIndex));
            if (file.isDirectory()) {
                showDirectory(file);
            } else {
                // Files cannot be picked; the dialog only informs, and the current listing stays
                // as it is.
                new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.alert_folder_only_title))
                .setMessage(R.string.alert_folder_only_message)
                .setPositiveButton(android.R.string.ok, null).show();
            }
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (final ClassCastException e) {
            return;
        }

        // The list header takes the first position
        final String item = (String) getListAdapter().getItem(
                info.position - 1);

        if (item != null) {
            menu.setHeaderTitle(item);
            // Item id 2 is handled in onContextItemSelected, which returns the pressed folder.
            menu.add(0, 2, 0, R.string.menu_pick_selected_folder);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (final ClassCastException e) {
            return false;
        }

        // Uses info.id, as onListItemClick does, so the index matches entries without the header
        // offset.
        final String entry = entries.get((int) info.id);
        // "." stands for the current folder and ".." for its parent, as in onListItemClick().
        final File selectedFolder = entry.equals(".") ? currentDir : entry.equals("..")
                ? currentDir.getParentFile() : new File(currentDir.getAbsolutePath() + entry);

        switch (item.getItemId()) {
        case 2:
            // Only folders can be picked; a file returns nothing and the picker stays open.
            if (selectedFolder.isDirectory()) {
                returnFolderPath(selectedFolder.getAbsolutePath());
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is handled in onOptionsItemSelected and returns the folder being shown.
        menu.add(0, 1, 0, R.string.menu_pick_folder).setIcon(
                android.R.drawable.ic_menu_mylocation);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case 1:
            returnFolderPath(currentDir.getAbsolutePath());
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentDirectory", currentDir.getAbsolutePath());
    }

    /**
     * Ends the picker with RESULT_OK and the path in the "folderPath" extra, the name that
     * ExportImportNotes reads in onActivityResult.
     */
    private void returnFolderPath(final String path) {
        final Intent intent = new Intent();
        intent.putExtra("folderPath", path);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
