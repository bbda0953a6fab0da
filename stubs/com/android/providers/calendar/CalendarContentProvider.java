// Stand-in for the device's calendar provider (authority com.android.calendar): calendars, events,
// reminders and attendees kept in SQLite. Tests and the start example register it as the system would:
// Robolectric.setupContentProvider(CalendarContentProvider.class, CalendarContract.AUTHORITY).
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

/**
 * Answers insert, query, update and delete on the calendars, events, reminders and attendees URIs,
 * with or without a trailing row id. Query parameters such as CALLER_IS_SYNCADAPTER are ignored.
 * Deleting an event marks it deleted (as the device does until its sync adapter removes it).
 */
public class CalendarContentProvider extends ContentProvider {
    private static final String[] TABLES = {"Calendars", "Events", "Reminders", "Attendees"};
    private static final Uri[] URIS = {Calendars.CONTENT_URI, Events.CONTENT_URI,
            Reminders.CONTENT_URI, Attendees.CONTENT_URI};
    private static final int EVENTS = 1;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // codes: 2 * table for the table, 2 * table + 1 for one row of it
        for (int i = 0; i < URIS.length; i++) {
            String path = URIS[i].getPath().substring(1);
            MATCHER.addURI(CalendarContract.AUTHORITY, path, 2 * i);
            MATCHER.addURI(CalendarContract.AUTHORITY, path + "/#", 2 * i + 1);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(create(0, Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE, Calendars.NAME,
                        Calendars.CALENDAR_DISPLAY_NAME, Calendars.OWNER_ACCOUNT,
                        Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER", Calendars.VISIBLE + " INTEGER DEFAULT 1"));
                db.execSQL(create(EVENTS, Events.CALENDAR_ID + " INTEGER NOT NULL", Events.TITLE,
                        Events.DESCRIPTION, Events.EVENT_LOCATION, Events.DTSTART + " INTEGER",
                        Events.DTEND + " INTEGER", Events.DURATION, Events.ALL_DAY + " INTEGER DEFAULT 0",
                        Events.RRULE, Events.RDATE, Events.EVENT_TIMEZONE,
                        Events.HAS_ALARM + " INTEGER DEFAULT 0", Events.DELETED + " INTEGER DEFAULT 0"));
                db.execSQL(create(2, Reminders.EVENT_ID + " INTEGER NOT NULL",
                        Reminders.MINUTES + " INTEGER", Reminders.METHOD + " INTEGER"));
                db.execSQL(create(3, Attendees.EVENT_ID + " INTEGER NOT NULL", Attendees.ATTENDEE_NAME,
                        Attendees.ATTENDEE_EMAIL, Attendees.ATTENDEE_RELATIONSHIP + " INTEGER",
                        Attendees.ATTENDEE_TYPE + " INTEGER", Attendees.ATTENDEE_STATUS + " INTEGER"));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String create(int table, String... columns) {
        return "CREATE TABLE " + TABLES[table] + " (" + BaseColumns._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(", ", columns) + ")";
    }

    /** The matcher's code for the uri; an unknown uri throws. */
    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /** The selection, narrowed to the row when the uri ends with an id. */
    private static String where(Uri uri, String selection) {
        if (match(uri) % 2 == 0) {
            return selection;
        }
        return BaseColumns._ID + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    /** The selection's arguments, led by the row id when the uri ends with one. */
    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (match(uri) % 2 == 0) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLES[match(uri) / 2], projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        if (code % 2 != 0) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        // An event without calendar_id breaks its NOT NULL column, so insert gives -1 and this
        // returns null. The device's provider instead throws IllegalArgumentException for an event
        // that lacks calendar_id, dtstart or a time zone, and this stub accepts the last two.
        long id = helper.getWritableDatabase().insert(TABLES[code / 2], null, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(URIS[code / 2], id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = helper.getWritableDatabase().update(TABLES[match(uri) / 2], values,
                where(uri, selection), whereArgs(uri, selectionArgs));
        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (match(uri) / 2 == EVENTS) {
            ContentValues deleted = new ContentValues();
            // Only DELETED is set here, whereas the device's provider, for a caller that is not a
            // sync adapter, also marks the event dirty.
            deleted.put(Events.DELETED, 1);
            return update(uri, deleted, selection, selectionArgs);
        }
        int rows = helper.getWritableDatabase().delete(TABLES[match(uri) / 2],
                where(uri, selection), whereArgs(uri, selectionArgs));
        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }

    /**
     * The MIME type is always null in this stub, unlike the device's provider, which gives a
     * vnd.android.cursor type for each of these URIs.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
