package com.common.mm.lib.sharedb;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class SharePrefDbProvider extends ContentProvider {

    private SQLiteDatabase database;

    private SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public boolean onCreate() {
        // Open errors are swallowed. The provider then reports false, queries return null, delete,
        // update and bulkInsert return 0, and insert and applyBatch throw.
        try {
            SharePrefDbHelper helper = new SharePrefDbHelper(getContext());
            database = helper.getWritableDatabase();
        } catch (Exception e) {
        }
        return database != null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Match code 1 is the only route served. Any other URI yields a null cursor.
        int flag = SharePrefDb.getInstance(getContext()).uriMatcher.match(uri);

        SQLiteDatabase database = getDatabase();
        String table = SharePrefDbHelper.TABLE_NAME;

        Cursor cursor = null;

        if (database != null) {
            switch (flag) {
                case 1:
                    cursor = queryTable(uri, projection, selection, selectionArgs, sortOrder, database, table);
                    break;
                default:
                case UriMatcher.NO_MATCH:
                    break;
            }
        }

        return cursor;
    }

    private Cursor queryTable(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, SQLiteDatabase database, String table) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);

        // groupby, having and limit come from URI query parameters. limit is filtered by
        // parseLimit.
        String groupBy = uri.getQueryParameter("groupby");
        String having = uri.getQueryParameter("having");
        String limit = parseLimit(uri);
        return qb.query(database, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int flag = SharePrefDb.getInstance(getContext()).uriMatcher.match(uri);
        SQLiteDatabase database = getDatabase();
        String table = SharePrefDbHelper.TABLE_NAME;
        boolean res = false;

        if (flag == 1) {

            if (database != null) {
                // Only a row id above 0 counts as success.
                long id = database.insert(table, "", values);
                res = id > 0;
            }
        }

        if (res) {
            return uri;
        }
        // A failed insert, a non-matching URI or a missing database throws instead of returning
        // null.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int flag = SharePrefDb.getInstance(getContext()).uriMatcher.match(uri);
        SQLiteDatabase database = getDatabase();
        String table = SharePrefDbHelper.TABLE_NAME;
        int res = 0;

        if (flag == 1) {
            if (database != null) {
                res = database.delete(table, selection, selectionArgs);
            }
        }

        if (res > 0) {
            return res;
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int flag = SharePrefDb.getInstance(getContext()).uriMatcher.match(uri);
        SQLiteDatabase database = getDatabase();
        String table = SharePrefDbHelper.TABLE_NAME;
        int res = 0;

        if (flag == 1) {
            if (database != null) {
                res = database.update(table, values, selection, selectionArgs);
            }
        }

        if (res > 0) {
            return res;
        }
        return 0;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        int flag = SharePrefDb.getInstance(getContext()).uriMatcher.match(uri);
        // A non-matching URI goes to the default implementation, which calls insert once per row.
        if (flag != 1) return super.bulkInsert(uri, values);

        int res = 0;

        SQLiteDatabase database = getDatabase();
        if (database != null && values != null && values.length > 0) {
            // All rows share one transaction. A failed row throws out of insert, which ends the
            // transaction unsuccessfully and rolls back every row.
            database.beginTransaction();
            try {
                for (ContentValues cv : values) {
                    if (insert(uri, cv) != null) {
                        res++;
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        return res;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase database = getDatabase();
        ContentProviderResult[] result;
        // The whole batch commits together. Any exception from an operation rolls back all of
        // them.
        database.beginTransaction();
        try {
            result = super.applyBatch(operations);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * A negative, non-numeric, blank or absent limit means no limit. "007" becomes "7", and " 10"
     * is rejected.
     */
    private String parseLimit(Uri uri) {
        String limit = uri.getQueryParameter("limit");
        if (!TextUtils.isEmpty(limit)) {
            try {
                int i = Integer.parseInt(limit);
                if (i < 0) {
                    limit = null;
                } else {
                    limit = String.valueOf(i);
                }
            } catch (NumberFormatException e) {
                limit = null;
            }
        } else {
            limit = null;
        }
        return limit;
    }
}
