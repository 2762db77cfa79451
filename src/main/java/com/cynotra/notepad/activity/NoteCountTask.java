/*
 * Background task that asks the account API which user is signed in and compares that id with the
 * last user id kept in preferences. When they differ, it counts the local notes whose nodeid is
 * positive. doInBackground runs the count off the main thread. onPostExecute then stores the count
 * in the static NoteList.mismatchCount and sends message 1 to NoteList's handler for a positive
 * count, or message 0 otherwise. The API client is built and given the account's token in the
 * constructor, and it is closed once the count is taken.
 */
package com.cynotra.notepad.activity;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;

import com.cynotra.notepad.Notes;
import com.lorrebex.account.Account;
import com.lorrebex.auth.AccountInfo;
import com.lorrebex.auth.ApiClient;

final class NoteCountTask extends AsyncTask {
    private ApiClient lorrebexClient;
    private SharedPreferences prefs;
    final NoteList noteList;
    
    /**
     * context is used only to build the API client, and the token is set here so the later fetch
     * runs as the signed-in account.
     */
    public NoteCountTask(NoteList noteList, NoteList context, SharedPreferences preferences, Account account) {
        this.noteList = noteList;
        prefs = preferences;
        lorrebexClient = new ApiClient(context);
        lorrebexClient.setAuthToken(account.authToken);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return countNotes();
    }
    
    // Counts synced local notes when the signed-in account differs from the last known user
    private Integer countNotes() {
        long remote_user_id;
        long user_id;
        Cursor cursor = null;
        int result = 0;
        try {
            AccountInfo account_info = new AccountInfo();
            // Only a return value of 1 counts as success; any other value leaves the count at 0.
            if (lorrebexClient.fetchAccountInfo(null, null, account_info) == 1) {
                user_id = prefs.getLong("preferences_last_user_id", -1L);
                // -1 means the key was never written, so the older preference key is tried as a
                // fallback.
                if (user_id == -1L)
                    user_id = prefs.getLong("preferences_last_snaptic_account_id", -1L);
                remote_user_id = account_info.userId;
                // Example: a stored id of 42 against a remote id of 42 gives count 0; a stored -1
                // against a remote id of 42 runs the count.
                if (user_id != remote_user_id) {
                    cursor = noteList.managedQuery(Notes.CONTENT_URI, new String[] {"_id"}, "nodeid > 0", null, null);
                    if (cursor != null && !cursor.isClosed()) {
                        result = cursor.getCount();
                    } else {
                        result = 0;
                    }
                }
            }
        }catch (Exception e) {
            // Any failure, including an error in the fetch or the query, turns into a count of 0,
            // so the handler then receives message 0.
            e.printStackTrace();
            result = 0;
        }
        // close sits after the try block, so it also runs when an exception was caught.
        lorrebexClient.close();
        return Integer.valueOf(result);
    }
    
    @Override
    protected final void onPostExecute(Object result) {
        Integer count = (Integer)result;
        // Storing the count in a static field lets other NoteList code read it after the task has
        // posted.
        NoteList.mismatchCount = count;
        if (count.intValue() > 0) {
            noteList.handler.sendEmptyMessage(1);
        } else {
            noteList.handler.sendEmptyMessage(0);
        }
    }

}
