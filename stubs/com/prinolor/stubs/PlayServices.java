// Stand-in for Google Play services, which registers the app with FCM for Firebase Messaging's
// token (GmsRpc is Firebase's client of it). The host (Robolectric) has no Play services: this
// registers the app's Firebase project and sender itself, and keeps one token per registration as
// Play services does. With available = false it answers as a phone without Play services.
package com.prinolor.stubs;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(className = "com.google.firebase.messaging.GmsRpc", isInAndroidSdk = false)
public class PlayServices {
  public static volatile boolean available = true;
  private static final Map<String, String> registrations = new ConcurrentHashMap<>();
  private static final SecureRandom random = new SecureRandom();

  @Implementation protected Task<String> getToken() {
    if (!available) return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    FirebaseOptions o = FirebaseApp.getInstance().getOptions();
    String sender = o.getGcmSenderId();
    if (sender == null || sender.isEmpty()) return Tasks.forException(new IOException("MISSING_INSTANCEID_SERVICE"));
    return Tasks.forResult(registrations.computeIfAbsent(o.getApplicationId() + "/" + sender, k -> {
      byte[] b = new byte[48];
      random.nextBytes(b);
      return sender + ":" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }));
  }
}
