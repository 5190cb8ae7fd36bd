package com.prinolor.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

// Fires at the reminder time. Either plays the azan (foreground service) or posts the quiet notification.
public class AzanReceiver extends BroadcastReceiver {
    static final String CH_QUIET = "prayer_quiet";

    @Override public void onReceive(Context c, Intent in) {
        String mode = in.getStringExtra("mode");
        if ("azan".equals(mode)) {
            Intent s = new Intent(c, AzanService.class);
            s.putExtras(in);
            // If starting the foreground service throws, the user still gets the quiet
            // notification instead of nothing.
            try { ContextCompat.startForegroundService(c, s); } catch (Exception e) { quiet(c, in); }
        } else if ("notify".equals(mode)) {
            quiet(c, in);
        }
        // any other mode → do nothing
    }

    /**
     * Posts the quiet reminder. It always uses notification id 9002, so a newer reminder replaces
     * one still showing.
     */
    static void quiet(Context c, Intent in) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when missing, so its settings come from the first creation.
        if (Build.VERSION.SDK_INT >= 26 && nm != null && nm.getNotificationChannel(CH_QUIET) == null) {
            NotificationChannel ch = new NotificationChannel(CH_QUIET, "Prayer reminders",
                    NotificationManager.IMPORTANCE_HIGH); // high → heads-up
            nm.createNotificationChannel(ch);
        }
        Intent open = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        PendingIntent pi = PendingIntent.getActivity(c, 9001, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH_QUIET)
                .setSmallIcon(c.getApplicationInfo().icon)
                .setContentTitle(in.getStringExtra("title"))
                .setContentText(in.getStringExtra("body"))
                .setAutoCancel(true).setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // A SecurityException drops the reminder without any retry or signal to the caller.
        try { NotificationManagerCompat.from(c).notify(9002, b.build()); } catch (SecurityException ignored) { }
    }
}
