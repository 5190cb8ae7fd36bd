/*
 * Publishes the device screen as one WebRTC peer connection from a foreground service, plus, on
 * API 29+ when wantAudio is set, the audio other apps play. The caller fills the static fields
 * (base, token, uid, iceJson, wantAudio, projData) before starting the service. onStartCommand
 * enters the foreground and runs share(), which builds the factory, capturer, tracks and offer.
 * Once ICE gathering completes, signal() POSTs the full offer on a worker thread and applies the
 * returned answer on the main thread. Every error path and the projection's own end go to
 * stopShare(), which releases everything once and reports through the static listener.
 */
package com.prinolor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.audio.JavaAudioDeviceModule;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Shares the screen into the ongoing call: a foreground service (mediaProjection) that captures the
// screen (and, from API 29 when asked, the sound the phone plays) and publishes it as a WebRTC peer.
// The offer goes to `base` in one HTTP POST and the response carries the answer.
public class ScreenShareService extends Service {
    /** Receives status objects: {state: starting|live|stopped, reason}. */
    public interface Listener { void onStatus(JSONObject st); }

    /**
     * Notification channel id and the fixed foreground notification id; build() creates the
     * channel under this id only when it does not exist yet.
     */
    static final String CH = "ilm_screen_share";
    static final int NID = 7402;

    // set by the plugin from the page's call, before consent
    static String base = "", token = "", uid = "me", iceJson = "[]";
    /**
     * Takes effect only on API 29 and up, because share() combines it with the SDK check.
     */
    static boolean wantAudio = false;
    /**
     * Volatile because the plugin sets it while the main and worker threads read it; emit() copies
     * it once so the null check and the call see the same listener.
     */
    static volatile Listener listener;
    // the screen-capture consent result
    static int projCode;
    /**
     * The consent result handed to ScreenCapturerAndroid; share() reads it, so it must be set
     * before the service is started.
     */
    static Intent projData;
    /** The live service, or null. */
    static volatile ScreenShareService running = null;

    /**
     * True from the start command until stopShare clears running.
     */
    static boolean isRunning() { return running != null; }

