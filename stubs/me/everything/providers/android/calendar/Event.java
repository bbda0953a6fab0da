// Stand-in for me.everything.providers.android.calendar.Event: one row of the device's events.
package me.everything.providers.android.calendar;

public class Event {
    public long id;
    public String title;
    public String description;
    public long dTStart;
    /** iCalendar duration, e.g. PT30M. */
    public String duration;
    public boolean allDay;
    public String rRule;
    /** Set when the user has deleted the event from the calendar. */
    public boolean deleted;
}
