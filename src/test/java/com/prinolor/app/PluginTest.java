/*
 * Drives the rest of the IlmNative plugin through Page: the notification permission, the stored
 * language and the labels IlmMessagingService.tr gives for it, system settings screens, biometric
 * prompts, clearing notifications and app info. Some state reaches beyond a single call: the "ilm"
 * shared preferences, the JVM's default Locale and IlmMessagingService's static ringKey. app() and
 * notifications() reach Robolectric's application and the shadow of its notification manager.
 */
package com.prinolor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
  private static Application app() { return RuntimeEnvironment.getApplication(); }

  private static ShadowNotificationManager notifications() {
    // Notifications posted by IlmMessagingService are looked up here by their int id.
    return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
  }

  @Test public void notificationPermissionAnswersTheSystemsChoice() throws Exception {
    // allow answers the system's permission dialog with a grant and also grants the permission on
    // the shadow application, so granted reflects that choice.
    JSONObject r = Page.open().allow("requestNotificationPermission", Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(r.getJSONObject("data").getBoolean("granted"));
  }

  @Test public void languageIsStoredAndSpokenByNotifications() throws Exception {
    Page p = Page.open();
    p.call("setLang", "{\"lang\":\"ar\"}");
    p.call("setLang", "{\"lang\":\"fr\"}"); // not one of ours: ignored
    assertEquals("ar", app().getSharedPreferences("ilm", 0).getString("lang", ""));
    // A CallService built and started once reads the stored "ar" and builds its foreground
    // notification title in Arabic.
    CallService cs = Robolectric.buildService(CallService.class).create().startCommand(0, 1).get();
    assertEquals("مكالمة prinoLor جارية",
        shadowOf(cs).getLastForegroundNotification().extras.getString("android.title"));
  }

  @Test public void labelsFollowTheLanguage() {
    Context c = app();
    // No lang is stored yet at this point, so the Bengali default Locale decides the label.
    java.util.Locale.setDefault(java.util.Locale.forLanguageTag("bn"));
    assertEquals("কেটে দিন", IlmMessagingService.tr(c, "decline")); // device locale
    c.getSharedPreferences("ilm", 0).edit().putString("lang", "fr").commit();
    assertEquals("Decline", IlmMessagingService.tr(c, "decline")); // anything else: English
    c.getSharedPreferences("ilm", 0).edit().putString("lang", "ar").commit();
    assertEquals("انضمام", IlmMessagingService.tr(c, "join"));
    assertEquals("ring", IlmMessagingService.tr(c, "ring")); // unknown key
    java.util.Locale.setDefault(java.util.Locale.US);
  }

  @Test public void settingsScreensAreStarted() throws Exception {
    Page p = Page.open();
    assertTrue(p.call("fullScreenStatus").getJSONObject("data").has("allowed"));
    p.call("openFullScreenSettings");
    assertSettings(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
    p.call("openAppSettings");
    assertSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    p.call("azanOpenExactSettings");
    assertSettings(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
  }

  /**
   * Takes and consumes the next activity started on the application, so these checks must follow
   * the order of the calls above; each screen is aimed at this app through a package: URI.
   */
  private static void assertSettings(String action) {
    Intent i = shadowOf(app()).getNextStartedActivity();
    assertEquals(action, i.getAction());
    assertEquals("package:com.prinolor.app", i.getDataString());
  }

  @Test public void biometricsPromptAndAnswer() throws Exception {
    ShadowBiometricManager bm = Shadow.extract(app().getSystemService(BiometricManager.class));
    // Set before the calls, so biometricAvailable answers true.
    bm.setCanAuthenticate(true);
    Page p = Page.open();
    assertTrue(p.call("biometricAvailable").getJSONObject("data").getBoolean("available"));
    String id = p.post("biometric", "{\"title\":\"Unlock\"}");
    // The prompt appears only after the main looper runs the call; polling up to 200 times with 10
    // ms sleeps, about 2 s, waits until the shadow holds a prompt to succeed.
    for (int i = 0; i < 200 && ShadowBiometricPrompt.getCurrentPrompt() == null; i++) { Page.idle(); Thread.sleep(10); }
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertTrue(p.await(id, 1).getJSONObject("data").getBoolean("ok"));
  }

  @Test public void callNotificationAndTaggedNotificationAreCleared() throws Exception {
    Page p = Page.open();
    p.controller.pause();
    IlmMessagingService ms = Robolectric.buildService(IlmMessagingService.class).create().get();
    // A push tagged call with a url carrying call=c1 posts the call notification under CALL_ID;
    // the second push is tagged chat-5.
    ms.onMessageReceived(new RemoteMessage.Builder("x").addData("tag", "call").addData("title", "Amina")
        .addData("url", "/?call=c1&chat=5").build());
    ms.onMessageReceived(new RemoteMessage.Builder("x").addData("tag", "chat-5").addData("title", "Hi").build());
    assertNotNull(notifications().getNotification(IlmMessagingService.CALL_ID));
    // Cancelling removes the call notification and also leaves the static ringKey null.
    p.call("cancelCallNotification");
    assertNull(notifications().getNotification(IlmMessagingService.CALL_ID));
    assertNull(IlmMessagingService.ringKey);
    p.call("clearNotification", "{\"tag\":\"chat-5\"}");
    // The tagged notification is checked under the id "chat-5".hashCode().
    assertNull(notifications().getNotification("chat-5".hashCode()));
  }

  @Test public void appInfoAnswersVersionAndDevice() throws Exception {
    JSONObject r = Page.open().call("getAppInfo").getJSONObject("data");
    assertEquals("1.0.0", r.getString("versionName"));
    assertEquals(1, r.getLong("versionCode"));
    // sdk is expected to be 35, the API level this run is configured for, and model is whatever
    // Robolectric's Build reports.
    assertEquals(35, r.getInt("sdk"));
    assertEquals(android.os.Build.MODEL, r.getString("model"));
  }
}
