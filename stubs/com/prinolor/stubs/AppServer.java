// Stand-in for the app's own servers, which are not here: the push worker (POST /call-decline with
// {cid, dk}) and the call's screen-share signalling (POST /screen with {uid, type, sdp} and a Bearer
// token, answered with {type: "answer", sdp}). It listens on loopback at the port of the
// prinolor.worker setting, the address the app itself reads.
package com.prinolor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppServer {
  /** Declines received: {cid, dk}. */
  public static final List<JSONObject> declines = new CopyOnWriteArrayList<>();
  /** Offers received: {auth, uid, sdp}. */
  public static final List<JSONObject> offers = new CopyOnWriteArrayList<>();
  private static HttpServer server;

  private AppServer() { }

  /** Starts once; returns the base address. */
  public static synchronized String start() throws IOException {
    String base = System.getProperty("prinolor.worker");
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(base).getPort()), 0);
      server.createContext("/call-decline", ex -> {
        JSONObject d = body(ex);
        if (d == null || d.optString("cid").isEmpty() || d.optString("dk").isEmpty()) { reply(ex, 400, "{}"); return; }
        declines.add(d);
        reply(ex, 200, "{\"ok\":true}");
      });
      server.createContext("/screen", ex -> {
        JSONObject o = body(ex);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) { reply(ex, 401, "{}"); return; }
        if (o == null || !"offer".equals(o.optString("type")) || !o.optString("sdp").contains("\nm=")) {
          reply(ex, 400, "{}"); return;
        }
        try {
          offers.add(new JSONObject().put("auth", auth.substring(7)).put("uid", o.optString("uid")).put("sdp", o.optString("sdp")));
          reply(ex, 200, new JSONObject().put("type", "answer").put("sdp", answer(o.getString("sdp"))).toString());
        } catch (Exception e) { reply(ex, 500, "{}"); }
      });
      server.start();
    }
    return base;
  }

  // Receives every media section the offer sends.
  static String answer(String offer) {
    StringBuilder b = new StringBuilder();
    for (String l : offer.split("\r?\n")) {
      if (l.startsWith("a=candidate")) continue;
      if (l.equals("a=sendonly") || l.equals("a=sendrecv")) l = "a=recvonly";
      else if (l.equals("a=setup:actpass")) l = "a=setup:active";
      b.append(l).append("\r\n");
    }
    return b.toString();
  }

  private static JSONObject body(HttpExchange ex) throws IOException {
    if (!"POST".equals(ex.getRequestMethod())) return null;
    try { return new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)); }
    catch (Exception e) { return null; }
  }

  private static void reply(HttpExchange ex, int code, String json) throws IOException {
    byte[] b = json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, b.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(b); }
  }
}
