/*
 * Called from ReminderJob.check with the snapshot. Each "scheduled" entry whose "day" equals
 * today's yyyy-MM-dd date goes to NotificationSupport.once, so the entry's own tag decides whether
 * it was already sent.
 */
package com.syvonor.attendancetracker;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Posts each reminder scheduled for today from the snapshot, once, from 6:00 on. */
public final class ScheduledReminders {
  public static void check(Context context, JSONObject snap) {
    // Any exception ends this pass here instead of reaching ReminderJob.check, which then goes on
    // with its daily reminders.
    try {
      Calendar now = Calendar.getInstance();
      if (now.get(Calendar.HOUR_OF_DAY) < 6) return;
      String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now.getTime());
      JSONArray scheduled = snap.optJSONArray("scheduled");
      if (scheduled == null) return;
      for (int index = 0; index < scheduled.length(); index++) {
        JSONObject reminder = scheduled.optJSONObject(index);
        if (reminder == null || !today.equals(reminder.optString("day"))) continue;
        NotificationSupport.once(context, reminder.optString("tag"), reminder.optString("title"), reminder.optString("body"));
      }
    } catch (Exception ignored) { }
  }
}
