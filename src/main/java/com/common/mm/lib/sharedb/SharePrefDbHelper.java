package com.common.mm.lib.sharedb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

class SharePrefDbHelper extends SQLiteOpenHelper{

    static final String DATABASE_NAME = "sharepre_database.db";
    static final int DATABASE_VERSION = 1;

    static final String TABLE_NAME = "sharepre";

    static final String KEY = "key";
    static final String VALUE = "value";
    static final String ID = BaseColumns._ID;

    public SharePrefDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
        sb.append(ID).append(" INTEGER PRIMARY KEY autoincrement,");
        // A row without a key fails its insert. key is not unique, so one key can have several
        // rows.
        sb.append(KEY).append(" VARCHAR NOT NULL ON CONFLICT FAIL,");
        sb.append(VALUE).append(" VARCHAR");
        sb.append(")");
        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops the table, and every stored value is lost.
        db.execSQL("DROP TABLE " + TABLE_NAME);
        onCreate(db);
    }
}
