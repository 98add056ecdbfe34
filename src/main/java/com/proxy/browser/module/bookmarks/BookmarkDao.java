package com.proxy.browser.module.bookmarks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the bookmark, history and whitelist tables. Call open() before any other method, because
 * database stays null until then.
 */
public class BookmarkDao {
    public static final String TAG = "b";

    private BookmarkDbHelper helper;
    private SQLiteDatabase database;
    /**
     * Whether clearAll() deletes the history. Set before clearAll().
     */
    private boolean clearCache;

    public BookmarkDao(Context context) {
        helper = new BookmarkDbHelper(context);
    }

    /**
     * Open the bookmark database for reading or writing.
     */
    public void open(boolean writable) {
        if (writable) {
            database = helper.getWritableDatabase();
        } else {
            database = helper.getReadableDatabase();
        }
    }

    /**
     * Close the bookmark database.
     */
    public void close() {
        // Closing the helper closes the database from open(), so open() must be called again
        // before further use.
        helper.close();
    }

    /**
     * Create a bookmark and insert it into the database.
     */
    public boolean addBookmark(Bookmark bookmark) {
        boolean success = false;
        // Rejects a null bookmark, a null or blank title or URL, and a negative time. Title and
        // URL are trimmed before storing, so stored values never carry outer whitespace.
        if (bookmark != null && bookmark.title != null && !bookmark.title.trim().isEmpty()
                && bookmark.url != null && !bookmark.url.trim().isEmpty()
                && bookmark.time >= 0) {
            ContentValues values = new ContentValues();
            values.put(BookmarkDbHelper.COLUMN_TITLE, bookmark.title.trim());
            values.put(BookmarkDbHelper.COLUMN_URL, bookmark.url.trim());
            values.put(BookmarkDbHelper.COLUMN_TIME, bookmark.time);
            database.insert(BookmarkDbHelper.TABLE_BOOKMARKS, null, values);
            // True means the row passed validation and the insert was issued. The insert's own
            // result is not read.
            success = true;
        }
        return success;
    }

    /**
     * Create a history bookmark and insert it into the database.
     */
    public boolean addHistory(Bookmark bookmark) {
        boolean success = false;
        // Same rules as addBookmark, but into the history table. Nothing removes an earlier row,
        // so revisiting a URL adds another row.
        if (bookmark != null && bookmark.title != null && !bookmark.title.trim().isEmpty()
                && bookmark.url != null && !bookmark.url.trim().isEmpty()
                && bookmark.time >= 0) {
            ContentValues values = new ContentValues();
            values.put(BookmarkDbHelper.COLUMN_TITLE, bookmark.title.trim());
            values.put(BookmarkDbHelper.COLUMN_URL, bookmark.url.trim());
            values.put(BookmarkDbHelper.COLUMN_TIME, bookmark.time);
            database.insert(BookmarkDbHelper.TABLE_HISTORY, null, values);
            success = true;
        }
        return success;
    }

    /**
     * Return whether the database contains the given URL.
     *
     * @param url the URL to search for
     * @return True if the database has the URL, false otherwise
     */
    public boolean isBookmarked(String url) {
        // The lookup URL is trimmed to match how addBookmark stores URLs. SQLite "=" compares text
        // exactly, so case differences do not match. A null or blank URL returns false.
        if (url != null && !url.trim().isEmpty()) {
            Cursor cursor = database.query(BookmarkDbHelper.TABLE_BOOKMARKS,
                    new String[]{BookmarkDbHelper.COLUMN_URL},
                    BookmarkDbHelper.COLUMN_URL + "=?",
                    new String[]{url.trim()}, null, null, null);
            if (cursor != null) {
                boolean bookmarked = cursor.moveToFirst();
                cursor.close();
                return bookmarked;
            }
        }
        return false;
    }

    /**
     * Delete a bookmark from the database.
     */
    public boolean removeBookmark(Bookmark bookmark) {
        // The URL column has no unique constraint, so this deletes every row with that URL. It
        // returns true even when no row matched.
        if (bookmark != null && bookmark.url != null && !bookmark.url.trim().isEmpty()) {
            String url = bookmark.url.trim();
            database.execSQL("DELETE FROM " + BookmarkDbHelper.TABLE_BOOKMARKS
                    + " WHERE " + BookmarkDbHelper.COLUMN_URL + " = ?", new Object[]{url});
            return true;
        }
        return false;
    }

