package com.proxy.browser.module.proxy.schema;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.proxy.browser.module.proxy.dao.TableSchema;

import java.util.ArrayList;
import java.util.List;

/**
 * Upgrades the tables of the given schemas while keeping their rows: each existing table is
 * copied to a temporary table, the callback drops and recreates the tables, and the rows come
 * back for the columns the old and the new table share. Columns new to a table get their
 * defaults; columns it lost are left behind.
 */
public class SchemaMigrator {

	private static final String TEMP_SUFFIX = "_TEMP";

	@SafeVarargs
	public SchemaMigrator(SQLiteDatabase db, SchemaCallback callback,
			Class<? extends TableSchema>... tables) {
		List<TableSchema> schemas = new ArrayList<>();
		for (Class<? extends TableSchema> table : tables) {
			try {
				schemas.add(table.newInstance());
			} catch (InstantiationException | IllegalAccessException e) {
				throw new IllegalArgumentException("Cannot create schema " + table.getName(), e);
			}
		}
		List<TableSchema> saved = new ArrayList<>();
		for (TableSchema schema : schemas) {
			if (tableExists(db, schema.tableName())) {
				String temp = schema.tableName() + TEMP_SUFFIX;
				db.execSQL("CREATE TEMPORARY TABLE " + temp + " AS SELECT * FROM " + schema.tableName());
				saved.add(schema);
			}
		}
		callback.drop(db, true);
		callback.create(db, false);
		for (TableSchema schema : saved) {
			String temp = schema.tableName() + TEMP_SUFFIX;
			List<String> oldColumns = getColumns(db, temp);
			List<String> columns = new ArrayList<>();
			for (String column : schema.getColumns()) {
				if (oldColumns.contains(column)) {
					columns.add(column);
				}
			}
			if (!columns.isEmpty()) {
				String list = join(columns);
				db.execSQL("INSERT INTO " + schema.tableName() + " (" + list + ") SELECT " + list
						+ " FROM " + temp);
			}
			db.execSQL("DROP TABLE " + temp);
		}
	}

	private static boolean tableExists(SQLiteDatabase db, String table) {
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
				new String[]{table});
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	private static List<String> getColumns(SQLiteDatabase db, String table) {
		List<String> columns = new ArrayList<>();
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		try {
			int nameIndex = cursor.getColumnIndex("name");
			while (cursor.moveToNext()) {
				columns.add(cursor.getString(nameIndex));
			}
		} finally {
			cursor.close();
		}
		return columns;
	}

	private static String join(List<String> columns) {
		StringBuilder sb = new StringBuilder();
		for (String column : columns) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append('"').append(column).append('"');
		}
		return sb.toString();
	}
}
