package com.prinolor.app;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Method;

/**
 * Capacitor host activity. It pads the WebView around system bars and IME, routes back presses to
 * the page, and handles PiP and incoming URLs.
 */
public class MainActivity extends BridgeActivity {

  // true while this activity is resumed
  public static volatile boolean visible = false;

  // Picture-in-Picture via Android's PictureInPictureParams. When true, the app enters PiP
  // as the user leaves it (onUserLeaveHint() below API 31, auto-enter from API 31).
  public static volatile boolean pipEnabled = false;

  // double-back-to-exit within 2s when the WebView has no history
  private long lastBackAt = 0;

  // edge-to-edge: paints the system-bar inset areas ourselves
  private final BarsDrawable bars = new BarsDrawable();

  /**
   * Skips stopRing when nothing is ringing.
   */
  @Override public void onResume(){ super.onResume(); visible = true;
    // stop any ringing once the app is in front
    if (IlmMessagingService.ringKey != null) {
      try { IlmMessagingService.stopRing(this); } catch (Throwable ignore) {}
    }
  }
  /**
   * visible is cleared before super.onPause(). keepPageAwake() runs last, so its resume comes
   * after the pause.
   */
  @Override public void onPause(){ visible = false; super.onPause(); keepPageAwake(); }
  @Override public void onStop(){ super.onStop(); keepPageAwake();
    // a call link's lock-screen display ends once the screen stops with no call active
    if (!IlmNativePlugin.callActive && Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(false); setTurnScreenOn(false); }
  }

  /** Sets the colours painted behind the top and bottom system bars. */
  public void setBarColors(final int top, final int bottom) {
    bars.topColor = top; bars.bottomColor = bottom; bars.invalidateSelf();
  }

  // setup edge-to-edge — once WebView is ready (after super.onCreate)
  private void setupEdgeToEdge() {
    try {
      Window w = getWindow();
      // With the decor no longer fitting system windows, insets reach the listener below instead
      // of being applied by the decor.
      WindowCompat.setDecorFitsSystemWindows(w, false);
      w.setStatusBarColor(Color.TRANSPARENT);
      w.setNavigationBarColor(Color.TRANSPARENT);
      // keep Android from painting a contrast scrim over the transparent bars
      if (Build.VERSION.SDK_INT >= 29) {
        w.setStatusBarContrastEnforced(false);
        w.setNavigationBarContrastEnforced(false);
      }

      ViewGroup bridgeViewGroup = (ViewGroup) getBridge().getWebView().getParent();
      // the WebView's parent is padded by the insets; its background paints the bar areas
      bridgeViewGroup.setBackground(bars);
      ViewCompat.setOnApplyWindowInsetsListener(bridgeViewGroup, (view, windowInsets) -> {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        // IME (soft keyboard) — only affects the bottom padding
        Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
        boolean inPip = Build.VERSION.SDK_INT >= 26 && isInPictureInPictureMode();
        // in PiP there are no bars to pad around
        int pTop    = inPip ? 0 : insets.top, pBottom = inPip ? 0 : Math.max(insets.bottom, ime.bottom),
            pLeft   = inPip ? 0 : insets.left, pRight  = inPip ? 0 : insets.right;
        view.setPadding(pLeft, pTop, pRight, pBottom);
        // The drawable uses the same values as the padding, so it fills exactly the padded strips.
        bars.top = pTop; bars.bottom = pBottom; bars.left = pLeft; bars.right = pRight;
        bars.invalidateSelf();
        // Consumed so the WebView does not apply the insets a second time.
        return WindowInsetsCompat.CONSUMED;
      });
      // Forces an insets pass now that the listener is attached.
      ViewCompat.requestApplyInsets(bridgeViewGroup);
    } catch (Throwable ignore) {}
  }

  // while a call is active, keep the WebView and its timers running in the background
  private void keepPageAwake() {
    // Only during an active call; otherwise the WebView pauses normally.
    if (!IlmNativePlugin.callActive) return;
    try {
      if (getBridge() != null && getBridge().getWebView() != null) {
        getBridge().getWebView().onResume();
        getBridge().getWebView().resumeTimers();
      }
    } catch (Throwable ignore) {}
  }

  /** Applies the current PiP settings (16:9, auto-enter from API 31 while pipEnabled). */
  public void applyPipParams() {
    if (Build.VERSION.SDK_INT < 26) return;
    try {
      PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
          .setAspectRatio(new Rational(16, 9));
      if (Build.VERSION.SDK_INT >= 31) {
        // From API 31 the system enters PiP itself, so onUserLeaveHint() must not enter it too.
        b.setAutoEnterEnabled(pipEnabled).setSeamlessResizeEnabled(true);
      }
      setPictureInPictureParams(b.build());
    } catch (Throwable ignore) {}
  }

