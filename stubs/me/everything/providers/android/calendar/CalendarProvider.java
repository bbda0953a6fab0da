// Stand-in for me.everything.providers.android.calendar.CalendarProvider: reads the device's
// calendars and events through ContentResolver and CalendarContract, and writes events back.
package me.everything.providers.android.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.util.ArrayList;
import java.util.List;

public class CalendarProvider {
    private static final String[] EVENT_COLUMNS = {Events._ID, Events.TITLE, Events.DESCRIPTION,
            Events.DTSTART, Events.DURATION, Events.ALL_DAY, Events.RRULE, Events.DELETED};

    private final ContentResolver resolver;

    public CalendarProvider(Context context) {
        resolver = context.getContentResolver();
    }

    /** All calendars of the device; empty when there is no calendar provider. */
    public Data<Calendar> getCalendars() {
        List<Calendar> list = new ArrayList<>();
        try (Cursor c = resolver.query(Calendars.CONTENT_URI,
                new String[]{Calendars._ID, Calendars.OWNER_ACCOUNT}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                Calendar calendar = new Calendar();
                calendar.id = c.getLong(0);
                calendar.ownerAccount = c.getString(1);
                list.add(calendar);
            }
        }
        return new Data<>(list);
    }

    /** The event with this id, deleted ones included, or null when there is none. */
    public Event getEvent(long eventId) {
        try (Cursor c = resolver.query(eventUri(eventId), EVENT_COLUMNS, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            Event event = new Event();
            event.id = c.getLong(0);
            event.title = c.getString(1);
            event.description = c.getString(2);
            event.dTStart = c.getLong(3);
            event.duration = c.getString(4);
            event.allDay = c.getInt(5) != 0;
            event.rRule = c.getString(6);
            event.deleted = c.getInt(7) != 0;
            return event;
        }
    }

    /** Writes the event's title, description, start, duration, all-day flag and rule back; gives the rows changed. */
    public int update(Event event) {
        ContentValues values = new ContentValues();
        values.put(Events.TITLE, event.title);
        values.put(Events.DESCRIPTION, event.description);
        values.put(Events.DTSTART, event.dTStart);
        values.put(Events.DURATION, event.duration);
        values.put(Events.ALL_DAY, event.allDay ? 1 : 0);
        values.put(Events.RRULE, event.rRule);
        return resolver.update(eventUri(event.id), values, null, null);
    }

    private static Uri eventUri(long eventId) {
        return ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
    }

    /** A list of rows read from the provider. */
    public static class Data<T> {
        private final List<T> list;

        Data(List<T> list) {
            this.list = list;
        }

        public List<T> getList() {
            return list;
        }
    }
}
