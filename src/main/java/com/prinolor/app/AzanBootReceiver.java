package com.prinolor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// After phone restart, rebuild the whole schedule (alarms are wiped on reboot).
public class AzanBootReceiver extends BroadcastReceiver {
    /**
     * Ignores the intent action, so any broadcast delivered here rebuilds every alarm.
     */
    @Override public void onReceive(Context c, Intent in) { AzanScheduler.apply(c); }
}
