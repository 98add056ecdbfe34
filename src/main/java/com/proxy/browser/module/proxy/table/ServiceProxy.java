/*
 * Describes one row of the ServiceProxy table: tableName gives the table name, getColumns lists
 * its seven columns, and the public fields hold one row's values. Each field is named exactly as
 * its column.
 */
package com.proxy.browser.module.proxy.table;

import android.support.annotation.Keep;

import com.proxy.browser.module.proxy.dao.TableSchema;

import java.util.ArrayList;
import java.util.List;

@Keep
public class ServiceProxy implements TableSchema {

    @Override
    public List<String> getColumns() {
        // Columns come out in a fixed order with dbid first, and each name equals its field's
        // name. Adding a column needs a constant, a field and an entry here.
        List<String> list = new ArrayList<>();
        list.add(FIELD_DB_ID);
        list.add(FIELD_DB_IP);
        list.add(FIELD_DB_PORT);
        list.add(FIELD_DB_PROTOCOL);
        list.add(FIELD_DB_PASSWORD);
        list.add(FIELD_DB_LOAD);
        list.add(FIELD_DB_DOMAIN_BACK);
        return list;
    }

    @Override
    public String toString() {
        return "ServiceProxy{"
                + "dbid=" + dbid
                + ", ip='" + ip + '\''
                + ", port=" + port
                + ", protocol='" + protocol + '\''
                + ", password='" + password + '\''
                + ", load=" + load
                + ", domainBack='" + domainBack + '\''
                + '}';
    }

    /**
     * This is a static constant, so it is not part of a row and has no column.
     */
    public static final int DB_VERSION = 3;

    public static final String TABLE_SERVICE_PROXY = "ServiceProxy";

    public long dbid;

    public static final String FIELD_DB_ID = "dbid";
    public static final String FIELD_DB_IP = "ip";
    public static final String FIELD_DB_PORT = "port";
    public static final String FIELD_DB_PROTOCOL = "protocol";
    public static final String FIELD_DB_PASSWORD = "password";
    public static final String FIELD_DB_LOAD = "load";
    public static final String FIELD_DB_DOMAIN_BACK = "domainBack";

    public String ip;
    public int port;
    public String protocol;
    public String password;
    public int load;
    public String domainBack;

    @Override
    public String tableName() {
        return TABLE_SERVICE_PROXY;
    }
}
