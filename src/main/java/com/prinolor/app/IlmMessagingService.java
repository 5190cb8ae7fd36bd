package com.prinolor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * Native FCM bridge: posts message notifications and rings incoming calls
 * with a full-screen notification, and stops the ring when a call ends.
 */
public class IlmMessagingService extends FirebaseMessagingService {

  static final String CH_CALLS = "calls";
  static final String CH_MSGS  = "messages";
  static final int    CALL_ID  = 1001;          // single slot → a re-ring REPLACES, never stacks
  static final String WORKER   = System.getProperty("prinolor.worker", "https://push-worker.example");

  // What we're currently ringing for (null = idle).
  static volatile String  ringKey  = null;     // key of the ringing call, matched by endRing
  static volatile String  ringName = "";
  static volatile String  ringChat = "";       // chat of the ringing call, for the missed-call line
  static volatile long    ringAt   = 0;

  @Override
  public void onNewToken(String token) {
    // The token is neither stored nor uploaded.
  }

  @Override
  public void onMessageReceived(RemoteMessage msg) {
    Map<String, String> d = msg.getData();
    String title = val(d, "title", "prinoLor");
    String body  = val(d, "body", "");
    String url   = val(d, "url", "/");
    String tag    = val(d, "tag", "prinolor");

    // Safe to call on every message, because existing channels are left untouched.
    createChannels(this);

    // ── call ended remotely: stop the ring if it is for this call.
    if ("call-end".equals(tag)) {
      // A call-end never posts a notification of its own.
      endRing(this, keyOf(d, url, /*forEnd*/true), val(d, "reason", "ended"));
      return;
    }

    boolean isCall  = "call".equals(tag);
    // Tags with a "class-" prefix are group calls.
    boolean isClass = tag.startsWith("class-");

    // ── a message: notification that opens its url in the app.
    if (!isCall && !isClass) {
      Intent i = new Intent(this, MainActivity.class)
        .setAction(Intent.ACTION_VIEW).putExtra("url", url)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // The request code comes from the url, so different urls get separate PendingIntents. The
      // same url reuses one and updates its extras.
      PendingIntent pi = PendingIntent.getActivity(this, url.hashCode(), i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_MSGS)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title).setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setAutoCancel(true).setContentIntent(pi)
        .setColor(0xFF0F766E).setPriority(NotificationCompat.PRIORITY_HIGH).setGroup("prinolor");
      // Messages with the same tag share an id and replace each other. If notifications are not
      // permitted, it is dropped silently.
      try { NotificationManagerCompat.from(this).notify(tag.hashCode(), b.build()); } catch (SecurityException ignored) {}
      return;
    }

