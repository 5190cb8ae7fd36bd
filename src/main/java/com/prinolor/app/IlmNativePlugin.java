/*
 * Bridges the web layer to native Android features through Capacitor: launch-URL handoff,
 * notification and Bluetooth permissions, push tokens, in-call audio routing, system bar and PiP
 * control, biometric and Google ID-token sign-in, screen-share startup, and adhan scheduling and
 * playback. Most methods read arguments from the PluginCall, call an Android service or a sibling
 * class (CallService, ScreenShareService, AzanScheduler, AzanService, MainActivity), and resolve
 * with a JSObject. Many failures resolve with ok false instead of rejecting. Audio routing shares
 * the inCall, callVideo and lastRoute fields: setCallMode starts a device watcher and applies a
 * headset-first route, and the watcher re-routes and emits "audioRoute" events while a call runs.
 * The static instance and pendingUrl fields let code outside the plugin push events, holding a
 * launch URL until JS asks for it.
 */
package com.prinolor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.view.Window;

import androidx.activity.result.ActivityResult;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * The aliases declared here are the names that getPermissionState and requestPermissionForAlias
 * use below.
 */
@CapacitorPlugin(name = "IlmNative",
  permissions = {
    @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }),
    @Permission(alias = "bluetooth", strings = { Manifest.permission.BLUETOOTH_CONNECT })
})
public class IlmNativePlugin extends Plugin {
  // Holds a URL that arrived before load() ran; only the latest one is kept, and getLaunchUrl
  // consumes it.
  private static String pendingUrl = null;
  // Set in load(); while it is null, the static emitters cannot reach JS listeners.
  private static IlmNativePlugin instance = null;

  /** call এখন চলছে কি না */
  public static volatile boolean callActive = false;

  // Publishing the loaded plugin lets emitPip and emitUrl, which are static, send events.
  @Override public void load() { instance = this; }

  // Does nothing before load(); the true flag asks Capacitor to retain the event until a listener
  // consumes it.
  public static void emitPip(boolean on) {
    if (instance != null) {
      JSObject d = new JSObject(); d.put("on", on);
      instance.notifyListeners("pip", d, true);
    }
  }

  // If the plugin is not loaded yet, the URL is stored instead of emitted, replacing any earlier
  // pending URL.
  static void emitUrl(String url) {
    if (instance != null) {
      JSObject d = new JSObject(); d.put("url", url);
      instance.notifyListeners("launchUrl", d, true);
    } else {
      pendingUrl = url; // cold start — JS ready হলে নেবে
    }
  }

  private AudioManager am() {
    return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
  }

  @PluginMethod
  public void getLaunchUrl(PluginCall c) {
    // Returns the pending URL, or null if none, and clears it, so a second call returns null.
    JSObject r = new JSObject(); r.put("url", pendingUrl); pendingUrl = null; c.resolve(r);
  }

