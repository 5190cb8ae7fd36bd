/*
 * Runs MainActivity once under Robolectric as a launcher, printing the loaded page, the registered
 * plugin, any launchUrl event and app info, then takes the activity down through pause, stop and
 * destroy.
 */
package com.prinolor.app;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher: runs MainActivity in its host, Robolectric, and prints what came up.
 *  mvn -q test -Dtest=Start [-Durl=/?chat=5] */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void run() throws Exception {
    Intent in = new Intent();
    String url = System.getProperty("url", "");
    // The url extra is added only when -Durl is given, and only then is a launchUrl event awaited;
    // await throws if none arrives within 8 seconds.
    if (!url.isEmpty()) in.putExtra("url", url);
    Page p = Page.open(in);
    System.out.println("page loaded: " + org.robolectric.Shadows.shadowOf(p.activity.getBridge().getWebView()).getLastLoadedUrl());
    System.out.println("plugin registered: " + p.activity.getBridge().getPlugin("IlmNative").getId());
    if (!url.isEmpty()) System.out.println("launchUrl event: " + p.await(p.listen("launchUrl"), 1).getJSONObject("data"));
    System.out.println("app info: " + p.call("getAppInfo").getJSONObject("data"));
    p.controller.pause().stop().destroy();
    System.out.println("stopped");
  }
}
