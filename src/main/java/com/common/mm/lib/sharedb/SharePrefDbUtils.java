package com.common.mm.lib.sharedb;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Every read and write goes through the provider URI, so values are shared across processes.
 * Values are stored as strings and parsed on read.
 */
class SharePrefDbUtils {

    /**
     * 检索string数据，不存在返回defValue
     * @param context context
     * @param key key
     * @return result
     */
    public static String getString(Context context, String key, String defValue) {
        String result = getValue(context, key, String.class);
        if (result == null) {
            result = defValue;
        }
        return result;
    }

    /**
     * 检索int数据，不存在返回defValue
     * @param context context
     * @param key key
     * @return result
     */
    public static int getInt(Context context, String key, int defValue) {
        Integer result = getValue(context, key, Integer.class);
        if (result == null) {
            result = defValue;
        }
        return result;
    }

    /**
     * 检索long数据，不存在返回defValue
     * @param context context
     * @param key key
     * @return result
     */
    public static long getLong(Context context, String key, long defValue) {
        Long result = getValue(context, key, Long.class);
        if (result == null) {
            result = defValue;
        }
        return result;
    }

    /**
     * 检索float数据，不存在返回defValue
     * @param context context
     * @param key key
     * @return result
     */
    public static float getFloat(Context context, String key, float defValue) {
        Float result = getValue(context, key, Float.class);
        if (result == null) {
            result = defValue;
        }
        return result;
    }

    /**
     * 检索boolean数据，不存在返回defValue
     * @param context context
     * @param key key
     * @return result
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        Boolean result = getValue(context, key, Boolean.class);
        if (result == null) {
            result = defValue;
        }
        return result;
    }

    /**
     * Returns null for an empty key, a missing row, an empty value or an unsupported type. The
     * getters map that null to their default.
     */
    private static <T> T getValue(Context context, String key, Class<T> clazz) {
        T result = null;

        if (TextUtils.isEmpty(key)) {
            return result;
        }

        Cursor cursor = null;
        try {
            cursor = queryRows(context, SharePrefDbHelper.KEY+" =?", new String[]{key}, null);
            // Only the first matching row is read. With no sort order, which duplicate row comes
            // first is not fixed.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                result = readValue(cursor, clazz);
            }
        } finally {
            // The cursor is closed even when parsing throws. A value that does not parse as the
            // requested type throws NumberFormatException out of the getter.
            closeQuietly(cursor);
        }

        return result;
    }


    /**
     * 清除所有数据
     */
    public static int clearAll(Context context) {
        // A null selection deletes every row. The deleted row count is returned.
        return context.getContentResolver().delete(SharePrefDb.uri, null, null);
    }

    /**
     * 处理方法，判断是否有这个key值
     * @param context context
     * @param key 数据key
     * @return 结果
     */
    public static boolean containsKey(Context context, String key){
        boolean result = false;
        // Query errors are swallowed and reported as false.
        if (TextUtils.isEmpty(key)) return result;

        String selection = SharePrefDbHelper.KEY + "  =?";
        String[] sel = {key};

        Cursor cursor = null;
        try {
            cursor = queryRows(context, selection, sel, null);

            if ( cursor != null && cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(cursor);
        }
        return result;
    }

    public static boolean putAll(Context context, Map<String, ContentValues> values) throws RemoteException, OperationApplicationException {
        boolean res = false;

        ArrayList<ContentProviderOperation> operations = null;
        if (values != null && values.size() > 0) {

            operations = new ArrayList<>();
            ContentProviderOperation operation;
            ContentValues cv;

            for (String key : values.keySet()){
                cv = values.get(key);
                if (cv != null) {
                    // Existence is checked with one query per key before the batch is built.
                    if (!containsKey(context, key)) {
                        // The insert takes cv as it is, so cv must carry the key column or the NOT
                        // NULL constraint fails the insert. The map key is used only in the update
                        // selection.
                        operation = ContentProviderOperation.newInsert(SharePrefDb.uri)
                                .withValues(cv)
                                .build();
                    } else {
                        operation = ContentProviderOperation.newUpdate(SharePrefDb.uri)
                                .withSelection(SharePrefDbHelper.KEY + "=?", new String[]{key})
                                .withValues(cv)
                                .build();
                    }
                    operations.add(operation);
                }
            }
        }

        if (operations != null && !operations.isEmpty()) {
            String authority = SharePrefDb.uri.getAuthority();

            // The provider runs the whole list inside one transaction.
            ContentProviderResult[] results = context.getContentResolver().applyBatch(authority, operations);

            int count = 0;
            if (results != null && results.length > 0) {
                for (ContentProviderResult r : results) {
                    // insert results carry a uri and no count
                    if (r != null && (r.uri != null || (r.count != null && r.count > 0))) {
                        count++;
                    }
                }
            }
            // true when at least one operation inserted or updated a row. Three updates that each
            // matched 0 rows give false.
            res = count > 0;
        }

        return res;
    }

    private static <T> T readValue(Cursor cursor, Class<T> clazz) {
        T result = null;
        if (cursor != null) {
            String key = cursor.getString(cursor.getColumnIndex(SharePrefDbHelper.KEY));
            String string = cursor.getString(cursor.getColumnIndex(SharePrefDbHelper.VALUE));

            KeyHolder<T> holder = new KeyHolder<>();
            holder.key = key;

            // An empty stored string counts as absent, so the caller's default applies.
            if (!TextUtils.isEmpty(string)) {
                if (Integer.class.equals(clazz)) {
                    int value = Integer.parseInt(string);
                    result = clazz.cast(value);
                } else if (Long.class.equals(clazz)) {
                    long value = Long.parseLong(string);
                    result = clazz.cast(value);
                } else if (Float.class.equals(clazz)) {
                    float value = Float.parseFloat(string);
                    result = clazz.cast(value);
                } else if (Boolean.class.equals(clazz)) {
                    // Only "true", ignoring case, parses as true. Any other text reads as false.
                    boolean value = Boolean.parseBoolean(string);
                    result = clazz.cast(value);
                } else if (String.class.equals(clazz)) {
                    result = clazz.cast(string);
                }
            }
        }
        return result;
    }

    private static Cursor queryRows(Context context, String selection, String[] selectionArgs, String sortOrder) {
        return context.getContentResolver().query(SharePrefDb.uri, null, selection, selectionArgs, sortOrder);
    }

    private static void closeQuietly(Cursor cursor) {
        // Errors from close are ignored.
        if (cursor == null) return;
        try {
            cursor.close();
        } catch (Exception ignore) {
        }
    }

}
