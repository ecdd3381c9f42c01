/*
 * Tests NotificationSupport.show and once against Robolectric's notification manager. The show
 * helper posts without the extra flag and fetches the result by tag with id 1. optString gives ""
 * when no tag is set. The tests cover channel choice, untagged posts, big-picture images from data
 * URLs, the study-timer chronometer, the 100-entry queue cap, and retry when notifications are
 * turned off.
 */
package com.syvonor.attendancetracker;

import static com.syvonor.attendancetracker.ReminderJobTest.manager;
import static com.syvonor.attendancetracker.ReminderJobTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class NotificationSupportTest {
  static Notification show(String title, JSONObject options) {
    NotificationSupport.show(RuntimeEnvironment.getApplication(), title, options, false);
    return shadowOf(manager()).getNotification(options.optString("tag"), 1);
  }

  @Test
  public void silentPicksQuietChannelAndUntaggedCallsNeverReplace() throws Exception {
    assertEquals("study", show("Quiet", new JSONObject().put("tag", "a").put("silent", true)).getChannelId());
    assertEquals("reminders", show("Loud", new JSONObject().put("tag", "b")).getChannelId());
    show("One", new JSONObject());
    show("Two", new JSONObject());
    // Two tagged posts plus two untagged ones leave four notifications, so the second untagged
    // post did not replace the first.
    assertEquals(4, shadowOf(manager()).size());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void imageDataUrlGivesBigPictureUnlessItFailsToDecode() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A real 4 by 4 PNG is built so the data URL decodes to an image, which needs the NATIVE
    // graphics mode above.
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    String image = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    assertEquals(Notification.BigPictureStyle.class.getName(), show("Pic", new JSONObject().put("tag", "p").put("image", image)).extras.getString(Notification.EXTRA_TEMPLATE));
    // A payload that does not decode as an image falls back to the big-text style instead of
    // failing.
    assertEquals(Notification.BigTextStyle.class.getName(), show("Bad", new JSONObject().put("tag", "q").put("image", "data:image/png;base64,AAAA")).extras.getString(Notification.EXTRA_TEMPLATE));
  }

  @Test
  public void studyTimerCountsDownInFocusUpOtherwiseAndPausedShowsNoChronometer() throws Exception {
    long now = System.currentTimeMillis();
    Notification focus = show("Study 00:25:00", new JSONObject().put("tag", "study-timer-bg").put("body", "Focus"));
    // The title's 00:25:00 is 1500 s, so when should be now plus 1,500,000 ms, within a 5 s
    // allowance for test run time.
    assertTrue(Math.abs(focus.when - (now + 1500_000L)) < 5000);
    assertTrue(focus.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
    // The "Focus" body makes the chronometer count down toward the end time.
    assertTrue(focus.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
    assertTrue((focus.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    Notification open = show("Study", new JSONObject().put("tag", "study-timer-bg").put("body", "Elapsed 01:25:30"));
    // "Elapsed 01:25:30" is 3600 + 1500 + 30 = 5130 s, so when is now minus 5,130,000 ms and the
    // chronometer counts up from the start.
    assertTrue(Math.abs(open.when - (now - 5130_000L)) < 5000);
    assertFalse(open.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
    // A title starting with "Paused" turns the chronometer off even with the same body.
    assertFalse(show("Paused 00:25:00", new JSONObject().put("tag", "study-timer-bg").put("body", "Focus")).extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
  }

  @Test
  public void queueKeepsTheNewest100() throws Exception {
    // 101 calls with tags t0 to t100 overflow the cap by one.
    for (int index = 0; index < 101; index++) NotificationSupport.once(RuntimeEnvironment.getApplication(), "t" + index, "Title " + index, "");
    JSONArray queue = new JSONArray(prefs().getString("queue", "[]"));
    assertEquals(100, queue.length());
    // The oldest entry, t0, was dropped from the front, leaving t1 to t100 in posting order.
    assertEquals("t1", queue.getJSONObject(0).getString("tag"));
    assertEquals("t100", queue.getJSONObject(99).getString("tag"));
  }

  @Test
  public void disabledNotificationsPostNothingSoOnceTriesAgain() {
    shadowOf(manager()).setNotificationsEnabled(false);
    NotificationSupport.once(RuntimeEnvironment.getApplication(), "later", "Title", "Body");
    assertEquals(0, shadowOf(manager()).size());
    // No "sent:" mark is written when nothing could be posted, so the next once call with the same
    // tag tries again.
    assertFalse(prefs().contains("sent:later"));
    shadowOf(manager()).setNotificationsEnabled(true);
    NotificationSupport.once(RuntimeEnvironment.getApplication(), "later", "Title", "Body");
    assertEquals(1, shadowOf(manager()).size());
  }
}
