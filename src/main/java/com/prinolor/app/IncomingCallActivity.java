/*
 * Shows a full-screen incoming-call screen over the lock screen, built entirely in code from the
 * intent extras it receives. onCreate and onNewIntent both go through show(), which clears the
 * pending timeout and animations, reads the call details, schedules a self-finish at the end of
 * the ringing window and replaces the content view with a fresh tree from build(). build() starts
 * looping animators and registers each in anims so stopAnims() can cancel them. The answer and
 * decline handlers share the done flag, so only the first tap acts until a new intent resets it.
 * The static current field lets close() finish the showing instance from any thread.
 */
package com.prinolor.app;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen incoming-call UI built from plain native views (no WebView/JS/CSS). It is shown
 * over the keyguard and lays itself out around the real system-bar insets.
 */
public class IncomingCallActivity extends Activity {

  // the currently shown call screen, if any
  static volatile IncomingCallActivity current = null;

  /**
   * Carries only the ringing-timeout finish, so clearing all its callbacks is how show() and
   * onDestroy cancel that timeout.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Every looping animator from build(), action() and pulse() is added here; they repeat
   * infinitely, so without stopAnims() they would keep running after the views are replaced or the
   * activity is destroyed.
   */
  private final List<Animator> anims = new ArrayList<>();

  /**
   * Kept from the latest intent for the button handlers: answer() builds its link from url and
   * callerName, decline() passes callId and deviceKey.
   */
  private String url = "/", callId = "", deviceKey = "", callerName = "";
  /**
   * Switches the kind and answer labels, adds gcjoin instead of answer to the link, and skips the
   * decline report.
   */
  private boolean group = false;
  /**
   * Guards answer() and decline() so a double tap, or tapping both buttons, acts once; show()
   * clears it for each new call.
   */
  private boolean done = false;