    /**
     * Main-thread handler: projection end, connection failure, SDP errors and the answer are all
     * posted here, so stopShare and the stopped flag are handled on one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private PeerConnectionFactory factory;
    private JavaAudioDeviceModule adm;
    private ScreenCapturerAndroid capturer;
    private SurfaceTextureHelper helper;
    private VideoSource video;
    private PeerConnection pc;
    /**
     * Volatile because the audio module's record callback creates it and stopShare on the main
     * thread releases it.
     */
    private volatile AudioRecord playback;
    /**
     * Set once by stopShare; posted callbacks check it so an answer arriving after teardown is not
     * applied to a disposed connection.
     */
    private boolean stopped = false;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        running = this;
        Notification n = build();
        // Entering the foreground with the media-projection type comes before share(), because
        // from API 29 the platform expects that service type to be running when a projection is
        // created from consent data; older versions take the untyped call.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        else startForeground(NID, n);
        emit("starting", null);
        // Any throw during setup, such as a missing projData, tears down what was built so far and
        // reports "error: " plus the message.
        try { share(); } catch (Throwable t) { stopShare("error: " + t.getMessage()); }
        // Not recreated by the system after being killed; a new share needs a new start command.
        return START_NOT_STICKY;
    }

    private void share() throws Exception {
        // WebRTC's global initialization has to run before the factory builder is used.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this)
                .createInitializationOptions());
        PeerConnectionFactory.Builder fb = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(null, true, true));
        // The phone's own sound is mixed into the recorded audio (AudioPlaybackCapture, API 29+).
        boolean audio = wantAudio && Build.VERSION.SDK_INT >= 29;
        // With audio on, a custom audio device module is installed whose record callback,
        // playbackInto, overwrites each recorded buffer; without it the factory keeps its default
        // module and no audio track is added.
        if (audio) {
            adm = JavaAudioDeviceModule.builder(this).setAudioRecordDataCallback(this::playbackInto)
                    .createAudioDeviceModule();
            fb.setAudioDeviceModule(adm);
        }
        factory = fb.createPeerConnectionFactory();

        // The projection callback fires when the capture is ended from outside; the stop is posted
        // to main like the other teardown paths.
        capturer = new ScreenCapturerAndroid(projData, new MediaProjection.Callback() {
            @Override public void onStop() { main.post(() -> stopShare("ended")); }
        });
        helper = SurfaceTextureHelper.create("ScreenShare", null);
        // The true flag marks the source as a screencast; the capturer delivers frames into its
        // observer through the helper's surface texture.
        video = factory.createVideoSource(true);
        capturer.initialize(helper, this, video.getCapturerObserver());
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Captures at the display's pixel size at 15 frames per second, e.g. 1080 by 2400 on a
        // display of that size.
        capturer.startCapture(dm.widthPixels, dm.heightPixels, 15);

        // ICE servers come from the page's JSON; an empty or unparsable string yields an empty
        // list and the connection is configured without any servers.
        PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(iceServers(iceJson));
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        pc = factory.createPeerConnection(cfg, new PeerConnection.Observer() {
            // Candidates are not trickled: onIceCandidate is empty and signal() starts only when
            // gathering completes, reading a local description that by then holds every gathered
            // candidate. A new thread is used because signal() blocks on HTTP.
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
                // the whole offer, candidates included, goes out in one request
                if (s == PeerConnection.IceGatheringState.COMPLETE) new Thread(ScreenShareService.this::signal).start();
            }
            @Override public void onConnectionChange(PeerConnection.PeerConnectionState s) {
                // Only FAILED ends the share; the other states, including disconnected, are
                // ignored.
                if (s == PeerConnection.PeerConnectionState.FAILED) main.post(() -> stopShare("failed"));
            }
            @Override public void onSignalingChange(PeerConnection.SignalingState s) { }
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) { }
            @Override public void onIceConnectionReceivingChange(boolean b) { }
            @Override public void onIceCandidate(org.webrtc.IceCandidate c) { }
            @Override public void onIceCandidatesRemoved(org.webrtc.IceCandidate[] c) { }
            @Override public void onAddStream(org.webrtc.MediaStream s) { }
            @Override public void onRemoveStream(org.webrtc.MediaStream s) { }
            @Override public void onDataChannel(org.webrtc.DataChannel d) { }
            @Override public void onRenegotiationNeeded() { }
        });
        // Both tracks share one stream id built from uid, e.g. "screen-me" for the default uid, so
        // the receiving side can group video and audio.
        List<String> stream = Collections.singletonList("screen-" + uid);
        pc.addTrack(factory.createVideoTrack("screen", video), stream);
        if (audio) pc.addTrack(factory.createAudioTrack("screen-audio",
                factory.createAudioSource(new MediaConstraints())), stream);
        // Setting the offer as local description is what starts ICE gathering; a failure in either
        // step reaches stopShare through Sdp's failure callbacks.
        pc.createOffer(new Sdp() {
            @Override public void onCreateSuccess(SessionDescription offer) { pc.setLocalDescription(new Sdp(), offer); }
        }, new MediaConstraints());
    }

    // POSTs the offer to base as uid, with the token; the answer comes back in the response.
    private void signal() {
        HttpURLConnection c = null;
        try {
            // Runs on its own thread after gathering completes; the answer is handed back to main
            // rather than applied here.
            SessionDescription offer = pc.getLocalDescription();
            // Request body is {uid, type: "offer", sdp}, the sdp being the full gathered offer.
            JSONObject req = new JSONObject().put("uid", uid).put("type", "offer").put("sdp", offer.description);
            c = (HttpURLConnection) new URL(base).openConnection();
            c.setRequestMethod("POST"); c.setDoOutput(true);
            // Connect and read timeouts of 10 and 15 seconds bound how long the share can wait in
            // "starting" on the server.
            c.setConnectTimeout(10000); c.setReadTimeout(15000);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream os = c.getOutputStream()) { os.write(req.toString().getBytes(StandardCharsets.UTF_8)); }
            // Any non-2xx status fails the share, e.g. 401 becomes "error: signal 401"; 201 and
            // 204 pass this check.
            if (c.getResponseCode() / 100 != 2) throw new Exception("signal " + c.getResponseCode());
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                // Reads the whole body in 8 KB chunks until the stream ends.
                byte[] b = new byte[8192]; int r;
                while ((r = in.read(b)) > 0) bo.write(b, 0, r);
            }
            // Only the "sdp" field of the JSON response is used; a missing field or a non-JSON
            // body throws into the error path.
            String sdp = new JSONObject(bo.toString("UTF-8")).getString("sdp");
            main.post(() -> {
                // The answer is skipped if the share stopped meanwhile; "live" is emitted only
                // after the remote description is set, and again only if still not stopped.
                if (stopped) return;
                pc.setRemoteDescription(new Sdp() {
                    @Override public void onSetSuccess() { main.post(() -> { if (!stopped) emit("live", null); }); }
                }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
            });
        } catch (Exception e) {
            // Errors are posted to main so stopShare runs on the same thread as the other teardown
            // paths.
            main.post(() -> stopShare("error: " + e.getMessage()));
        } finally { if (c != null) c.disconnect(); }
    }

    // Replaces the recorded samples with what the phone plays, in the format WebRTC records in.
    private void playbackInto(int format, int channels, int rate, ByteBuffer buf) {
        // Before API 29, or while there is no capturer yet, buffers are left exactly as recorded.
        if (Build.VERSION.SDK_INT < 29 || capturer == null) return;
        try {
            // The playback recorder is created lazily on the first buffer so its encoding, rate
            // and channel count match what the module records; any channel count other than 2 gets
            // mono. If creation throws, playback stays null and the next buffer tries again.
            if (playback == null) {
                MediaProjection mp = capturer.getMediaProjection();
                if (mp == null) return;
                // Only media, game and unknown usages are captured; sounds with other usages, such
                // as voice communication, are not.
                AudioPlaybackCaptureConfiguration pcc = new AudioPlaybackCaptureConfiguration.Builder(mp)
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN).build();
                AudioRecord r = new AudioRecord.Builder().setAudioPlaybackCaptureConfig(pcc)
                        .setAudioFormat(new AudioFormat.Builder().setEncoding(format).setSampleRate(rate)
                                .setChannelMask(channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO)
                                .build()).build();
                r.startRecording();
                playback = r;
            }
            // Reads without blocking at most as many bytes as the buffer has left, writes them
            // from the current position and restores the position so the module still reads from
            // where it started. If fewer bytes are ready, e.g. 200 of 960, only the first 200 are
            // replaced and the rest keep the recorded samples.
            byte[] b = new byte[buf.remaining()];
            int n = playback.read(b, 0, b.length, AudioRecord.READ_NON_BLOCKING);
            if (n > 0) { int p = buf.position(); buf.put(b, 0, n); buf.position(p); }
        } catch (Exception ignored) { }
    }

    /** Releases capture, peer and projection, leaves the foreground and reports stopped. */
    void stopShare(String reason) {
        // The first reason wins; the second call that onDestroy makes after stopSelf returns here.
        if (stopped) return;
        stopped = true;
        // Capture stops first so no more frames arrive; the connection, sources and module are
        // released before the factory that made them, and each step has its own try so one failure
        // does not skip the rest.
        try { if (capturer != null) { capturer.stopCapture(); capturer.dispose(); } } catch (Throwable ignored) { }
        try { if (pc != null) pc.dispose(); } catch (Throwable ignored) { }
        try { if (video != null) video.dispose(); } catch (Throwable ignored) { }
        try { if (helper != null) helper.dispose(); } catch (Throwable ignored) { }
        try { if (playback != null) playback.release(); } catch (Throwable ignored) { }
        try { if (adm != null) adm.release(); } catch (Throwable ignored) { }
        try { if (factory != null) factory.dispose(); } catch (Throwable ignored) { }
        // Cleared only if it still points at this instance, so a newer service that has already
        // registered itself stays registered.
        if (running == this) running = null;
        try { stopForeground(true); } catch (Throwable ignored) { }
        stopSelf();
        emit("stopped", reason);
    }

    /**
     * A destroy without an earlier stop still releases everything; after a normal stop the guard
     * in stopShare makes this a no-op.
     */
    @Override public void onDestroy() {
        stopShare("destroyed");
        super.onDestroy();
    }

    /**
     * putOpt leaves out a null reason, so "starting" and "live" carry only state, while a stop
     * gives e.g. {"state":"stopped","reason":"ended"}; listener exceptions are swallowed so
     * reporting never interrupts teardown.
     */
    private void emit(String state, String reason) {
        Listener l = listener;
        if (l == null) return;
        try { l.onStatus(new JSONObject().put("state", state).putOpt("reason", reason)); } catch (Exception ignored) { }
    }

    // The page's ICE servers: [{urls: string | [string], username, credential}]
    static List<PeerConnection.IceServer> iceServers(String json) {
        // Example:
        // [{"urls":"stun:a"},{"urls":["turn:b","turn:c"],"username":"u","credential":"p"},{}]
        // gives two servers, the third being skipped for having no urls. A missing username or
        // credential becomes an empty string, null input is read as an empty array, and a parse
        // error ends the loop, returning the servers built before it.
        List<PeerConnection.IceServer> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < a.length(); i++) {
                JSONObject s = a.getJSONObject(i);
                List<String> urls = new ArrayList<>();
                JSONArray u = s.optJSONArray("urls");
                if (u != null) for (int k = 0; k < u.length(); k++) urls.add(u.getString(k));
                else if (s.has("urls")) urls.add(s.getString("urls"));
                if (urls.isEmpty()) continue;
                out.add(PeerConnection.IceServer.builder(urls).setUsername(s.optString("username", ""))
                        .setPassword(s.optString("credential", "")).createIceServer());
            }
        } catch (Exception ignored) { }
        return out;
    }

    private Notification build() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only once, on API 26 and up, with low importance and no sound;
        // later calls find it and skip creation.
        if (Build.VERSION.SDK_INT >= 26 && nm != null && nm.getNotificationChannel(CH) == null) {
            NotificationChannel ch = new NotificationChannel(CH, "Screen sharing", NotificationManager.IMPORTANCE_LOW);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
        // Ongoing, silent and low priority, so the sharing notice cannot be swiped away and makes
        // no sound.
        return new NotificationCompat.Builder(this, CH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setColor(0xFF0F766E)
                .setContentTitle("prinoLor")
                .setContentText("Sharing your screen")
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    // SDP callbacks: a failure ends the share
    private class Sdp implements SdpObserver {
        /**
         * The success callbacks do nothing unless overridden, as share() and signal() do; any
         * create or set failure ends the share with the error text.
         */
        @Override public void onCreateSuccess(SessionDescription d) { }
        @Override public void onSetSuccess() { }
        @Override public void onCreateFailure(String e) { main.post(() -> stopShare("error: " + e)); }
        @Override public void onSetFailure(String e) { main.post(() -> stopShare("error: " + e)); }
    }
}
