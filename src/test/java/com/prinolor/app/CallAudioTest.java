/*
 * Robolectric tests of call audio routing through the page's plugin calls, with ShadowAudioManager
 * supplying the available communication devices. They check call mode with its foreground service
 * and wake lock, route events when a headset is unplugged and plugged again, explicit route and
 * speaker choices, and the Bluetooth permission request.
 */
package com.prinolor.app;

import static android.media.AudioDeviceInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CallAudioTest {
  /**
   * Builds a device of the given type for the shadow's device list.
   */
  private static AudioDeviceInfo dev(int type) { return AudioDeviceInfoBuilder.newBuilder().setType(type).build(); }

  private static AudioManager audio() {
    return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
  }

  @Test public void callModeHoldsTheCallAndFollowsTheHeadset() throws Exception {
    ShadowAudioManager sam = shadowOf(audio());
    AudioDeviceInfo wired = dev(TYPE_WIRED_HEADSET);
    sam.setAvailableCommunicationDevices(Arrays.asList(dev(TYPE_BUILTIN_EARPIECE), dev(TYPE_BUILTIN_SPEAKER), wired));
    Page p = Page.open();
    String ev = p.listen("audioRoute");
    // With earpiece, speaker and wired headset available, call mode picks wired and lists only
    // wired and speaker, the earpiece being left out while the headset is present.
    JSONObject r = p.call("setCallMode", "{\"inCall\":true,\"video\":false}").getJSONObject("data");
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
    assertEquals("wired", r.getString("route"));
    assertEquals("[\"wired\",\"speaker\"]", r.getJSONArray("routes").toString());

    // The started CallService is run by hand; for the call it must be in the foreground and hold a
    // wake lock.
    Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    CallService cs = Robolectric.buildService(CallService.class, svc).create().startCommand(0, 1).get();
    assertTrue(CallService.running);
    assertNotNull(shadowOf(cs).getLastForegroundNotification());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

    sam.removeAvailableCommunicationDevice(wired, true); // unplugged
    // Idling a second lets the device change reach the plugin; the first audioRoute event reports
    // earpiece, the second, after replugging, wired again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("earpiece", p.await(ev, 1).getJSONObject("data").getString("route"));
    sam.addAvailableCommunicationDevice(wired, true); // plugged again
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("wired", p.await(ev, 2).getJSONObject("data").getString("route"));

    assertEquals("speaker", p.call("setAudioRoute", "{\"route\":\"speaker\"}").getJSONObject("data").getString("route"));
    assertEquals("speaker", p.call("getAudioRoutes").getJSONObject("data").getString("route"));

    // Leaving the call restores normal mode, stops CallService and clears
    // IlmNativePlugin.callActive.
    p.call("setCallMode", "{\"inCall\":false}");
    assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
    assertEquals(CallService.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    assertFalse(IlmNativePlugin.callActive);
  }

  @Test public void setSpeakerPicksTheRoute() throws Exception {
    ShadowAudioManager sam = shadowOf(audio());
    sam.setAvailableCommunicationDevices(Arrays.asList(dev(TYPE_BUILTIN_EARPIECE), dev(TYPE_BUILTIN_SPEAKER),
        dev(TYPE_WIRED_HEADSET), dev(TYPE_BLUETOOTH_SCO)));
    Page p = Page.open();
    // With Bluetooth present, speaker off picks bluetooth, on forces speaker, and on with auto
    // keeps bluetooth; once only earpiece and speaker remain, off with auto falls to earpiece and
    // reports on as false.
    assertEquals("bluetooth", p.call("setSpeaker", "{\"on\":false}").getJSONObject("data").getString("route"));
    JSONObject on = p.call("setSpeaker", "{\"on\":true}").getJSONObject("data");
    assertEquals("speaker", on.getString("route"));
    assertTrue(on.getBoolean("on"));
    assertEquals("bluetooth", p.call("setSpeaker", "{\"on\":true,\"auto\":true}").getJSONObject("data").getString("route"));
    sam.setAvailableCommunicationDevices(Arrays.asList(dev(TYPE_BUILTIN_EARPIECE), dev(TYPE_BUILTIN_SPEAKER)));
    JSONObject off = p.call("setSpeaker", "{\"on\":false,\"auto\":true}").getJSONObject("data");
    assertEquals("earpiece", off.getString("route"));
    assertFalse(off.getBoolean("on"));
  }

  @Test public void requestBluetoothAnswersTheSystemsGrant() throws Exception {
    // The prompt for BLUETOOTH_CONNECT is answered with a grant, and the call must report granted.
    JSONObject r = Page.open().allow("requestBluetooth", Manifest.permission.BLUETOOTH_CONNECT);
    assertTrue(r.getJSONObject("data").getBoolean("granted"));
  }
}
