package com.prinolor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.File;

// Plays the prayer audio end-to-end, even with the screen off / locked. Foreground service so the OS
// won't kill it mid-azan. Respects the ringer mode unless the ignore-silent flag is set.
public class AzanService extends Service {
    static final String CH = "azan_playing";
    static final String STOP = "com.prinolor.app.AZAN_STOP";
    MediaPlayer mp;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent in, int flags, int id) {
        // A null intent or the stop action tears the service down instead of playing.
        if (in == null || STOP.equals(in.getAction())) { stopAll(); return START_NOT_STICKY; }

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && nm != null && nm.getNotificationChannel(CH) == null) {
            NotificationChannel ch = new NotificationChannel(CH, "Azan", NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(null, null); // we play raw audio via MediaPlayer, not the notification sound
            nm.createNotificationChannel(ch);
        }
        Intent stop = new Intent(this, AzanService.class).setAction(STOP);
        PendingIntent spi = PendingIntent.getService(this, 9003, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent opi = PendingIntent.getActivity(this, 9004, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String stopLabel = in.getStringExtra("stop"); if (stopLabel == null || stopLabel.isEmpty()) stopLabel = "Stop";
        Notification n = new NotificationCompat.Builder(this, CH)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(in.getStringExtra("title"))
                .setContentText(in.getStringExtra("body"))
                .setContentIntent(opi).setDeleteIntent(spi)
                .addAction(0, stopLabel, spi)
                .setOngoing(true).setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM).build();
        // This runs before every early exit below, because a service started via
        // startForegroundService must enter the foreground or the OS treats it as an error.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(9005, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(9005, n);

        // Silent-mode policy: with ignoreSilent the azan always plays; otherwise only when the ringer is
        // normal, else fall back to the quiet notification.
        boolean ignoreSilent = in.getBooleanExtra("ignoreSilent", false);
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (!ignoreSilent && am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            AzanReceiver.quiet(this, in); stopAll(); return START_NOT_STICKY;
        }

        try {
            // A second start while playing replaces the earlier playback.
            if (mp != null) { mp.release(); mp = null; }
            File f = new File(getFilesDir(), "azan/" + in.getStringExtra("file"));
            // If the named file is absent, the quiet notification is posted instead and the
            // service stops.
            if (!f.exists()) { AzanReceiver.quiet(this, in); stopAll(); return START_NOT_STICKY; }
            mp = new MediaPlayer();
            // ALARM usage is chosen only with ignoreSilent. Otherwise the notification-event usage
            // applies.
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(ignoreSilent ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mp.setDataSource(f.getAbsolutePath());
            // Volume is clamped to 0.05..1.0. For example, 1.7 gives 1.0 and 0 gives 0.05, so a
            // saved zero still plays faintly.
            float v = (float) Math.max(0.05, Math.min(1.0, in.getDoubleExtra("volume", 1.0)));
            mp.setVolume(v, v);
            mp.setOnCompletionListener(x -> stopAll());
            // Returning true marks the error as handled, so the completion listener does not fire
            // as well.
            mp.setOnErrorListener((x, a, b) -> { stopAll(); return true; });
            mp.prepare(); mp.start();
        } catch (Exception e) { AzanReceiver.quiet(this, in); stopAll(); }
        return START_NOT_STICKY;
    }

    /**
     * Can run more than once, e.g. on error and then from a stop action. mp is nulled so the
     * player is released only once.
     */
    void stopAll() {
        try { if (mp != null) mp.stop(); } catch (Exception ignored) { }
        try { if (mp != null) mp.release(); } catch (Exception ignored) { }
        mp = null;
        try { stopForeground(true); } catch (Exception ignored) { }
        stopSelf();
    }

    @Override public void onDestroy() {
        // Covers the service being destroyed without stopAll having run.
        try { if (mp != null) mp.release(); } catch (Exception ignored) { }
        mp = null;
        super.onDestroy();
    }
}
