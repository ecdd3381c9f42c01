/*
 * Starts the app: on creation it registers the notification channels, schedules the reminder job,
 * asks for notification permission on API 33 and later, and shows a bundled HTML page in a
 * WebView. The page talks back through a JavaScript bridge named Native. The bridge hands
 * notification calls to NotificationSupport. It also shares the private "native" preferences with
 * the job: the page writes a snapshot there for the job to read, and reads back the queue of
 * remembered notifications.
 */
package com.syvonor.attendancetracker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/** The app's start: sets up channels and the hourly job, then shows the page with its Native bridge. */
public class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    NotificationSupport.channels(this);
    ReminderJob.schedule(this);
    if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    // The bridge gets the application context rather than the activity, so its preference and
    // notification calls do not depend on this activity instance.
    web.addJavascriptInterface(new Native(getApplicationContext()), "Native");
    web.loadUrl("file:///android_asset/index.html");
    setContentView(web);
  }

  static final class Native {
    private final Context context;

    Native(Context context) { this.context = context; }

    /**
     * The options string must be valid JSON, or the JSONException reaches the page's call.
     */
    @JavascriptInterface public void show(String title, String options) throws JSONException { NotificationSupport.show(context, title, new JSONObject(options), false); }

    @JavascriptInterface public void close(String tag) { NotificationSupport.close(context, tag); }

    @JavascriptInterface public String tags() { return NotificationSupport.tags(context).toString(); }

    @JavascriptInterface public void snapshot(String json) { context.getSharedPreferences("native", Context.MODE_PRIVATE).edit().putString("snapshot", json).apply(); }

    /**
     * Gives the page "[]" until something has been queued.
     */
    @JavascriptInterface public String queue() { return context.getSharedPreferences("native", Context.MODE_PRIVATE).getString("queue", "[]"); }
  }
}