    /**
     * Delete a bookmark from the database given its URL.
     */
    public boolean removeBookmark(String url) {
        // Same behaviour as removeBookmark(Bookmark), keyed directly by the trimmed URL.
        if (url != null && !url.trim().isEmpty()) {
            url = url.trim();
            database.execSQL("DELETE FROM " + BookmarkDbHelper.TABLE_BOOKMARKS
                    + " WHERE " + BookmarkDbHelper.COLUMN_URL + " = ?", new Object[]{url});
            return true;
        }
        return false;
    }

    /**
     * Delete all bookmarks from the database.
     */
    public void clearBookmarks() {
        database.execSQL("DELETE FROM " + BookmarkDbHelper.TABLE_BOOKMARKS);
    }

    /**
     * Delete all the history entries from the database.
     */
    public void clearHistory() {
        database.execSQL("DELETE FROM " + BookmarkDbHelper.TABLE_HISTORY);
    }

    public void setClearCache(boolean clearCache) {
        this.clearCache = clearCache;
    }

    public void clearAll() {
        clearAll(clearCache);
    }

    /**
     * Opens the database for writing and starts a transaction that only commit() writes. With
     * clearCache the history is deleted in it; bookmarks and the whitelist are kept.
     */
    public void clearAll(boolean clearCache) {
        open(true);
        database.beginTransaction();
        if (clearCache) {
            clearHistory();
        }
    }

    /**
     * Writes the changes clearAll made and ends its transaction.
     */
    public void commit() {
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Return the bookmark the cursor is pointing at.
     */
    private Bookmark cursorToBookmark(Cursor cursor) {
        // The cursor must include the title, URL and time columns. iconRes and selected keep their
        // default values.
        Bookmark bookmark = new Bookmark();
        bookmark.title = cursor.getString(cursor.getColumnIndex(BookmarkDbHelper.COLUMN_TITLE));
        bookmark.url = cursor.getString(cursor.getColumnIndex(BookmarkDbHelper.COLUMN_URL));
        bookmark.time = cursor.getLong(cursor.getColumnIndex(BookmarkDbHelper.COLUMN_TIME));
        return bookmark;
    }

    public List<Bookmark> getBookmarks() {
        List<Bookmark> bookmarks = new ArrayList<>();
        // Rows come newest first because they are sorted by time descending.
        Cursor cursor = database.query(BookmarkDbHelper.TABLE_BOOKMARKS,
                new String[]{BookmarkDbHelper.COLUMN_TITLE,
                        BookmarkDbHelper.COLUMN_URL,
                        BookmarkDbHelper.COLUMN_TIME},
                null, null, null, null, BookmarkDbHelper.COLUMN_TIME + " desc");
        if (cursor == null) return bookmarks;
        // An exception while reading ends the loop, and the rows read so far are still returned.
        // The cursor is closed either way.
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                bookmarks.add(cursorToBookmark(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
        return bookmarks;
    }

    public List<Bookmark> getHistory() {
        List<Bookmark> bookmarks = new ArrayList<>();
        Cursor cursor = database.query(BookmarkDbHelper.TABLE_HISTORY,
                new String[]{BookmarkDbHelper.COLUMN_TITLE,
                        BookmarkDbHelper.COLUMN_URL,
                        BookmarkDbHelper.COLUMN_TIME},
                null, null, null, null, BookmarkDbHelper.COLUMN_TIME + " desc");
        if (cursor == null) return bookmarks;
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                bookmarks.add(cursorToBookmark(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
        return bookmarks;
    }

    public List<String> getWhitelist() {
        List<String> whiteList = new ArrayList<>();
        // Domains come back sorted ascending as text. An empty table gives an empty list, never
        // null.
        Cursor cursor = database.query(BookmarkDbHelper.TABLE_WHITELIST,
                new String[]{BookmarkDbHelper.COLUMN_DOMAIN},
                null, null, null, null, BookmarkDbHelper.COLUMN_DOMAIN);
        if (cursor == null) return whiteList;
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                whiteList.add(cursor.getString(cursor.getColumnIndex(BookmarkDbHelper.COLUMN_DOMAIN)));
                cursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
        return whiteList;
    }

}