  /** Finishes the currently shown call screen, if any. */
  static void close() {
    // The volatile field is read once into a local so a concurrent onDestroy clearing it cannot
    // null it between the check and the use.
    IncomingCallActivity a = current;
    // Finishing is posted to the UI thread, and the isFinishing check makes repeated close() calls
    // harmless.
    if (a != null) a.runOnUiThread(() -> { if (!a.isFinishing()) a.finish(); });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    current = this;
    // API 27 added activity methods for lock-screen display and screen wake; older versions get
    // the equivalent window flags instead.
    if (Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      @SuppressWarnings("deprecation")
      int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
      getWindow().addFlags(flags);
    }
    // Keeps the display on for as long as the call screen is up, on every API level.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // edge-to-edge — status+nav bars transparent so the teal gradient reads under them
    try {
      Window w = getWindow();
      w.getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      w.setStatusBarColor(Color.TRANSPARENT);
      w.setNavigationBarColor(Color.TRANSPARENT);
    } catch (Throwable ignore) {}

    show(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent() return the newest call, and the screen is rebuilt in place
    // rather than stacking another activity.
    setIntent(intent);
    show(intent);
  }

  private void show(Intent it) {
    if (it == null) { finish(); return; }
    // a new intent always replaces whatever is currently shown
    handler.removeCallbacksAndMessages(null);
    stopAnims();
    done = false;
    // Missing string extras fall back to the defaults given to str(), so a bare intent still shows
    // a generic screen.
    url       = str(it, "url", "/");
    callId    = str(it, "cid", "");
    deviceKey = str(it, "dk", "");
    group     = it.getBooleanExtra("group", false);
    boolean video = it.getBooleanExtra("video", false);
    String name = str(it, "name", "prinoLor");
    String body = str(it, "body", "");
    String icon = str(it, "icon", "");
    callerName = name;

    // the call rings for 60s from its "at" timestamp; if that has already passed there's
    // nothing left to show
    long ageMs = System.currentTimeMillis() - it.getLongExtra("at", System.currentTimeMillis());
    long remaining = 60000L - ageMs;
    if (remaining <= 0) { finish(); return; }
    // self-close when the ringing window expires
    handler.postDelayed(this::finish, remaining);

    // The previous tree's animators were already cancelled above, so replacing the content view
    // leaves nothing running from it.
    setContentView(build(name, body, icon, video));
  }

  private View build(String name, String body, String icon, boolean video) {
    FrameLayout root = new FrameLayout(this);
    root.setBackground(new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{ TEAL_TOP, TEAL_MID, TEAL_BOTTOM }));

    // soft radial glow behind the avatar for depth
    View glow = new View(this);
    GradientDrawable gd = new GradientDrawable();
    gd.setShape(GradientDrawable.OVAL);
    gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    gd.setColors(new int[]{ 0x33E7C873, 0x00E7C873 });
    gd.setGradientRadius(dp(260));
    glow.setBackground(gd);
    // The 520dp glow is centred horizontally and lifted 120dp so its bright centre sits behind the
    // avatar area near the top.
    root.addView(glow, new FrameLayout.LayoutParams(dp(520), dp(520), Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    glow.setTranslationY(-dp(120));

    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_HORIZONTAL);
    FrameLayout.LayoutParams colLp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
    // Starting margin only; the insets listener below replaces it with 64dp plus the real top
    // inset.
    colLp.topMargin = dp(84);
    root.addView(col, colLp);

    TextView brand = text("prinoLor", 13, 0xFFA8E6D7, true);
    brand.setLetterSpacing(0.08f);
    col.addView(brand);

    // Priority is group, then video, then voice, so a group video call reads as group; the replace
    // calls strip the app name as prefix or suffix from the translated text.
    String kind = IlmMessagingService.tr(this, group ? "group" : video ? "video" : "voice")
        .replace("prinoLor ", "").replace(" · prinoLor", "");
    TextView kindLabel = text(kind, 15, 0xFFD5F1EA, false);
    kindLabel.setPadding(0, dp(6), 0, 0);
    col.addView(kindLabel);

    // avatar block + pulsing rings
    FrameLayout av = new FrameLayout(this);
    // The 250dp box leaves room for the 150dp rings to grow to 1.65 times, about 247dp, without
    // clipping.
    LinearLayout.LayoutParams avLp = new LinearLayout.LayoutParams(dp(250), dp(250));
    avLp.topMargin = dp(26);
    col.addView(av, avLp);

    // Two rings share one 2200 ms pulse with start delays 0 and 1100 ms, so they run half a cycle
    // apart.
    for (int i = 0; i < 2; i++) {
      View ring = new View(this);
      GradientDrawable rd = new GradientDrawable();
      rd.setShape(GradientDrawable.OVAL);
      rd.setColor(0x22FFFFFF);
      rd.setStroke(dp(1), 0x55E7C873);
      ring.setBackground(rd);
      av.addView(ring, new FrameLayout.LayoutParams(dp(150), dp(150), Gravity.CENTER));
      pulse(ring, i * 1100L);
    }
    FrameLayout disc = new FrameLayout(this);
    GradientDrawable dd = new GradientDrawable();
    dd.setShape(GradientDrawable.OVAL);
    dd.setColors(new int[]{ 0xFF12806F, 0xFF0A5045 });
    dd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    dd.setStroke(dp(3), GOLD);
    disc.setBackground(dd);
    disc.setElevation(dp(10));
    av.addView(disc, new FrameLayout.LayoutParams(dp(150), dp(150), Gravity.CENTER));

    // The initial stays visible until loadPhoto succeeds and swaps the two views' visibility.
    TextView initial = text(initialOf(name), 56, Color.WHITE, true);
    disc.addView(initial, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    initial.setGravity(Gravity.CENTER);

    ImageView photo = new ImageView(this);
    photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // The oval outline with clip-to-outline crops the square bitmap to a circle of the view's
    // current size.
    photo.setOutlineProvider(new ViewOutlineProvider() {
      @Override public void getOutline(View v, Outline o) {
        o.setOval(0, 0, v.getWidth(), v.getHeight());
      }
    });
    photo.setClipToOutline(true);
    photo.setVisibility(View.GONE);
    // 144dp sits 3dp inside the 150dp disc on each side, leaving the 3dp gold stroke visible
    // around the photo.
    disc.addView(photo, new FrameLayout.LayoutParams(dp(144), dp(144), Gravity.CENTER));
    loadPhoto(icon, photo, initial);

    TextView nm = text(name, 30, Color.WHITE, true);
    nm.setMaxLines(2);
    nm.setEllipsize(TextUtils.TruncateAt.END);
    nm.setPadding(dp(28), dp(18), dp(28), 0);
    col.addView(nm);
    TextView st = text(body.isEmpty() ? IlmMessagingService.tr(this, "incoming") : body, 15.5f, 0xFFBFE6DD, false);
    st.setPadding(dp(28), dp(8), dp(28), 0);
    st.setMaxLines(2);
    st.setEllipsize(TextUtils.TruncateAt.END);
    col.addView(st);
    // Fades the status line to 0.45 alpha and back every 900 ms until stopAnims() cancels it.
    ObjectAnimator blink = ObjectAnimator.ofFloat(st, "alpha", 1f, 0.45f);
    blink.setDuration(900);
    blink.setRepeatCount(ValueAnimator.INFINITE);
    blink.setRepeatMode(ValueAnimator.REVERSE);
    blink.start();
    anims.add(blink);

    // action buttons — decline (red) then answer (green), tap targets 78dp
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER);
    FrameLayout.LayoutParams rowLp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    // Starting margin until insets arrive; the listener then uses 56dp plus the bottom inset.
    rowLp.bottomMargin = dp(72);
    root.addView(row, rowLp);

    // Both buttons use weight(), so each takes half the row and their centres sit at one and three
    // quarters of the width.
    row.addView(action(R.drawable.ic_ilm_call_end, RED,
        IlmMessagingService.tr(this, "decline"), false, v -> decline()), weight());
    row.addView(action(video ? R.drawable.ic_ilm_videocam : R.drawable.ic_ilm_call, GREEN,
        IlmMessagingService.tr(this, group ? "join" : "answer"), true, v -> answer()), weight());

    // honour real bar insets instead of assuming anything about the device
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      @SuppressWarnings("deprecation") int bottom = insets.getSystemWindowInsetBottom();
      @SuppressWarnings("deprecation") int top = insets.getSystemWindowInsetTop();
      // Margins are assigned from dp() rather than added to, so repeated inset passes do not
      // accumulate; with a 48 px navigation bar the row sits dp(56)+48 px above the bottom.
      rowLp.bottomMargin = dp(56) + bottom;
      row.setLayoutParams(rowLp);
      colLp.topMargin = dp(64) + top;
      col.setLayoutParams(colLp);
      return insets;
    });
    return root;
  }

  /**
   * Builds one button column: a 78dp coloured circle carrying the click handler and the label as
   * content description, with the text beneath; with breathe set it also starts a scale pulse on
   * the circle and a wiggle on the icon, both registered in anims.
   */
  private LinearLayout action(int iconRes, int color, String label, boolean breathe, View.OnClickListener click) {
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER_HORIZONTAL);

    FrameLayout btn = new FrameLayout(this);
    GradientDrawable bd = new GradientDrawable();
    bd.setShape(GradientDrawable.OVAL);
    bd.setColor(color);
    btn.setBackground(bd);
    btn.setElevation(dp(12));
    btn.setClickable(true);
    btn.setFocusable(true);
    btn.setOnClickListener(click);
    btn.setContentDescription(label);

    ImageView ic = new ImageView(this);
    ic.setImageResource(iconRes);
    btn.addView(ic, new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER));
    box.addView(btn, new LinearLayout.LayoutParams(dp(78), dp(78)));

    TextView t = text(label, 15, Color.WHITE, true);
    t.setPadding(0, dp(12), 0, 0);
    box.addView(t);

    if (breathe) {
      ObjectAnimator sx = ObjectAnimator.ofFloat(btn, "scaleX", 1f, 1.09f);
      ObjectAnimator sy = ObjectAnimator.ofFloat(btn, "scaleY", 1f, 1.09f);
      for (ObjectAnimator a : new ObjectAnimator[]{sx, sy}) {
        a.setDuration(700);
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.setRepeatMode(ValueAnimator.REVERSE);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
      }
      AnimatorSet s = new AnimatorSet();
      s.playTogether(sx, sy);
      s.start();
      anims.add(s);

      // Swings the icon through -14, 14, -10 and 10 degrees back to 0 over 900 ms; the 600 ms
      // start delay applies only before the first cycle.
      ObjectAnimator wig = ObjectAnimator.ofFloat(ic, "rotation", 0f, -14f, 14f, -10f, 10f, 0f);
      wig.setDuration(900);
      wig.setStartDelay(600);
      wig.setRepeatCount(ValueAnimator.INFINITE);
      wig.start();
      anims.add(wig);
    }
    return box;
  }

  /**
   * Grows the view to 1.65 times while fading it from 0.9 to transparent over 2200 ms, forever;
   * delay shifts only the first start.
   */
  private void pulse(View target, long delay) {
    ObjectAnimator sx = ObjectAnimator.ofFloat(target, "scaleX", 1f, 1.65f);
    ObjectAnimator sy = ObjectAnimator.ofFloat(target, "scaleY", 1f, 1.65f);
    ObjectAnimator al = ObjectAnimator.ofFloat(target, "alpha", 0.9f, 0f);
    for (ObjectAnimator a : new ObjectAnimator[]{sx, sy, al}) {
      a.setDuration(2200);
      a.setRepeatCount(ValueAnimator.INFINITE);
      a.setStartDelay(delay);
      a.setInterpolator(new DecelerateInterpolator());
    }
    AnimatorSet s = new AnimatorSet();
    s.playTogether(sx, sy, al);
    s.start();
    anims.add(s);
  }

  private void answer() {
    if (done) return; done = true;
    IlmMessagingService.stopRing(this);
    // hand off to MainActivity, which forwards `url` to the page
    String u = url + (url.contains("?") ? "&" : "?") + (group ? "gcjoin=1" : "answer=1")
        + "&n=" + Uri.encode(callerName);
    // MainActivity.handleIntent reads and removes the url extra and passes it to
    // IlmNativePlugin.emitUrl; CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity through
    // onNewIntent.
    Intent open = new Intent(this, MainActivity.class)
        .setAction(Intent.ACTION_VIEW)
        .putExtra("url", u)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(open);
    // requestDismissKeyguard exists from API 26; a failure there is ignored because the call has
    // already been handed off.
    if (Build.VERSION.SDK_INT >= 26) {
      try {
        ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).requestDismissKeyguard(this, null);
      } catch (Throwable ignore) {}
    }
    finish();
  }

  private void decline() {
    if (done) return; done = true;
    IlmMessagingService.stopRing(this);
    // Group calls only stop the ringing here; one-to-one calls also call declineAsync with callId
    // and deviceKey.
    if (!group)
      IlmMessagingService.declineAsync(getApplicationContext(), callId, deviceKey);
    finish();
  }

  @Override
  protected void onDestroy() {
    // Cleared only if still this instance, so an older screen's destruction cannot unregister a
    // newer one.
    if (current == this) current = null;
    handler.removeCallbacksAndMessages(null);
    stopAnims();
    super.onDestroy();
  }

  private void stopAnims() {
    // Each cancel is wrapped separately so one failing animator does not leave the rest running.
    for (Animator a : anims) { try { a.cancel(); } catch (Throwable ignore) {} }
    anims.clear();
  }

  // ── helpers ─────────────────────────────────────────────────────────
  private void loadPhoto(String icon, ImageView into, TextView initial) {
    // only absolute https avatars are loaded
    if (icon == null || !icon.startsWith("https://")) return;
    // The download runs off the UI thread with 6 s connect and 8 s read timeouts; any exception or
    // OutOfMemoryError leaves the initial showing.
    new Thread(() -> {
      HttpURLConnection con = null;
      try {
        con = (HttpURLConnection) new URL(icon).openConnection();
        con.setConnectTimeout(6000); con.setReadTimeout(8000);
        int len = con.getContentLength();
        // Responses declaring more than 3000000 bytes are dropped before the body is read.
        if (len > 3_000_000) return; // size cap
        Bitmap bm;
        try (InputStream in = con.getInputStream()) {
          bm = BitmapFactory.decodeStream(in);
        }
        if (bm == null) return;
        runOnUiThread(() -> {
          // The bitmap may arrive after the screen closed, so a finishing activity ignores it.
          if (isFinishing()) return;
          into.setImageBitmap(bm);
          into.setVisibility(View.VISIBLE);
          initial.setVisibility(View.GONE);
        });
      } catch (Exception | OutOfMemoryError ignore) {
      } finally { if (con != null) con.disconnect(); }
    }).start();
  }
  /**
   * Sizes text in sp, so labels follow the user's font scale.
   */
  private TextView text(String s, float sp, int color, boolean bold) {
    TextView t = new TextView(this);
    t.setText(s); t.setTextColor(color); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setGravity(Gravity.CENTER);
    if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return t;
  }
  private LinearLayout.LayoutParams weight() {
    return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
  }
  /**
   * At density 2.75, dp(78) is 214.5, which rounds to 215 px.
   */
  private int dp(float v) {
    return Math.round(v * getResources().getDisplayMetrics().density);
  }
  private static String str(Intent it, String k, String d) { String s = it.getStringExtra(k); return s != null ? s : d; }
  /**
   * Uppercases the first code point, not the first char, so a name starting outside the basic
   * plane yields a whole character; null or blank names give "?".
   */
  private static String initialOf(String name) {
    String n = name == null ? "" : name.trim();
    if (n.isEmpty()) return "?";
    int cp = n.codePointAt(0);
    return new String(Character.toChars(Character.toUpperCase(cp)));
  }

  /**
   * Gradient stops for the screen background, top to bottom.
   */
  private static final int TEAL_TOP    = 0xFF0E6B5E;
  private static final int TEAL_MID    = 0xFF07433B;
  private static final int TEAL_BOTTOM = 0xFF03211D;
  private static final int GOLD        = 0xFFE7C873;
  private static final int GREEN       = 0xFF1DB866;
  private static final int RED         = 0xFFE5484D;
}
