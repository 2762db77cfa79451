package com.cynotra.notepad.dataprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * DatabaseHelper class. This class extends the SQLiteOpenHelper to facilitates access to 
 * the underlying SQLite database for creating or opening the database. It's been used to access 
 * the actual data that needs to be worked on, be it creating tables and columns, 
 * inserting or updating tables, deleting or adding columns etc.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    private Context context;
    
    /**
     * @param context
     */
    public DatabaseHelper(Context context) {
        // Version 9 is the current schema. An existing database with a lower version is passed to
        // onUpgrade with that version as oldVersion.
        super(context, "aknotepad.db", null, 9);
        this.context = context;
    }

    /**
     * Builds the version 9 schema directly. Each backup table has the same columns in the same
     * order as its live table, because the backup and restore methods copy with SELECT *, which
     * matches columns by position.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // create main notes table
        db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY, title TEXT, note TEXT, created INTEGER DEFAULT 0 NOT NULL, modified INTEGER, reminder_date INTEGER DEFAULT 0 NOT NULL, nodeid TEXT DEFAULT -1 NOT NULL, server_modified_at INTEGER DEFAULT 0 NOT NULL, api_pending_op INTEGER DEFAULT 0 NOT NULL, has_title INTEGER DEFAULT 0 NOT NULL, owner_id INTEGER DEFAULT -1 NOT NULL);");
        
        // create labels table
        db.execSQL("CREATE TABLE labels (_id INTEGER PRIMARY KEY, title TEXT);");
        
        // create label content table
        db.execSQL("CREATE TABLE labels_content (_id INTEGER PRIMARY KEY, label_id INTEGER, note_id INTEGER);");
        
        // create a backup of the main notes table
        db.execSQL("CREATE TABLE notes_backup (_id INTEGER PRIMARY KEY, title TEXT, note TEXT, created INTEGER DEFAULT 0 NOT NULL, modified INTEGER, reminder_date INTEGER DEFAULT 0 NOT NULL, nodeid TEXT DEFAULT -1 NOT NULL, server_modified_at INTEGER DEFAULT 0 NOT NULL, api_pending_op INTEGER DEFAULT 0 NOT NULL, has_title INTEGER DEFAULT 0 NOT NULL, owner_id INTEGER DEFAULT -1 NOT NULL);");
        
        // create a backup of labels table
        db.execSQL("CREATE TABLE labels_backup (_id INTEGER PRIMARY KEY, title TEXT);");
        
        // create a backup of labels content table
        db.execSQL("CREATE TABLE labels_content_backup (_id INTEGER PRIMARY KEY, label_id INTEGER, note_id INTEGER);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// The cases fall through on purpose. A database at version N runs its own step and every
    	// later step up to version 8. For example, version 6 gets the sync columns, owner_id and
    	// the backup columns. Any version without a case goes to the default and loses all data.
    	switch (oldVersion) {
    		case 2:
    			db.execSQL("ALTER TABLE notes ADD reminder_date INTEGER");
    		case 3:
    			db.execSQL("CREATE TABLE labels (_id INTEGER PRIMARY KEY, title TEXT);");
    	        
    	        // create label content table
    	        db.execSQL("CREATE TABLE labels_content (_id INTEGER PRIMARY KEY, label_id INTEGER, note_id INTEGER);");
    		// Version 4 has no step of its own and shares the backup table creation with version
    		// 5.
    		case 4:
    		case 5:
    			// create a backup of the main notes table
    	        db.execSQL("CREATE TABLE notes_backup (_id INTEGER PRIMARY KEY, title TEXT, note TEXT, created INTEGER DEFAULT 0 NOT NULL, modified INTEGER, reminder_date INTEGER DEFAULT 0 NOT NULL );");
    	        
    	        // create a backup of labels table
    	        db.execSQL("CREATE TABLE labels_backup (_id INTEGER PRIMARY KEY, title TEXT);");
    	        
    	        // create a backup of labels content table
    	        db.execSQL("CREATE TABLE labels_content_backup (_id INTEGER PRIMARY KEY, label_id INTEGER, note_id INTEGER);");
    	    case 6:
    	    	// add the columns needed for sync
    	    	db.execSQL("ALTER TABLE notes ADD nodeid TEXT DEFAULT \"-1\" NOT NULL");
    	    	db.execSQL("ALTER TABLE notes ADD server_modified_at INTEGER DEFAULT 0 NOT NULL");
    	    	// Rows that already exist get api_pending_op 1 here, while onCreate declares the
    	    	// column with default 0.
    	    	db.execSQL("ALTER TABLE notes ADD api_pending_op INTEGER DEFAULT 1 NOT NULL");
    	    	db.execSQL("ALTER TABLE notes ADD has_title INTEGER DEFAULT 0 NOT NULL");
    	    	
    	    	// set v7 migration needed
    	    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    	    	// Records in the default shared preferences that a version 7 data migration is
    	    	// pending. commit writes synchronously before the upgrade continues.
    	    	editor.putBoolean("key_v7_migration_needed", true);
    	    	editor.commit();
    	    case 7:
    	    	db.execSQL("ALTER TABLE notes ADD owner_id INTEGER DEFAULT -1 NOT NULL");
    	    	
    	    	// Reuses the editor declared under case 6; its scope is the whole switch block. An
    	    	// upgrade that enters at case 7 only assigns it here.
    	    	editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    	    	editor.putBoolean("key_v8_migration_needed", true);
    	    	editor.commit();
    	    case 8:
    	    	// Columns are added in the same order they were added to notes, so that SELECT *
    	    	// copies still line up by position. addColumn ignores failures, so a column that
    	    	// already exists does not abort the upgrade.
    	    	addColumn(db, "notes_backup", "nodeid TEXT DEFAULT \"-1\" NOT NULL");
    	    	addColumn(db, "notes_backup", "server_modified_at INTEGER DEFAULT 0 NOT NULL");
    	    	addColumn(db, "notes_backup", "api_pending_op INTEGER DEFAULT 1 NOT NULL");
    	    	addColumn(db, "notes_backup", "has_title INTEGER DEFAULT 0 NOT NULL");
    	    	addColumn(db, "notes_backup", "owner_id INTEGER DEFAULT -1 NOT NULL");

    	    	editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    	    	editor.putBoolean("key_v9_migration_needed", true);
    	    	editor.commit();
    			// Only this break ends the fall-through, after the version 8 steps.
    			break;
			default:    		
	    	    Log.w("AKDataProvider", "upgrading database from version " + oldVersion 
	                    + " to "+ newVersion + " which will destroy all existing data");

	    	    // drop the main notes table
	    	    db.execSQL("DROP TABLE IF EXISTS notes");

	    	    // drop the labels table
	    	    db.execSQL("DROP TABLE IF EXISTS labels");

	    	    // drop the labels content table
	    	    db.execSQL("DROP TABLE IF EXISTS labels_content");

	    	    // drop the backups of the tables
	    	    db.execSQL("DROP TABLE IF EXISTS notes_backup");
	    	    db.execSQL("DROP TABLE IF EXISTS labels_backup");
	    	    db.execSQL("DROP TABLE IF EXISTS labels_content_backup");

	    	    // Recreates all six tables with the current schema. Data from the dropped tables
	    	    // is not carried over.
	    	    onCreate(db);
    			break;
    	}
        
    }
    
    /**
     * Method to backup all the tables in the Notes database.
     * @param db
     */
    public static void backupTables(SQLiteDatabase db) {
    	// Rows are appended to whatever the backup already holds. An _id already present in a
    	// backup table makes the insert fail with a constraint error.
    	db.execSQL("INSERT INTO notes_backup SELECT * FROM notes;");
    	Log.i("AKDataProvider", "backed up notes table");
    	
    	db.execSQL("INSERT INTO labels_backup SELECT * FROM labels;");
    	Log.i("AKDataProvider", "backed up labels table");
    	
    	db.execSQL("INSERT INTO labels_content_backup SELECT * FROM labels_content;");
    	Log.i("AKDataProvider", "backed up labels content table");
    }

    /**
     * Method to restore backups of all the tables in the Notes database.
     * @param db
     */
    public static void restoreTables(SQLiteDatabase db) {
    	// first clear the original table
    	db.execSQL("DELETE FROM notes;");
    	
    	// next restore the backup
    	db.execSQL("INSERT INTO notes SELECT * FROM notes_backup;");
    	Log.i("AKDataProvider", "restored notes table backup");
    	
    	// clear the original labels table
    	db.execSQL("DELETE FROM labels;");
    	
    	// restore the original backup
    	db.execSQL("INSERT INTO labels SELECT * FROM labels_backup;");
    	Log.i("AKDataProvider", "restored labels table backup");
    	
    	// clear the original labels content table
    	db.execSQL("DELETE FROM labels_content;");
    	
    	// restore the backup
    	db.execSQL("INSERT INTO labels_content SELECT * FROM labels_content_backup;");
    	Log.i("AKDataProvider", "restored labels content table backup");
    }
    
    /**
     * Method to clear all the backup tables in the Notes database.
     * @param db
     */
    public static void clearBackups(SQLiteDatabase db) {
    	// Empties only the backup tables; the live tables are left as they are.
    	db.execSQL("DELETE FROM notes_backup;");
    	db.execSQL("DELETE FROM labels_backup;");
    	db.execSQL("DELETE FROM labels_content_backup;");
    	Log.i("AKDataProvider", "cleared all backup tables");
    }

    /**
     * The table name and column definition are concatenated into the SQL as given. Every
     * SQLiteException is swallowed, not only a duplicate column.
     */
    private static void addColumn(SQLiteDatabase db, String tableName, String columnDefinition) {
		String alter = "ALTER TABLE " + tableName + " ADD " + columnDefinition;
		try {
			db.execSQL(alter);
		} catch (SQLiteException e) {
			// ignore, the column most likely exists already
		}
    }
}
