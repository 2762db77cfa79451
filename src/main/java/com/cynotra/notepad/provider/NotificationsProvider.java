/*
 * Stores notification records (row id, text identifier, integer state) in one SQLite table and
 * serves them through the Android content-provider interface. Every operation first runs the
 * incoming URI through the static UriMatcher, which tells the whole-table path from the path
 * ending in a numeric id; any other URI is rejected with IllegalArgumentException. The
 * DatabaseHelper built in onCreate supplies the database for each call, so onCreate must run
 * before the other methods. query registers each returned cursor for change notifications on its
 * URI, and each write method calls notifyChange on the URI it was given. Rows can be inserted and
 * deleted only through the table URI, while query and update also accept an id URI.
 */
package com.cynotra.notepad.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cynotra.notepad.R;

import java.util.HashMap;

public class NotificationsProvider extends ContentProvider {
        /**
         * The file name and version are passed to DatabaseHelper in onCreate; raising the version
         * makes SQLiteOpenHelper call onUpgrade on the next open.
         */
        private static final String DATABASE_NAME = "notifications.db";
        private static final int DATABASE_VERSION = 1;
        private static final String NOTIFICATIONS_TABLE_NAME = "notifications";
        /**
         * Filled once in the static block with an identity mapping for the three columns; query
         * hands it to SQLiteQueryBuilder, so a null projection expands to these columns.
         */
        private static HashMap<String, String> NOTIFICATIONS_PROJECTION_MAP;
        /**
         * Codes returned by URL_MATCHER: 0 for the whole-table path, 1 for the path ending in a
         * numeric id.
         */
        private static final int NOTIFICATIONS = 0;
        private static final int NOTIFICATION_BY_ID = 1;
        /**
         * This class helps open, create, and upgrade the database file.
         */
        private static class DatabaseHelper extends SQLiteOpenHelper {
                private String logcatName;
                public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
                        super(context, name, factory, version);
                        // Read from the app's string resources so every log line from the helper
                        // carries the app name as its tag.
                        logcatName = context.getString(R.string.app_name);
                }

