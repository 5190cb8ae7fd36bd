/*
 * Runs screen sharing through the plugin: screenStart asks for the system's consent, the plugin
 * starts ScreenShareService, which sends its SDP offer to AppServer's /screen and reports states
 * to the page's screenShare listener, and screenStop ends it. AppServer and its offers list are
 * static, so the list is cleared before the page opens.
 */
package com.prinolor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.prinolor.stubs.AppServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {
  @Test public void screenStartSharesIntoTheCallAndScreenStopEndsIt() throws Exception {
    String base = AppServer.start();
    AppServer.offers.clear();
    Page p = Page.open();
    String events = p.listen("screenShare");
    // base points the service at AppServer's /screen; ice is a JSON string inside the options,
    // hence the double escaping.
    String id = p.post("screenStart", "{\"base\":\"" + base + "/screen\",\"token\":\"tok-1\",\"uid\":\"u7\",\"audio\":true,"
        + "\"ice\":\"[{\\\"urls\\\":\\\"stun:127.0.0.1:3478\\\"}]\"}");
    // the system's consent dialog answers
    p.answer(Activity.RESULT_OK, new Intent().putExtra("projection", "granted"));
    assertTrue(p.await(id, 1).getJSONObject("data").getBoolean("ok"));

    // Robolectric only records a started service, so the test takes that intent and builds and
    // starts the service with it.
    Intent svc = shadowOf(p.activity.getApplication()).getNextStartedService();
    assertEquals(ScreenShareService.class.getName(), svc.getComponent().getClassName());
    ServiceController<ScreenShareService> sc = Robolectric.buildService(ScreenShareService.class, svc).create().startCommand(0, 1);
    assertTrue(ScreenShareService.isRunning());
    // Events come back in order under the listener id: 1 is starting, 2 live, and later 3 stopped.
    assertEquals("starting", p.await(events, 1).getJSONObject("data").getString("state"));
    assertEquals("live", p.await(events, 2).getJSONObject("data").getString("state"));
    JSONObject offer = AppServer.offers.get(0);
    assertEquals("tok-1", offer.getString("auth"));
    assertEquals("u7", offer.getString("uid"));
    assertTrue(offer.getString("sdp").contains("m=video"));
    assertTrue(offer.getString("sdp").contains("m=audio")); // the sound the phone plays
    assertTrue(p.call("screenAvailable").getJSONObject("data").getBoolean("on"));

    p.call("screenStop");
    JSONObject stopped = p.await(events, 3).getJSONObject("data");
    assertEquals("stopped", stopped.getString("state"));
    assertEquals("user", stopped.getString("reason"));
    assertFalse(ScreenShareService.isRunning());
    // The service stopped itself rather than being stopped from outside.
    assertTrue(shadowOf(sc.get()).isStoppedBySelf());
  }

  @Test public void cancelledConsentAnswersCancelled() throws Exception {
    Page p = Page.open();
    String id = p.post("screenStart", "{}");
    p.answer(Activity.RESULT_CANCELED, null);
    JSONObject r = p.await(id, 1).getJSONObject("data");
    // A cancelled consent is answered inside data with ok false, not as a rejected call.
    assertFalse(r.getBoolean("ok"));
    assertEquals("cancelled", r.getString("error"));
  }
}
