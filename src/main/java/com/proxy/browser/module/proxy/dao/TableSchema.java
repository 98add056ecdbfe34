/*
 * Describes a table by its name and the list of its column names.
 */
package com.proxy.browser.module.proxy.dao;

import java.util.List;

public interface TableSchema {
	List<String> getColumns();
	String tableName();
}
