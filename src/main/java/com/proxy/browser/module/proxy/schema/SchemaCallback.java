/*
 * Drop and create steps for a schema, each with an existence-guard flag.
 */
package com.proxy.browser.module.proxy.schema;

import android.database.sqlite.SQLiteDatabase;

public interface SchemaCallback {
	void drop(SQLiteDatabase db, boolean ifExists);
	void create(SQLiteDatabase db, boolean ifNotExists);
}
