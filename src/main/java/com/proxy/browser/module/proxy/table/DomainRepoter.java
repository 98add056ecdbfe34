/*
 * Describes one row of the DomainRepoter table: tableName gives the table name, and getColumns
 * lists the columns dbid, domain and isWhite, whose names match the public fields that hold a
 * row's values.
 */
package com.proxy.browser.module.proxy.table;

import android.support.annotation.Keep;

import com.proxy.browser.module.proxy.dao.TableSchema;

import java.util.ArrayList;
import java.util.List;

@Keep
public class DomainRepoter implements TableSchema {

    @Override
    public List<String> getColumns() {
        // Builds a new list on each call, so a caller may change it without affecting later calls.
        List<String> list = new ArrayList<>();
        list.add(FIELD_DB_ID);
        list.add(FIELD_DB_DOMAIN);
        list.add(FIELD_DB_IS_WHITE);
        return list;
    }

    @Override
    public String toString() {
        return "DomainRepoter{"
                + "dbid=" + dbid
                + ", domain='" + domain + '\''
                + ", isWhite=" + isWhite
                + '}';
    }

    public static final String TABLE_DOMAIN_REPORTER = "DomainRepoter";

    /**
     * With both flags false, Gson leaves dbid out of its output and input, but only when the Gson
     * instance is built to honour Expose annotations.
     */
    @com.google.gson.annotations.Expose(deserialize = false, serialize = false)
    public long dbid;

    public static final String FIELD_DB_ID = "dbid";
    public static final String FIELD_DB_DOMAIN = "domain";
    public static final String FIELD_DB_IS_WHITE = "isWhite";

    public String domain;

    public int isWhite;

    @Override
    public String tableName() {
        return TABLE_DOMAIN_REPORTER;
    }
}
