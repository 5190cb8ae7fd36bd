package com.prinolor.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

// Holds the prayer-time plan and arms one AlarmManager alarm per reminder. The plan is persisted so
// alarms can be rebuilt on boot.
public class AzanScheduler {
    static final String PREFS = "ilm_azan";
    /**
     * Cap on armed alarms. Request codes 9100 to 9139 are reserved for them, and cancelAll probes
     * exactly this range.
     */
    static final int MAX = 40;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean canExact(Context c) {
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    static void save(Context c, String planJson) {
        prefs(c).edit().putString("plan", planJson).apply();
    }

    static void cancelAll(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < MAX; i++) {
            // FLAG_NO_CREATE only returns an existing PendingIntent. A bare intent still matches
            // the armed ones because intent comparison ignores extras.
            PendingIntent pi = PendingIntent.getBroadcast(c, 9100 + i, new Intent(c, AzanReceiver.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pi != null && am != null) { am.cancel(pi); pi.cancel(); }
        }
    }

    // Cancel everything, then arm the saved plan's future-dated items. Returns how many were armed.
    static int apply(Context c) {
        // Cancelling first means a shorter new plan leaves no stale alarms from the previous plan.
        cancelAll(c);
        String plan = prefs(c).getString("plan", null);
        if (plan == null) return 0;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return 0;
        int n = 0;
        try {
            JSONObject p = new JSONObject(plan);
            JSONArray items = p.optJSONArray("items");
            if (items == null) return 0;
            long now = System.currentTimeMillis();
            // The request code uses n, not i, so skipped past items leave no gaps and codes stay
            // below 9100 + MAX.
            for (int i = 0; i < items.length() && n < MAX; i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue; // skip an item that is not an object
                long at = it.optLong("at");
                // Anything due within 5 s counts as past; for example, at = now + 3000 is skipped.
                if (at <= now + 5000) continue; // skip past
                Intent in = new Intent(c, AzanReceiver.class);
                in.putExtra("prayer", it.optString("prayer"));
                in.putExtra("title", it.optString("title"));
                in.putExtra("body", it.optString("body"));
                // A missing mode becomes azan. Any value other than azan or notify is armed but
                // does nothing when it fires.
                in.putExtra("mode", it.optString("mode", "azan"));
                in.putExtra("file", it.optString("file"));
                // volume and ignoreSilent are plan-wide and get copied into every item's intent.
                in.putExtra("volume", p.optDouble("volume", 1.0));
                in.putExtra("ignoreSilent", p.optBoolean("ignoreSilent", false));
                in.putExtra("stop", it.optString("stop", "Stop"));
                PendingIntent pi = PendingIntent.getBroadcast(c, 9100 + n, in,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // From API 31, exact alarms depend on the exact-alarm permission. Without it the
                // inexact call may fire late.
                if (canExact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                n++;
            }
        } catch (Exception ignored) { }
        return n;
    }
}
