/*
 * Tests ReminderJob by writing a snapshot into the "native" preferences, moving the local clock,
 * and running the job as the system would. Afterwards they read what was posted and remembered.
 * The helpers clock, prefs, manager, posted and runJob are shared with the other test classes. The
 * tests cover the daily homework, exam and task digests, holiday notices, scheduled items, and the
 * two roll-call stages. They also cover the enabled flag, pruning of old "sent:" marks, and the
 * cut on very long digests.
 */
package com.syvonor.attendancetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReminderJobTest {
  static final long DAY = 24L * 60 * 60 * 1000;

  /** Moves the default time zone so that the local clock reads hour:minute now; returns today's date there. */
  static String clock(int hour, int minute) {
    // The offset is the target time of day minus the current UTC time of day. For example, at
    // 14:00 UTC (50,400,000 ms) a target of 10:30 (37,800,000 ms) gives −12,600,000, or UTC−3:30.
    // Both terms are under one day, so the int cast cannot overflow. The returned date is in that
    // zone and may differ from the UTC date.
    TimeZone.setDefault(new SimpleTimeZone((int) ((hour * 60L + minute) * 60_000L - System.currentTimeMillis() % DAY), "test"));
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
  }

  static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("native", Context.MODE_PRIVATE); }

  static NotificationManager manager() { return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class); }

  /** "title | text" of the notification posted under tag, or null. */
  static String posted(String tag) {
    Notification notification = shadowOf(manager()).getNotification(tag, 1);
    // A missing text extra shows up as the word "null" after the bar.
    return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
  }

  static void runJob(String snapshot) throws Exception {
    // commit writes synchronously, so the snapshot is in place before the job reads it.
    prefs().edit().putString("snapshot", snapshot).commit();
    runJob();
  }

  /** Runs the job as the system does: onStartJob, then waits for jobFinished. */
  static void runJob() throws Exception {
    ReminderJob job = Robolectric.setupService(ReminderJob.class);
    // true means the job goes on in the background, so the test must wait for jobFinished. The
    // null params are never read by the paths tested here.
    assertTrue(job.onStartJob(null));
    // Polls every 10 ms, up to 1000 times, giving the job about ten seconds.
    for (int wait = 0; wait < 1000 && !shadowOf(job).getIsJobFinished(); wait++) Thread.sleep(10);
    assertTrue(shadowOf(job).getIsJobFinished());
  }

  /** Runs the job on a snapshot written with single quotes, TODAY standing for today's date. */
  static void runJob(String today, String snapshot) throws Exception { runJob(snapshot.replace('\'', '"').replace("TODAY", today)); }

  @Test
  public void postsEachDigestOnceADayAndPrunesOldMarks() throws Exception {
    String today = clock(10, 30);
    long now = System.currentTimeMillis();
    // Marks 15 days old are pruned and marks 13 days old are kept, so the cutoff lies between the
    // two.
    prefs().edit().putLong("sent:old", now - 15 * DAY).putLong("sent:recent", now - 13 * DAY).commit();
    String snapshot = "{'enabled': true,"
      + "'homework': [{'deadline': 'TODAY', 'subject': 'Maths', 'description': 'p. 12'}, {'deadline': '2000-01-01', 'subject': 'Art', 'description': 'sketch'},"
      + " {'subject': 'Music', 'description': 'scales'}, {'deadline': '2999-12-31', 'subject': 'Latin', 'description': 'verbs'}, {'deadline': 'TODAY', 'subject': 'Done', 'completed': true}],"
      + "'exams': [{'examDate': 'TODAY', 'subject': 'Physics', 'title': 'Midterm', 'topic': 'optics'}, {'examDate': '2000-01-01', 'subject': 'Past'}, {'subject': 'Undated'},"
      + " {'examDate': '2999-12-31', 'subject': 'Chemistry', 'topic': 'acids'}],"
      + "'tasks': [{'date': 'TODAY', 'subject': 'Bio', 'title': 'read'}, {'date': '2000-01-01', 'subject': 'Geo', 'title': 'map'}, {'date': '2999-12-31', 'subject': 'Later'},"
      + " {'date': 'TODAY', 'subject': 'Done', 'done': true}],"
      + "'days': {'TODAY': {'holiday': true, 'reason': 'Founders Day', 'unmarked': true}},"
      + "'scheduled': [{'day': 'TODAY', 'tag': 's1', 'title': 'Bring kit', 'body': 'PE'}, {'day': 'TODAY', 'tag': 's1', 'title': 'Second'}, {'day': '2999-12-31', 'tag': 's2'}]}";
    runJob(today, snapshot);
    // The completed item is left out, and the other four are listed in this order: today, overdue
    // with its date, undated, future. The count in the title matches the listed items.
    assertEquals("4 homework pending | Today — Maths: p. 12\nOverdue · 2000-01-01 — Art: sketch\nNo date — Music: scales\n2999-12-31 — Latin: verbs", posted("hw-daily-" + today));
    // The "Exam today" title appears because one exam is today; the past and undated exams are not
    // listed.
    assertEquals("Exam today | " + today + " — Physics (Midterm): optics\n2999-12-31 — Chemistry: acids", posted("exam-daily-" + today));
    // Tasks list only today's and overdue items, without a date on the overdue line. The future
    // task and the done task are not counted, giving 2.
    assertEquals("2 tasks pending | Today — Bio: read\nOverdue — Geo: map", posted("task-daily-" + today));
    assertEquals("It's a holiday today ✨ | Founders Day", posted("holiday-" + today));
    // The first scheduled entry for tag s1 wins over the second, and the future s2 is not posted,
    // so five notifications in all.
    assertEquals("Bring kit | PE", posted("s1"));
    assertEquals(5, shadowOf(manager()).size());
    assertFalse(prefs().contains("sent:old"));
    assertTrue(prefs().contains("sent:recent"));
    manager().cancelAll();
    // After the notifications are cancelled, a second run the same day posts nothing, because the
    // "sent:" marks remain.
    runJob(today, snapshot);
    assertEquals(0, shadowOf(manager()).size());
  }

  @Test
  public void digestsAndHolidayWaitUntilNineScheduledUntilSix() throws Exception {
    String today = clock(5, 0);
    String snapshot = "{'enabled': true, 'homework': [{'deadline': '2999-12-31', 'subject': 'Latin', 'description': 'verbs'}],"
      + "'exams': [{'examDate': '2999-12-31', 'subject': 'Chemistry', 'topic': 'acids'}], 'tasks': [{'date': 'TODAY', 'subject': 'Bio', 'title': 'read'}],"
      + "'days': {'TODAY': {'holiday': true}}, 'scheduled': [{'day': 'TODAY', 'tag': 's1', 'title': 'Bring kit', 'body': 'PE'}]}";
    // At 05:00 nothing is posted.
    runJob(today, snapshot);
    assertEquals(0, shadowOf(manager()).size());
    clock(8, 0);
    runJob(today, snapshot);
    // At 08:00 only the scheduled item is due; the digests and the holiday notice are not yet
    // posted.
    assertEquals("Bring kit | PE", posted("s1"));
    assertEquals(1, shadowOf(manager()).size());
    clock(9, 30);
    runJob(today, snapshot);
    // With a single item, each digest uses its singular reminder title.
    assertEquals("Homework reminder | 2999-12-31 — Latin: verbs", posted("hw-daily-" + today));
    assertEquals("Exam reminder | 2999-12-31 — Chemistry: acids", posted("exam-daily-" + today));
    assertEquals("Task pending | Today — Bio: read", posted("task-daily-" + today));
    // With no reason given, the holiday body falls back to "Holiday".
    assertEquals("It's a holiday today ✨ | Holiday", posted("holiday-" + today));
  }

  @Test
  public void rollCallStageTwoWinsOverStageOne() throws Exception {
    String today = clock(15, 0);
    runJob(today, "{'enabled': true, 'days': {'TODAY': {'unmarked': true}}}");
    // At 15:00, with no stage1 value, stage one is not yet due.
    assertEquals(0, shadowOf(manager()).size());
    clock(21, 30);
    runJob(today, "{'enabled': true, 'days': {'TODAY': {'unmarked': true}}}");
    assertEquals("Last reminder: roll call | Today's attendance is still unmarked — mark it before the day ends.", posted("rc-remind-2-" + today));
    // At 21:30 only stage two is posted; stage one is not also sent on that run.
    assertNull(posted("rc-remind-1-" + today));
    clock(15, 0);
    runJob(today, "{'enabled': true, 'days': {'TODAY': {'unmarked': true, 'stage1': 840}}}");
    // With a stage1 value present, the 15:00 run posts stage one.
    assertEquals("Mark today's roll call | You haven't marked attendance for today yet — a couple of taps and it's done.", posted("rc-remind-1-" + today));
  }

  @Test
  public void disabledSnapshotRunsNothing() throws Exception {
    String today = clock(10, 30);
    prefs().edit().putLong("sent:old", System.currentTimeMillis() - 15 * DAY).commit();
    runJob(today, "{'enabled': false, 'scheduled': [{'day': 'TODAY', 'tag': 's1', 'title': 'Bring kit'}]}");
    assertEquals(0, shadowOf(manager()).size());
    // A disabled snapshot also skips pruning, so the 15-day-old mark survives.
    assertTrue(prefs().contains("sent:old"));
  }

  @Test
  public void longDigestIsCutAfterTheLineThatCrosses12000() throws Exception {
    String today = clock(10, 30);
    JSONArray homework = new JSONArray();
    for (int item = 0; item < 4; item++) homework.put(new JSONObject().put("subject", "S" + item).put("description", "x".repeat(5000)));
    // Four undated items of 5000 characters each give lines of about 5013 characters. The running
    // length passes about 10,026 after S1 and about 15,039 after S2, crossing 12,000 on S2. The
    // body is therefore cut after S2 and ends with an ellipsis line.
    runJob(new JSONObject().put("enabled", true).put("homework", homework).toString());
    // The notification's own text is clipped by Android, so the remembered queue shows the whole body.
    String body = new JSONArray(prefs().getString("queue", "[]")).getJSONObject(0).getString("body");
    assertTrue(body.contains("S2: ") && body.endsWith("x\n…"));
    assertFalse(body.contains("S3: "));
  }
}
