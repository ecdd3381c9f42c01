/*
 * Posts the app's notifications on two channels and records what was sent, so that callers can
 * post a given reminder only once. show builds a notification from a JSON options object and sends
 * "silent" posts to the quiet channel. It treats the tag "study-timer-bg" as an ongoing
 * chronometer. After posting, it saves the active tag list, a per-tag "sent:" timestamp and, if
 * asked, a capped history queue in the "native" preferences. once reads that timestamp before
 * calling show, so the timestamp written by show is what stops repeats.
 */
package com.syvonor.attendancetracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationSupport {
  /**
   * Registering a channel ID that already exists does not add a second channel, so show can call
   * this before every post.
   */
  static void channels(Context context) {
    NotificationManager service = context.getSystemService(NotificationManager.class);
    NotificationChannel reminders = new NotificationChannel("reminders", "Attendance and study reminders", NotificationManager.IMPORTANCE_DEFAULT);
    reminders.setDescription("Homework, exams, roll call and study tasks");
    service.createNotificationChannel(reminders);
    NotificationChannel passive = new NotificationChannel("study", "Study timer", NotificationManager.IMPORTANCE_LOW);
    passive.setDescription("Quiet updates while a study session is running");
    service.createNotificationChannel(passive);
  }

  static synchronized void show(Context context, String title, JSONObject options, boolean remember) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Returns before anything is stored when the user has blocked notifications, so no sent
    // timestamp is written and once will try again on a later run.
    if (!manager.areNotificationsEnabled()) return;
    channels(context);
    // Without a tag, a time-based one makes each post distinct, so it never replaces an earlier
    // notification.
    String tag = options.optString("tag", "cbsh-" + System.currentTimeMillis());
    String body = options.optString("body", "");
    boolean quiet = options.optBoolean("silent", false);
    // All posts share request code 0 with UPDATE_CURRENT, so they share one PendingIntent.
    // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top instead of stacking a new
    // one.
    PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // Silent posts go to the low-importance "study" channel, and setOnlyAlertOnce keeps repeated
    // updates of the same tag from alerting again.
    Notification.Builder builder = new Notification.Builder(context, quiet ? "study" : "reminders")
      .setSmallIcon(R.drawable.ic_notification)
      .setColor(Color.rgb(0xa2, 0x75, 0x1f))
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new Notification.BigTextStyle().bigText(body))
      .setContentIntent(open)
      .setAutoCancel(!tag.equals("study-timer-bg"))
      .setOnlyAlertOnce(quiet)
      .setCategory(tag.equals("study-timer-bg") ? Notification.CATEGORY_STOPWATCH : Notification.CATEGORY_REMINDER);
    Bitmap largeLogo = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
    if (largeLogo != null) builder.setLargeIcon(largeLogo);
    String image = options.optString("image", "");
    // Only data URIs below 2,000,000 characters are decoded, using the text after the first comma.
    // A decoded picture replaces the big-text style, and any decode failure keeps the text style.
    if (image.startsWith("data:image/") && image.length() < 2_000_000) {
      try {
        byte[] bytes = Base64.decode(image.substring(image.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap != null) builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(body));
      } catch (Exception ignored) { }
    }
    if (tag.equals("study-timer-bg")) {
      builder.setOngoing(true);
      // The first HH:MM:SS match in the title, then the body, drives the chronometer. For example,
      // body "Focus 00:25:00" gives 1500 seconds and a countdown ending 1500 s from now. Without
      // "Focus" or "Break", the start time is set 1500 s in the past, so the chronometer counts up
      // from 25:00. A title containing "paused" leaves the time static.
      Matcher matcher = Pattern.compile("(\\d{2,}):(\\d{2}):(\\d{2})").matcher(title + " " + body);
      if (!title.toLowerCase(Locale.ROOT).contains("paused") && matcher.find()) {
        long seconds = Long.parseLong(matcher.group(1)) * 3600L + Long.parseLong(matcher.group(2)) * 60L + Long.parseLong(matcher.group(3));
        boolean countdown = body.contains("Focus") || body.contains("Break");
        builder.setWhen(System.currentTimeMillis() + (countdown ? seconds : -seconds) * 1000L)
          .setUsesChronometer(true)
          .setChronometerCountDown(countdown)
          .setShowWhen(true);
      }
    }
    try {
      // The ID is always 1, so only the tag separates notifications, and posting an existing tag
      // replaces it.
      manager.notify(tag, 1, builder.build());
      SharedPreferences prefs = context.getSharedPreferences("native", Context.MODE_PRIVATE);
      // The list is rebuilt from the notifications currently showing, then this tag is added if it
      // is not there yet.
      JSONArray tags = tags(context);
      boolean alreadyTagged = false;
      for (int index = 0; index < tags.length(); index++) if (tag.equals(tags.optString(index))) alreadyTagged = true;
      if (!alreadyTagged) tags.put(tag);
      // once checks this "sent:" timestamp, and ReminderJob removes it after 14 days.
      prefs.edit().putString("tags", tags.toString()).putLong("sent:" + tag, System.currentTimeMillis()).apply();
      if (remember) {
        // The queue keeps the newest 100 remembered posts and drops the oldest first.
        JSONArray queue = new JSONArray(prefs.getString("queue", "[]"));
        JSONObject item = new JSONObject();
        item.put("title", title);
        item.put("body", body);
        item.put("tag", tag);
        queue.put(item);
        while (queue.length() > 100) queue.remove(0);
        prefs.edit().putString("queue", queue.toString()).apply();
      }
    } catch (Exception ignored) { }
  }

  /**
   * Holds only tagged notifications that are still showing; dismissed ones are not included.
   */
  static JSONArray tags(Context context) {
    JSONArray tags = new JSONArray();
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    for (StatusBarNotification active : manager.getActiveNotifications()) if (active.getTag() != null) tags.put(active.getTag());
    return tags;
  }

  static synchronized void close(Context context, String tag) {
    // Uses ID 1 to match how show posts, so only the tag needs to be given.
    context.getSystemService(NotificationManager.class).cancel(tag, 1);
  }

  /**
   * If show returns early or fails before storing the timestamp, a later call with the same tag
   * tries again. Posts made here are always added to the queue.
   */
  static void once(Context context, String uniqueTag, String title, String body) {
    SharedPreferences prefs = context.getSharedPreferences("native", Context.MODE_PRIVATE);
    if (prefs.getLong("sent:" + uniqueTag, 0) > 0) return;
    try {
      JSONObject options = new JSONObject();
      options.put("tag", uniqueTag);
      options.put("body", body);
      show(context, title, options, true);
    } catch (Exception ignored) { }
  }
}
