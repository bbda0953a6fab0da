/*
 * Models a treatment task that doctor and patient exchange through a chat thread, and mirrors it
 * into the device calendar. Tasks come from the static factories or from a Firebase map read by
 * the HashMap constructor. hashKeys gives the same field names when push writes the task under the
 * thread's doctor_task node. sync is the entry point: driven by state and by the stored calendar
 * event ids, it creates, rewrites or deletes calendar events and the remote copy, and syncTasks
 * chains it over a list. The dirty flag links these steps: setStatus, setEntityId and event
 * creation raise it, and push uploads only while it is set and clears it after a successful write.
 */
package com.ralvivo.kidneystone.data;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

import co.chatsdk.core.utils.DisposableList;
import co.chatsdk.firebase.FirebasePaths;

import com.google.firebase.database.DatabaseReference;
import com.ralvivo.kidneystone.R;
import com.ralvivo.kidneystone.util.ChatUtils;
import com.ralvivo.kidneystone.util.ResponceReceiver;
import com.ralvivo.kidneystone.util.Tools;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import me.everything.providers.android.calendar.CalendarProvider;
import me.everything.providers.android.calendar.Event;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class DoctorTask {
  /**
   * Task kinds stored as the int "type"; getIconResourceID maps them to icons, and
   * createGoogleEvents handles TYPE_DRUG apart from all other kinds.
   */
  public static final int TYPE_TEXT = 0; // simple text notification
  public static final int TYPE_DRUG = 1; // take drug
  public static final int TYPE_STUDY = 2; // take study
  public static final int TYPE_ANALYSIS = 3; // take analysis
  public static final int TYPE_POOL = 4;
  public static final int TYPE_DOCTOR_CHAT = 5;

  /**
   * Values of state, written to Firebase as text; sync compares them ignoring case to choose its
   * action.
   */
  public static final String STATE_CREATED = "created";
  public static final String STATE_ACCEPTED = "accepted";
  public static final String STATE_TO_DELETE = "to_delete";
  public static final String STATE_DELETED_BY_USER = "deleted_by_user";
  public static final String STATE_TO_UPDATE = "to_update";


  public List<Analyze> mAnalyzes;
  public List<Study> mStudies;

  /**
   * Ids of the calendar events made for this task, stored as google_event_ids; an empty list makes
   * sync create events.
   */
  public List<Long> mEventIds = new ArrayList<>();

  /**
   * True while local changes are not yet uploaded; push returns at once when false. New objects
   * start true, and tasks loaded from a map start false.
   */
  public boolean dirty = true;

  /**
   * Firebase child key of the task under doctor_task; push generates one when it is empty.
   */
  public String entityId;
  public String name;
  /**
   * Start of the task in epoch milliseconds; it is the DTSTART of the single event of non-drug
   * tasks and the date shown by getDateString.
   */
  public long begin_time;
  public String description;
  public String doctor_mail;
  public int type;
  public String state = STATE_CREATED;


  /**
   * For drug tasks, one start time per entry of rrules, matched by index; createGoogleEvents
   * rejects the task if the two sizes differ.
   */
  public List<Long> start_time = new ArrayList<>();

  /**
   * in case of type == TYPE_DRUG,  rrule property specifying the recurrence pattern for the event.
   * Example: take drug 3 times a day for 5 days:
   * FREQ=DAILY;COUNT=5;BYHOUR=8;BYMINUTE=0
   * FREQ=DAILY;COUNT=5;BYHOUR=15;BYMINUTE=0
   * FREQ=DAILY;COUNT=5;BYHOUR=22;BYMINUTE=0
   */
  public List<String> rrules = new ArrayList<>();

  /**
   * Added as RDATE to drug events only, and only when not null.
   */
  public String rdate;

  /**
   * iCalendar duration
   */
  public String duration;

  /**
   * number of days repeat action
   */
  public int repeat_days = 1;


  /**
   * Stored and restored with the task as food_relation.
   */
  public int food_relation = 0;

  public DoctorTask() {
  }

  /**
   * Turns task, or a new one when task is null, into a text task with a single event at
   * begin_time.
   */
  public static DoctorTask createOrUpdateSimpleTask(DoctorTask task, String name, String description, long begin_time, int durationInMinutes) {
    if (task == null) {
      task = new DoctorTask();
    }
    task.start_time.add(begin_time);
    task.begin_time = begin_time;
    task.type = DoctorTask.TYPE_TEXT;
    task.name = name;
    task.description = description;
    // Passes 60 * durationInMinutes, for example 2700 for 45 minutes, to Tools.getDurationRFC5545.
    task.duration = Tools.getDurationRFC5545(60 * durationInMinutes, 0L);
    return task;
  }


  /**
   * Builds a drug task with one daily rule per hour. Precondition: hours is not empty, because
   * begin_time reads start_time.get(0).
   */
  public static DoctorTask newOrUpdateDrugTask(DoctorTask task, String name, String description, int repeat_days, long startTime, int[] hours, int foodRelation) {
    if (task == null) {
      task = new DoctorTask();
    }
    task.type = DoctorTask.TYPE_DRUG;
    task.name = name;
    task.description = description;
    // Sorts the caller's array in place, so rrules, start_time and begin_time follow ascending
    // hours. Example: hours {22, 8, 15} with repeat_days 5 gives rules for BYHOUR=8, 15 and 22,
    // each with COUNT=5, and begin_time at 08:00.
    Arrays.sort(hours);
    task.rrules.clear();
    for (int i = 0; i < hours.length; i++) {
      task.rrules.add(String.format(Locale.US, "FREQ=DAILY;COUNT=%d;BYHOUR=%d;BYMINUTE=0", repeat_days, hours[i]));
    }
    task.repeat_days = repeat_days;
    // Each dose event lasts half an hour.
    task.duration = "PT30M";

    Calendar c = Calendar.getInstance();
    c.add(Calendar.DATE, 1);
    task.start_time.clear();
    for (int hour : hours) {
      // Each start time keeps the date of startTime and sets the clock to hour:00:00 in the device
      // time zone; milliseconds are left as in startTime.
      c.setTimeInMillis(startTime);
      c.set(Calendar.HOUR_OF_DAY, hour);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      task.start_time.add(c.getTimeInMillis());
    }
    task.begin_time = task.start_time.get(0);
    task.food_relation = foodRelation;
    return task;
  }


  /**
   * Inserts a fixed sample event at 10:00 tomorrow into calendar id 1 with the given rule, then
   * adds a 10-minute alert reminder when a non-zero id comes back.
   */
  public static void createTestGoogleTask(Activity activity, String rrules) {
    Calendar c = Calendar.getInstance(TimeZone.getDefault());
    c.add(Calendar.DATE, 1);
    c.set(Calendar.HOUR_OF_DAY, 10);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);

    ContentResolver cr = activity.getContentResolver();
    ContentValues values = new ContentValues();
    long startTime = c.getTimeInMillis();
    values.put(CalendarContract.Events.DTSTART, startTime);
    values.put(CalendarContract.Events.DURATION, "PT30M");
    values.put(CalendarContract.Events.TITLE, "Test Event");
    values.put(CalendarContract.Events.DESCRIPTION, "Do something here");
    values.put(CalendarContract.Events.RRULE, rrules);

    values.put(CalendarContract.Events.CALENDAR_ID, 1);
    values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

    Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
    // get the event ID that is the last element in the Uri
    long eventID = Long.parseLong(uri.getLastPathSegment());
    if (eventID != 0) {
      ContentValues reminders = new ContentValues();
      reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
      reminders.put(CalendarContract.Reminders.MINUTES, 10);
      reminders.put(CalendarContract.Reminders.EVENT_ID, eventID);

      uri = cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
      long reminderID = Long.parseLong(uri.getLastPathSegment());
      Timber.d("Reminder ID " + reminderID);

      CalendarProvider calendarProvider = new CalendarProvider(activity);
      Event event = calendarProvider.getEvent(eventID);
      System.out.println();
    }
    Timber.d("Event ID " + eventID);
  }


  /**
   * Runs sync for every task in list order, one after another, on the single scheduler. An empty
   * list completes at once.
   */
  public static Completable syncTasks(List<DoctorTask> tasks, Context activity, DisposableList dl, co.chatsdk.core.dao.Thread threadModel, long calendar_id) {
    return Completable.create(emitter -> {

      if (tasks.size() == 0) {
        emitter.onComplete();
        return;
      }

      // sync only builds a deferred Completable, so creating all of them here runs nothing yet.
      // andThen starts each one after the previous one completes, and the first error stops the
      // rest and reaches emitter.
      Completable task = tasks.get(0).sync(threadModel, activity, dl, calendar_id);

      if (tasks.size() > 1) {
        for (int i = 1; i < tasks.size(); i++) {
          Completable toMerge = tasks.get(i).sync(threadModel, activity, dl, calendar_id);
          task = task.andThen(toMerge);
        }
      }

      // The subscription is kept in dl so the caller can dispose the running chain.
      dl.add(task
              .subscribe(() -> {
                System.out.println();
                emitter.onComplete();
              }, emitter::onError));

    }).subscribeOn(Schedulers.single());
  }

  public long getBeginTime() {
    return begin_time;
  }

  public String getDateString() {
    // Formats begin_time as a short date in the default locale.
    return DateFormat.getDateInstance(DateFormat.SHORT).format(begin_time);
  }

  public String getDoctorInviteMail() {
    return doctor_mail;
  }

  public String getDuration() {
    return duration;
  }

  public String getEntityId() {
    return entityId;
  }

  public int getFoodRelation() {
    return food_relation;
  }

  public List<Long> getGoogleCalendarEventsID() {
    return mEventIds;
  }

  /**
   * Looks up one calendar event on the single scheduler; a missing event becomes an error naming
   * the id.
   */
  public Single<Event> getGoogleEvent(Context activity, long EventID) {
    return Single.<Event>create(emitter -> {
      CalendarProvider calendarProvider = new CalendarProvider(activity);
      Event event = calendarProvider.getEvent(EventID);
      if (event != null) {
        emitter.onSuccess(event);
      } else {
        emitter.onError(new Throwable("No event found in calendar: " + EventID));
      }
    }).subscribeOn(Schedulers.single());
  }

  /**
   * Icon for the task type; TYPE_DOCTOR_CHAT and unknown types give 0.
   */
  public int getIconResourceID() {
    switch (getType()) {
      case TYPE_TEXT:
        return R.drawable.ic_task_type_text;
      case TYPE_DRUG:
        return R.drawable.ic_pills;
      case TYPE_ANALYSIS:
        return R.drawable.ic_analysis;
      case TYPE_STUDY:
        return R.drawable.ic_study;
      case TYPE_POOL:
        return R.drawable.ic_pool;
    }
    return 0;
  }

  public String getRDATE() {
    return rdate;
  }

  public List<String> getRRULEs() {
    return rrules;
  }

  public int getRepeatDays() {
    return repeat_days;
  }

  public List<Long> getStartTimes() {
    return start_time;
  }

  public String getStatus() {
    return state;
  }

  /**
   * Localized label for state; an unknown state gives an empty string.
   */
  public String getStatusString(Context context) {
    switch (state) {
      case STATE_CREATED: {
        return context.getResources().getString(R.string.task_status_created);
      }
      case STATE_ACCEPTED: {
        return context.getResources().getString(R.string.task_status_accepted);
      }
      case STATE_TO_DELETE: {
        return context.getResources().getString(R.string.task_status_to_delete);
      }
      case STATE_TO_UPDATE: {
        return context.getResources().getString(R.string.task_status_to_update);
      }
      case STATE_DELETED_BY_USER: {
        return context.getResources().getString(R.string.task_status_deleted_by_user);
      }
      default:
        return "";
    }
  }

  public String getTaskDescription() {
    return description;
  }

  /**
   * Turns the stored "<br/>" markers into CRLF line breaks for calendar descriptions.
   */
  public String getTaskDescriptionParsed() {
    return description.replace("<br/>", "\r\n");
  }

  public String getTaskName() {
    return name;
  }

  public int getType() {
    return type;
  }


  /**
   * Field map written by push and read back by the HashMap constructor, so the keys must match
   * there. entityId is left out because push uses it as the child key, and dirty and isSection are
   * not stored. The lists are put in as the same objects.
   */
  public HashMap<String, Object> hashKeys() {
    HashMap<String, Object> elementValues = new HashMap<>();
    elementValues.put("start_time", start_time);
    elementValues.put("begin_time", begin_time);
    elementValues.put("google_event_ids", getGoogleCalendarEventsID());
    elementValues.put("name", getTaskName());
    elementValues.put("description", getTaskDescription());
    elementValues.put("doctor_mail", doctor_mail);
    elementValues.put("repeat_days", repeat_days);
    elementValues.put("type", type);
    elementValues.put("rrule", getRRULEs());
    elementValues.put("rdate", getRDATE());
    elementValues.put("duration", getDuration());
    elementValues.put("state", state);
    elementValues.put("food_relation", food_relation);
    return elementValues;
  }

  public boolean isSection() {
    return isSection;
  }

  public boolean isSection = false;

  /**
   * Rebuilds a task read from Firebase under key entity. Whole numbers are read with Long defaults
   * and cast to int. Absent fields take the defaults given here, so repeat_days becomes 0, not the
   * field's initial 1. dirty is cleared because the object matches the remote copy.
   */
  public DoctorTask(String entity, HashMap<String, Object> values) {
    entityId = entity;

    start_time = Tools.getOrDefaultLongList(values, "start_time", new ArrayList<>());
    name = Tools.getOrDefault(values, "name", "");
    begin_time = Tools.getOrDefault(values, "begin_time", 0L);
    description = Tools.getOrDefault(values, "description", "");
    doctor_mail = Tools.getOrDefault(values, "doctor_mail", "");
    repeat_days = (int) Tools.getOrDefault(values, "repeat_days", 0L);
    state = Tools.getOrDefault(values, "state", STATE_CREATED);
    type = (int) Tools.getOrDefault(values, "type", 0L);

    mEventIds = Tools.getOrDefaultLongList(values, "google_event_ids", new ArrayList<>());

    rrules = Tools.getOrDefaultStringList(values, "rrule", new ArrayList<>());
    rdate = Tools.getOrDefault(values, "rdate", null);
    duration = Tools.getOrDefault(values, "duration", null);
    food_relation  = (int) Tools.getOrDefault(values, "food_relation", 0L);
    dirty = false;
  }

  /**
   * Leaves entityId null and dirty true, so the first push creates a new key and uploads.
   */
  public DoctorTask(String name, String desc, int task_type) {
    this.name = name;
    type = task_type;
    description = desc;
  }

  /**
   * Drug tasks get one recurring event per rrules/start_time pair. Other types get a single event
   * at begin_time with an alarm 10 minutes before and an email reminder 30 minutes before. New ids
   * go into mEventIds and dirty is set so the next push uploads them. If a later insert fails,
   * events already inserted stay in the calendar and in mEventIds.
   */
  private Completable  createGoogleEvents(Context activity, DisposableList disposableList, co.chatsdk.core.dao.Thread threadModel, long calendar_id) {
    return Completable.create(emitter -> {
      if (type == TYPE_DRUG) {
        // Each drug rule needs its own start time, paired by index.
        if (rrules == null || start_time == null || rrules.size() != start_time.size()) {
          emitter.onError(new Throwable("rrules null or does not match to start times size"));
          return;
        }
        for (int i = 0; i < rrules.size(); i++) {
          dirty = true;
          // need only getRRULEs and make notify task for each of getStartTimes
          ContentResolver cr = activity.getContentResolver();
          ContentValues values = new ContentValues();
          values.put(CalendarContract.Events.DTSTART, start_time.get(i));
          values.put(CalendarContract.Events.DURATION, duration);
          values.put(CalendarContract.Events.TITLE, name);
          values.put(CalendarContract.Events.DESCRIPTION, getTaskDescriptionParsed());
          values.put(CalendarContract.Events.RRULE, rrules.get(i));
          if (rdate != null) {
            values.put(CalendarContract.Events.RDATE, rdate);
          }
          values.put(CalendarContract.Events.CALENDAR_ID, calendar_id);
          values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

          Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
          // get the event ID that is the last element in the Uri
          long eventID = Long.parseLong(uri.getLastPathSegment());
          Timber.d("Create new google calendar event %s", eventID);

          // An id of 0 is treated as a failed insert; events already created for earlier rules
          // remain.
          if (eventID == 0) {
            emitter.onError(new Throwable("Can`t create google calendar event, return value is " + eventID));
            return;
          }

          if (!mEventIds.contains(eventID)) {
            mEventIds.add(eventID);
          }

          // Drug doses get a device alarm 10 minutes before each occurrence.
          final int REMINDER_IN_MINUTES = 10;

          ContentValues reminders = new ContentValues();
          reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALARM);
          reminders.put(CalendarContract.Reminders.MINUTES, REMINDER_IN_MINUTES);
          reminders.put(CalendarContract.Reminders.EVENT_ID, eventID);

          uri = cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
          long reminderID = Long.parseLong(uri.getLastPathSegment());
          Timber.d("Create reminder  %s", reminderID);
          // Runs once per rule; each call marks the task accepted and dirty.
          setStatus(STATE_ACCEPTED);
        }
      } else {
        // Non-drug tasks get a single event at begin_time; start_time and rrules are not used on
        // this path.
        dirty = true;
        ContentResolver cr = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, begin_time);
        values.put(CalendarContract.Events.DURATION, duration);
        values.put(CalendarContract.Events.TITLE, name);
        final String ALL_DAY_EVENT = "PT24H";
        // A duration of exactly PT24H makes an all-day event.
        if (ALL_DAY_EVENT.equals(duration)) {
          values.put(CalendarContract.Events.ALL_DAY, 1);
        }
        values.put(CalendarContract.Events.DESCRIPTION, getTaskDescriptionParsed());
        values.put(CalendarContract.Events.CALENDAR_ID, calendar_id);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
        // get the event ID that is the last element in the Uri
        long eventID = Long.parseLong(uri.getLastPathSegment());
        Timber.d("Create google event: %s", eventID);
        if (eventID == 0) {
          emitter.onError(new Throwable("Can`t create google calendar event, return value is " + eventID));
          return;
        }

        if (!mEventIds.contains(eventID)) {
          mEventIds.add(eventID);
        }

        final int REMINDER_IN_MINUTES = 10;

        ContentValues reminders = new ContentValues();
        // Default reminder method at 10 minutes, followed by an email reminder at 30 minutes on
        // the same event.
        reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_DEFAULT);
        reminders.put(CalendarContract.Reminders.MINUTES, REMINDER_IN_MINUTES);
        reminders.put(CalendarContract.Reminders.EVENT_ID, eventID);

        uri = cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
        long reminderID = Long.parseLong(uri.getLastPathSegment());
        Timber.d("Create google event reminder: %s", reminderID);
        // the same event id is reused for the email reminder
        reminders.put(CalendarContract.Reminders.MINUTES, 30);
        reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_EMAIL);
        uri = cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
        reminderID = Long.parseLong(uri.getLastPathSegment());
        Timber.d("Create google event email reminder: %s", reminderID);

        setStatus(STATE_ACCEPTED);

        // With a doctor mail set, completion waits for the invite, and the invite's error becomes
        // this Completable's error; inviteDoctorToEvent fails unless the user has the patient
        // role.
        if (!StringUtils.isEmpty(doctor_mail)) {
          Completable invite = inviteDoctorToEvent(activity, threadModel, eventID);
          disposableList.add(invite
                  .subscribe(emitter::onComplete, emitter::onError));
          return;
        }
      }
      // All is OK
      emitter.onComplete();
    });
  }

  /**
   * Adds doctor_mail as an optional, invited attendee of the event, named after the thread's other
   * user. Only patients send invites; any other role, or an empty mail, gives an error.
   */
  private Completable inviteDoctorToEvent(Context activity, co.chatsdk.core.dao.Thread threadModel, long eventID) {
    return Completable.create(emitter -> {
      if (!ChatUtils.isPatientRole() || StringUtils.isEmpty(doctor_mail) ) {
        emitter.onError(new Throwable("Invalid user role or empty doctor mail"));
        return;
      }

      ContentResolver cr = activity.getContentResolver();
      ContentValues values = new ContentValues();
      values.put(CalendarContract.Attendees.ATTENDEE_NAME, threadModel.otherUser().getName());
      values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, doctor_mail);
      values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
      values.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_OPTIONAL);
      values.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);
      values.put(CalendarContract.Attendees.EVENT_ID, eventID);
      Uri uri = cr.insert(CalendarContract.Attendees.CONTENT_URI, values);
      // Throws when the returned id is not a number, and Completable.create turns that into
      // onError.
      Long.parseLong(uri.getLastPathSegment());
      emitter.onComplete();
    });

  }

  /**
   * Applies changed task data to the existing calendar events. Any exception, such as a stored id
   * whose event is gone, becomes onError.
   */
  private Completable updateGoogleEvents(Context activity, DisposableList dl, co.chatsdk.core.dao.Thread threadModel, long calendar_id) {
    return Completable.create(emitter -> {
      CalendarProvider calendarProvider = new CalendarProvider(activity);

      try {
        // Drug tasks are rebuilt: every stored event is deleted, the id list is cleared, and
        // createGoogleEvents makes fresh events from the current rrules and start_time, so the
        // number of doses may change.
        if (getType() == TYPE_DRUG) {
          for (int i = 0; i < mEventIds.size(); i++) {
            if (mEventIds.get(i) != null) {
              long id = mEventIds.get(i);
              Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
              activity.getContentResolver().delete(deleteUri, null, null);
              Timber.d("Event: " + id + " has been removed from google calendar");
            }
          }
          mEventIds.clear();

          dl.add(createGoogleEvents(activity, dl, threadModel, calendar_id)
                  .subscribe(emitter::onComplete, emitter::onError));
          return;
        }

        // Other types are edited in place with the current title, description, start, duration and
        // all-day flag.
        for (int i = 0; i < mEventIds.size(); i++) {
          Event event = calendarProvider.getEvent(mEventIds.get(i));
          // update event with data
          event.title = getTaskName();
          event.description = getTaskDescriptionParsed();
          event.dTStart = begin_time;
          event.duration = duration;
          final String ALL_DAY_EVENT = "PT24H";
          event.allDay = (ALL_DAY_EVENT.equals(duration));
          // A rule is copied only when there is one rrule per stored event, paired by index.
          if (rrules.size() == mEventIds.size()) {
            event.rRule = rrules.get(i);
          }
          calendarProvider.update(event);
        }
      } catch (Exception e) {
        emitter.onError(e);
        return;
      }
      emitter.onComplete();
    });
  }

  /**
   * Patients delete the calendar events and then the Firebase node; doctors only mark the task
   * to_delete and push, so the patient's next sync removes it.
   */
  public Completable delete(co.chatsdk.core.dao.Thread threadModel, Context activity, DisposableList dl) {
    return Completable.create(emitter -> {
      if (ChatUtils.isPatientRole()) {
        for (long id : mEventIds) {
          Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
          activity.getContentResolver().delete(deleteUri, null, null);
          Timber.d("Event: " + id + " has been removed from google calendar");
        }
        dl.add(removeFromDB(threadModel)
                .subscribe(() -> {
                  Timber.d("Delete from database '" + getTaskName() + "' done");
                  emitter.onComplete();
                }, emitter::onError));
      } else if (ChatUtils.isDoctorRole()) {
        setStatus(STATE_TO_DELETE);
        dl.add(push(threadModel)
                .subscribe(() -> {
                  Timber.d("Mark as deleted for '" + getTaskName() + "' done");
                  emitter.onComplete();
                }, emitter::onError));
      }
    }).subscribeOn(Schedulers.single());
  }

  /**
   * Uploads only while dirty. A missing entityId is replaced by a newly generated key before
   * upload. updateChildren writes each field of hashKeys() under its own path, so other children
   * of the task (the questionnaire answers under pools) stay.
   * dirty is cleared only after the write succeeds.
   */
  public Completable push(co.chatsdk.core.dao.Thread threadModel) {
    return Completable.create(emitter -> {
      if (!dirty) {
        // No changes since last update
        emitter.onComplete();
        return;
      }

      // Tasks live under the thread node at doctor_task/<entityId>.
      DatabaseReference root = FirebasePaths.threadRef(threadModel.getEntityID()).child("doctor_task");

      String key = getEntityId();
      if (StringUtils.isEmpty(key)) {
        // Calling push() on the reference makes a new unique key on the client without writing
        // anything.
        key = root.push().getKey();
        setEntityId(key);
      }

      HashMap<String, Object> elementValues = hashKeys();

      // Paths such as "<key>/name" make updateChildren set each field separately instead of
      // replacing the whole task node.
      Map<String, Object> map = new HashMap<>();
      for (Map.Entry<String, Object> entry : elementValues.entrySet()) {
        map.put(key + "/" + entry.getKey(), entry.getValue());
      }
      // Success is decided in the callback, so dirty stays true after a failed write and the next
      // push retries.
      root.updateChildren(map, (databaseError, databaseReference) -> {
        if (databaseError == null) {
          dirty = false;
          emitter.onComplete();
        } else {
          emitter.onError(databaseError.toException());
        }
      });
    }).subscribeOn(Schedulers.single());
  }

  /**
   * Removes this task's node from the thread. removeValue is started but not awaited, so
   * completion means the request was issued, not that the server applied it.
   */
  public Completable removeFromDB(co.chatsdk.core.dao.Thread threadModel) {
    return Completable.create((CompletableEmitter emitter) -> {
      try {
        FirebasePaths.threadRef(threadModel.getEntityID())
                .child("doctor_task")
                .child(getEntityId())
                .removeValue();
        emitter.onComplete();
      } catch (Exception e) {
        emitter.onError(e);
      }
    }).subscribeOn(Schedulers.single());
  }

  /**
   * Does not set dirty, unlike setEntityId and setStatus.
   */
  public void setDoctorInviteMail(String doctorEmail) {
    doctor_mail = doctorEmail;
  }

  /**
   * Setting the id marks the task for upload.
   */
  public void setEntityId(String entityId) {
    this.entityId = entityId;
    dirty = true;
  }

  public void setFoodRelation(int foodRelation) {
    food_relation = foodRelation;
  }

  /**
   * Every status change marks the task for upload, which lets sync and createGoogleEvents rely on
   * push to send the new state.
   */
  public void setStatus(String status) {
    state = status;
    dirty = true;
  }

  public void setType(int type) {
    this.type = type;
  }

  /**
   * Synchronize with doctor
   */
  public Completable sync(co.chatsdk.core.dao.Thread threadModel, Context activity, DisposableList dl, long calendar_id) {
    // State machine run on each sync. With no calendar event ids yet and not to_delete, it creates
    // the events, pushes and notifies the user. Otherwise it acts on state: to_delete removes the
    // task (patient only), to_update rewrites the events, and accepted checks whether the user
    // removed them. Any other state just completes.
    return Completable.create(emitter -> {
      Timber.d("Synchronize task %s", getEntityId());
      // A to_delete task with no events skips creation and falls through to the state checks
      // below.
      if (mEventIds.size() == 0 && !state.equalsIgnoreCase(STATE_TO_DELETE)) {
        Timber.d("No events created yet, start sync with google calendar %s", getEntityId());
        // no such events
        dl.add(createGoogleEvents(activity, dl, threadModel, calendar_id)
                .subscribe(() -> {
                  dl.add(push(threadModel)
                          .subscribe(() -> {
                            // The user is notified only after both the calendar write and the
                            // upload succeed.
                            ResponceReceiver.notifyUserNewTask(activity, true, entityId, this);
                            emitter.onComplete();
                          }, emitter::onError));

                }, emitter::onError));
      } else {
        if (state.equalsIgnoreCase(STATE_TO_DELETE)) {
          // Only patients hold the calendar events, so doctors leave a to_delete task as it is.
          if (ChatUtils.isPatientRole()) {
            dl.add(delete(threadModel, activity, dl)
                    .subscribe(emitter::onComplete,
                            emitter::onError));
          } else {
            emitter.onComplete();
          }
        } else if (state.equalsIgnoreCase(STATE_TO_UPDATE)) {
          dl.add(updateGoogleEvents(activity, dl, threadModel, calendar_id)
                  .subscribe(() -> {
                    // After the rewrite the task returns to accepted, so the next sync runs the
                    // removal check instead of rewriting again.
                    setStatus(STATE_ACCEPTED);
                    dl.add(push(threadModel)
                            .subscribe(() -> {
                              ResponceReceiver.notifyUserNewTask(activity, true, entityId, this);
                              emitter.onComplete();
                            }, emitter::onError));

                  }, emitter::onError));

        } else if (state.equalsIgnoreCase(STATE_ACCEPTED)) {
          // local task has been created and sync with doctor, check if it is removed from google calendar
          CalendarProvider calendarProvider = new CalendarProvider(activity);
          boolean isRemoved = false;
          // One missing or deleted event is enough to report the whole task as deleted by the
          // user. Example: ids {12, 13} where event 13 is gone gives deleted_by_user.
          for (long evId : mEventIds) {
            Event event = calendarProvider.getEvent(evId);
            if (event == null || event.deleted) {
              isRemoved = true;
              break;
            }
          }
          if (isRemoved) {
            // The new state reaches the doctor through push.
            setStatus(STATE_DELETED_BY_USER);
            dl.add(push(threadModel)
                    .subscribe(emitter::onComplete,
                            emitter::onError));
          } else {
            emitter.onComplete();
          }
        } else {
          emitter.onComplete();
        }
      }
    }).subscribeOn(Schedulers.single());
  }

}
