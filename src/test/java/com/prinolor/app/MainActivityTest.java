package com.prinolor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startLoadsThePageWithThePluginRegistered() throws Exception {
    Page p = Page.open();
    WebView wv = p.activity.getBridge().getWebView();
    assertEquals(p.activity.getBridge().getAppUrl(), shadowOf(wv).getLastLoadedUrl());
    assertNotNull(p.activity.getBridge().getPlugin("IlmNative"));
    assertFalse(wv.getSettings().getMediaPlaybackRequiresUserGesture());
    assertTrue(p.call("getAppInfo").getBoolean("success"));
  }
}