                @Override
                public void onCreate(SQLiteDatabase db) {
                        Log.i(logcatName, "creating notifications database table");
                        // IF NOT EXISTS keeps creation from failing when the table already exists;
                        // state defaults to 0, which is Notifications.STATE_UNSEEN, so rows
                        // inserted without a state start as unseen.
                        db.execSQL("CREATE TABLE IF NOT EXISTS " + NOTIFICATIONS_TABLE_NAME + " ("
                                        + Notifications._ID + " INTEGER PRIMARY KEY, "
                                        + Notifications.IDENTIFIER + " TEXT, "
                                        + Notifications.STATE + " INTEGER DEFAULT 0 NOT NULL"
                                        + ")");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                        Log.i(logcatName, "upgrading notifications database from version "
                                        + oldVersion + " to version " + newVersion);
                        // Only the default branch exists, so any upgrade just logs an error and
                        // leaves the table unchanged.
                        switch (oldVersion) {
                        default:
                                Log.e(logcatName, "Unsupported notifications database upgrade path!");
                                break;
                        }
                }
        }
        /**
         * The trailing numbers give each column's index in a cursor queried with this array, so
         * callers can read fields by position.
         */
        public static final String[] PROJECTION = new String[] {
                Notifications._ID, // 0
                Notifications.IDENTIFIER, // 1
                Notifications.STATE, // 2
        };
        private static final UriMatcher URL_MATCHER;
        
        static {
                // Create and initialize URL_MATCHER object
                URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
                URL_MATCHER.addURI(Notifications.PROVIDER, Notifications.PATH_NOTIFICATIONS,
                                NOTIFICATIONS);
                // The # wildcard matches only a numeric segment, so notifications/12 maps to
                // NOTIFICATION_BY_ID while notifications/abc gives NO_MATCH and is rejected by
                // every method.
                URL_MATCHER.addURI(Notifications.PROVIDER,
                                Notifications.PATH_NOTIFICATIONS + "/#",
                                NOTIFICATION_BY_ID);
                // create and initialize the projection map
                NOTIFICATIONS_PROJECTION_MAP = new HashMap<String, String>();
                NOTIFICATIONS_PROJECTION_MAP.put(Notifications._ID, Notifications._ID);
                NOTIFICATIONS_PROJECTION_MAP.put(Notifications.IDENTIFIER, Notifications.IDENTIFIER);
                NOTIFICATIONS_PROJECTION_MAP.put(Notifications.STATE, Notifications.STATE);
        }
        private DatabaseHelper mOpenHelper;

        @Override
        public boolean onCreate() {
                // Only builds the helper; the database file is opened or created on the first
                // getWritableDatabase call, and returning true reports a successful load.
                mOpenHelper = new DatabaseHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
                return true;
        }

        @Override
        public String getType(Uri uri) {
                String returnValue = null;
                // Directory type for the table URI and item type for an id URI; any other URI
                // throws instead of returning null.
                switch (URL_MATCHER.match(uri)) {
                case NOTIFICATIONS:
                        returnValue = "vnd.android.cursor.dir/vnd.cynotra.notification";
                        break;
                case NOTIFICATION_BY_ID:
                        returnValue = "vnd.android.cursor.item/vnd.cynotra.notification";
                        break;
                default:
                        throw new IllegalArgumentException("Cannot map type to URI: " + uri);
                }
                return returnValue;
        }

        @Override
        public Cursor query(Uri url, String[] projection, String selection,
                        String[] selectionArgs, String sort) {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                switch (URL_MATCHER.match(url)) {
                // fetch all notifications
                case NOTIFICATIONS:
                        qb.setTables(NOTIFICATIONS_TABLE_NAME);
                        qb.setProjectionMap(NOTIFICATIONS_PROJECTION_MAP);
                        break;
                // fetch a specific notification's data from the supplied id
                case NOTIFICATION_BY_ID:
                        qb.setTables(NOTIFICATIONS_TABLE_NAME);
                        qb.setProjectionMap(NOTIFICATIONS_PROJECTION_MAP);
                        // The id comes from the last path segment, which the # pattern already
                        // limits to digits; for notifications/7 this adds _id == 7, which the
                        // builder combines with any caller selection using AND.
                        qb.appendWhere(Notifications._ID + " == " + url.getLastPathSegment());
                        break;
                default:
                        throw new IllegalArgumentException("Unhandled query URI: " + url);
                }
                // query the database
                Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sort);
                // notify the cursor consumers about that uri
                cursor.setNotificationUri(getContext().getContentResolver(), url);
                return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues initialValues) {
                ContentValues values;
                // The caller's values are copied so insert never alters the object it was passed,
                // and a null argument becomes an empty set.
                if (initialValues != null) values = new ContentValues(initialValues);
                else values = new ContentValues();
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                switch (URL_MATCHER.match(uri)) {
                // insert a new notification
                case NOTIFICATIONS:
                        // Passing IDENTIFIER as the null-column hack lets an empty ContentValues
                        // still insert a row, with identifier NULL and state left at its default
                        // 0.
                        long rowId = db.insert(NOTIFICATIONS_TABLE_NAME, Notifications.IDENTIFIER, values);
                        // if the notification was added successfully, return its URI
                        if (rowId > -1) {
                                Uri returnUri = ContentUris.withAppendedId(Notifications.CONTENT_URI, rowId);
                                getContext().getContentResolver().notifyChange(uri, null);
                                return returnUri;
                        }
                        // if adding the notification row failed, throw a SQLException
                        throw new SQLException("Failed to insert row into " + uri);
                // Id URIs land here, so rows can only be inserted through the table URI.
                default:
                        throw new IllegalArgumentException("Unhandled insert URI: " + uri);
                }
        }

        @Override
        public int bulkInsert(Uri uri, ContentValues[] valueMap) {
                ContentValues[] values;
                // A null array is replaced by one empty row, so the call still inserts a single
                // defaulted row and returns 1.
                if (valueMap != null) values = valueMap;
                else values = new ContentValues[] {
                        new ContentValues()
                };
                // The URI is checked before the database is opened, so an unsupported URI fails
                // without touching the file.
                switch (URL_MATCHER.match(uri)) {
                // insert new notifications in bulk
                case NOTIFICATIONS:
                        break;
                default:
                        throw new IllegalArgumentException("Unhandled bulk insert URI: " + uri);
                }
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                try {
                        // All inserts share one transaction; if anything in the loop throws,
                        // setTransactionSuccessful is skipped and endTransaction rolls back the
                        // rows already inserted.
                        db.beginTransaction();
                        for (ContentValues row : values)
                                db.insert(NOTIFICATIONS_TABLE_NAME, Notifications.IDENTIFIER, row);
                        db.setTransactionSuccessful();
                } catch (Exception e) {
                        e.printStackTrace();
                } finally {
                        db.endTransaction();
                }
                // This runs outside the try, so observers are notified even after a rollback.
                getContext().getContentResolver().notifyChange(uri, null);
                // The count is the length of the input array, not a tally of the rows db.insert
                // actually added.
                return values.length;
        }

        @Override
        public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                int count = 0;
                switch (URL_MATCHER.match(url)) {
                // update the whole notifications table
                case NOTIFICATIONS:
                        // With a null where, every row in the table is updated.
                        count = db.update(NOTIFICATIONS_TABLE_NAME, values, where, whereArgs);
                        break;
                // update a single notification row
                case NOTIFICATION_BY_ID:
                        String notificationId = url.getLastPathSegment();
                        // The caller's where is wrapped in parentheses so an OR inside it cannot
                        // escape the id condition; notifications/7 with where "state = ?" becomes
                        // _id == 7 AND (state = ?), and whereArgs still fill that placeholder.
                        count = db.update(NOTIFICATIONS_TABLE_NAME, values, Notifications._ID + " == "
                                        + notificationId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                        whereArgs);
                        break;
                default:
                        throw new IllegalArgumentException("Unhandled update URI: " + url);
                }
                // Observers are notified even when count is 0.
                getContext().getContentResolver().notifyChange(url, null);
                return count;
        }

        @Override
        public int delete(Uri url, String where, String[] whereArgs) {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                int count = 0;
                switch (URL_MATCHER.match(url)) {
                case NOTIFICATIONS:
                        // No where deletes every row; "1" then makes SQLite return the real number
                        // deleted.
                        count = db.delete(NOTIFICATIONS_TABLE_NAME, TextUtils.isEmpty(where) ? Integer.toString(1) : where, whereArgs);
                        // Observers are notified only in this case, after the rows have been
                        // deleted.
                        getContext().getContentResolver().notifyChange(url, null);
                        break;
                // Id URIs land here, so a single row can only be removed through the table URI
                // with a where clause.
                default:
                        throw new IllegalArgumentException("Unhandled delete URI: " + url);
                }
                return count;
        }
}
