package com.prinolor.app;

import android.webkit.ValueCallback;

import com.getcapacitor.CapacitorWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps every script the bridge evaluates, so the page's answers and events can be read in order. */
@Implements(CapacitorWebView.class)
public class RecordingWebView extends ShadowWebView {
  static final List<String> scripts = new CopyOnWriteArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }
}
