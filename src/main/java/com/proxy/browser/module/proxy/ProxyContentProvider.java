/*
 * Exposes the proxy database through a ContentProvider with two paths, ServiceProxy and
 * DomainRepoter, which UriMatcher maps to codes 1 and 2. query, insert and delete hand the shared
 * database and the caller's arguments to the matching DAO singleton, and any other URI throws
 * IllegalArgumentException. The database is opened on first use rather than in onCreate, then
 * reused from the field. bulkInsert and applyBatch run their work in one transaction, so a failure
 * partway through keeps none of the rows.
 */
package com.proxy.browser.module.proxy;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.proxy.browser.app.App;
import com.proxy.browser.module.proxy.dao.DomainRepoterDao;
import com.proxy.browser.module.proxy.dao.ServiceProxyDao;
import com.proxy.browser.module.proxy.schema.DatabaseHelper;
import com.proxy.browser.module.proxy.table.ServiceProxy;

import java.util.ArrayList;

public class ProxyContentProvider extends ContentProvider {

        /**
         * ProxyRepository passes these URIs to the ContentResolver, and their last path segments
         * must match the paths registered in the constructor, or the calls throw.
         */
        public static final Uri SERVICE_PROXY_URI = Uri.parse("content://com.browser.android.mobile.web.fast.magic.provider.proxy/ServiceProxy");
        public static final Uri DOMAIN_REPORTER_URI = Uri.parse("content://com.browser.android.mobile.web.fast.magic.provider.proxy/DomainRepoter");

    private SQLiteDatabase database;

    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public ProxyContentProvider() {
        uriMatcher.addURI("com.browser.android.mobile.web.fast.magic.provider.proxy", "ServiceProxy", 1);
        uriMatcher.addURI("com.browser.android.mobile.web.fast.magic.provider.proxy", "DomainRepoter", 2);
        }

    /**
     * Being synchronized means two threads calling at once open one helper, not two. The name
     * proxy.db and ServiceProxy.DB_VERSION passed to DatabaseHelper choose which file and schema
     * version are opened.
     */
    private synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            database = (new DatabaseHelper(App.getAppContext(), "proxy.db", ServiceProxy.DB_VERSION)).getWritableDatabase();
            }
        return database;
        }

    /**
     * Returns true without touching storage, so the database is first opened by the first query or
     * write.
     */
    @Override
    public boolean onCreate() {
        return true;
        }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return ServiceProxyDao.getInstance().query(getDatabase(), uri, projection, selection, selectionArgs, sortOrder);
            case 2:
                return DomainRepoterDao.getInstance().query(getDatabase(), uri, projection, selection, selectionArgs, sortOrder);
        }
        throw new IllegalArgumentException("Unknown URI $uri");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return ServiceProxyDao.getInstance().insert(getDatabase(), values);
            case 2:
                return DomainRepoterDao.getInstance().insert(getDatabase(), values);
        }
        throw new IllegalArgumentException("Unknown URI $uri");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return ServiceProxyDao.getInstance().delete(getDatabase(), uri, selection, selectionArgs);
            case 2:
                return DomainRepoterDao.getInstance().delete(getDatabase(), uri, selection, selectionArgs);
        }
        throw new IllegalArgumentException("Unknown URI $uri");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case 1:
                break;
            case 2:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI $uri");
        }
        return 0;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Each insert call below reaches getDatabase() again and gets the same object, so all rows
        // share this transaction. For example, three values give three inserts and a return of 3.
        // If the second insert throws, endTransaction runs without setTransactionSuccessful and
        // none of the rows stay. The returned count is the array length, not a tally of what the
        // DAO stored.
        getDatabase().beginTransaction();
        try {
            int count = values.length;
            for (int i = 0; i < count; i++) {
                insert(uri, values[i]);
            }
            getDatabase().setTransactionSuccessful();
            return count;
        } finally {
            getDatabase().endTransaction();
        }

    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // super.applyBatch applies each operation through this provider's own insert, delete or
        // update, so they all join this transaction, and an exception from any of them rolls back
        // the whole batch.
        getDatabase().beginTransaction();
        try {
            ContentProviderResult[] results =
                    super.applyBatch(operations);
            getDatabase().setTransactionSuccessful();
            return results;
        } finally {
            getDatabase().endTransaction();
        }
    }
        }
