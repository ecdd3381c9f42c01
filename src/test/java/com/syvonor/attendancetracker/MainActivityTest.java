/*
 * Robolectric tests that start MainActivity and drive its Native bridge the way the page would.
 * start builds the activity and takes the WebView as the first child of the content view. It
 * checks that the bundled page was loaded and returns the object registered as "Native". One test
 * checks the hourly, periodic, persisted job with id 7001, and that starting again leaves that
 * same pending job in place. The other test shows and closes a notification through the bridge. It
 * then writes a holiday snapshot, runs the job and reads the queue the job filled, checking that a
 * tap on the remembered notification opens MainActivity.
 */
package com.syvonor.attendancetracker;

import static com.syvonor.attendancetracker.ReminderJobTest.clock;
import static com.syvonor.attendancetracker.ReminderJobTest.manager;
import static com.syvonor.attendancetracker.ReminderJobTest.posted;
import static com.syvonor.attendancetracker.ReminderJobTest.runJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static MainActivity.Native start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    return (MainActivity.Native) shadowOf(web).getJavascriptInterface("Native");
  }

  @Test
  public void startSchedulesTheHourlyJobOnce() {
    start();
    JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
    JobInfo job = scheduler.getPendingJob(7001);
    assertEquals(ReminderJob.class.getName(), job.getService().getClassName());
    assertEquals(60 * 60 * 1000, job.getIntervalMillis());
    assertTrue(job.isPeriodic() && job.isPersisted());
    start();
    // assertSame shows that the second start kept the pending job rather than scheduling a new
    // one.
    assertSame(job, scheduler.getPendingJob(7001));
  }

  @Test
  public void pageBridgeShowsClosesAndFeedsTheJob() throws Exception {
    MainActivity.Native bridge = start();
    bridge.show("Hello", "{\"tag\":\"t1\",\"body\":\"World\"}");
    assertEquals("Hello | World", posted("t1"));
    assertEquals("[\"t1\"]", bridge.tags());
    bridge.close("t1");
    assertEquals("[]", bridge.tags());
    // Notifications shown from the page are not added to the queue, so it is still empty before
    // the job runs.
    assertEquals("[]", bridge.queue());

    // At 10:30 local time the holiday notice is past its nine o'clock start, so the job posts it
    // on this run.
    String today = clock(10, 30);
    bridge.snapshot(new JSONObject().put("enabled", true).put("days", new JSONObject().put(today, new JSONObject().put("holiday", true))).toString());
    runJob();
    JSONObject remembered = new JSONArray(bridge.queue()).getJSONObject(0);
    assertEquals("holiday-" + today, remembered.getString("tag"));
    // The notification is looked up by the remembered tag and id 1, which is the id every helper
    // here assumes.
    Intent tap = shadowOf(shadowOf(manager()).getNotification(remembered.getString("tag"), 1).contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
  }
}
