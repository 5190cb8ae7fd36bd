package com.prinolor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Stops the ringing and declines the incoming call when the user dismisses it.
public class DismissReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // Ringing stops even when the intent is null and no decline is sent.
        IlmMessagingService.stopRing(c);
        if (i == null) return;
        // The decline must finish before the OS can tear down the process; goAsync() keeps the
        // receiver alive until finish().
        BroadcastReceiver.PendingResult pr = goAsync();
        // The receiver stays alive until pr::finish runs, so declineAsync must call it exactly
        // once. A missing cid or dk is passed through as null.
        IlmMessagingService.declineAsync(c.getApplicationContext(),
                i.getStringExtra("cid"), i.getStringExtra("dk"), pr::finish);
    }
}
