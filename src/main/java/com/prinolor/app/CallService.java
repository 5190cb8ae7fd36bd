package com.prinolor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

// Foreground service that keeps the process alive while a call is ongoing, so the call continues when
// the app is backgrounded or the screen is off. Also holds a partial wake lock so the CPU doesn't sleep
// mid-call, and a proximity wake lock for audio-only calls.
public class CallService extends Service {
    static final String CH = "ilm_call_ongoing";
    static final int NID = 7401;
    /**
     * Set in onStartCommand and cleared in onDestroy. It is volatile so other threads read it
     * without locking.
     */
    static volatile boolean running = false;
    private PowerManager.WakeLock cpuLock;
    private PowerManager.WakeLock earLock;

    /**
     * Start failures are swallowed, so callers get no signal that the service did not start.
     */
    public static void start(Context c, boolean video) {
        Intent i = new Intent(c, CallService.class).putExtra("video", video);
        try { if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i); }
        catch (Throwable ignored) { }
    }
    public static void stop(Context c) {
        try { c.stopService(new Intent(c, CallService.class)); } catch (Throwable ignored) { }
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        boolean video = intent != null && intent.getBooleanExtra("video", false);
        Notification n = build();
        try {
            // Microphone always; + camera for a video call.
            if (Build.VERSION.SDK_INT >= 30)
                startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        | (video ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0));
            else if (Build.VERSION.SDK_INT >= 29)
                startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else
                startForeground(NID, n);
        } catch (Throwable t) {
            // Fallback: retry with the microphone type only.
            try { if (Build.VERSION.SDK_INT >= 30) startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE); } catch (Throwable x) { }
        }
        // This is reached even when both startForeground attempts failed.
        running = true;
        // Each start re-runs locks, so a later start with a different video flag updates the
        // proximity lock.
        locks(video);
        // NOT_STICKY: if the system kills us, don't resurrect an idle service with no call to hold.
        return START_NOT_STICKY;
    }

    // Acquire a partial wake lock (CPU on) and, for audio-only calls, a proximity wake lock so the screen
    // turns off against the face; for video calls the proximity lock is released.
    private void locks(boolean video) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        try { // CPU stays on for the call; time-boxed so an orphaned lock can't persist forever.
            if (cpuLock == null) {
                cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "prinolor:call");
                // Not reference-counted, so a single release frees it no matter how often it was
                // acquired.
                cpuLock.setReferenceCounted(false);
                // The timeout is 4 * 60 * 60 * 1000 = 14,400,000 ms. It is acquired only when
                // first created, so a call running past 4 h loses the CPU lock.
                cpuLock.acquire(4 * 60 * 60 * 1000L);   // 4h max safety
            }
        } catch (Throwable ignored) { }
        try { // screen-off against the face — audio-only calls
            // Devices without proximity support fall through to the release branch.
            if (!video && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                if (earLock == null) {
                    earLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "prinolor:ear");
                    earLock.setReferenceCounted(false);
                }
                // Unlike the CPU lock, this one is re-acquired on each start if no longer held,
                // e.g. after timing out or returning from video.
                if (!earLock.isHeld()) earLock.acquire(4 * 60 * 60 * 1000L);
            } else if (earLock != null && earLock.isHeld()) {
                earLock.release();
            }
        } catch (Throwable ignored) { }
    }

    private Notification build() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && nm != null && nm.getNotificationChannel(CH) == null) {
            NotificationChannel ch = new NotificationChannel(CH, "Ongoing call", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            ch.setSound(null, null);      // the ongoing-call notification never rings/beeps
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Any language other than ar or en, including an unreadable preference, gets the Bengali
        // text.
        String lang = "bn";
        try { lang = getSharedPreferences("ilm", Context.MODE_PRIVATE).getString("lang", "bn"); }
        catch (Throwable ignored) { }
        String title = "ar".equals(lang) ? "مكالمة prinoLor جارية"
                     : "en".equals(lang) ? "prinoLor call in progress" : "prinoLor কল চলছে";
        String text  = "ar".equals(lang) ? "اضغط للعودة إلى المكالمة"
                     : "en".equals(lang) ? "Tap to return to the call" : "কলে ফিরতে চাপুন";
        return new NotificationCompat.Builder(this, CH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setColor(0xFF0F766E)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)                 // non-dismissable
                .setOnlyAlertOnce(true)
                .setSilent(true)                  // so re-posts do not chime
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pi)
                .build();
    }

    @Override public void onDestroy() {
        // stop() only stops the service. This is the only place in the class that releases the
        // wake locks.
        running = false;
        try {
            if (earLock != null && earLock.isHeld()) earLock.release();
        } catch (Throwable ignored) { }
        try {
            if (cpuLock != null && cpuLock.isHeld()) cpuLock.release();
        } catch (Throwable ignored) { }
        super.onDestroy();
    }
}
