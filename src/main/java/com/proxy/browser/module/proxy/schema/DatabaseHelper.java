/*
 * Creates and upgrades the SQLite database that holds the ServiceProxy and DomainRepoter tables. A
 * fresh database gets both tables through plain CREATE TABLE statements. On a version change, a
 * SchemaMigrator receives the database, a callback that bundles the drop and create steps for both
 * tables, and the two table classes. The SQL helpers take flags that add IF EXISTS or IF NOT
 * EXISTS guards, and the callback passes those flags through.
 */
package com.proxy.browser.module.proxy.schema;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.proxy.browser.module.proxy.table.DomainRepoter;
import com.proxy.browser.module.proxy.table.ServiceProxy;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Passes a null cursor factory, so the default cursors are used.
	 */
	public DatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createServiceProxyTable(db, false);
		createDomainRepoterTable(db, false);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// the migrator drops and recreates the tables through this callback
		new SchemaMigrator(db, new SchemaCallback() {
			
			@Override
			public void drop(SQLiteDatabase db, boolean ifExist) {
				dropTable(db, ifExist, "ServiceProxy");
				dropTable(db, ifExist, "DomainRepoter");
			}
			
			@Override
			public void create(SQLiteDatabase db, boolean ifNotExist) {
				createServiceProxyTable(db, ifNotExist);
				createDomainRepoterTable(db, ifNotExist);
			}
		}, ServiceProxy.class, DomainRepoter.class);
	}
	
	private void createServiceProxyTable(SQLiteDatabase db, boolean ifNotExists) {
		// With the flag false, creating a table that already exists throws an SQLiteException.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE " + constraint + "ServiceProxy"
				+ "(dbid INTEGER PRIMARY KEY AUTOINCREMENT ,ip TEXT ,"
				+ "port INTEGER DEFAULT 0,protocol TEXT ,password TEXT ,"
				+ "load INTEGER DEFAULT 0,domainBack TEXT);");
	}

	private void createDomainRepoterTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE " + constraint + "DomainRepoter"
				+ "(dbid INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ "domain TEXT ,isWhite INTEGER);");
	}
	
	private void dropTable(SQLiteDatabase db, boolean ifExists, String tableName) {
		String constraint = ifExists ? "IF EXISTS " : "";
		db.execSQL("DROP TABLE " + constraint + tableName);
	}
}
