/*
 * A periodic background job that reads the app's JSON snapshot from the "native" preferences and
 * posts reminders through NotificationSupport.once. Tags carrying today's date make each daily
 * reminder appear at most once that day. schedule registers the job if it is not already pending,
 * and onStartJob runs check on a worker thread. check handles scheduled reminders first, then the
 * 9:00 homework, exam and task digests, then holiday and roll-call prompts. It ends by pruning old
 * sent timestamps.
 */
package com.syvonor.attendancetracker;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReminderJob extends JobService {
  static void schedule(Context context) {
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    // Returning early when job 7001 is already pending keeps repeated calls from rescheduling it
    // and resetting its period.
    if (scheduler.getPendingJob(7001) != null) return;
    // Persisted across reboots; it runs about hourly, anywhere in the last 15 minutes of each
    // period.
    JobInfo job = new JobInfo.Builder(7001, new ComponentName(context, ReminderJob.class))
      .setPersisted(true)
      .setPeriodic(60 * 60 * 1000, 15 * 60 * 1000)
      .build();
    scheduler.schedule(job);
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    // Returning true tells the system the work goes on in this thread, and finally always calls
    // jobFinished without asking for a retry, even when check throws.
    new Thread(() -> {
      try { check(); }
      catch (Exception ignored) { }
      finally { jobFinished(params, false); }
    }, "CBSH-Reminders").start();
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // Asks the system to reschedule a stopped run; the worker thread itself is not interrupted.
    return true;
  }

  private void check() throws Exception {
    SharedPreferences prefs = getSharedPreferences("native", Context.MODE_PRIVATE);
    JSONObject snap = new JSONObject(prefs.getString("snapshot", "{}"));
    // A missing or empty snapshot counts as disabled, so nothing is posted and nothing is pruned.
    if (!snap.optBoolean("enabled", false)) return;
    ScheduledReminders.check(this, snap);
    Calendar calendar = Calendar.getInstance();
    // Dates in yyyy-MM-dd form sort the same as strings and as dates, so the compareTo calls below
    // give date order.
    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    // Minutes since midnight; 9 * 60 = 540 is 9:00.
    int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    if (minutes >= 9 * 60) {
      JSONArray homework = snap.optJSONArray("homework");
      if (homework != null && homework.length() > 0) {
        List<String> lines = new ArrayList<>();
        for (int index = 0; index < homework.length(); index++) {
          JSONObject item = homework.optJSONObject(index);
          if (item == null || item.optBoolean("completed")) continue;
          String deadline = item.optString("deadline", "");
          // The empty check must come first, because an empty deadline compares below today and
          // would otherwise be shown as overdue.
          String when = deadline.isEmpty() ? "No date" : deadline.equals(today) ? "Today" : deadline.compareTo(today) < 0 ? "Overdue · " + deadline : deadline;
          lines.add(when + " — " + item.optString("subject") + ": " + item.optString("description"));
        }
        // The title counts only the incomplete items, so three pending items give "3 homework
        // pending".
        if (!lines.isEmpty()) NotificationSupport.once(this, "hw-daily-" + today, lines.size() == 1 ? "Homework reminder" : lines.size() + " homework pending", join(lines));
      }
      JSONArray exams = snap.optJSONArray("exams");
      List<String> examLines = new ArrayList<>();
      boolean todayExam = false;
      if (exams != null) for (int index = 0; index < exams.length(); index++) {
        JSONObject item = exams.optJSONObject(index);
        if (item == null) continue;
        String examDate = item.optString("examDate", "");
        // Keeps exams today or later; an empty examDate compares below today and is left out. Any
        // exam today makes the title "Exam today".
        if (examDate.compareTo(today) >= 0) {
          if (examDate.equals(today)) todayExam = true;
          examLines.add(examDate + " — " + item.optString("subject") + (item.optString("title", "").isEmpty() ? "" : " (" + item.optString("title", "") + ")") + ": " + item.optString("topic"));
        }
      }
      if (!examLines.isEmpty()) NotificationSupport.once(this, "exam-daily-" + today, todayExam ? "Exam today" : examLines.size() == 1 ? "Exam reminder" : examLines.size() + " exams coming up", join(examLines));
      JSONArray tasks = snap.optJSONArray("tasks");
      List<String> taskLines = new ArrayList<>();
      if (tasks != null) for (int index = 0; index < tasks.length(); index++) {
        JSONObject item = tasks.optJSONObject(index);
        if (item == null || item.optBoolean("done")) continue;
        String date = item.optString("date", "");
        // Tasks due today or earlier are listed; an empty date compares below today and is
        // labelled "Overdue".
        if (date.compareTo(today) <= 0) taskLines.add((date.compareTo(today) < 0 ? "Overdue" : "Today") + " — " + item.optString("subject") + ": " + item.optString("title"));
      }
      if (!taskLines.isEmpty()) NotificationSupport.once(this, "task-daily-" + today, taskLines.size() == 1 ? "Task pending" : taskLines.size() + " tasks pending", join(taskLines));
    }
    JSONObject days = snap.optJSONObject("days");
    JSONObject day = days == null ? null : days.optJSONObject(today);
    if (day != null) {
      // Holiday notices wait until 9:00. Roll-call stages come from the day entry in minutes,
      // defaulting to 960 (16:00) and 1260 (21:00). Once stage 2 is reached, only the last
      // reminder is tried.
      if (day.optBoolean("holiday") && minutes >= 9 * 60) NotificationSupport.once(this, "holiday-" + today, "It's a holiday today ✨", day.optString("reason", "Holiday"));
      if (day.optBoolean("unmarked")) {
        if (minutes >= day.optInt("stage2", 21 * 60)) NotificationSupport.once(this, "rc-remind-2-" + today, "Last reminder: roll call", "Today's attendance is still unmarked — mark it before the day ends.");
        else if (minutes >= day.optInt("stage1", 16 * 60)) NotificationSupport.once(this, "rc-remind-1-" + today, "Mark today's roll call", "You haven't marked attendance for today yet — a couple of taps and it's done.");
      }
    }
    // 14 days in milliseconds; removing a tag's older "sent:" entry lets once post that tag again.
    long cutoff = System.currentTimeMillis() - 14L * 24 * 60 * 60 * 1000;
    SharedPreferences.Editor editor = prefs.edit();
    for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) if (entry.getKey().startsWith("sent:") && entry.getValue() instanceof Long && (Long) entry.getValue() < cutoff) editor.remove(entry.getKey());
    editor.apply();
  }

  /**
   * Joins lines with newlines and stops after the line that pushes the text past 12000 characters,
   * adding an ellipsis. The result can therefore exceed 12000 by one line plus two characters.
   */
  static String join(List<String> lines) {
    StringBuilder text = new StringBuilder();
    for (String line : lines) {
      if (text.length() > 0) text.append('\n');
      text.append(line);
      if (text.length() > 12000) {
        text.append("\n…");
        break;
      }
    }
    return text.toString();
  }
}
