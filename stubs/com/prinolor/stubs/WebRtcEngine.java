// Stand-in for WebRTC's native engine (libjingle_peerconnection_so), which cannot load in the host
// (Robolectric). The org.webrtc Java classes run as they are (their native calls are no-ops, see
// instrumentedPackages in robolectric.properties); these shadows take the place of the engine
// where the service relies on it: tracks, the peer connection's offer/answer and ICE gathering,
// and the screen capturer with its texture helper. No media is encoded or sent.
package com.prinolor.stubs;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class WebRtcEngine {
  private static final AtomicLong handles = new AtomicLong(1);
  // native handle of a track -> {kind, id}
  private static final Map<Long, String[]> tracks = new ConcurrentHashMap<>();

  private WebRtcEngine() { }

  @Implements(PeerConnectionFactory.class)
  public static class Factory {
    @Implementation protected static void initialize(PeerConnectionFactory.InitializationOptions o) { }

    @Implementation protected static void checkInitializeHasBeenCalled() { }

    @Implementation protected VideoTrack createVideoTrack(String id, VideoSource source) {
      return new VideoTrack(track("video", id));
    }

    @Implementation protected AudioTrack createAudioTrack(String id, AudioSource source) {
      return new AudioTrack(track("audio", id));
    }

    @Implementation protected PeerConnection createPeerConnectionInternal(PeerConnection.RTCConfiguration cfg,
        MediaConstraints constraints, PeerConnection.Observer observer, org.webrtc.SSLCertificateVerifier verifier) {
      PeerConnection pc = ReflectionHelpers.callConstructor(PeerConnection.class,
          ClassParameter.from(long.class, handles.getAndIncrement()));
      Peer peer = Shadow.extract(pc);
      peer.observer = observer;
      return pc;
    }

    private static long track(String kind, String id) {
      long h = handles.getAndIncrement();
      tracks.put(h, new String[]{kind, id});
      return h;
    }
  }

  @Implements(PeerConnectionFactory.Builder.class)
  public static class FactoryBuilder {
    @Implementation protected PeerConnectionFactory createPeerConnectionFactory() {
      return ReflectionHelpers.callConstructor(PeerConnectionFactory.class,
          ClassParameter.from(long.class, handles.getAndIncrement()));
    }
  }

  /** The peer connection: writes the offer from its tracks, gathers a host candidate, checks the answer. */
  @Implements(PeerConnection.class)
  public static class Peer {
    PeerConnection.Observer observer;
    private final List<String[]> senders = new ArrayList<>();
    private SessionDescription local;
    private boolean closed;

    @Implementation protected RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
      String[] t = tracks.get((long) ReflectionHelpers.callInstanceMethod(track, "getNativeMediaStreamTrack"));
      if (t == null || closed) throw new IllegalStateException("C++ addTrack failed.");
      senders.add(new String[]{t[0], t[1], streamIds.isEmpty() ? "-" : streamIds.get(0)});
      return null;
    }

    @Implementation protected void createOffer(SdpObserver obs, MediaConstraints constraints) {
      if (senders.isEmpty()) { obs.onCreateFailure("no tracks"); return; }
      StringBuilder b = new StringBuilder("v=0\r\no=- ").append(System.nanoTime()).append(" 2 IN IP4 127.0.0.1\r\n")
          .append("s=-\r\nt=0 0\r\na=group:BUNDLE");
      for (int i = 0; i < senders.size(); i++) b.append(' ').append(i);
      b.append("\r\n");
      for (int i = 0; i < senders.size(); i++) {
        String[] s = senders.get(i);
        boolean video = "video".equals(s[0]);
        b.append("m=").append(s[0]).append(video ? " 9 UDP/TLS/RTP/SAVPF 96\r\n" : " 9 UDP/TLS/RTP/SAVPF 111\r\n")
            .append("c=IN IP4 0.0.0.0\r\na=setup:actpass\r\na=mid:").append(i).append("\r\na=sendonly\r\n")
            .append("a=msid:").append(s[2]).append(' ').append(s[1]).append("\r\n")
            .append(video ? "a=rtpmap:96 VP8/90000\r\n" : "a=rtpmap:111 opus/48000/2\r\n");
      }
      obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, b.toString()));
    }

    @Implementation protected void setLocalDescription(SdpObserver obs, SessionDescription sdp) {
      local = sdp;
      obs.onSetSuccess();
      // gathering runs off the caller's thread, as the engine's network thread would
      new Handler(Looper.getMainLooper()).post(() -> {
        observer.onIceGatheringChange(PeerConnection.IceGatheringState.GATHERING);
        local = new SessionDescription(local.type, local.description
            + "a=candidate:1 1 udp 2122260223 127.0.0.1 9 typ host\r\n");
        observer.onIceGatheringChange(PeerConnection.IceGatheringState.COMPLETE);
      });
    }

    @Implementation protected SessionDescription getLocalDescription() { return local; }

    @Implementation protected void setRemoteDescription(SdpObserver obs, SessionDescription sdp) {
      if (local == null || sdp.type != SessionDescription.Type.ANSWER
          || count(sdp.description, "m=") != count(local.description, "m=")) {
        obs.onSetFailure("answer does not match the offer");
        return;
      }
      obs.onSetSuccess();
      observer.onConnectionChange(PeerConnection.PeerConnectionState.CONNECTED);
    }

    @Implementation protected void dispose() { closed = true; }

    private static int count(String s, String line) {
      int n = 0;
      for (String l : s.split("\r\n")) if (l.startsWith(line)) n++;
      return n;
    }
  }

  /** The texture the screen is drawn into: no GL here. */
  @Implements(SurfaceTextureHelper.class)
  public static class TextureHelper {
    @Implementation protected static SurfaceTextureHelper create(String threadName, EglBase.Context shared) {
      return ReflectionHelpers.callConstructor(SurfaceTextureHelper.class,
          ClassParameter.from(EglBase.Context.class, shared),
          ClassParameter.from(Handler.class, new Handler(Looper.getMainLooper())),
          ClassParameter.from(boolean.class, false),
          ClassParameter.from(org.webrtc.YuvConverter.class, null),
          ClassParameter.from(SurfaceTextureHelper.FrameRefMonitor.class, null));
    }

    @Implementation protected void __constructor__(EglBase.Context shared, Handler handler, boolean align,
        org.webrtc.YuvConverter yuv, SurfaceTextureHelper.FrameRefMonitor monitor) { }

    @Implementation protected void dispose() { }
  }

  /** The screen capturer: starts and stops its observer; the host has no display to project. */
  @Implements(ScreenCapturerAndroid.class)
  public static class Capturer {
    private CapturerObserver observer;
    private boolean capturing;

    @Implementation protected void initialize(SurfaceTextureHelper helper, android.content.Context c, CapturerObserver o) {
      observer = o;
    }

    @Implementation protected void startCapture(int w, int h, int fps) {
      capturing = true;
      observer.onCapturerStarted(true);
    }

    @Implementation protected void stopCapture() {
      if (capturing) observer.onCapturerStopped();
      capturing = false;
    }

    @Implementation protected void dispose() { }

    @Implementation protected android.media.projection.MediaProjection getMediaProjection() { return null; }
  }
}
