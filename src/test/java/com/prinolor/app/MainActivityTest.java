/*
 * Robolectric tests of the main activity hosting the web page. They check that it loads the app
 * URL with the IlmNative plugin and autoplay allowed, pads for system bars and paints their
 * colours, and routes back presses by the page's verdict. They also cover launch URLs reaching the
 * page, picture-in-picture and minimize. Calls go through the Page helper, and results are read
 * from Robolectric shadows.
 */
package com.prinolor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startLoadsThePageWithThePluginRegisteredAndPadsForTheBars() throws Exception {
    Page p = Page.open();
    WebView wv = p.activity.getBridge().getWebView();
    assertEquals(p.activity.getBridge().getAppUrl(), shadowOf(wv).getLastLoadedUrl());
    assertNotNull(p.activity.getBridge().getPlugin("IlmNative"));
    // Media may start playing without a user gesture.
    assertFalse(wv.getSettings().getMediaPlaybackRequiresUserGesture());
    View parent = (View) wv.getParent();
    // The 48 px status and 96 px navigation insets must become the parent's padding and the
    // heights BarsDrawable paints.
    insets(parent);
    assertEquals(48, parent.getPaddingTop());
    assertEquals(96, parent.getPaddingBottom());
    MainActivity.BarsDrawable bars = (MainActivity.BarsDrawable) parent.getBackground();
    assertEquals(48, bars.top);
    assertEquals(96, bars.bottom);

    // job 4: the page's bar colours are painted, icon appearance set
    p.call("setBars", "{\"status\":\"#112233\",\"nav\":\"#445566\",\"darkIcons\":true}");
    // Idling runs the posted bar update; darkIcons true must give the light-status-bar appearance,
    // meaning dark icons.
    Page.idle();
    assertEquals(Color.parseColor("#112233"), bars.topColor);
    assertEquals(Color.parseColor("#445566"), bars.bottomColor);
    assertTrue(androidx.core.view.WindowCompat.getInsetsController(p.activity.getWindow(),
        p.activity.getWindow().getDecorView()).isAppearanceLightStatusBars());
  }

  /**
   * Dispatches a 48 px status-bar inset and a 96 px navigation-bar inset to the view.
   */
  private static void insets(View v) {
    ViewCompat.dispatchApplyWindowInsets(v, new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 48, 0, 0))
        .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 96)).build());
  }

  /**
   * Advances the main looper's clock by ms, running whatever falls due.
   */
  private static void later(long ms) { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  /**
   * Presses back, then answers the JavaScript the activity evaluated with the verdict, quoted as a
   * JSON string the way evaluateJavascript returns values.
   */
  private static void back(Page p, String verdict) {
    p.activity.getOnBackPressedDispatcher().onBackPressed();
    shadowOf(p.activity.getBridge().getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue(verdict);
  }

  /**
   * "stay" does nothing; "none" with history goes back one step; "none" at the root first shows a
   * toast, and only a second press inside the window moves the task back. After 2.5 s the first
   * press no longer counts, so two more presses are needed.
   */
  @Test public void backObeysThePageThenHistoryThenAsksTwice() {
    Page p = Page.open();
    ShadowWebView wv = shadowOf(p.activity.getBridge().getWebView());
    later(3000); // a phone's uptime is past the 2 s window
    back(p, "\"stay\"");
    assertFalse(shadowOf(p.activity).isTaskMovedToBack());
    wv.setCanGoBack(true);
    back(p, "\"none\"");
    assertEquals(1, wv.getGoBackInvocations());
    wv.setCanGoBack(false);
    back(p, "\"none\"");
    assertNotNull(ShadowToast.getTextOfLatestToast());
    assertFalse(shadowOf(p.activity).isTaskMovedToBack());
    later(2500); // too late: asks again
    back(p, "\"none\"");
    assertFalse(shadowOf(p.activity).isTaskMovedToBack());
    back(p, "\"none\"");
    assertTrue(shadowOf(p.activity).isTaskMovedToBack());
  }

  @Test public void backExitVerdictMovesTheTaskBack() {
    Page p = Page.open();
    // An "exit" verdict moves the task back on the first press, with no toast.
    back(p, "\"exit\"");
    assertTrue(shadowOf(p.activity).isTaskMovedToBack());
  }

  @Test public void launchUrlsReachThePage() throws Exception {
    // A url extra at launch reaches the page as the first launchUrl event; a call link on a new
    // intent arrives as the second, and the activity then shows over the lock screen.
    Page p = Page.open(new Intent().putExtra("url", "/?chat=5"));
    String ev = p.listen("launchUrl");
    assertEquals("/?chat=5", p.await(ev, 1).getJSONObject("data").getString("url"));
    // a call link on a new intent: the page hears it and the screen shows over the lock screen
    p.controller.newIntent(new Intent().putExtra("url", "/?call=c1"));
    assertEquals("/?call=c1", p.await(ev, 2).getJSONObject("data").getString("url"));
    assertTrue(shadowOf(p.activity).getShowWhenLocked());
    // with no call active, leaving the screen ends it
    p.controller.pause().stop();
    assertFalse(shadowOf(p.activity).getShowWhenLocked());
  }

  @Test public void launchUrlBeforeThePluginIsHandedOnce() throws Exception {
    // Clearing the plugin's static instance by reflection makes emitUrl run with no plugin loaded;
    // the URL is kept, handed out by the first getLaunchUrl, and null on the second.
    java.lang.reflect.Field f = IlmNativePlugin.class.getDeclaredField("instance");
    f.setAccessible(true);
    f.set(null, null); // the process has not loaded the plugin yet
    IlmNativePlugin.emitUrl("/?chat=9");
    Page p = Page.open();
    assertEquals("/?chat=9", p.call("getLaunchUrl").getJSONObject("data").getString("url"));
    assertTrue(p.call("getLaunchUrl").getJSONObject("data").isNull("url"));
  }

  @Test public void pictureInPictureIsAppliedAndReportedToThePage() throws Exception {
    Page p = Page.open();
    // Entering PiP emits pip with on true and drops the top padding to zero despite the 48 px
    // inset; leaving emits on false.
    p.call("setPip", "{\"enabled\":true}");
    assertTrue(MainActivity.pipEnabled);
    String ev = p.listen("pip");
    p.activity.enterPictureInPictureMode(new android.app.PictureInPictureParams.Builder().build());
    p.activity.onPictureInPictureModeChanged(true, new Configuration());
    assertTrue(p.await(ev, 1).getJSONObject("data").getBoolean("on"));
    View parent = (View) p.activity.getBridge().getWebView().getParent();
    insets(parent);
    assertEquals(0, parent.getPaddingTop());
    p.activity.onPictureInPictureModeChanged(false, new Configuration());
    assertFalse(p.await(ev, 2).getJSONObject("data").getBoolean("on"));
  }

  @Test public void minimizeMovesTheTaskBack() throws Exception {
    Page p = Page.open();
    // minimize answers ok and, once the looper is idled, the task has moved back.
    assertTrue(p.call("minimize").getJSONObject("data").getBoolean("ok"));
    Page.idle();
    assertTrue(shadowOf(p.activity).isTaskMovedToBack());
  }
}
