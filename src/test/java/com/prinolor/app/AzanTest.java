/*
 * Robolectric tests for prayer-call alarms, driven through the page's plugin calls and checked
 * with Robolectric shadows. They cover scheduling, the item cap and defaults, re-arming after
 * boot, cancelling, what a fired alarm does, downloading and playing the audio file, and the
 * fallback when the ringer is silent. Plans are built as JSON with each item due relative to the
 * current clock.
 */
package com.prinolor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AzanTest {
  private static Application app() { return RuntimeEnvironment.getApplication(); }

  private static ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
  }

  /**
   * Each item is due inMs from now; a null mode leaves the key out so the scheduler's default
   * applies.
   */
  private static JSONObject item(long inMs, String mode) throws Exception {
    JSONObject o = new JSONObject().put("at", System.currentTimeMillis() + inMs).put("prayer", "fajr")
        .put("title", "Fajr").put("body", "Time for Fajr").put("file", "fajr.mp3");
    return mode == null ? o : o.put("mode", mode);
  }

  /**
   * The plan object is sent as a JSON string inside "plan", with a shared volume of 0.8.
   */
  private static String plan(JSONObject... items) throws Exception {
    return new JSONObject().put("plan", new JSONObject().put("items", new JSONArray(java.util.Arrays.asList(items)))
        .put("volume", 0.8).toString()).toString();
  }

  /**
   * Of four items, one a minute in the past, the scheduler reports and arms two; exact must match
   * both AzanScheduler.canExact and the separate status call.
   */
  @Test public void scheduleArmsFutureItemsCancelClearsAndBootRearms() throws Exception {
    Page p = Page.open();
    JSONObject r = p.call("azanSchedule", plan(item(3_600_000, "azan"), item(-60_000, "azan"),
        item(3_000, "notify"), item(7_200_000, "notify"))).getJSONObject("data");
    assertEquals(2, r.getInt("count"));
    assertEquals(AzanScheduler.canExact(app()), r.getBoolean("exact"));
    assertEquals(r.getBoolean("exact"), p.call("azanExactStatus").getJSONObject("data").getBoolean("exact"));
    assertEquals(2, alarms().getScheduledAlarms().size());

    ShadowAlarmManager.reset(); // a reboot wipes the alarms
    // The boot broadcast on its own must bring both alarms back.
    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
    Page.idle();
    assertEquals(2, alarms().getScheduledAlarms().size());

    p.call("azanCancel");
    assertEquals(0, alarms().getScheduledAlarms().size());
    // After cancel, apply() arms nothing, so cancelling also removed what boot re-arming works
    // from.
    assertEquals(0, AzanScheduler.apply(app()));
  }

  @Test public void planRulesMissingModeAndTheCap() throws Exception {
    // 45 items a minute apart, all an hour or more ahead, are cut to AzanScheduler.MAX; the
    // earliest armed intent shows a missing mode defaulting to "azan" and the plan volume passed
    // as a double extra.
    JSONObject[] many = new JSONObject[45];
    for (int i = 0; i < many.length; i++) many[i] = item(3_600_000L + i * 60_000L, null);
    JSONObject r = Page.open().call("azanSchedule", plan(many)).getJSONObject("data");
    assertEquals(AzanScheduler.MAX, r.getInt("count"));
    Intent armed = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
    assertEquals("azan", armed.getStringExtra("mode"));
    assertEquals(0.8, armed.getDoubleExtra("volume", 0), 1e-9);
  }

  @Test public void firingAlarmPlaysTheAzanOrPostsTheQuietReminder() throws Exception {
    Page p = Page.open();
    p.call("azanSchedule", plan(item(3_600_000, "azan"), item(7_200_000, "notify")));
    // The earliest alarm (azan, an hour out) starts AzanService with the item's file; the next one
    // (notify, two hours out) posts the reminder with id 9002 instead.
    alarms().fireAlarm(alarms().peekNextScheduledAlarm());
    Page.idle();
    Intent started = shadowOf(app()).getNextStartedService();
    assertEquals(AzanService.class.getName(), started.getComponent().getClassName());
    assertEquals("fajr.mp3", started.getStringExtra("file"));
    alarms().fireAlarm(alarms().peekNextScheduledAlarm());
    Page.idle();
    assertEquals("Fajr", notifications().getNotification(9002).extras.getString("android.title"));
  }

  private static org.robolectric.shadows.ShadowNotificationManager notifications() {
    return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
  }

  @Test public void azanIsDownloadedPlayedAndStopped() throws Exception {
    byte[] audio = new byte[4096];
    // A loopback HTTP server on a free port serves 4096 zero bytes as the file.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/fajr.mp3", ex -> {
      ex.sendResponseHeaders(200, audio.length);
      ex.getResponseBody().write(audio);
      ex.close();
    });
    server.start();
    try {
      Page p = Page.open();
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fajr.mp3";
      String args = "{\"url\":\"" + url + "\",\"file\":\"fajr.mp3\"}";
      assertTrue(p.call("azanDownload", args).getJSONObject("data").getBoolean("ok"));
      File f = new File(app().getFilesDir(), "azan/fajr.mp3");
      assertEquals(audio.length, f.length());
      // A second download of the same file reports cached, and a file name with ".." is rejected
      // with success false.
      assertTrue(p.call("azanDownload", args).getJSONObject("data").getBoolean("cached"));
      assertFalse(p.call("azanDownload", "{\"url\":\"" + url + "\",\"file\":\"../x\"}").getBoolean("success"));

      // Gives the downloaded file a 60-second duration so the shadow player can prepare and play
      // it.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60_000, 0));
      p.call("azanTest", "{\"file\":\"fajr.mp3\",\"title\":\"Test\"}");
      Intent play = shadowOf(app()).getNextStartedService();
      // The service intent the app started is replayed through a ServiceController so the service
      // actually runs.
      ServiceController<AzanService> sc = Robolectric.buildService(AzanService.class, play).create().startCommand(0, 1);
      MediaPlayer mp = sc.get().mp;
      assertTrue(mp.isPlaying());
      assertNotNull(shadowOf(sc.get()).getLastForegroundNotification());

      p.call("azanStop");
      Intent stop = shadowOf(app()).getNextStartedService();
      // The stop intent reaches the same service instance: its player is released to null and it
      // stops itself.
      sc.withIntent(stop).startCommand(0, 2);
      assertNull(sc.get().mp);
      assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    } finally { server.stop(0); }
  }

  @Test public void silentRingerFallsBackToTheQuietReminder() throws Exception {
    // An empty cached file is enough for the service to find the azan; with the ringer silent it
    // plays nothing, stops itself and posts the quiet reminder 9002 instead.
    File dir = new File(app().getFilesDir(), "azan");
    dir.mkdirs();
    new FileOutputStream(new File(dir, "fajr.mp3")).close();
    ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
    Intent in = new Intent().putExtra("file", "fajr.mp3").putExtra("title", "Fajr").putExtra("mode", "azan");
    ServiceController<AzanService> sc = Robolectric.buildService(AzanService.class, in).create().startCommand(0, 1);
    assertNull(sc.get().mp);
    assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    assertEquals("Fajr", notifications().getNotification(9002).extras.getString("android.title"));
  }
}
