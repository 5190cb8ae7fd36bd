/*
 * Robolectric tests of push handling in IlmMessagingService and the call screen it opens, with
 * AppServer as a local stub that records decline posts. Pushes are fed straight to
 * onMessageReceived as data maps. The tests check message and call notifications with their URLs
 * and actions, the rules that suppress a ring, and ending a ring with or without a missed-call
 * notice. They also cover the call screen's timeout and the decline paths that post to the server.
 */
package com.prinolor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.prinolor.stubs.AppServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
  private IlmMessagingService service;

  /**
   * Each test starts with no recorded declines and the app marked not visible, since a visible app
   * suppresses the ring.
   */
  @Before public void setUp() throws Exception {
    AppServer.start();
    AppServer.declines.clear();
    MainActivity.visible = false;
    service = Robolectric.buildService(IlmMessagingService.class).create().get();
  }

  private static Application app() { return RuntimeEnvironment.getApplication(); }

  private static ShadowNotificationManager notifications() {
    return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
  }

  /**
   * kv holds key, value pairs; a sentAt of 0 leaves out google.sent_time, so no send time is
   * given.
   */
  private void push(long sentAt, String... kv) {
    RemoteMessage.Builder b = new RemoteMessage.Builder("000000000000@fcm.googleapis.com");
    for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
    if (sentAt > 0) b.addData("google.sent_time", Long.toString(sentAt)); // as FCM stamps it
    service.onMessageReceived(b.build());
  }

  /**
   * A one-to-one call push for call id c1 with decline key dk1 and url /?call=c1&chat=5; extra
   * pairs go after the defaults.
   */
  private void ring(String... extra) {
    String[] kv = {"tag", "call", "title", "\uD83C\uDFA5 Amina", "url", "/?call=c1&chat=5", "cid", "c1", "dk", "dk1"};
    String[] all = java.util.Arrays.copyOf(kv, kv.length + extra.length);
    System.arraycopy(extra, 0, all, kv.length, extra.length);
    push(0, all);
  }

  /**
   * Every call ring uses the single notification id CALL_ID.
   */
  private static Notification callNotification() { return notifications().getNotification(IlmMessagingService.CALL_ID); }

  @Test public void messageNotificationOpensItsUrl() {
    push(0, "tag", "chat-5", "title", "Amina", "body", "Salam", "url", "/?chat=5");
    // Message notifications use the tag's hashCode as id, and tapping opens MainActivity with the
    // push's url.
    Notification n = notifications().getNotification("chat-5".hashCode());
    assertEquals("Salam", n.extras.getString(Notification.EXTRA_TEXT));
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("/?chat=5", open.getStringExtra("url"));
  }

  @Test public void incomingCallRingsWithTheCallScreenAndAnswerOpensTheCall() {
    ring();
    Notification n = callNotification();
    // The ring is insistent and opens IncomingCallActivity full screen as a video call, the name
    // being the title without its leading symbol.
    assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
    Intent ui = shadowOf(n.fullScreenIntent).getSavedIntent();
    assertEquals(IncomingCallActivity.class.getName(), ui.getComponent().getClassName());
    assertTrue(ui.getBooleanExtra("video", false));
    assertEquals("Amina", ui.getStringExtra("name"));

    IncomingCallActivity a = Robolectric.buildActivity(IncomingCallActivity.class, ui).setup().get();
    // Answer opens MainActivity on the call url with answer=1 and the name appended, clears the
    // ring and finishes the screen.
    button(a, "Answer").performClick();
    Intent open = shadowOf(app()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("/?call=c1&chat=5&answer=1&n=Amina", open.getStringExtra("url"));
    assertNull(callNotification());
    assertTrue(a.isFinishing());

    // the notification's Answer action on a call whose url has no query
    push(0, "tag", "call", "title", "Imran Qadir", "cid", "c2", "dk", "dk2");
    // With no url, the answer url starts at "/?" and the space in the name is percent-encoded as
    // %20; actions[1] is the Answer action.
    Intent viaAction = shadowOf(callNotification().actions[1].actionIntent).getSavedIntent();
    assertEquals("/?answer=1&n=Imran%20Qadir", viaAction.getStringExtra("url"));
  }

  private static View button(IncomingCallActivity a, String label) {
    ArrayList<View> found = new ArrayList<>();
    a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    return found.get(0);
  }

  @Test public void callRulesStaleForegroundAndGroup() {
    // A push sent 61 s ago does not ring, and neither does one while the app is visible; the
    // class-9 tag rings as a group call, with gcall=1 on the url, a Join action and group-call
    // text.
    push(System.currentTimeMillis() - 61_000, "tag", "call", "title", "Amina", "url", "/?call=c1");
    assertNull(callNotification()); // stale
    MainActivity.visible = true;
    ring();
    assertNull(callNotification()); // the app is in front
    MainActivity.visible = false;
    push(0, "tag", "class-9", "title", "Fiqh class", "url", "/?chat=9");
    Notification n = callNotification();
    assertEquals("/?chat=9&gcall=1", shadowOf(n.fullScreenIntent).getSavedIntent().getStringExtra("url"));
    assertEquals("Join", n.actions[1].title.toString());
    assertEquals("prinoLor group call", n.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test public void callEndStopsTheMatchingRingAndLeavesAMissedCall() {
    ring();
    // call-end clears the ring only for the matching cid; a missed reason then posts a notice
    // keyed "missed-5", the chat id from the ringing call's url, which opens that chat.
    push(0, "tag", "call-end", "cid", "other", "reason", "missed");
    assertNotNull(callNotification()); // another call's end
    push(0, "tag", "call-end", "cid", "c1", "reason", "missed");
    assertNull(callNotification());
    Notification missed = notifications().getNotification("missed-5".hashCode());
    assertEquals("\uD83D\uDCDE Missed call", missed.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("/?chat=5", shadowOf(missed.contentIntent).getSavedIntent().getStringExtra("url"));

    ring();
    // A call-end matched by url instead of cid, with reason answered-elsewhere, clears the ring
    // without a missed notice, leaving only the earlier one.
    push(0, "tag", "call-end", "url", "/?call=c1", "reason", "answered-elsewhere");
    assertNull(callNotification());
    assertEquals(1, notifications().getAllNotifications().size()); // no second missed call
  }

  @Test public void callScreenClosesWhenItsRingingWindowHasPassed() {
    // A screen opened 45 s after the ring stays up, then closes once 16 more seconds pass; one
    // opened 61 s after finishes at once.
    Intent ui = new Intent(app(), IncomingCallActivity.class).putExtra("name", "Amina")
        .putExtra("at", System.currentTimeMillis() - 45_000);
    IncomingCallActivity a = Robolectric.buildActivity(IncomingCallActivity.class, ui).setup().get();
    assertFalse(a.isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    assertTrue(a.isFinishing());
    ui.putExtra("at", System.currentTimeMillis() - 61_000);
    assertTrue(Robolectric.buildActivity(IncomingCallActivity.class, ui).setup().get().isFinishing());
  }

  @Test public void declineFromTheCallScreenPostsToTheWorker() throws Exception {
    ring();
    IncomingCallActivity a = Robolectric.buildActivity(IncomingCallActivity.class,
        shadowOf(callNotification().fullScreenIntent).getSavedIntent()).setup().get();
    // Decline on the screen clears the ring and posts cid and dk to the stub server.
    button(a, "Decline").performClick();
    assertNull(callNotification());
    assertDeclined();
  }

  @Test public void declineFromTheNotificationPostsAndFinishesTheBroadcast() throws Exception {
    ring();
    // actions[0] is Decline; sending it runs DismissReceiver, which must post the decline and
    // finish its broadcast. A second broadcast for cid c2, which has no ring, posts nothing, still
    // finishes, and leaves one decline.
    callNotification().actions[0].actionIntent.send();
    Page.idle();
    assertNull(callNotification());
    assertDeclined();
    assertTrue(finished(dismissReceiver()));

    // nothing to send: the broadcast still finishes
    app().sendBroadcast(new Intent(app(), DismissReceiver.class).putExtra("cid", "c2"));
    Page.idle();
    assertTrue(finished(dismissReceiver()));
    assertEquals(1, AppServer.declines.size());
  }

  private static void assertDeclined() throws Exception {
    // The post happens off the test thread, so this polls up to 500 times at 10 ms, about 5 s,
    // before checking.
    for (int i = 0; i < 500 && AppServer.declines.isEmpty(); i++) Thread.sleep(10);
    assertEquals("c1", AppServer.declines.get(0).getString("cid"));
    assertEquals("dk1", AppServer.declines.get(0).getString("dk"));
  }

  /**
   * Finds the DismissReceiver instance registered with the application, failing the test if there
   * is none.
   */
  private static BroadcastReceiver dismissReceiver() {
    for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers())
      if (w.broadcastReceiver instanceof DismissReceiver) return w.broadcastReceiver;
    throw new AssertionError("DismissReceiver is not registered");
  }

  private static boolean finished(BroadcastReceiver r) throws Exception {
    // Waits up to about 5 s for the receiver's original pending result to complete, returning
    // whether it did.
    BroadcastReceiver.PendingResult pr = shadowOf(r).getOriginalPendingResult();
    ShadowBroadcastPendingResult s = Shadow.extract(pr);
    for (int i = 0; i < 500 && !s.getFuture().isDone(); i++) Thread.sleep(10);
    return s.getFuture().isDone();
  }
}
