/*
 * Exposes the notes database to other components as a content provider: a static UriMatcher turns
 * each request URI into a match code, and query, insert, update, delete and getType branch on that
 * code to choose the table, projection map and row filter. Notes carry a sync marker in
 * api_pending_op and a node id, so deleting a note that has a node id only marks the row, while a
 * note still at the default node id is removed. Hashtags in note text are mirrored into labels and
 * a labels_content link table by updateNoteLabels and removeNoteLabels, which the write paths call
 * when note text changes. Most writes then notify observers of the URI; the silent variants skip
 * that step.
 */
package com.cynotra.notepad.dataprovider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.LiveFolders;
import android.text.TextUtils;
import android.util.Log;

import com.cynotra.notepad.Labels;
import com.cynotra.notepad.Notes;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataProvider extends ContentProvider {

  /**
   * Authority that every pattern in the static block is bound to; a URI with any other authority
   * matches nothing, and the query, insert, update and delete methods throw
   * IllegalArgumentException for it.
   */
  private static final String PROVIDER_NAME = "com.cynotra.provider.AKNotepad";

  // URI match codes
  private static final int NOTES = 1;
  /**
   * The codes are only compared with each other in switches, so they just need to be distinct. The
   * silent variants skip observer notification, and the _DELETE variants remove rows outright
   * instead of marking them pending deletion.
   */
  private static final int NOTES_SHOW_DELETED = 2;
  private static final int NOTES_SILENT = 3;
  private static final int NOTES_SILENT_DELETE = 4;
  private static final int NOTE_ID = 5;
  private static final int NOTE_ID_SILENT = 6;
  private static final int NOTE_ID_SILENT_DELETE = 7;
  private static final int NOTES_NODEID = 8;
  private static final int NOTE_NODEID_SILENT = 9;
  private static final int NOTE_NODEID_SILENT_DELETE = 10;
  private static final int BACKUP_NOTES = 11;
  private static final int BACKUP_NOTE_ID_SILENT = 12;
  private static final int LIVE_FOLDER_NOTES = 13;
  private static final int LABELS = 14;
  private static final int LABEL_ID = 15;
  private static final int LABEL_NOTES = 16;
  private static final int LABEL_NOTE_ID = 17;
  private static final int SEARCH_SUGGEST = 18;
  private static final int SEARCH_SUGGEST_SHORTCUT = 19;
  private static final int SYNC = 20;
  private static final int SYNC_ID = 21;
  private static final int NOTE_ID_REBUILD_LABELS = 22;
  private static final int RESET_SERVER_MODIFIED_AT = 23;

  /**
   * Projection maps turn the column names a caller asks for into the SQL the query builder emits.
   * With a null projection the builder selects every mapped column, so each map also defines the
   * default result columns of its query branch.
   */
  private static final HashMap notesProjectionMap;
  private static HashMap syncProjectionMap;
  private static final HashMap liveFoldersProjectionMap;
  private static HashMap labelsProjectionMap;
  private static HashMap labelNotesProjectionMap;
  private static final HashMap searchSuggestProjectionMap;

  private static final UriMatcher uriMatcher;
  /**
   * Debug logging stays off unless this flag is changed; logDebug then writes under the
   * AKDataProvider tag.
   */
  private static boolean debugEnabled = false;
  private static void logDebug(String msg) {
    if(debugEnabled) Log.d("AKDataProvider",msg);
  }

  private DatabaseHelper dbHelper;

  static {
    // Notes projection
    notesProjectionMap = new HashMap();
    notesProjectionMap.put("_id","_id");
    notesProjectionMap.put("title","title");
    notesProjectionMap.put("note","note");
    notesProjectionMap.put("created","created");
    notesProjectionMap.put("modified","modified");
    notesProjectionMap.put("reminder_date","reminder_date");
    notesProjectionMap.put("nodeid","nodeid");
    notesProjectionMap.put("snaptic_id","snaptic_id");
    notesProjectionMap.put("server_modified_at","server_modified_at");
    notesProjectionMap.put("api_pending_op","api_pending_op");
    notesProjectionMap.put("has_title","has_title");
    notesProjectionMap.put("owner_id","owner_id");

    // Sync Projection
    syncProjectionMap = new HashMap();
    syncProjectionMap.put("_id","_id");
    syncProjectionMap.put("title","title");
    syncProjectionMap.put("note","note");
    syncProjectionMap.put("created","created");
    syncProjectionMap.put("modified","modified");
    syncProjectionMap.put("reminder_date","reminder_date");
    syncProjectionMap.put("snaptic_id","snaptic_id");
    syncProjectionMap.put("sync_operation","sync_operation");
    
    // Labels projections
    labelsProjectionMap = new HashMap();
    labelsProjectionMap.put("_id","_id");
    labelsProjectionMap.put("title","title");

    // LabelNotes projection
    labelNotesProjectionMap = new HashMap();
    // Columns are qualified by table because labels_content also has an _id column in this join.
    // The aliases keep the cursor's column names unqualified for callers.
    labelNotesProjectionMap.put("label_id","labels_content.label_id AS label_id");
    labelNotesProjectionMap.put("note_id","labels_content.note_id AS note_id");
    labelNotesProjectionMap.put("_id","notes._id AS _id");
    labelNotesProjectionMap.put("title","notes.title AS title");
    labelNotesProjectionMap.put("note","notes.note AS note");
    labelNotesProjectionMap.put("created","notes.created AS created");
    labelNotesProjectionMap.put("modified","notes.modified AS modified");
    labelNotesProjectionMap.put("reminder_date","notes.reminder_date AS reminder_date");
    labelNotesProjectionMap.put("owner_id","notes.owner_id AS owner_id");

    // Live Folders projection
    liveFoldersProjectionMap = new HashMap();
    liveFoldersProjectionMap.put(LiveFolders._ID,"_id AS " + LiveFolders._ID);
    liveFoldersProjectionMap.put(LiveFolders.NAME,"title AS " + LiveFolders.NAME);

    // Suggest
    searchSuggestProjectionMap = new HashMap();
    // _id is aliased three times, as the row id, the shortcut id and the intent data id, so each
    // suggestion carries its note id in the columns the search framework reads.
    searchSuggestProjectionMap.put("_id","_id AS _id");
    searchSuggestProjectionMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1,"title AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
    searchSuggestProjectionMap.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,"_id AS " + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
    searchSuggestProjectionMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,"_id AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);

    // URI Matcher
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI(PROVIDER_NAME,"notes",NOTES);
    uriMatcher.addURI(PROVIDER_NAME,"notes_show_deleted",NOTES_SHOW_DELETED);
    uriMatcher.addURI(PROVIDER_NAME,"notes_silent",NOTES_SILENT);
    uriMatcher.addURI(PROVIDER_NAME,"notes_silent_delete",NOTES_SILENT_DELETE);
    uriMatcher.addURI(PROVIDER_NAME,"notes/#",NOTE_ID);
    uriMatcher.addURI(PROVIDER_NAME,"notes_silent/#",NOTE_ID_SILENT);
    uriMatcher.addURI(PROVIDER_NAME,"notes_silent_delete/#",NOTE_ID_SILENT_DELETE);
    uriMatcher.addURI(PROVIDER_NAME,"notes_nodeid/*",NOTES_NODEID);
    uriMatcher.addURI(PROVIDER_NAME,"notes_nodeid_silent/*",NOTE_NODEID_SILENT);
    uriMatcher.addURI(PROVIDER_NAME,"notes_nodeid_silent_delete/*",NOTE_NODEID_SILENT_DELETE);
    uriMatcher.addURI(PROVIDER_NAME,"reset_server_modified_at",RESET_SERVER_MODIFIED_AT);
    uriMatcher.addURI(PROVIDER_NAME,"backup_notes",BACKUP_NOTES);
    uriMatcher.addURI(PROVIDER_NAME,"backup_notes_silent/#",BACKUP_NOTE_ID_SILENT);
    uriMatcher.addURI(PROVIDER_NAME,"notes_labels/#",NOTE_ID_REBUILD_LABELS);
    uriMatcher.addURI(PROVIDER_NAME,"sync",SYNC);
    uriMatcher.addURI(PROVIDER_NAME,"sync/#",SYNC_ID);

    uriMatcher.addURI(PROVIDER_NAME,"live_folders/notes",LIVE_FOLDER_NOTES);

    uriMatcher.addURI(PROVIDER_NAME,"labels",LABELS);
    uriMatcher.addURI(PROVIDER_NAME,"labels/#",LABEL_ID);
    uriMatcher.addURI(PROVIDER_NAME,"labels/#/notes",LABEL_NOTES);
    uriMatcher.addURI(PROVIDER_NAME,"labels/#/notes/#",LABEL_NOTE_ID);

    uriMatcher.addURI(PROVIDER_NAME,"search_suggest_query",SEARCH_SUGGEST);
    // The query and shortcut paths are registered both with and without a trailing segment;
    // query() returns null for the bare query path.
    uriMatcher.addURI(PROVIDER_NAME,"search_suggest_query/*",SEARCH_SUGGEST);
    uriMatcher.addURI(PROVIDER_NAME,"search_suggest_shortcut",SEARCH_SUGGEST_SHORTCUT);
    uriMatcher.addURI(PROVIDER_NAME,"search_suggest_shortcut/*",SEARCH_SUGGEST_SHORTCUT);

  }

  @Override
  public boolean onCreate() {
    // Only builds the helper; each operation fetches the database with getWritableDatabase when it
    // runs.
    dbHelper = new DatabaseHelper(getContext());
    return true;
  }

  @Override
  public Cursor query(Uri uri,String[] projection,String selection,String[] selectionArgs,String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    String orderBy = null;
    // Branches that clear this flag use orderBy instead of the caller's order. SYNC and SYNC_ID
    // clear it unconditionally, so any sortOrder passed for them is dropped and no ORDER BY is
    // applied.
    boolean useDefaultOrder = true;

    switch(uriMatcher.match(uri)) {
      case NOTES:
        qb.setTables("notes");
        qb.setProjectionMap(notesProjectionMap);
        // api_pending_op 2 is how delete() marks a note pending deletion. The plain list hides
        // such rows, while NOTES_SHOW_DELETED returns them too.
        qb.appendWhere("api_pending_op != 2");
        break;
      case NOTES_SHOW_DELETED:
        qb.setTables("notes");
        qb.setProjectionMap(notesProjectionMap);
        break;
      case BACKUP_NOTES:
        qb.setTables("notes_backup");
        qb.setProjectionMap(notesProjectionMap);

        // Applies only when no order is given; otherwise useDefaultOrder stays true and the
        // caller's sortOrder is used.
        if(TextUtils.isEmpty(sortOrder)) {
          orderBy = "notes_backup.title DESC";
          useDefaultOrder = false;
        }
        break;
      case NOTE_ID:
        qb.setTables("notes");
        qb.setProjectionMap(notesProjectionMap);
        // The # pattern guarantees digits here, so notes/42 gives _id == 42 AND api_pending_op !=
        // 2. A note marked pending deletion therefore yields an empty cursor.
        qb.appendWhere("_id == " + uri.getLastPathSegment());;
        qb.appendWhere(" AND api_pending_op != 2");
        break;
      case NOTES_NODEID:
        qb.setTables("notes");
        qb.setProjectionMap(notesProjectionMap);
        // The node id comes from a * segment, so it is appended as an escaped SQL string. Unlike
        // NOTE_ID, rows marked pending deletion are not filtered out here.
        qb.appendWhere("nodeid == ");
        qb.appendWhereEscapeString(uri.getLastPathSegment());
        break;

      case LABELS:
        qb.setTables("labels");
        qb.setProjectionMap(labelsProjectionMap);

        if(TextUtils.isEmpty(sortOrder)) {
          orderBy = "labels.title COLLATE NOCASE ASC";
          useDefaultOrder = false;
        }
        break;

      case LABEL_ID:
        qb.setTables("labels");
        qb.setProjectionMap(labelsProjectionMap);
        // For labels/7, segment 1 is 7.
        qb.appendWhere("_id=" + uri.getPathSegments().get(1));

        if(TextUtils.isEmpty(sortOrder)) {
          orderBy = "labels.title COLLATE NOCASE ASC";
          useDefaultOrder = false;
        }
        break;

      // Returns the notes linked to one label. For labels/3/notes, only note rows whose id appears
      // in a labels_content row with label_id 3 are joined in.
      case LABEL_NOTES:
        qb.setTables(
            "labels_content INNER JOIN notes" +
            " ON ( labels_content.note_id" +
            " == notes._id)"
        );

        qb.setProjectionMap(labelNotesProjectionMap);
        qb.appendWhere("labels_content.label_id == " + uri.getPathSegments().get(1));
        break;

      case SYNC:
        qb.setTables("sync");
        qb.setProjectionMap(syncProjectionMap);
        useDefaultOrder = false;
        break;

      case SYNC_ID:
        qb.setTables("sync");
        qb.setProjectionMap(syncProjectionMap);
        qb.appendWhere("_id=" + uri.getPathSegments().get(1));
        useDefaultOrder = false;
        break;

      case LIVE_FOLDER_NOTES:
        qb.setTables("notes");
        qb.setProjectionMap(liveFoldersProjectionMap);
        break;

      case SEARCH_SUGGEST:
        // For search_suggest_query/cat the filter becomes title LIKE '%cat%' OR note LIKE '%cat%',
        // which matches the term anywhere in either column.
        if(uri.getPathSegments().size() > 1) {
          String query = uri.getLastPathSegment();
          qb.setTables("notes");
          qb.setProjectionMap(searchSuggestProjectionMap);
          qb.appendWhere("title LIKE ");
          qb.appendWhereEscapeString('%' + query + '%');
          qb.appendWhere(" OR note LIKE ");
          qb.appendWhereEscapeString('%' + query + '%');
          break;
        } else {
          return null;
        }

      case SEARCH_SUGGEST_SHORTCUT:
        
        qb.setTables("notes");
        qb.setProjectionMap(searchSuggestProjectionMap);
        qb.appendWhere(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID + "=");
        // Reads the id from the second path segment; search_suggest_shortcut/42 gives '42'.
        qb.appendWhereEscapeString(uri.getPathSegments().get(1));

        break;

      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    String effectiveOrderBy = null;
    if(useDefaultOrder) {
      if(TextUtils.isEmpty(sortOrder)) {
        // Default for every branch that leaves useDefaultOrder set and got no sortOrder, such as
        // NOTES, NOTE_ID, LABEL_NOTES and the search branches.
        effectiveOrderBy = "notes.title" +
          " DESC";
      } else {
        effectiveOrderBy = sortOrder;
      }
    } else {
      effectiveOrderBy = orderBy;
    }


    // The writable handle is used for reads as well. The builder combines the caller's selection
    // with the appendWhere filters, with no grouping and no having clause.
    SQLiteDatabase db = dbHelper.getWritableDatabase();
      
    Cursor c = qb.query(
      db,
      projection,
      selection,
      selectionArgs,
      null,
      null,
      effectiveOrderBy
    );

    logDebug("Returning " + c.getCount() + " results");
    // Registering the request URI lets the cursor's observers refresh when a write calls
    // notifyChange on it. Silent writes skip that call, so such cursors are not refreshed.
    c.setNotificationUri(getContext().getContentResolver(),uri);
    return c;
  }

  @Override
  public String getType(Uri uri) {
    // Only the listed codes have a MIME type. The silent, node id, backup, live folder, rebuild
    // and reset codes fall to the default case and throw.
    String res = null;
    switch(uriMatcher.match(uri)) {
      case NOTES:
        res = "vnd.android.cursor.dir/vnd.cynotra.note";
        break;

      case NOTE_ID:
        res = "vnd.android.cursor.item/vnd.cynotra.note";
        break;

      case SYNC:
        res = "vnd.android.cursor.dir/vnd.cynotra.sync";
        break;

      case SYNC_ID:
        res = "vnd.android.cursor.item/vnd.cynotra.sync";
        break;

      // Notes reached under a label share the note MIME types, since those rows are note rows.
      case LABEL_NOTES:
        res = "vnd.android.cursor.dir/vnd.cynotra.note";
        break;

      case LABEL_NOTE_ID:
        res = "vnd.android.cursor.item/vnd.cynotra.note";
        break;

      case LABELS:
        res = "vnd.android.cursor.dir/vnd.cynotra.label";
        break;

      case LABEL_ID:
        res = "vnd.android.cursor.item/vnd.cynotra.label";
        break;

      case SEARCH_SUGGEST:
        res = SearchManager.SUGGEST_MIME_TYPE;
        break;

      case SEARCH_SUGGEST_SHORTCUT:
        res = "vnd.android.cursor.item/vnd.android.search.suggest";
        break;

      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    return res;
  }

  @Override
  public Uri insert(Uri uri,ContentValues initialValues) {

    int __uriMatcherCode = uriMatcher.match(uri);
    ContentValues values = null;
    boolean pendingSync = false;
    Uri _uri = null; 
    boolean silent = false;
    // Copying into a new ContentValues keeps the defaults and api_pending_op written below out of
    // the caller's object.
    if (initialValues != null) {
      values = new ContentValues(initialValues);
    } else {
      values = new ContentValues();
    }

    // Only NOTES, NOTES_SILENT and LABEL_NOTES are accepted, and each one inserts into the notes
    // table. _uri is the base that the new row id is appended to.
    switch(__uriMatcherCode) {
      case NOTES:
        _uri = Notes.CONTENT_URI;
        values = applyDefaultValues(values);
        // Only the plain path sets api_pending_op to 1. The silent path keeps whatever
        // api_pending_op the caller passed and also skips notification.
        pendingSync = true;
        break;

      case NOTES_SILENT:
        _uri = Notes.CONTENT_URI;
        values = applyDefaultValues(values);
        silent = true;
        break;

      case LABEL_NOTES:
        _uri = uri;
        values = applyDefaultValues(values);
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }


    SQLiteDatabase db = dbHelper.getWritableDatabase();
   
    if(pendingSync) {
      values.put("api_pending_op",1);
    }

    // note is the null-column hack, so an insert with no values still produces a row. db.insert
    // returns -1 on failure, which leads to the SQLException below.
    long rowId = db.insert("notes","note",values);
    if(rowId > 0) {
      Uri _insertUri = ContentUris.withAppendedId(_uri,rowId);
      // For labels/5/notes, the explicit link to label 5 is written before the hashtags are
      // parsed. updateNoteLabels then skips any label already linked, so a note that also contains
      // label 5's tag still gets only one link.
      if(__uriMatcherCode == LABEL_NOTES) {
        ContentValues link = new ContentValues();
        link.put("label_id",Long.parseLong(uri.getPathSegments().get(1)));
        link.put("note_id",rowId);
        db.insert("labels_content","label_id",link);
      }
      // For LABEL_NOTES, _insertUri is labels/5/notes/<row>, which matches LABEL_NOTE_ID and is
      // accepted by updateNoteLabels. For the note paths, labels are parsed only when the appended
      // URI matches the single-note pattern.
      if(uriMatcher.match(_insertUri) == NOTE_ID || __uriMatcherCode == LABEL_NOTES) {
        updateNoteLabels(db,_insertUri,values);
      }
      
      if (!silent) {
        getContext().getContentResolver().notifyChange(_insertUri, null);
      }
      return _insertUri;
    }

    throw new SQLException("Failed to insert row into " + uri);
  }


  /**
   * Fills only the keys the caller left out, so explicit values, including explicit nulls, are
   * kept. created and modified share one timestamp, and nodeid -1 is the value delete() treats as
   * removable outright. has_title is set to 0 only when title is absent, so a supplied title
   * leaves has_title as given.
   */
  private static ContentValues applyDefaultValues(ContentValues values) {
    Long now = Long.valueOf(System.currentTimeMillis());
    if(values.containsKey("nodeid") == false) {
      values.put("nodeid","-1");
    }

    if(values.containsKey("created") == false) {
      values.put("created",now);
    }
    if(values.containsKey("modified") == false) {
      values.put("modified",now);
    }
    if(values.containsKey("reminder_date") == false) {
      values.put("reminder_date",0);
    }
    if(values.containsKey("title") == false) {
      values.put("title","");
      values.put("has_title",0);
    }
    if(values.containsKey("note") == false) {
      values.put("note","");
    }
    
    if(values.containsKey("owner_id") == false) {
      values.put("owner_id",Long.valueOf(-1L));
    }

    return values;
  }

  @Override
  public int delete(Uri uri,String where,String[] whereArgs) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int count = 0;
    String _noteId = null;
    
    // Cleared by the silent branches. LABEL_NOTE_ID additionally notifies the note URI itself
    // before the common notification below.
    boolean shouldNotify = true;

    // Needed in pending op modes
    ContentValues _contentValues = new ContentValues();

    switch(uriMatcher.match(uri)) {
      case NOTES:
        logDebug("delete." + "NOTES");
        // Removes the matching rows directly, without marking them pending deletion and without
        // touching their labels_content links.
        count = db.delete("notes",where,whereArgs);
        break;
      
      case SYNC_ID:
        logDebug("delete." + "SYNC_ID");
        // The caller's where is parenthesised and ANDed to the id filter, so sync/4 with where a=1
        // deletes under _id=4 AND (a=1).
        count = db.delete("sync","_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),whereArgs);
        break;
      
      case SYNC:
        logDebug("delete." + "SYNC");
        count = db.delete("sync",where,whereArgs);
        break;

      case NOTE_ID:

        _noteId = uri.getLastPathSegment();
        // Links are removed before the row is examined, so a note that is only marked for deletion
        // still loses its labels, and any labels left orphaned are dropped.
        removeNoteLabels(db,uri);


        // Notes not yet created on the server are deleted, others are marked as pending deletion
        boolean _markForDeletion = true;
        // If no row has this id, the flag stays true and the update below matches nothing,
        // returning 0.
        Cursor _c = db.query("notes", new String[]{ "nodeid" }, "_id == ?", new String[]{ _noteId }, null, null, null);
        if (_c != null) {
         if(_c.moveToFirst()) {
          _markForDeletion = ("-1".equals(_c.getString(_c.getColumnIndex("nodeid"))) ) ? false : true;
         }
         _c.close();
        }

        // Exceptions from the update or delete are printed and swallowed, which leaves count at 0.
        if (_markForDeletion) {
          _contentValues.put("api_pending_op",2);
          try { count = db.update("notes",_contentValues,"_id == " + _noteId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),whereArgs); } catch (Exception e) {e.printStackTrace();}
        } else {
          try { count = db.delete("notes","_id == " + _noteId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),whereArgs); } catch (Exception e) {e.printStackTrace();}  
        }


        break;

      case NOTE_ID_SILENT:
        shouldNotify = false;
        _noteId = uri.getLastPathSegment();
        removeNoteLabels(db,uri);


        // Same decision as NOTE_ID, only without the final notification.
        boolean _markForDeletion2 = true;
        Cursor _c2 = db.query("notes", new String[]{ "nodeid" }, "_id == ?", new String[]{ _noteId }, null, null, null);
        if (_c2 != null) {
         if(_c2.moveToFirst()) {
          _markForDeletion2 = ("-1".equals(_c2.getString(_c2.getColumnIndex("nodeid"))) ) ? false : true;
         }
         _c2.close();
        }

        if (_markForDeletion2) {
          _contentValues.put("api_pending_op",2);
          try { count = db.update("notes",_contentValues,"_id == " + _noteId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),whereArgs); } catch (Exception e) {e.printStackTrace();}
        } else {
          try { count = db.delete("notes","_id == " + _noteId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),whereArgs); } catch (Exception e) {e.printStackTrace();}
        }


        break;

      case NOTE_NODEID_SILENT_DELETE:
        shouldNotify = false;
        // Silently do a real deletion on data, don't update _contentValues
        _noteId = uri.getLastPathSegment();
        String _realUri2 = null;
        try {

          // The numeric _id is looked up first because removeNoteLabels reads the note id from a
          // URI's last segment, and the row has to be found before it is deleted.
          Cursor _c3 = db.query("notes", new String[]{ "_id" }, "nodeid == ?", new String[]{ _noteId }, null, null, null);
          if (_c3 != null) {
           if(_c3.moveToFirst()) {
            long __id = _c3.getLong(_c3.getColumnIndex("_id"));
            _realUri2 = Uri.withAppendedPath(Notes.CONTENT_URI,Long.toString(__id)).toString();
           }
           _c3.close();
          }


        } catch (Exception e) {
          e.printStackTrace();
        }

        if (_realUri2 != null){
          // Real uri exists, remove its labels 
          removeNoteLabels(db,Uri.parse(_realUri2));
        }

        // The node id comes from a * segment, so it is escaped with sqlEscapeString before it goes
        // into the clause.
        try { count = db.delete("notes","nodeid == " + DatabaseUtils.sqlEscapeString(_noteId) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),whereArgs); } catch (Exception e) {e.printStackTrace();}
        break;

      case NOTE_ID_SILENT_DELETE:
        shouldNotify = false;
        // Silently do a real deletion on data, don't update _contentValues
        _noteId = uri.getLastPathSegment();
        removeNoteLabels(db,uri);

        try { count = db.delete("notes","_id == " + _noteId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),whereArgs); } catch (Exception e) {e.printStackTrace();}
          
        break;

      case NOTES_SILENT_DELETE:
        // Ids matching where are gathered and their labels unlinked before the delete, because the
        // rows can no longer be found afterwards. A null where matches every note.
        shouldNotify = false;
        // Silently do a real deletion on data, don't update _contentValues
        Cursor _c4 = db.query("notes", new String[]{ "_id" }, where, whereArgs, null, null, null);
        while (_c4.moveToNext()) removeNoteLabels(db,ContentUris.withAppendedId(Notes.CONTENT_URI,_c4.getLong(0)));
        _c4.close();

        try { count = db.delete("notes",where,whereArgs); } catch (Exception e) {e.printStackTrace();}

        break;


      case LABELS:
        // Links are deleted first, selected through a subquery on the same where and whereArgs,
        // since the subquery would match nothing once the label rows are gone. An empty where
        // deletes every link and then every label.
        db.delete("labels_content",TextUtils.isEmpty(where) ? null : "label_id IN (SELECT _id FROM labels WHERE " + where + ')',whereArgs);
        count = db.delete("labels",where,whereArgs);
        break;
      
      case LABEL_ID:
        // No break: LABEL_ID falls through to LABEL_NOTES, so labels/7 deletes label 7 and its
        // links and returns the sum of both counts.
        count = db.delete("labels","_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),whereArgs);
      case LABEL_NOTES:
        count += db.delete("labels_content","label_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),whereArgs);
        break;

      case LABEL_NOTE_ID:
        // Segment 3 of labels/5/notes/12 is the note id 12. The note row itself is deleted, not
        // just its link to the label.
        count = db.delete("notes","_id=" + uri.getPathSegments().get(3) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),whereArgs);
        getContext().getContentResolver().notifyChange(Uri.withAppendedPath(Notes.CONTENT_URI,uri.getPathSegments().get(3)),null);
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    if (shouldNotify) {
      getContext().getContentResolver().notifyChange(uri,null);
    }

    return count;
  }

  @Override
  public int update(Uri uri,ContentValues initialValues,String where,String[] whereArgs) {
    logDebug("update:"+uri+"values:"+initialValues+"where:"+where);
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // values is the caller's object, not a copy, so the api_pending_op set for NOTE_ID is written
    // into it.
    ContentValues values = initialValues;
    int count = 0;
    String _noteId = null;
    long _affectedRowId = -1;
    boolean _doNotify = true;

    switch(uriMatcher.match(uri)) {

      case BACKUP_NOTE_ID_SILENT:
        _doNotify = false;
        _noteId = uri.getLastPathSegment();
        // Writes to notes_backup instead of notes, and never notifies.
        try { count = db.update("notes_backup",values,"_id == " + _noteId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),whereArgs); } catch (Exception e) {e.printStackTrace();}
        break;

      case NOTES:
        //Nothing else to do here, apply update query
        try {
          // A bulk update with no pending-op flag and no label rebuild. Exceptions are swallowed,
          // leaving count at 0.
          count = db.update("notes",values,where,whereArgs);
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;

      case NOTE_ID:
        // Every normal single-note update marks the row with api_pending_op 1; the silent branch
        // below leaves the flag as given.
        values.put("api_pending_op",1);

        _noteId = uri.getLastPathSegment();
        try { count = db.update("notes",values,"_id == " + _noteId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),whereArgs); } catch (Exception e) {e.printStackTrace();}
        // Labels are rebuilt only when note text is among the values. All links are dropped first
        // and the hashtags are then relinked, so a tag removed from the text loses its link and,
        // if no other note uses it, its label.
        if (values.getAsString("note") != null)  {
          removeNoteLabels(db,uri);
          updateNoteLabels(db,uri,values);
        }

        break;

      case NOTE_ID_SILENT:
        _doNotify = false;
        _noteId = uri.getLastPathSegment();
        try { count = db.update("notes",values,"_id == " + _noteId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),whereArgs); } catch (Exception e) {e.printStackTrace();}
        if (values.getAsString("note") != null)  {
          // Something changed within note
          removeNoteLabels(db,uri);
          updateNoteLabels(db,uri,values);
        }
        break;

      case NOTE_ID_REBUILD_LABELS:
        logDebug("update." + "NOTE_ID_REBUILD_LABELS");
        // parseId reads the numeric last segment of notes_labels/<id>. Existing links are not
        // removed first, so this only adds links for hashtags that lack one; count is 1 even when
        // no row matched.
        Cursor c = db.query("notes",new String[]{ "note" }, "_id=" + ContentUris.parseId(uri),null,null,null,null);
        ContentValues noteValues = new ContentValues();
        if(c.moveToFirst()) {
          String __note = c.getString(c.getColumnIndex("note"));
          logDebug("rebuilding labels for \"" + __note + '\"');
          noteValues.put("note",__note);
          updateNoteLabels(db,uri,noteValues);
        }
        c.close();
        count = 1;
        break;

      case NOTES_NODEID:
        // returns count of updated rows
        _noteId = uri.getLastPathSegment();
        try {
          // After the update, the _id is looked up so labels can be handled and the numeric note
          // URI notified. uri is replaced by that URI, which the final notifyChange then uses.
          count = db.update("notes",values,"nodeid == " + DatabaseUtils.sqlEscapeString(_noteId) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),whereArgs);
          Cursor c2 = db.query("notes", new String[]{ "_id" }, "nodeid == ?", new String[]{ _noteId }, null, null, null);
          if (c2 != null) {
           if(c2.moveToFirst()) {
            long __id = c2.getLong(c2.getColumnIndex("_id"));
            _affectedRowId = __id;
            uri = Uri.withAppendedPath(Notes.CONTENT_URI,Long.toString(__id));
           }
           c2.close();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        // Label work needs both a found row and note text; _affectedRowId stays -1 when no row has
        // this node id.
        if (_affectedRowId != -1 && values.getAsString("note") != null)  {
          removeNoteLabels(db,uri);
          updateNoteLabels(db,uri,values);
        }
        break;

      case NOTE_NODEID_SILENT:
        // returns count of updated rows
        _doNotify = false;
        // Same steps as NOTES_NODEID, without notification.
        _noteId = uri.getLastPathSegment();
        try {
          count = db.update("notes",values,"nodeid == " + DatabaseUtils.sqlEscapeString(_noteId) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),whereArgs);
          Cursor c2 = db.query("notes", new String[]{ "_id" }, "nodeid == ?", new String[]{ _noteId }, null, null, null);
          if (c2 != null) {
           if(c2.moveToFirst()) {
            long __id = c2.getLong(c2.getColumnIndex("_id"));
            _affectedRowId = __id;
            uri = Uri.withAppendedPath(Notes.CONTENT_URI,Long.toString(__id));
           }
           c2.close();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (_affectedRowId != -1 && values.getAsString("note") != null)  {
          removeNoteLabels(db,uri);
          updateNoteLabels(db,uri,values);
        }
        break;

      case LABELS:
        count = db.update("labels",values,where,whereArgs);
        break;

      case LABEL_ID:
        // _noteId holds the label id taken from labels/<id>.
        _noteId = uri.getPathSegments().get(1);
        count = db.update("labels",values,"_id=" + _noteId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),whereArgs);
        break;

      case LABEL_NOTE_ID:
        // Updates the note itself. The label rebuild uses this labels/5/notes/12 URI, whose last
        // segment gives note id 12, and the note URI is notified as well as the request URI.
        count = db.update("notes",values,"_id=" + uri.getPathSegments().get(3) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),whereArgs);

        if (values.getAsString("note") != null)  {
          removeNoteLabels(db,uri);
          updateNoteLabels(db,uri,values);
        }
        getContext().getContentResolver().notifyChange(Uri.withAppendedPath(Notes.CONTENT_URI,uri.getPathSegments().get(3)),null);
        break;

      case RESET_SERVER_MODIFIED_AT:
        _doNotify = false;
        // Clears server_modified_at on every note regardless of where; count stays 0 and nothing
        // is notified.
        db.execSQL("UPDATE notes SET server_modified_at = 0");
        break;
      
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    if(_doNotify) {
      getContext().getContentResolver().notifyChange(uri,null);
      // Set only by the node id branches, which therefore also notify the resolved note URI
      // besides uri.
      if (_affectedRowId != -1) {
        getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(Notes.CONTENT_URI,_affectedRowId),null);
      }
    }

    return count;
  }

  // Links every #label found in the note text to the note, creating missing labels
  private static void updateNoteLabels(SQLiteDatabase db,Uri uri,ContentValues values) {
    // Accepts only URIs whose last segment is a note id, because parseId below takes that segment
    // as the note id; any other URI throws.
    switch(uriMatcher.match(uri)) {
      case NOTE_ID:
      case NOTES_NODEID:
      case NOTE_NODEID_SILENT:
      case NOTE_ID_SILENT:
      case LABEL_NOTE_ID:
      case NOTE_ID_REBUILD_LABELS:
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // #\w+ captures the hash and the word characters after it, so 'buy #milk, #Eggs2' yields
    // '#milk' and '#Eggs2'. The stored label title keeps the leading #.
    Pattern p = Pattern.compile("#\\w+");
    Matcher m;
    String _note = values.getAsString("note");
    long noteId = ContentUris.parseId(uri);
    long labelId = -1;

    if(_note != null) {
      m = p.matcher(_note);
      while(m.find()) {
        // The lookup ignores case, so '#eggs' reuses an existing '#Eggs' label instead of creating
        // a second one. When no label matches, a new one is inserted with the tag as typed.
        Cursor c = db.query("labels",new String[] { "_id","title" },"title = ? COLLATE NOCASE",new String[]{ m.group() },null,null,null);
        if(c.getCount() == 0) {
          ContentValues v = new ContentValues();
          v.put("title",m.group());
          labelId = db.insert("labels","title",v);
        } else {
          if(c.moveToFirst()) {
            labelId = c.getLong(c.getColumnIndex("_id"));
          } else {
            labelId = -1;
          }
        }
        c.close();

        // Checking for an existing link keeps one row per label and note, even when a tag repeats
        // in the text or insert already wrote the link.
        c = db.query("labels_content",null,"label_id = ? AND note_id = ?",new String[]{ String.valueOf(labelId),String.valueOf(noteId) },null,null,null);
        int associatonCount = c.getCount();
        c.close();

        if(associatonCount == 0) {
          ContentValues v = new ContentValues();
          v.put("label_id",labelId);
          v.put("note_id",noteId);
          db.insert("labels_content","label_id",v);
        }
      }
    }

    return;
  }

  // Removes the note's label links and deletes labels no longer referenced
  private static void removeNoteLabels(SQLiteDatabase db,Uri uri) {
    // parseId takes the last path segment, so both notes/12 and labels/5/notes/12 give note id 12.
    long noteId = ContentUris.parseId(uri);
    long id = -1, labelId = -1;
    Cursor c;

    // Each link is deleted and its label's remaining references are counted. If label 3 is linked
    // to notes 7 and 9, removing note 7 leaves one reference and label 3 stays; a label linked
    // only to note 7 is deleted.
    c = db.query("labels_content", null,"note_id = ?",new String[] { String.valueOf(noteId) },null,null,null);
    if(c.moveToFirst()) {
      int _idColumn= c.getColumnIndex("_id" );
      int _labelIdColumn= c.getColumnIndex("label_id" );
      do {
        id = c.getLong(_idColumn);
        labelId = c.getLong(_labelIdColumn);

        db.delete("labels_content","_id = ? ",new String[]{ String.valueOf(id) });

        Cursor c2 = db.query("labels_content", null, "label_id = ?",new String[] { String.valueOf(labelId) }, null, null, null);
        if(c2.getCount() == 0) {
          logDebug("delete orphan label id " + labelId);
          db.delete("labels","_id = ? ", new String[]{ String.valueOf(labelId) });
        } else {
          logDebug("label id " + labelId + " still has " + c2.getCount() + " references");
        }
        c2.close();
      } while(c.moveToNext());
    }
    c.close();
  }
}
