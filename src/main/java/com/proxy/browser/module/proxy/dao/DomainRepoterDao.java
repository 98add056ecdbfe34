/*
 * Runs insert, delete and query on the DomainRepoter table through a database handle the caller
 * supplies. Each change that affects rows sends a content resolver notification, and cursors from
 * query watch for those notifications. One lazily created instance is shared.
 */
package com.proxy.browser.module.proxy.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.proxy.browser.app.App;
import com.proxy.browser.module.proxy.ProxyContentProvider;

public class DomainRepoterDao {
	private static DomainRepoterDao instance = null;
	private DomainRepoterDao() {
	}
	public static synchronized DomainRepoterDao getInstance() {
		if (instance == null) {
			instance = new DomainRepoterDao();
		}
		return instance;
	}
	
	
	
	public Uri insert(SQLiteDatabase db, ContentValues values) {
		long id = db.insert("DomainRepoter", null, values);
		// SQLiteDatabase.insert returns -1 on failure and AUTOINCREMENT ids start at 1, so a
		// positive id means a stored row; id 7 yields the domain reporter URI ending in /7.
		if (id > 0) {
			Uri newUri = ContentUris.withAppendedId(
					ProxyContentProvider.DOMAIN_REPORTER_URI, id);
			App.getAppContext().getContentResolver()
					.notifyChange(newUri, null);
			return newUri;
		} else {
			return null;
		}
	}
	
	public int delete(SQLiteDatabase db, Uri uri, String selection,
			String[] selectionArgs) {
		int count = db.delete("DomainRepoter", selection, selectionArgs);
		if (count > 0) {
			App.getAppContext().getContentResolver()
					.notifyChange(uri, null);
		}
		return count;
	}
	
	public Cursor query(SQLiteDatabase db, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("DomainRepoter");
		Cursor cursor = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder, null);
		// The cursor observes the request URI and its children, so the notifications that insert
		// and delete send can mark it stale.
		cursor.setNotificationUri(App.getAppContext().getContentResolver(), 
				uri);
		return cursor;
	}
	
	
	
}