  @Override protected void onUserLeaveHint(){
    super.onUserLeaveHint();
    // Manual entry only on API 26–30; 31+ relies on auto-enter.
    if (pipEnabled && Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 31) {
      try { enterPictureInPictureMode(new PictureInPictureParams.Builder()
          .setAspectRatio(new Rational(16,9)).build()); } catch (Throwable ignore) {}
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    registerPlugin(IlmNativePlugin.class);   // ilmNative bridge — must be before super
    super.onCreate(savedInstanceState);
    // enable audio autoplay in WebView
    try { getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false); } catch(Throwable ignore){}
    // full-screen content behind status + gesture/nav bars — handles notch/inset safe areas
    setupEdgeToEdge();

    // Android back (hardware/gesture) is routed to the page first, see ilmBack()
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() { ilmBack(); }
    });

    // handle the launch intent
    handleIntent(getIntent());
  }

  /** Asks the page's window.ilmBack(): 'stay' means the page handled it, 'exit' moves the
   *  task to the back; otherwise the WebView goes back in its history, and with no history
   *  left a second back within 2s leaves the app. */
  private void ilmBack() {
    final WebView wv;
    // With no WebView, back falls straight to the double-press exit.
    try { wv = getBridge().getWebView(); } catch (Throwable t) { askAgainOrLeave(); return; }
    if (wv == null) { askAgainOrLeave(); return; }
    wv.evaluateJavascript(
        "(function(){try{if(typeof window.ilmBack!=='function')return 'none';"
          + "return window.ilmBack()===false?'exit':'stay';}catch(e){return 'none';}})()",
        raw -> {
          // evaluateJavascript returns a JSON value, so the string arrives quoted; "\"stay\""
          // becomes "stay". A null result counts as "".
          String r = raw == null ? "" : raw.replace("\"", "");
          if ("stay".equals(r)) return;                       // page handled it
          if ("exit".equals(r)) { moveTaskToBack(true); return; }
          if (wv.canGoBack()) { wv.goBack(); return; }        // page has no ilmBack or it failed
          askAgainOrLeave();
        });
  }

  private void askAgainOrLeave() {
    long now = SystemClock.uptimeMillis();
    // The second press must come within 2000 ms of the first. Resetting to 0 makes a third press
    // start over.
    if (now - lastBackAt < 2000) { lastBackAt = 0; moveTaskToBack(true); return; }
    lastBackAt = now;
    try { Toast.makeText(this, "বের হতে আবার Back চাপুন", Toast.LENGTH_SHORT).show(); }
    catch (Throwable ignore) {}
  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
    super.onPictureInPictureModeChanged(isInPip, newConfig);
    // Re-runs the insets listener so padding drops to zero in PiP and comes back afterwards.
    try { ViewCompat.requestApplyInsets((View) getBridge().getWebView().getParent()); } catch (Throwable ignore) {}
    try {
      // Called via reflection as a static method with a boolean argument. If it is absent, the
      // call is skipped silently.
      Method m = IlmNativePlugin.class.getMethod("emitPip", boolean.class);
      m.invoke(null, isInPip);
    } catch (Throwable ignore) {}
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent); setIntent(intent); handleIntent(intent);
  }

  private void handleIntent(Intent intent) {
    if (intent == null || !intent.hasExtra("url")) return;
    String url = intent.getStringExtra("url");
    // The extra is removed so a later handleIntent on the same Intent emits nothing.
    intent.removeExtra("url");
    if (url == null) return;
    // call links: show this Activity over the keyguard and turn the screen on
    if (url.contains("call=") && Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true); setTurnScreenOn(true);
    }
    IlmNativePlugin.emitUrl(url);
  }

  // ================================================================
  //  BarsDrawable — fills the system-bar inset areas around the WebView
  // ================================================================
  static final class BarsDrawable extends Drawable {
    /**
     * Inset sizes in pixels, set by the insets listener.
     */
    int top = 0, bottom = 0, left = 0, right = 0;
    int topColor = Color.WHITE, bottomColor = Color.WHITE;
    private final Paint p = new Paint();
    @Override public void draw(Canvas c){
      Rect b = getBounds(); p.setColor(topColor);
      if (top>0)    c.drawRect(b.left, b.top, b.right, b.top+top, p);
      p.setColor(bottomColor);
      if (bottom>0) c.drawRect(b.left, b.bottom-bottom, b.right, b.bottom, p);
      // side insets use the bottom colour
      if (left>0)   c.drawRect(b.left, b.top+top, b.left+left, b.bottom-bottom, p);
      if (right>0)  c.drawRect(b.right-right, b.top+top, b.right, b.bottom-bottom, p);
    }
    /**
     * Alpha and colour filters are ignored. TRANSLUCENT because only the inset strips are drawn.
     */
    @Override public void setAlpha(int a){} @Override public void setColorFilter(ColorFilter c){} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
  }
}