    // ── a call: ring natively unless it is stale or the app is in the foreground.
    if (msg.getSentTime() > 0 && System.currentTimeMillis() - msg.getSentTime() > 60000L) {
      return; // too stale
    }
    if (MainActivity.visible) return;
    ring(this, d, title, body, url, isClass);
  }

  // ─────────────────────────────────────────────────────────────────────────
  // Ringing

  private static void ring(Context ctx, Map<String, String> d, String title,
                           String body, String url, boolean isClass) {
    // Group calls carry gcall=1 in their url.
    if (isClass && !url.contains("gcall=1")) url += (url.contains("?") ? "&" : "?") + "gcall=1";

    String cid     = val(d, "cid", param(url, "call"));
    String dk      = val(d, "dk", "");
    String name    = cleanName(title);
    // A call counts as video from ctype, or from a 🎥 prefix on the title.
    boolean video  = "video".equals(val(d, "ctype", ""))
                  || title.startsWith("\uD83C\uDFA5"); // 🎥
    // The key is taken after gcall=1 is appended, which does not affect the call or chat
    // parameters.
    ringKey  = keyOf(d, url, false);
    ringName = name;
    ringChat = param(url, "chat");
    ringAt   = System.currentTimeMillis();

    int mut = PendingIntent.FLAG_IMMUTABLE;

    // Full-screen incoming call UI.
    Intent ui = new Intent(ctx, IncomingCallActivity.class)
      .putExtra("name", name).putExtra("body", body).putExtra("url", url)
      .putExtra("cid", cid).putExtra("dk", dk).putExtra("icon", val(d, "icon", ""))
      .putExtra("group", isClass).putExtra("video", video).putExtra("at", ringAt)
      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
              | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    // Fixed, distinct request codes keep the three PendingIntents apart. FLAG_UPDATE_CURRENT lets
    // a re-ring overwrite the previous call's extras.
    PendingIntent piUi = PendingIntent.getActivity(ctx, 7001, ui, PendingIntent.FLAG_UPDATE_CURRENT | mut);

    // Answer → open the call url in MainActivity.
    Intent ans = new Intent(ctx, MainActivity.class).setAction(Intent.ACTION_VIEW)
      .putExtra("url", url + (url.contains("?") ? "&" : "?") + (isClass ? "gcjoin=1" : "answer=1")
                + "&n=" + Uri.encode(name))
      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent piAns = PendingIntent.getActivity(ctx, 7002, ans, PendingIntent.FLAG_UPDATE_CURRENT | mut);

    // Decline → handled by DismissReceiver.
    Intent dec = new Intent(ctx, DismissReceiver.class).putExtra("cid", cid).putExtra("dk", dk);
    PendingIntent piDec = PendingIntent.getBroadcast(ctx, 7003, dec, PendingIntent.FLAG_UPDATE_CURRENT | mut);

    String kind = video ? "video" : "voice";
    if (isClass) kind = "group";
    // An empty body falls back to a localized label. Group takes precedence over video.
    String sub = !body.isEmpty() ? body : tr(ctx, kind);

    // CATEGORY_CALL + fullScreenIntent so the call can show over a locked screen.
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_CALLS)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(name).setContentText(sub)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setContentIntent(piUi)
      .setFullScreenIntent(piUi, true)
      .setOngoing(true).setAutoCancel(false)
      .setTimeoutAfter(60000L)
      .setColor(0xFF0F766E).setColorized(true)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setVibrate(new long[]{0, 500, 300, 500, 300, 500})
      .addAction(0, tr(ctx, "decline"), piDec)
      .addAction(0, tr(ctx, isClass ? "join" : "answer"), piAns);

    Notification n = b.build();
    // Insistent makes the sound repeat until the notification is cancelled. The 60 s timeout or
    // stopRing ends it.
    n.flags |= Notification.FLAG_INSISTENT; // keep ringing until dismissed
    try { NotificationManagerCompat.from(ctx).notify(CALL_ID, n); }
    catch (SecurityException ignored) {}
  }

  /** Stops the ring if it matches key (null matches any ring). A missed one-to-one call
   *  leaves a quiet missed-call notification behind. */
  static void endRing(Context ctx, String key, String reason) {
    String k = ringKey;
    // Read ringKey once, because stopRing can clear it from another thread. A null key matches
    // whatever is ringing, and an idle slot makes this a no-op.
    if (k == null || (key != null && !key.equals(k))) return;
    stopRing(ctx);
    // Only keys from the chat fallback start with "class-". Any other reason than "missed" just
    // stops the ring without a notification.
    if (!"missed".equals(reason) || k.startsWith("class-")) return;
    createChannels(ctx);
    // ringChat still holds the ended call's chat, because stopRing clears only ringKey.
    String u = "/?chat=" + ringChat;
    Intent i = new Intent(ctx, MainActivity.class).setAction(Intent.ACTION_VIEW)
      .putExtra("url", u).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi = PendingIntent.getActivity(ctx, u.hashCode(), i,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Quiet, with a phone glyph so it reads as a call entry, not a chat message.
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_MSGS)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("\uD83D\uDCDE " + tr(ctx, "missed")).setContentText(ringName)
      .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
      .setAutoCancel(true).setContentIntent(pi)
      .setColor(0xFF0F766E).setPriority(NotificationCompat.PRIORITY_DEFAULT).setSilent(true);
    // One missed-call entry per chat, so a repeat miss from the same chat replaces it.
    try { NotificationManagerCompat.from(ctx).notify(("missed-" + ringChat).hashCode(), b.build()); }
    catch (SecurityException ignored) {}
  }

  /** Stop ringing and clear the slot. Idempotent. */
  static void stopRing(Context ctx) {
    // The key is cleared first, so a concurrent endRing sees the slot idle and returns.
    ringKey = null;
    NotificationManagerCompat.from(ctx).cancel(CALL_ID);
    IncomingCallActivity.close();
  }

  /** Posts the decline for the call to the push worker in the background. */
  static void declineAsync(Context ctx, String cid, String dk) { declineAsync(ctx, cid, dk, null); }

  /** Same, running `onDone` once the request settles, on success and on failure alike
   *  (or at once when there is nothing to send). */
  static void declineAsync(Context ctx, String cid, String dk, final Runnable onDone) {
    // Nothing is sent unless both values are present, but onDone still runs synchronously on the
    // caller's thread.
    if (cid == null || cid.isEmpty() || dk == null || dk.isEmpty()) {
      if (onDone != null) onDone.run();
      return;
    }
    new Thread(() -> {
      HttpURLConnection c = null;
      try {
        c = (HttpURLConnection) new URL(WORKER + "/call-decline").openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setConnectTimeout(10000); c.setReadTimeout(10000);
        c.setRequestProperty("Content-Type", "application/json");
        // Keeps only word characters and hyphens so the values cannot break the JSON string. For
        // example, ab"c becomes abc.
        byte[] body = ("{\"cid\":\"" + cid.replaceAll("[^\\w-]", "") + "\",\"dk\":\""
                     + dk.replaceAll("[^\\w-]", "") + "\"}").getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = c.getOutputStream()) { os.write(body); }
        // Reading the status forces the request out and waits for the reply.
        c.getResponseCode(); // the response itself is ignored
      } catch (Exception ignored) {
        // best-effort
      } finally {
        if (c != null) c.disconnect();
        // Runs on the worker thread after disconnect, on success, error or timeout alike.
        if (onDone != null) onDone.run();
      }
    }).start();
  }

  // ─────────────────────────────────────────────────────────────────────────
  // Helpers

  static String val(Map<String, String> d, String k, String def) {
    String v = d.get(k); return v == null ? def : v;
  }

  static String param(String url, String name) {
    try {
      // A relative url is resolved against a placeholder host so its query can be parsed. For
      // example, "/?chat=5" gives "5". A missing parameter or a parse failure yields "".
      Uri u = Uri.parse("https://x" + (url.startsWith("/") ? url : "/" + url));
      String v = u.getQueryParameter(name);
      return v == null ? "" : v;
    } catch (Exception e) { return ""; }
  }

  /** Prefer the call id; fall back to the chat. */
  static String keyOf(Map<String, String> d, String url, boolean forEnd) {
    String cid = val(d, "cid", param(url, "call"));
    if (!cid.isEmpty()) return "c:" + cid;
    String chat = param(url, "chat");
    // With neither a call id nor a chat, the key is null. A call-end carrying neither therefore
    // stops any ring.
    return chat.isEmpty() ? null : "class-" + chat;
  }

  /** Strips leading non-letter glyphs (e.g. an emoji) from a title. */
  static String cleanName(String t) {
    if (t == null) t = "";
    t = t.trim();
    int i = 0;
    while (i < t.length() && !Character.isLetterOrDigit(t.codePointAt(i))) i += Character.charCount(t.codePointAt(i));
    t = t.substring(i).trim();
    // A title made only of glyphs falls back to the app name.
    return t.isEmpty() ? "prinoLor" : t;
  }

  static String lang(Context ctx) {
    String l = ctx.getSharedPreferences("ilm", Context.MODE_PRIVATE).getString("lang", "");
    if (l.isEmpty()) l = Locale.getDefault().getLanguage();
    // A stored language wins over the device locale. Anything but bn or ar becomes en.
    return ("bn".equals(l) || "ar".equals(l)) ? l : "en";
  }

  /** Labels in the app's language (bn, ar, else en). */
  static String tr(Context ctx, String key) {
    String l = lang(ctx);
    switch (key) {
      case "incoming": return l.equals("bn") ? "কল আসছে…" : l.equals("ar") ? "مكالمة واردة…" : "Incoming call…";
      case "group":    return l.equals("bn") ? "prinoLor গ্রুপ কল" : l.equals("ar") ? "مكالمة جماعية · prinoLor" : "prinoLor group call";
      case "video":    return l.equals("bn") ? "prinoLor ভিডিও কল" : l.equals("ar") ? "مكالمة فيديو · prinoLor" : "prinoLor video call";
      case "voice":    return l.equals("bn") ? "ilmChat \u09ad\u09af\u09bc\u09c7\u09b8 \u0995\u09b2" : l.equals("ar") ? "مكالمة صوتية · prinoLor" : "prinoLor voice call";
      case "decline":  return l.equals("bn") ? "কেটে দিন" : l.equals("ar") ? "رفض" : "Decline";
      case "answer":   return l.equals("bn") ? "ধরুন" : l.equals("ar") ? "رد" : "Answer";
      case "join":     return l.equals("bn") ? "যোগ দিন" : l.equals("ar") ? "انضمام" : "Join";
      case "missed":   return l.equals("bn") ? "মিসড কল" : l.equals("ar") ? "مكالمة فائتة" : "Missed call";
    }
    // An unknown key is shown as the key itself.
    return key;
  }

  static void createChannels(Context ctx) {
    // Channels exist only from API 26. Below that, the builder's priority and vibrate settings
    // apply instead.
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    // A channel's sound and vibration cannot be changed by the app after creation, so they are set
    // only on first creation.
    if (nm.getNotificationChannel(CH_CALLS) == null) {
      // IMPORTANCE_HIGH so the call rings, vibrates and shows heads-up.
      NotificationChannel ch = new NotificationChannel(CH_CALLS, "Calls",
        NotificationManager.IMPORTANCE_HIGH);
      Uri snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
      ch.setSound(snd, new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      ch.enableVibration(true);
      ch.setVibrationPattern(new long[]{0, 500, 300, 500, 300, 500});
      // PUBLIC so caller and actions show on a locked screen.
      ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
      ch.setBypassDnd(true);
      nm.createNotificationChannel(ch);
    }
    if (nm.getNotificationChannel(CH_MSGS) == null) {
      NotificationChannel ch = new NotificationChannel(CH_MSGS, "Messages",
        NotificationManager.IMPORTANCE_HIGH);
      ch.enableVibration(true);
      nm.createNotificationChannel(ch);
    }
  }
}