  // ── Notifications / Push ──
  @PluginMethod
  public void requestNotificationPermission(PluginCall c) {
    // Below API 33 there is no runtime notification permission, so the method resolves granted
    // true, as it also does when permission is already granted.
    if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED) {
      requestPermissionForAlias("notifications", c, "permCallback");
    } else { JSObject r = new JSObject(); r.put("granted", true); c.resolve(r); }
  }

  @PermissionCallback
  private void permCallback(PluginCall c) {
    // Reports the state after the dialog closes; a denial resolves granted false rather than
    // rejecting.
    JSObject r = new JSObject(); r.put("granted", getPermissionState("notifications") == PermissionState.GRANTED); c.resolve(r);
  }

  @PluginMethod
  public void getPushToken(PluginCall c) {
    // Asynchronous; a failed token fetch resolves token null instead of rejecting.
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(t -> {
      JSObject r = new JSObject();
      r.put("token", t.isSuccessful() ? t.getResult() : null);
      c.resolve(r);
    });
  }

  // ── Audio routing ──
  // BT first — wired second — earpiece/speaker last.

  private static final int[] BT_TYPES = new int[]{
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    AudioDeviceInfo.TYPE_BLE_HEADSET,
    AudioDeviceInfo.TYPE_HEARING_AID
  };
  // These two type groups set routing priority, Bluetooth before wired; a USB headset counts as
  // wired.
  private static final int[] WIRED_TYPES = new int[]{
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
    AudioDeviceInfo.TYPE_WIRED_HEADSET,
    AudioDeviceInfo.TYPE_USB_HEADSET
  };

  // Linear membership test; the arrays are tiny.
  private static boolean isType(int t, int[] arr) {
    for (int x : arr) if (x == t) return true;
    return false;
  }

  // API 31+ only; returns the first match in the order the system lists devices, not in array
  // order, or null when none matches.
  private AudioDeviceInfo commDevice(int[] types) {
    for (AudioDeviceInfo d : am().getAvailableCommunicationDevices()) {
      if (isType(d.getType(), types)) return d;
    }
    return null;
  }

  // Pre-31 fallback: checks whether any output device of the given types exists.
  private boolean hasOutput(int[] types) {
    for (AudioDeviceInfo d : am().getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
      if (isType(d.getType(), types)) return true;
    }
    return false;
  }

  // Any exception from the audio service is treated as no Bluetooth device.
  private boolean hasBt() {
    try {
      if (Build.VERSION.SDK_INT >= 31) return commDevice(BT_TYPES) != null;
      return hasOutput(BT_TYPES);
    } catch (Exception e) { return false; }
  }

  private boolean hasWired() {
    try {
      if (Build.VERSION.SDK_INT >= 31) return commDevice(WIRED_TYPES) != null;
      return hasOutput(WIRED_TYPES);
    } catch (Exception e) { return false; }
  }

  // An earpiece is assumed whenever the device reports the telephony feature.
  private boolean hasEarpiece() {
    return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
  }

  // Name of the first Bluetooth output found; gives an empty string when there is none, when its
  // product name is null, or on error.
  private String btName() {
    try {
      for (AudioDeviceInfo d : am().getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
        if (isType(d.getType(), BT_TYPES)) {
          CharSequence n = d.getProductName();
          return n != null ? n.toString() : "";
        }
      }
    } catch (Exception ignored) {}
    return "";
  }

  // route: speaker | earpiece | wired | bluetooth ; returns true if applied
  private boolean applyRoute(String route) {
    // The mode is switched to communication first and stays switched even if the route then fails.
    AudioManager a = am();
    a.setMode(AudioManager.MODE_IN_COMMUNICATION);
    boolean ok = false;
    if (Build.VERSION.SDK_INT >= 31) {
      AudioDeviceInfo d = null;
      if ("bluetooth".equals(route)) d = commDevice(BT_TYPES);
      else if ("wired".equals(route)) d = commDevice(WIRED_TYPES);
      else if ("speaker".equals(route)) d = commDevice(new int[]{ AudioDeviceInfo.TYPE_BUILTIN_SPEAKER });
      else d = commDevice(new int[]{ AudioDeviceInfo.TYPE_BUILTIN_EARPIECE });
      // On API 31+, a missing device fails every route except earpiece. For example, "speaker"
      // with no built-in speaker listed gives ok false and lastRoute stays unchanged, while
      // "earpiece" with no earpiece clears the device and counts as success.
      if (d != null) ok = a.setCommunicationDevice(d);
      else if ("earpiece".equals(route)) { a.clearCommunicationDevice(); ok = true; } // earpiece default
    } else {
      // Pre-31, Bluetooth succeeds only if a Bluetooth output exists. Wired and earpiece take the
      // same path, speaker and SCO off, so the system picks between them.
      if ("bluetooth".equals(route)) {
        if (hasOutput(BT_TYPES)) {
          a.setSpeakerphoneOn(false);
          try { a.startBluetoothSco(); } catch (Exception ignored) {}
          a.setBluetoothScoOn(true);
          ok = true;
        }
      } else {
        try { a.stopBluetoothSco(); } catch (Exception ignored) {}
        a.setBluetoothScoOn(false);
        a.setSpeakerphoneOn("speaker".equals(route));
        ok = true; // wired/earpiece/speaker
      }
    }
    // lastRoute changes only on success; the device-removed callback reads it to decide whether to
    // re-route.
    if (ok) lastRoute = route;
    return ok;
  }

  // actual current output: bluetooth | wired | speaker | earpiece
  private String currentRoute() {
    // Reports the route actually in effect, which can differ from lastRoute.
    AudioManager a = am();
    if (Build.VERSION.SDK_INT >= 31) {
      AudioDeviceInfo d = a.getCommunicationDevice();
      // On API 31+, no explicit communication device means the default path: wired if a headset is
      // attached, else earpiece.
      if (d == null) return hasWired() ? "wired" : "earpiece";
      int t = d.getType();
      if (isType(t, BT_TYPES)) return "bluetooth";
      if (isType(t, WIRED_TYPES)) return "wired";
      if (t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return "speaker";
      return "earpiece";
    } else {
      // Pre-31, the SCO flag alone is not enough; a Bluetooth device must also be present.
      if (a.isBluetoothScoOn() && hasBt()) return "bluetooth";
      if (a.isSpeakerphoneOn()) return "speaker";
      return hasWired() ? "wired" : "earpiece";
    }
  }

  // Builds {routes, route, btName}. For example, with a wired headset on a phone and no Bluetooth,
  // routes is ["wired","speaker"], since the earpiece is hidden while wired is present.
  private JSObject routeInfo() {
    JSObject o = new JSObject();
    JSArray avail = new JSArray();
    boolean wired = hasWired();
    if (hasBt()) avail.put("bluetooth");
    if (wired) avail.put("wired");
    // earpiece is only offered while no wired headset is attached
    if (!wired && hasEarpiece()) avail.put("earpiece");
    avail.put("speaker"); // always toggleable
    o.put("routes", avail);
    o.put("route", currentRoute());
    o.put("btName", btName());
    return o;
  }

  // route বদলালে web কে জানাই
  private void emitRoute() {
    // Retained like the other events, so a listener attached late still gets the latest route.
    notifyListeners("audioRoute", routeInfo(), true);
  }

  // An empty value means no route has been applied since the last call ended; setCallMode clears
  // it when the call stops.
  private String lastRoute = "";

  // headphone বা BT যা আছে সেটায় জোর করে আনো — speaker/earpiece override
  private boolean headsetFirst() {
    // Bluetooth wins over wired. Returns false when neither is present or the apply fails, letting
    // callers pick a fallback.
    String pick = hasBt() ? "bluetooth" : (hasWired() ? "wired" : null);
    return pick != null && applyRoute(pick);
  }

  // Non-null exactly while a callback is registered, which keeps watchDevices from registering
  // twice.
  private AudioDeviceCallback devCb = null;
  // Device callbacks are delivered on this main-looper handler, and the delayed re-routes are
  // posted to it too.
  private final android.os.Handler mainH = new android.os.Handler(android.os.Looper.getMainLooper());

  // Idempotent: turning it on twice or off twice does nothing the second time.
  private void watchDevices(boolean on) {
    AudioManager a = am();
    if (on && devCb == null) {
      devCb = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] add) {
          // a headset appeared: wait a moment, then force the headphone route again
          boolean head = false;
          // Only Bluetooth-type or wired-type additions trigger re-routing; other devices are
          // ignored.
          for (AudioDeviceInfo d : add)
            if (isType(d.getType(), BT_TYPES) || isType(d.getType(), WIRED_TYPES))
              head = true;
          // inCall is checked again when the delayed task runs, because the call may have ended
          // during the 900 ms wait.
          if (head) mainH.postDelayed(() -> {
            if (inCall) { headsetFirst(); emitRoute(); }
          }, 900);
        }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] rm) {
          // Fires on any device removal. It re-routes only if the last applied route was a
          // headset: it first tries another headset, then falls back to speaker for video calls or
          // earpiece for voice calls. The route event is emitted whenever the call is still
          // active.
          mainH.postDelayed(() -> {
            if (!inCall) return;
            boolean wasHead = "bluetooth".equals(lastRoute) || "wired".equals(lastRoute);
            if (wasHead && !headsetFirst()) applyRoute(callVideo ? "speaker" : "earpiece");
            emitRoute();
          }, 500);
        }
      };
      // Passing mainH makes the callbacks run on the main thread.
      a.registerAudioDeviceCallback(devCb, mainH);
    } else if (!on && devCb != null) {
      // Unregister errors are ignored, and devCb is cleared anyway so a later enable registers a
      // new callback.
      try { a.unregisterAudioDeviceCallback(devCb); } catch (Exception ignored) {}
      devCb = null;
    }
  }

  // call state: call চলছে কি না, আর video call কি না
  private boolean inCall = false;
  // Persists between calls and changes only when setCallMode receives a "video" argument.
  private boolean callVideo = false;

  @PluginMethod
  public void setCallMode(PluginCall c) {
    // A missing inCall argument counts as true, so calling with no arguments starts call mode.
    boolean on = Boolean.TRUE.equals(c.getBoolean("inCall", true));
    AudioManager a = am();
    if (on) {
      // communication mode; on the first call headset route is preferred
      if (c.getBoolean("video") != null) callVideo = Boolean.TRUE.equals(c.getBoolean("video"));
      a.setMode(AudioManager.MODE_IN_COMMUNICATION);
      // The headset-first route is applied only when moving from not-in-call to in-call, so
      // repeated on-calls (for example, to update the video flag) keep the route the user chose.
      boolean first = !inCall;
      inCall = true; watchDevices(true);
      // Static, volatile flag readable from other classes and threads.
      callActive = true;
      CallService.start(getContext(), callVideo);
      if (first) headsetFirst();
    } else {
      // Clearing inCall first makes any delayed re-route already queued on mainH return without
      // acting.
      inCall = false; watchDevices(false); lastRoute = ""; callActive = false;
      CallService.stop(getContext());
      // Undoes routing with the API-level-appropriate calls, then returns the audio mode to
      // normal.
      if (Build.VERSION.SDK_INT >= 31) a.clearCommunicationDevice();
      else { try { a.stopBluetoothSco(); } catch (Exception ignored) {} a.setBluetoothScoOn(false); a.setSpeakerphoneOn(false); }
      a.setMode(AudioManager.MODE_NORMAL);
    }
    // Both branches resolve with the current route info.
    c.resolve(routeInfo());
  }

  // speaker on/off, or auto (headset first)
  @PluginMethod
  public void setSpeaker(PluginCall c) {
    // on defaults to true and auto to false.
    boolean on = Boolean.TRUE.equals(c.getBoolean("on", true));
    boolean auto = Boolean.TRUE.equals(c.getBoolean("auto", false));
    String route;
    // Worked cases: auto with Bluetooth gives bluetooth; on false with only a wired headset gives
    // wired; on false with no headset gives earpiece; auto with no headset falls through to the on
    // flag.
    if (auto && hasBt()) route = "bluetooth";
    else if (auto && hasWired()) route = "wired";
    else if (on) route = "speaker";
    else if (hasBt()) route = "bluetooth";
    else if (hasWired()) route = "wired";
    else route = "earpiece"; // speaker-বন্ধ = কানের স্পিকার (ফোন-স্টাইল)
    // A failed non-speaker route falls back to earpiece; a failed speaker route is left as it is.
    if (!applyRoute(route) && !"speaker".equals(route)) applyRoute("earpiece");
    JSObject r = routeInfo();
    // on reflects the route in effect, so it is false if the speaker could not be applied.
    r.put("on", "speaker".equals(currentRoute()));
    c.resolve(r);
  }

  @PluginMethod
  public void getAudioRoutes(PluginCall c) { c.resolve(routeInfo()); }

  @PluginMethod
  public void setAudioRoute(PluginCall c) {
    // Defaults to earpiece, and the apply result is not returned; the caller reads the outcome
    // from route in the response.
    applyRoute(c.getString("route", "earpiece"));
    c.resolve(routeInfo());
  }

  @PluginMethod
  public void requestBluetooth(PluginCall c) {
    // BLUETOOTH_CONNECT is a runtime permission only from API 31; older versions resolve granted
    // true immediately.
    if (Build.VERSION.SDK_INT >= 31 && getPermissionState("bluetooth") != PermissionState.GRANTED) {
      requestPermissionForAlias("bluetooth", c, "btPermCallback");
    } else { JSObject r = new JSObject(); r.put("granted", true); c.resolve(r); }
  }

  @PermissionCallback
  private void btPermCallback(PluginCall c) {
    JSObject r = new JSObject(); r.put("granted", getPermissionState("bluetooth") == PermissionState.GRANTED);
    c.resolve(r);
    // After the dialog, during a call, the headset-first route is applied again and the new route
    // info is emitted.
    if (inCall) { headsetFirst(); emitRoute(); }
  }

  @PluginMethod
  public void setLang(PluginCall c) {
    String l = c.getString("lang", "");
    // Only the three listed codes are saved, under "lang" in the "ilm" preferences; any other
    // value is ignored, but the call still resolves.
    if (l != null && l.matches("bn|en|ar")) {
      getContext().getSharedPreferences("ilm", Context.MODE_PRIVATE).edit().putString("lang", l).apply();
    }
    c.resolve();
  }

  // Android 14+: ইনকামিং কলের full-screen UI ধার্য করতে এই অনুমতি লাগে
  @PluginMethod
  public void fullScreenStatus(PluginCall c) {
    // Defaults to allowed below API 34, and also when the check throws.
    boolean ok = true;
    try {
      if (Build.VERSION.SDK_INT >= 34)
        ok = getContext().getSystemService(android.app.NotificationManager.class).canUseFullScreenIntent();
    } catch (Exception ignored) {}
    JSObject o = new JSObject(); o.put("allowed", ok); c.resolve(o);
  }

  @PluginMethod
  public void openFullScreenSettings(PluginCall c) {
    try {
      if (Build.VERSION.SDK_INT >= 34) {
        // Opens the system screen only on API 34+; the call resolves at once and carries no result
        // either way.
        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
          Uri.parse("package:" + getContext().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); getContext().startActivity(i);
      }
    } catch (Exception ignored) {}
    c.resolve();
  }

  @PluginMethod
  public void pickContact(PluginCall c) {
    // Picking from phone rows makes the returned URI point to a single number, not to a whole
    // contact.
    Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
    startActivityForResult(c, i, "contactResult");
  }

  @ActivityCallback
  private void contactResult(PluginCall c, ActivityResult r) {
    // Capacitor passes null when the saved call is gone; there is then nothing to resolve.
    if (c == null) return;
    if (r.getResultCode() != Activity.RESULT_OK || r.getData() == null || r.getData().getData() == null) {
      c.reject("cancelled"); return;
    }
    Uri uri = r.getData().getData();
    String[] proj = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
    // Column indexes follow proj: 0 is the display name, 1 is the number.
    try (Cursor cur = getContext().getContentResolver().query(uri, proj, null, null, null)) {
      if (cur != null && cur.moveToFirst()) {
        JSObject out = new JSObject();
        out.put("name", cur.getString(0));
        out.put("phone", cur.getString(1));
        c.resolve(out);
        return;
      }
    } catch (Exception e) { c.reject(String.valueOf(e.getMessage())); return; }
    // Reached when the cursor is null or has no rows.
    c.reject("none");
  }

  // ── থিম অনুসারে স্ট্যাটাস/নেভি বার রঙ + আইকন ──
  @PluginMethod
  public void setBars(PluginCall c) {
    // Defaults used when the web side passes no colors.
    final String status = c.getString("status", "#0B5A50");
    final String nav = c.getString("nav", "#FFFFFF");
    final boolean darkIcons = Boolean.TRUE.equals(c.getBoolean("darkIcons", false));
    final boolean darkNavIcons = Boolean.TRUE.equals(c.getBoolean("darkNavIcons", true));
    // The window changes run on the UI thread after the call has already resolved, and parse or
    // window errors are swallowed there.
    getActivity().runOnUiThread(() -> {
      try {
        Window w = getActivity().getWindow();
        // বারের রঙ MainActivity সেট করে; এখানে শুধু আইকন appearance
        if (getActivity() instanceof MainActivity) ((MainActivity)getActivity()).setBarColors(Color.parseColor(status), Color.parseColor(nav));
        WindowInsetsControllerCompat ctl = WindowCompat.getInsetsController(w, w.getDecorView());
        // A light appearance draws dark icons, so darkIcons true gives dark status bar icons.
        ctl.setAppearanceLightStatusBars(darkIcons);
        ctl.setAppearanceLightNavigationBars(darkNavIcons);
      } catch (Exception ignored) {}
    });
    c.resolve();
  }

  // ── PiP: কল চালু থাকলে হোম/সুইচে ছোট উইন্ডো ──
  @PluginMethod
  public void setPip(PluginCall c) {
    boolean on = Boolean.TRUE.equals(c.getBoolean("enabled", false));
    // The static flag is set before applyPipParams runs on the UI thread, which reads it.
    MainActivity.pipEnabled = on;
    getActivity().runOnUiThread(() -> {
      if (getActivity() instanceof MainActivity) ((MainActivity)getActivity()).applyPipParams();
    });
    c.resolve();
  }

  @PluginMethod
  public void biometricAvailable(PluginCall c) {
    JSObject o = new JSObject();
    // Accepts weak biometrics or the device PIN, pattern or password.
    int auth = BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    try {
      o.put("available", BiometricManager.from(getContext()).canAuthenticate(auth)
        == BiometricManager.BIOMETRIC_SUCCESS);
    } catch (Exception e) { o.put("available", false); }
    c.resolve(o);
  }

  @PluginMethod
  public void biometric(PluginCall c) {
    // Title and subtitle default when the caller omits them.
    final String title = c.getString("title", "prinoLor");
    final String sub = c.getString("subtitle", "");
    getActivity().runOnUiThread(() -> {
      try {
        int auth = BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
          .setTitle(title).setSubtitle(sub)
          .setAllowedAuthenticators(auth).build();
        // Errors, including user cancel, resolve with ok false and the message. A rejected
        // fingerprint attempt is not handled, so the prompt stays open for another try.
        BiometricPrompt prompt = new BiometricPrompt(getActivity(),
          ContextCompat.getMainExecutor(getContext()), new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
              JSObject o = new JSObject(); o.put("ok", true); c.resolve(o);
            }
            @Override public void onAuthenticationError(int code, CharSequence msg) {
              JSObject o = new JSObject(); o.put("ok", false); o.put("error", String.valueOf(msg)); c.resolve(o);
            }
          });
        prompt.authenticate(info);
      } catch (Exception e) {
        JSObject o = new JSObject(); o.put("ok", false); o.put("error", String.valueOf(e.getMessage())); c.resolve(o);
      }
    });
  }

  // ── native Google sign-in (Credential Manager) ──
  // শুধু ID টোকেন JS-এ ফেরত দেয়।
  @PluginMethod
  public void googleSignIn(PluginCall c) {
    // Uses the argument if given, otherwise a string resource named default_web_client_id;
    // getIdentifier returns 0 when that resource is absent.
    String clientId = c.getString("serverClientId", "");
    if (clientId == null || clientId.isEmpty()) {
      int id = getContext().getResources().getIdentifier(
          "default_web_client_id", "string", getContext().getPackageName());
      clientId = id != 0 ? getContext().getString(id) : "";
    }
    // clientId is never null here, since the earlier branch replaces null with a resource value or
    // an empty string.
    if (clientId.isEmpty()) {
      JSObject o = new JSObject(); o.put("ok", false); o.put("error", "no-client-id");
      c.resolve(o); return;
    }
    final String cid = clientId;
    getActivity().runOnUiThread(() -> {
      try {
        // Offers all accounts on the device, not only ones already authorized, and never
        // auto-selects one.
        GetGoogleIdOption opt = new GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(cid)
            .setAutoSelectEnabled(false)
            .build();
        GetCredentialRequest req = new GetCredentialRequest.Builder()
            .addCredentialOption(opt).build();
        CredentialManager cm = CredentialManager.create(getActivity());
        cm.getCredentialAsync(getActivity(), req, null, ContextCompat.getMainExecutor(getContext()),
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
              @Override public void onResult(GetCredentialResponse r) {
                JSObject o = new JSObject();
                try {
                  Credential cr = r.getCredential();
                  // Only a Google ID-token custom credential is accepted; any other credential
                  // resolves with unexpected-credential.
                  if (cr instanceof CustomCredential &&
                      GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(cr.getType())) {
                    GoogleIdTokenCredential g = GoogleIdTokenCredential
                        .createFrom(((CustomCredential) cr).getData());
                    o.put("ok", true);
                    o.put("idToken", g.getIdToken());
                    // The credential id of a Google ID-token credential is the account email.
                    o.put("email", g.getId());
                  } else { o.put("ok", false); o.put("error", "unexpected-credential"); }
                } catch (Exception e) { o.put("ok", false); o.put("error", String.valueOf(e.getMessage())); }
                c.resolve(o);
              }
              @Override public void onError(GetCredentialException e) {
                JSObject o = new JSObject(); o.put("ok", false);
                // The error text starts with the exception's simple class name, so the web side
                // can tell cancellation from other failures.
                o.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
                c.resolve(o);
              }
            });
      } catch (Exception e) {
        JSObject o = new JSObject(); o.put("ok", false); o.put("error", String.valueOf(e.getMessage()));
        c.resolve(o);
      }
    });
  }

  // অ্যাপকে ব্যাকগ্রাউন্ডে পাঠায়
  @PluginMethod
  public void minimize(PluginCall c) {
    // Resolves ok true at once, without waiting for the task to move.
    getActivity().runOnUiThread(() -> {
      try { getActivity().moveTaskToBack(true); } catch (Exception ignored) {}
    });
    JSObject o = new JSObject(); o.put("ok", true); c.resolve(o);
  }

  // ── Screen share (MediaProjection) ──
  @PluginMethod
  public void screenAvailable(PluginCall c) {
    JSObject o = new JSObject();
    o.put("ok", true);
    // Audio capture is reported available from API 29, the first level with playback capture.
    o.put("audio", Build.VERSION.SDK_INT >= 29);
    o.put("on", ScreenShareService.isRunning());
    c.resolve(o);
  }

  @PluginMethod
  public void screenStart(PluginCall c) {
    // If a share is already running, none of the static parameters are overwritten.
    if (ScreenShareService.isRunning()) {
      JSObject o = new JSObject(); o.put("ok", true); o.put("already", true); c.resolve(o); return;
    }
    // Session parameters are stored in ScreenShareService's static fields before the consent
    // screen is shown.
    ScreenShareService.base = c.getString("base", "");
    ScreenShareService.token = c.getString("token", "");
    ScreenShareService.uid = c.getString("uid", "me");
    ScreenShareService.iceJson = c.getString("ice", "[]");
    ScreenShareService.wantAudio = Boolean.TRUE.equals(c.getBoolean("audio", false));
    // Each status object is re-emitted as a "screenShare" event after parsing its string form as
    // JSON; parse failures are dropped.
    ScreenShareService.listener = st -> {
      try { notifyListeners("screenShare", new JSObject(st.toString()), true); } catch (Exception ignored) {}
    };
    try {
      MediaProjectionManager mpm = (MediaProjectionManager)
        getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
      startActivityForResult(c, mpm.createScreenCaptureIntent(), "screenResult");
    } catch (Exception e) {
      JSObject o = new JSObject(); o.put("ok", false); o.put("error", String.valueOf(e.getMessage())); c.resolve(o);
    }
  }

  @ActivityCallback
  private void screenResult(PluginCall c, ActivityResult r) {
    if (c == null) return;
    JSObject o = new JSObject();
    if (r.getResultCode() != Activity.RESULT_OK || r.getData() == null) {
      o.put("ok", false); o.put("error", "cancelled"); c.resolve(o); return;
    }
    // The consent result is stored statically before the foreground service starts.
    ScreenShareService.projCode = r.getResultCode();
    ScreenShareService.projData = r.getData();
    try {
      ContextCompat.startForegroundService(getContext(),
        new Intent(getContext(), ScreenShareService.class));
      o.put("ok", true);
    } catch (Exception e) {
      o.put("ok", false); o.put("error", String.valueOf(e.getMessage()));
    }
    c.resolve(o);
  }

  @PluginMethod
  public void screenStop(PluginCall c) {
    // running is null when no share is active, in which case the call just resolves.
    ScreenShareService s = ScreenShareService.running;
    if (s != null) s.stopShare("user");
    c.resolve();
  }

  // ইনকামিং কলের রিং/নোটিফিকেশন বন্ধ করে
  @PluginMethod
  public void cancelCallNotification(PluginCall c) {
    // Delegates to the messaging service's ring stop.
    IlmMessagingService.stopRing(getContext());
    c.resolve();
  }

  @PluginMethod
  public void getAppInfo(PluginCall c) {
    JSObject o = new JSObject();
    try {
      PackageInfo p = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      o.put("versionName", p.versionName);
      // Uses the long version code from API 28; older versions read the int field.
      o.put("versionCode", Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode);
      o.put("sdk", Build.VERSION.SDK_INT);
      o.put("model", Build.MODEL);
    } catch (Exception ignored) {}
    // On failure the result may be partial or empty, but the call still resolves.
    c.resolve(o);
  }

  @PluginMethod
  public void openAppSettings(PluginCall c) {
    try {
      Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + getContext().getPackageName()));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
    } catch (Exception ignored) {}
    c.resolve();
  }

  @PluginMethod
  public void clearNotification(PluginCall c) {
    String tag = c.getString("tag", "");
    try {
      // Cancels the untagged notification whose id is tag.hashCode(); a missing or empty tag does
      // nothing.
      if (tag != null && !tag.isEmpty()) NotificationManagerCompat.from(getContext()).cancel(tag.hashCode());
    } catch (Exception ignored) {}
    c.resolve();
  }

  // ── Adhan scheduling ──
  @PluginMethod
  public void azanSchedule(PluginCall c) {
    // The plan is saved before apply runs, so count and the exact-alarm flag describe the stored
    // plan.
    String plan = c.getString("plan", "{}");
    AzanScheduler.save(getContext(), plan);
    int n = AzanScheduler.apply(getContext());
    JSObject o = new JSObject(); o.put("ok", true); o.put("count", n);
    o.put("exact", AzanScheduler.canExact(getContext()));
    c.resolve(o);
  }

  @PluginMethod
  public void azanCancel(PluginCall c) {
    // Cancels the alarms, then saves an empty plan.
    AzanScheduler.cancelAll(getContext());
    AzanScheduler.save(getContext(), "{}");
    c.resolve();
  }

  @PluginMethod
  public void azanExactStatus(PluginCall c) {
    JSObject o = new JSObject();
    o.put("exact", AzanScheduler.canExact(getContext()));
    c.resolve(o);
  }

  @PluginMethod
  public void azanOpenExactSettings(PluginCall c) {
    try {
      if (Build.VERSION.SDK_INT >= 31) {
        // The exact-alarm settings screen exists only from API 31; below that nothing opens.
        Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
          Uri.parse("package:" + getContext().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
      }
    } catch (Exception ignored) {}
    c.resolve();
  }

  // ── Adhan audio cache: URL থেকে ফাইল নামায় app-ডির-এ ──
  @PluginMethod
  public void azanDownload(PluginCall c) {
    String url = c.getString("url");
    String file = c.getString("file");
    // Rejects a missing URL or file name, and any name containing "/", so the file stays inside
    // the azan directory.
    if (url == null || file == null || file.contains("/")) { c.reject("bad args"); return; }
    // Runs off the main thread, where network I/O is not allowed; the call resolves from this
    // worker.
    new Thread(() -> {
      JSObject o = new JSObject();
      try {
        java.io.File dir = new java.io.File(getContext().getFilesDir(), "azan");
        dir.mkdirs();
        java.io.File out = new java.io.File(dir, file);
        // A file over 1000 bytes counts as cached; a smaller one is downloaded again.
        if (out.exists() && out.length() > 1000) { // cached — re-download skip
          o.put("ok", true); o.put("cached", true); c.resolve(o); return;
        }
        java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // 15 s to connect, 60 s between reads; a timeout resolves ok false.
        con.setConnectTimeout(15000); con.setReadTimeout(60000);
        // .part ফাইলে লিখে তারপর rename
        java.io.File tmp = new java.io.File(dir, file + ".part");
        try (java.io.InputStream in = con.getInputStream();
             java.io.FileOutputStream fo = new java.io.FileOutputStream(tmp)) {
          // 16 KiB buffer (1 << 14 = 16384 bytes); an HTTP error status makes getInputStream
          // throw, so it ends as ok false.
          byte[] b = new byte[1 << 14]; int r;
          while ((r = in.read(b)) > 0) fo.write(b, 0, r);
        }
        // Writing to .part and renaming keeps a half-written download from passing the cache
        // check; a failed rename reports "rename".
        if (!tmp.renameTo(out)) throw new Exception("rename");
        o.put("ok", true);
      } catch (Exception e) { o.put("ok", false); o.put("error", String.valueOf(e.getMessage())); }
      c.resolve(o);
    }).start();
  }

  // ── নিজস্ব azan-এর test/stop ──
  @PluginMethod
  public void azanTest(PluginCall c) {
    // Values forwarded as extras to the foreground adhan service; volume defaults to 1.0.
    Intent s = new Intent(getContext(), AzanService.class);
    s.putExtra("title", c.getString("title", "Azan"));
    s.putExtra("body", c.getString("body", ""));
    s.putExtra("file", c.getString("file"));
    s.putExtra("volume", c.getDouble("volume", 1.0));
    s.putExtra("ignoreSilent", true); // test: plays even in silent mode
    s.putExtra("stop", c.getString("stop", "Stop"));
    try { ContextCompat.startForegroundService(getContext(), s); } catch (Exception ignored) {}
    c.resolve();
  }

  @PluginMethod
  public void azanStop(PluginCall c) {
    // Sends the STOP action to the already running service; start failures are ignored.
    try { getContext().startService(new Intent(getContext(), AzanService.class)
        .setAction(AzanService.STOP)); } catch (Exception ignored) {}
    c.resolve();
  }
}
