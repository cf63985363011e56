/*
 * Maps the first path segment to one of two tables and an optional second segment to a row id,
 * then runs the request on a database opened on first use. Every read and write finds its table
 * through table(uri), which rejects other names, and row URIs put an _id filter in front of the
 * caller's selection. Channel inserts are deduplicated by link, and item queries default to newest
 * first.
 */
package com.mivorio.dev588515.app642859;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stores channels and items in SQLite. URIs are content://AUTHORITY/table and
 * content://AUTHORITY/table/id. Queries watch the table's URI and writes notify it.
 */
public class RssProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The database file is opened or created on the first getReadableDatabase or
        // getWritableDatabase call, not here.
        helper = new SQLiteOpenHelper(getContext(), "rss.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " link TEXT UNIQUE, last_update TEXT)");
                // pubdate is text in the stored date form, so ordering it as text follows time.
                db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                        + " title TEXT, summary TEXT, description TEXT, content TEXT, link TEXT, media_link TEXT,"
                        + " pubdate TEXT, _data TEXT, thumb TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!table.equals("channels") && !table.equals("items")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    private static Uri tableUri(Uri uri) {
        // A row URI is cut back to its table, so items/7 becomes the items URI.
        return Uri.parse("content://" + RssContract.AUTHORITY + "/" + table(uri));
    }

    private static String selection(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        // Example: items/7 with selection "channel_id = ?" gives "_id=? AND (channel_id = ?)"; the
        // parentheses keep an OR in the caller's text from escaping the id filter.
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<>();
        // The row id goes first to match the leading _id placeholder: items/7 with args ["3"]
        // gives ["7", "3"].
        args.add(uri.getLastPathSegment());
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(tableUri(uri), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (sortOrder == null && table.equals("items")) {
            // The text order of yyyy-MM-dd HH:mm:ss matches time order, and _id breaks ties
            // between equal dates.
            sortOrder = "pubdate DESC, _id";
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection, selection(uri, selection),
                selectionArgs(uri, selectionArgs), null, null, sortOrder);
        // The table URI is watched even for a row query, so any write to the table refreshes the
        // cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), tableUri(uri));
        return cursor;
    }

    /**
     * A channel whose link is already stored is not inserted again: its row URI is returned and
     * the row stays untouched.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (table.equals("channels")) {
            try (Cursor cursor = db.query(table, new String[]{"_id"}, "link=?",
                    new String[]{values.getAsString("link")}, null, null, null)) {
                if (cursor.moveToFirst()) {
                    // Returns before notifyChange because nothing changed, so observers are not
                    // woken.
                    return ContentUris.withAppendedId(uri, cursor.getLong(0));
                }
            }
        }
        long id = db.insert(table, null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection(uri, selection),
                selectionArgs(uri, selectionArgs));
        // Nothing is notified when no row matched.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), selection(uri, selection),
                selectionArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
