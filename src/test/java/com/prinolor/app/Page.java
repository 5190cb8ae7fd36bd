package com.prinolor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;

import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Plays the web page: starts MainActivity, posts plugin calls to androidBridge, reads fromNative answers. */
final class Page {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  private int next = 0;

  private Page(ActivityController<MainActivity> c) { controller = c; activity = c.get(); }

  static Page open(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    RecordingWebView.scripts.clear();
    // the system installs the app's providers at process start; Firebase's sets up the default app
    FirebaseApp.clearInstancesForTest();
    Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.prinolor.app.firebaseinitprovider");
    Page p = new Page(Robolectric.buildActivity(MainActivity.class, intent).setup());
    idle();
    return p;
  }

  static Page open() { return open(new Intent()); }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  MessageHandler bridge() {
    ShadowWebView wv = shadowOf(activity.getBridge().getWebView());
    return (MessageHandler) wv.getJavascriptInterface("androidBridge");
  }

  /** Posts a call and returns its id without waiting. */
  String post(String method, String options) {
    String id = "t" + (next++);
    bridge().postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"IlmNative\","
        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return id;
  }

  /** Calls the plugin and waits for its answer: {success, data | error}. */
  JSONObject call(String method, String options) { return await(post(method, options), 1); }

  JSONObject call(String method) { return call(method, "{}"); }

  /** The page's addListener; returns the id its events come back under. */
  String listen(String event) { return post("addListener", "{\"eventName\":\"" + event + "\"}"); }

  /** Waits until at least n answers under id came back and returns the last of them. */
  JSONObject await(String id, int n) {
    long end = System.currentTimeMillis() + 8000;
    while (System.currentTimeMillis() < end) {
      idle();
      List<JSONObject> got = answers(id);
      if (got.size() >= n) return got.get(n - 1);
      try { Thread.sleep(10); } catch (InterruptedException e) { break; }
    }
    throw new AssertionError("no answer " + n + " for " + id);
  }

  /** Waits for the activity the plugin starts for a result (a system screen) and answers it,
   *  granting the permissions the user allowed there. */
  Intent answer(int resultCode, Intent data, String... granted) throws InterruptedException {
    ShadowActivity sa = shadowOf(activity);
    for (int i = 0; i < 800; i++) {
      idle();
      if (sa.peekNextStartedActivityForResult() != null) {
        Intent in = sa.getNextStartedActivityForResult().intent;
        if (granted.length > 0) shadowOf(activity.getApplication()).grantPermissions(granted);
        sa.receiveResult(in, resultCode, data);
        return in;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("nothing started for a result");
  }

  /** Calls a method that asks for a permission; the user allows it in the system's dialog. */
  JSONObject allow(String method, String permission) throws InterruptedException {
    String id = post(method, "{}");
    answer(Activity.RESULT_OK, new Intent()
        .putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, new String[]{permission})
        .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, new int[]{0}), permission);
    return await(id, 1);
  }

  /** Every answer the bridge sent under id (a listener's events in order). */
  List<JSONObject> answers(String id) {
    List<JSONObject> out = new ArrayList<>();
    for (String s : RecordingWebView.scripts) {
      if (!s.startsWith("window.Capacitor.fromNative(")) continue;
      try {
        JSONObject o = new JSONObject(s.substring(28, s.length() - 1));
        if (id.equals(o.optString("callbackId"))) out.add(o);
      } catch (Exception ignored) { }
    }
    return out;
  }

  /** The data of the listener's events under id. */
  List<JSONObject> events(String id) {
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject o : answers(id)) if (o.has("data")) out.add(o.optJSONObject("data"));
    return out;
  }
}
