/*
 * Defines the table and column names the bookmark code shares and builds the schema of a local
 * SQLite database. SQLiteOpenHelper calls onCreate only when the database file does not exist yet.
 * It then creates four tables: bookmarks and history with the same title, URL and time columns, a
 * one-column whitelist of domains, and a grid table whose names are private to this class. No
 * table declares a key or a uniqueness rule, so the same URL can be stored in several rows.
 */
package com.proxy.browser.module.bookmarks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookmarkDbHelper extends SQLiteOpenHelper {

    public static final String TABLE_BOOKMARKS = "BOOKMARKS";
    public static final String TABLE_HISTORY = "HISTORY";
    public static final String TABLE_WHITELIST = "WHITELIST";

    public static final String COLUMN_TITLE = "TITLE";
    public static final String COLUMN_URL = "URL";
    public static final String COLUMN_TIME = "TIME";
    public static final String COLUMN_DOMAIN = "DOMAIN";

    private static final String CREATE_TABLE_BOOKMARKS = "CREATE TABLE " +
            TABLE_BOOKMARKS + " ( " +
            COLUMN_TITLE + " text, " +
            COLUMN_URL + " text, " +
            COLUMN_TIME + " integer)";
    private static final String CREATE_TABLE_HISTORY = "CREATE TABLE " +
            TABLE_HISTORY + " ( " +
            COLUMN_TITLE + " text, " +
            COLUMN_URL + " text, " +
            COLUMN_TIME + " integer)";

    private static final String CREATE_TABLE_WHITELIST = "CREATE TABLE " +
            TABLE_WHITELIST + " ( " +
            COLUMN_DOMAIN + " text)";

    private static final String TABLE_GRID = "GRID";
    private static final String COLUMN_FILENAME = "FILENAME";
    private static final String COLUMN_ORDINAL = "ORDINAL";

    private static final String CREATE_TABLE_GRID = "CREATE TABLE " +
            TABLE_GRID + " ( " +
            COLUMN_TITLE + " text, " +
            COLUMN_URL + " text, " +
            COLUMN_FILENAME + " text, " +
            COLUMN_ORDINAL + " integer)";

    public BookmarkDbHelper(Context context) {
        // SQLiteOpenHelper compares version 1 with the version stored in the file on open, and
        // only a higher value here makes it call onUpgrade.
        super(context, "proxy_browser.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_BOOKMARKS);
        db.execSQL(CREATE_TABLE_HISTORY);
        db.execSQL(CREATE_TABLE_WHITELIST);
        db.execSQL(CREATE_TABLE_GRID);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

}
